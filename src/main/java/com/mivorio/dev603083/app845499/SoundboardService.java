/*
 * Runs soundboard playback as a service built on AudioService, turning intent actions into
 * playback calls and keeping audio focus and the headphone-unplug case in step. Commands reach
 * onStartCommand from started intents or from the internal noisy-audio receiver. They are
 * dispatched to playback methods inherited from AudioService. Focus is requested and abandoned
 * with one cached AudioFocusRequest on API 26 and later, and by stream type before that, and the
 * audioFocus field records the outcome. When the media player reports it is prepared, onPrepared
 * marks the state Playing, updates the notification text and starts playback.
 */
package com.mivorio.dev603083.app845499;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService {

    /**
     * Reacts when audio is about to become noisy, for example when headphones are unplugged. It
     * builds a PAUSE intent and feeds it straight into this service's own onStartCommand rather
     * than sending it through the system, so the pause happens at once inside the same instance.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev603083.app845499.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev603083.app845499.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Because this is a direct method call, the flags and startId of 0 are
                // placeholders and the PAUSE branch simply calls pause(true).
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
    /**
     * Stays null until getAudioFocusRequest first builds it. After that, the same object is reused
     * for every request and abandon call.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getNotificationId() {
        // Fixed notification id, so each update replaces the one notification this service posts
        // instead of stacking new ones.
        return 1;
    }

    @Override
    final int getNotificationPriority() {
        return NotificationCompat.PRIORITY_MAX;
    }

    /**
     * These action strings must match the literals that onStartCommand compares against, or an
     * intent built from them will fall through and do nothing.
     */
    public final String getPlayAction() {
        return "com.mivorio.dev603083.app845499.soundboard.action.PLAY";
    }

    public final String getPauseAction() {
        return "com.mivorio.dev603083.app845499.soundboard.action.PAUSE";
    }

    public final String getStopAction() {
        return "com.mivorio.dev603083.app845499.soundboard.action.STOP";
    }

    public final String getSkipAction() {
        return "com.mivorio.dev603083.app845499.soundboard.action.SKIP";
    }

    public final String getRewindAction() {
        return "com.mivorio.dev603083.app845499.soundboard.action.REWIND";
    }


    /**
     * The playback lifecycle hooks below are required overrides that this soundboard leaves empty.
     */
    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onStreamInfo(String url, long ownerId) {
        // Nothing to do here
    }

    @Override
    protected final void onPlaybackCompleted() {
        // Nothing to do here
    }

    @Override
    protected final void onPlaybackStopped() {
        // Nothing to do here
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onUrlResolved(String url) {
        // Nothing to do here
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and any exception is swallowed so a failed
            // registration does not stop the service from being created.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed registration in onCreate, and that exception is swallowed here.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not in this list is ignored. Only the service's return value
        // is produced.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev603083.app845499.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated just to
        // receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(Intent intent){
        // Restart from the beginning when a sound is already playing
        if (playState == PlayState.Playing && player != null && player.supports(AudioPlayer.MediaActionType.SEEK_TO)) {
            player.seekTo(0);
        }
        // The seek happens only when the player supports SEEK_TO. Otherwise play goes straight to
        // AudioService, which receives the same intent either way.
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The request is built lazily and kept. abandonAudioFocusRequest needs the same request
        // object that was used to gain focus. This builder exists only from API 26, and it is
        // reached only from the O branches below.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void acquireAudioFocus() {
        // Acquire audio focus
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and later, focus goes through the AudioFocusRequest. Older versions
            // request focus for the music stream. In both cases audioFocus changes to Focused only
            // when the helper reports success.
            if (audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.Focused;
            }
        } else {
            if (audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        // Release audio focus
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // If abandoning fails, audioFocus stays Focused, so a later release call will try
            // again.
            if (audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.NoFocus;
            }
        } else {
            if (audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocus = FocusState.NoFocus;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before startPlayback, so anything it triggers already sees Playing. The
        // notification reads as the now-playing text followed by the localized playing label in
        // parentheses.
        this.setPlayState(AudioService.PlayState.Playing);
        this.setNotificationText(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

}
