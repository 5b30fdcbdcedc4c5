/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND and SAVE action
 * intents, while CANCEL is acted on at once in onStartCommand. Each step records a PlaylistStatus
 * in a volatile field and in shared preferences, so static helpers can read the last status from
 * any context, even after the service has stopped. Results go out as local broadcasts that carry
 * the filename, the playlist id and the status name. Loaded and expanded playlists are also kept
 * in the static currentPlaylist, which EXPAND and SAVE later read. Cancellation is cooperative:
 * the flag and the loader and builder states are checked before and after the long steps.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// -----------------------------------------------------------------------
//

public class Audio503491_PlaylistManager
extends IntentService
{
	//
	// Private state
	//

	private volatile PlaylistStatus status;
	/**
	 * Holds the loader of the load or save in progress. It is written on the worker thread but
	 * cancelled from onStartCommand and onDestroy, so it is volatile, like the fields around it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so any LOAD or EXPAND handled later by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances. broadcastLoaded and broadcastExpanded set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;



	//
	// Private instance fields
	//

	private LocalBroadcastManager broadcastManager;



	//
	// Setter
	//

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}



	//
	// Getter
	//

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}



	//
	// Constructor
	//

	public Audio503491_PlaylistManager()
	{
		super("Audio503491_PlaylistManager");

		// Stays only in memory until the first setStatus call persists a status.
		status = PlaylistStatus.UNKNOWN;
	}



	//
	// Service lifecycle
	//

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast methods depend on this field, so they can run only after onCreate;
		// IntentService handles intents only after that.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running, so a save in progress finishes even while the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// the loader and builder while an earlier intent is still being handled. The CANCEL intent
		// is still queued, and onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// Stop ourself after this request

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}



	//
	// Service logic
	//

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.LOAD".equals(action))
			{
				// Load

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (60*60*24*1000), one day, when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);

				// With a null filename the error broadcast carries no FILENAME extra.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
					// broadcastNotLoaded reports that status. If the loader was cancelled or
					// failed, the status stays LOADING.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Check for cancellation once more before deciding to use the playlist

					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastLoaded(filename, playlist);
						}
						else
						{
							broadcastNotLoaded(filename);
						}
					}
					else
					{
						// A cancel that arrives after loading wins even if loadPlaylist already
						// notified AudioService; the playlist is neither broadcast nor stored in
						// currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand

				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot, so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					final String sourceId = playlist.id;

					Playlist resultPlaylist = null;

					final int filesResId = intent.getIntExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final String filename = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = ((!"".equals(filename) && saveAfterExpanding));

					// Check for cancellation before continuing

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						resultPlaylist = null;

						final Resources resources = getResources();

						if (resources != null)
						{
							// The builder keeps the source id and title, and the lines below copy
							// the remaining metadata, so only the tracks come from the resource
							// arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlist.description;
								playlistExpander.coverImage = playlist.coverImage;
								playlistExpander.author = playlist.author;
								playlistExpander.copyright = playlist.copyright;

								resultPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Check for cancellation again, in case it occurred while expanding the playlist

					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (resultPlaylist != null)
					{
						// The order is status, AudioService notice, then the broadcast, which sets
						// currentPlaylist. Any save comes last, so SAVED or ERROR_SAVING replaces
						// EXPANDED as the stored status.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.notifyPlaylistExpanded(resultPlaylist);

						broadcastExpanded(resultPlaylist);

						if (save)
						{
							savePlaylist(resultPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else
				{
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.SAVE".equals(action))
			{
				// Save

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME");

				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel -- not implemented in this method
				// @see onStartCommand
			}
		}
	}

	/**
	 * Reads the file and judges it fresh by age = now - lastModified, with now taken before the
	 * load. Example: maxAge 86,400,000 and a file modified two hours earlier gives age 7,200,000,
	 * so the result is FRESH. A maxAge of zero or less skips the age check. A negative age gives
	 * STALE, and so does an age above maxAge. The result is null unless the file is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long ageMilliseconds = (now - playlistFile.lastModified);

					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
					{
						result = playlistFile.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.notifyPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in playlistFile, where onDestroy sees it
	 * under SAVING status and leaves it running. Invalid input goes through the same error
	 * broadcast as a failed write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	//
	// Status
	//

	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;

		// commit writes synchronously, so the static status helpers see each change at once, even
		// from other components.
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager", 0);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager", 0);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.LOAD", null, context, Audio503491_PlaylistManager.class);
		result.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check, so any readable file loads as FRESH.
		result.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return result;
	}



	//
	// Broadcast
	//

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As in broadcastExpanded, set before sending so receivers see the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the error cases apart by this status name, since FILENAME and PLAYLIST_ID
		// are added only when non-null.
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The common start of this class's action and broadcast strings, used for matching.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.";
	}

}
