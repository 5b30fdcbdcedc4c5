/*
 * Wraps AudioManager's focus calls in pairs: the AudioFocusRequest overloads for API 26 and later,
 * and the listener-based overloads for older platforms. In the listener overloads this object
 * registers itself, so focus changes arrive in onAudioFocusChange. That method writes the
 * service's audioFocus field and changes the volume on the service's current player.
 */
package com.mivorio.dev603083.app845499;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for the service, and pauses or ducks it when another app
 * takes the focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /**
     * The fraction of full volume used on both channels while another app ducks this one.
     */
    private static final float DUCK_VOLUME = 0.2f;

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocus(AudioFocusRequest request) {
        // The focus listener here is whatever the request carries, not necessarily this object.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both a permanent and a transient loss record NoFocus and pause playback.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            service.audioFocus = AudioService.FocusState.NoFocus;
            service.pauseIfPlaying();
        } else if (service.player != null) {
            // Any other change, such as AUDIOFOCUS_GAIN, restores volume 1; only CAN_DUCK lowers
            // it to 0.2.
            float volume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? DUCK_VOLUME : 1f;
            service.player.mediaPlayer.setVolume(volume, volume);
        }
    }
}
