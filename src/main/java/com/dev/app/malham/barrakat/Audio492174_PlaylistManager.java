/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the static is...() helpers. onHandleIntent
 * dispatches by action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND
 * builds a full playlist from string-array resources around the shared currentPlaylist stub, and
 * SAVE writes currentPlaylist to a file. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Cancellation enters through onStartCommand on the main thread, which
 * flags it and stops whichever loader or expander the fields currently hold.
 */
package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands or saves a {@link Playlist} in a background thread,
 * publishing its status.
 */
public class Audio492174_PlaylistManager extends IntentService {
	/**
	 * Prefix for every request action and outgoing broadcast action below; getPackagePrefix hands
	 * it out so receivers can match on it.
	 */
	private static final String ACTION = "com.dev.app.malham.barrakat.Audio492174.PlaylistManager.";

	public static String getPackagePrefix() {
		return ACTION;
	}

	private static final String EXTRA = "com.dev.app.malham.barrakat.PlaylistManager.extra.";

	/**
	 * Request actions; onHandleIntent handles LOAD, SAVE and EXPAND, while CANCEL takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION + "action.LOAD";
	private static final String ACTION_SAVE = ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	/**
	 * Extras and actions of the broadcasts this service sends back.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	private static final String ACTION_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION + "broadcast.ERROR";
	/**
	 * Private preferences file and key holding the last status as its enum name, read back by
	 * readStatus.
	 */
	private static final String PREFS = "com.dev.app.malham.barrakat.Audio492174.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// this is shared across all instances of this class. This way other
	// components can
	// get the current loaded playlist instance.
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader or expander of the running job, kept in fields so onStartCommand and onDestroy
	 * can stop it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it stays true for this service instance, so any later LOAD or EXPAND handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio492174_PlaylistManager() {
		super("Audio492174_PlaylistManager");
	}

	/**
	 * Creates an Intent that launches the IntentService to LOAD a playlist.
	 * 
	 * @param context
	 *            the Context used to address the service.
	 * @param filename
	 *            the file name from which to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off; without this extra onHandleIntent would fall
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist from the given file name.
	 * 
	 * @param filename
	 *            the file name from which to load the playlist.
	 * @param maxAgeMillis
	 *            the maximum age of the loaded playlist, or 0 or less for any age.
	 * @return a valid Playlist instance or null if it could not be loaded, was cancelled or is
	 *         too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before load, so the age is measured from when the load began,
				// not when it ended.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without changing the status; a failed one is
				// ERROR_LOADING.
				if (playlistFile.isStopped())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isStopped())
					return playlist;
				// check the age of playlist if given a valid max age.
				long age = currentTimeMillis - playlistFile.lastModified;
				// Example: with maxAgeMillis 86,400,000 and a file last modified two days earlier,
				// age is 172,800,000, so the playlist is STALE and null is returned; a negative
				// age means a timestamp in the future and is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told about the new playlist here, before onHandleIntent stores
				// it in currentPlaylist and broadcasts.
				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers need only a Context, not this service; a missing key
	 * gives UNKNOWN, and valueOf throws on a stored string that is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the playlist shared with other components.
	 * 
	 * @param p
	 *            the playlist to share.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; on success it reports SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile means a later cancel targets the saver, while onDestroy leaves it
		// alone because status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * the next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first and receivers can
	 * tell which step failed.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result is sent through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted on destroy; loads and expansions still in progress are
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isActive() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isActive())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Applies only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // default to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist was returned, giving CANCELLED_LOADING
					// instead of a LOADED broadcast.
					if (cancelled || playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared stub; its id and name seed the expander, and the rest of
				// its metadata is copied over below.
				final Playlist stubPlaylist = currentPlaylist;
				if (stubPlaylist != null) {
					final String playlistId = stubPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// Skips expansion entirely when a cancel arrived earlier in this instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stubPlaylist.id);
						return;
					} else if (stubPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(stubPlaylist.id,
									stubPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] track_types = resources
										.getStringArray(trackTypesResId);
								// The expander takes only id and name, so the other metadata is
								// copied from the stub.
								expander.description = stubPlaylist.description;
								expander.baseUrl = stubPlaylist.baseUrl;
								expander.author = stubPlaylist.author;
								expander.artworkUrl = stubPlaylist.artworkUrl;
								playlist = expander
										.expand(files, titles, descriptions, track_types).toPlaylist();
							}
						}
					}
					// Catches a cancel that reached the expander while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs after the EXPANDED broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No stub was loaded, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its input, which may overwrite it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as the intent arrives, so a cancel takes effect
		// at once instead of waiting in the worker queue behind the job it targets.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service also brings onDestroy, which cancels any loader or expander
			// still active.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent receives it later and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
