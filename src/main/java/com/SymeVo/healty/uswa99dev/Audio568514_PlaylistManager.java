/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, announcing each
 * outcome as a local broadcast and persisting its progress as a status in shared preferences. Load
 * reads a file through Playlist.FileHandler and checks its age. Expand builds a new playlist from
 * the current one plus tracks taken from four string-array resources, and may save the result.
 * Save writes the current playlist. The static currentPlaylist hands the result of one step to the
 * next. Cancel is handled on the main thread in onStartCommand and reaches the running worker
 * through volatile fields.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568514_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use a separate prefix from the actions and broadcasts; the public ones are the keys
	 * receivers read from the broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.SymeVo.healty.uswa99dev.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREF_NAME = "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.FileHandler playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set by a cancel request and checked by the load and expand handlers after their work.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the status; setStatus also stores it where getStatus can read it from
	 * other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with the setter, the getter
	 * and each action handler.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public Audio568514_PlaylistManager() {
		super("Audio568514_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A write in progress while the status is SAVING is left to finish; any other read or
		// write, and any active expansion, is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a cancel here can
		// interrupt the worker while it handles an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super and queued after this.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day. A value of 0 or less disables
				// the age check, as createLoadIntent does.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// file handler.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load returns and takes precedence, so a
					// playlist read just before a cancel is discarded.
					if (cancelRequested ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// On success the status stays as loadPlaylist set it (FRESH), and the
						// playlist becomes the one expand and save act on.
						Audio568514_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING; it is sent so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				String playlistId = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				Playlist toBeExpanded = currentPlaylist;

				if (toBeExpanded != null) {
					playlistId = toBeExpanded.id;

					// Each id must name a string array in the resources; an absent extra yields 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							// Kept in a field so a cancel or onDestroy can stop it while it
							// builds.
							playlistExpander
								= new Playlist.Expander(toBeExpanded.id, toBeExpanded.name);

							if (playlistExpander != null) {
								final String[] files
									= resources.getStringArray(filesResId);
								final String[] titles
									= resources.getStringArray(titlesResId);
								final String[] descriptions
									= resources.getStringArray(descriptionsResId);
								final String[] trackTypes
									= resources.getStringArray(trackTypesResId);

								// The source playlist's metadata is copied so the expanded
								// playlist keeps it.
								playlistExpander.description = toBeExpanded.description;
								playlistExpander.author = toBeExpanded.author;
								playlistExpander.genre = toBeExpanded.genre;
								playlistExpander.language = toBeExpanded.language;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService is notified first, then currentPlaylist is replaced and the
						// broadcast is sent, and any save runs last, so its status supersedes
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is replaced
						// just below.
						AudioService.onPlaylistExpanded(playlist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);

						if (saveAfterExpanding) {
							// savePlaylist sends its own SAVED or error broadcast, so receivers
							// get a second broadcast after the expanded one.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist is reported as
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns a playlist only when the read completes and the file is young enough, and records
	 * the outcome as FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled read returns null
	 * without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.FileHandler();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();

				playlistLoader.read(Audio568514_PlaylistManager.this, filename);

				// A cancelled or failed read returns null; a failed one sets ERROR_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// For example, with the one-day default (86,400,000 ms), a file modified two days
				// ago has an age of 172,800,000 and is STALE. A lastModified in the future makes
				// age negative, which is also stale unless the check is off.
				long age = now - playlistLoader.lastModified;

				if (maxAgeMillis <= 0
					|| (age >= 0 && age <= maxAgeMillis)
				) {
					playlist = playlistLoader.toPlaylist(Audio568514_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before the caller's cancel check runs.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its inputs, then writes through a new FileHandler and sends SAVED or an error
	 * broadcast; it is used both by the save action and after an expansion.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader points cancel and onDestroy at this writer; onDestroy
			// leaves it running while the status is SAVING.
			playlistLoader = new Playlist.FileHandler(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(Audio568514_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a status read through getStatus right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
			SHARED_PREF_NAME
			, MODE_PRIVATE
		);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component in the app; it returns UNKNOWN if
	 * no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			SHARED_PREF_NAME
			, MODE_PRIVATE
		);

		if(sharedPreferences != null) {
			if(sharedPreferences.contains(SHARED_PREF_STATUS)) {
				String sName = sharedPreferences.getString(
					SHARED_PREF_STATUS
					, PlaylistStatus.UNKNOWN.name()
				);
				status = PlaylistStatus.valueOf(sName);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service's load action.
	 */
	static Intent createLoadIntent(
		Context context
		, String filename
	) {
		Intent loadIntent = new Intent(
			Audio568514_PlaylistManager.ACTION_LOAD
			, null
			, context
			, Audio568514_PlaylistManager.class
		);

		loadIntent.putExtra(
			EXTRA_FILENAME
			, filename
		);

		loadIntent.putExtra(
			EXTRA_MAX_AGE_MILLIS
			, 0L
		);

		return loadIntent;
	}

	/**
	 * The status extra comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(
		String filename
		, String playlistId
	) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(errorIntent);
	}

}
