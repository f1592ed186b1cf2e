package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dev.app.malham.barrakat.Playlist.PlaylistExpander;
import com.dev.app.malham.barrakat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager handles loading, expanding and saving of playlists in local storage and keeps
 * the status of these actions in shared preferences. It also decides whether a cached playlist is
 * "too old" and should be reloaded or can be used "as is".
 **/
public class Audio492161_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ names begin with the prefix returned by getActionPrefix(); keep
     * the two in sync.
     */
    private static final String ACTION_LOAD = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix that does not include Audio492161, so
     * getActionPrefix() does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus() writes to this preferences file and getStatus() reads from it. The two must use
     * the same name and key.
     */
    private static final String PREFERENCES_PLAYLIST_MANAGER = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * The manager's status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistLoader in use
     */
    private volatile PlaylistLoader loader = null;

    /**
     * The PlaylistExpander in use
     */
    private volatile PlaylistExpander expander = null;

    /**
     * Whether this manager's asynchronous task has been cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * The LocalBroadcastManager to send event notifications
     */
    private LocalBroadcastManager broadcaster = null;

    public Audio492161_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio492161_PlaylistManager");
    }

	/* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // We've started Loading a playlist
                setStatus(PlaylistStatus.LOADING);

                // When the extra is absent, the age limit is 86,400,000 ms, which is 24 × 60 × 60
                // × 1000. A value of 0 or less turns the age check off in loadPlaylist().
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // If the name is null, the error broadcast carries no filename extra; if it is
                // empty, it carries "".
                if (filename == null || ("").equals(filename)) {

                    // Playlist filename was null or empty, nothing to do, we have an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // We have a filename, load the playlist
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // from the main thread while the load runs. It takes precedence even when a
                    // playlist came back, and currentPlaylist is then left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // We were cancelled, make sure we're cleaned up
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null means the status is STALE, NOT_FOUND or ERROR_LOADING. This case is
                        // sent as PLAYLIST_NOT_LOADED, not as ERROR.
                        if (newPlaylist == null) {

                            // We were unable to create the playlist, broadcast an error
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        } else {

                            // If the new Playlist is valid, broadcast the Loaded message
                            if (newPlaylist != null) {
                                // The persisted status remains FRESH as set by loadPlaylist(), and
                                // this broadcast carries no status extra.
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save the handle to the current playlist
                                currentPlaylist = newPlaylist;

                                // Send the broadcast
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // We've started Expanding a playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding requires knowing what playlist to expand. Get the current playlist.
                final Playlist playlistToExpand = currentPlaylist;
                // Expanding needs a prior load or setCurrentPlaylist() in this process. Otherwise
                // it ends in ERROR_EXPANDING.
                if (playlistToExpand == null) {

                    // We can't expand the playlist, we have nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // The id is captured here so that later error broadcasts can still name the
                    // playlist.
                    String playlistId = playlistToExpand.id;

                    // Callers must supply all four array resource ids. The default of 0 is not a
                    // valid resource id for getStringArray().
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename and save flag if present
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("").equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This is checked only before work starts. A cancel that arrives during
                    // expansion is detected through expander.isCancelled() below.
                    if (cancelled) {

                        // We were cancelled before we even started, broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander is kept in a field so that onStartCommand() and
                            // onDestroy() can cancel it.
                            expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] allFiles = r.getStringArray(filesArrayResId);
                                String[] allTitles = r.getStringArray(titlesArrayResId);
                                String[] allDescriptions = r.getStringArray(descriptionsArrayResId);
                                String[] allTypes = r.getStringArray(typesArrayResId);

                                // Configure the expander with useful data
                                expander.description = playlistToExpand.description;
                                expander.baseUrl = playlistToExpand.baseUrl;
                                expander.author = playlistToExpand.author;
                                expander.artworkUrl = playlistToExpand.artworkUrl;

                                // Expand the playlist
                                expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation takes precedence over a non-null result. The expanded playlist
                    // is then neither broadcast nor made current.
                    if (expander != null && expander.isCancelled()) {

                        // We were cancelled, make sure we're cleaned up
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {

                            // Set the status and send a broadcast
                            setStatus(PlaylistStatus.EXPANDED);

                            // Update the audio service as we have a new playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                // Send the broadcast
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save the handle to the current playlist
                                currentPlaylist = expandedPlaylist;

                                // Send the broadcast
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }

                            // Save the playlist if we were asked to
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast. It moves the
                                // persisted status to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // The playlist did not expand, broadcast an error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // We've started saving a playlist
                setStatus(PlaylistStatus.SAVING);

                // Get the requisite extras
                final Playlist playlistToSave = currentPlaylist;
                // ACTION_SAVE always writes currentPlaylist. If that is null, the result is
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand()
            }
        }
    }
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		    		
		// Make sure we're cleaned up if we need to be clean
		if (status != PlaylistStatus.SAVING){ 
	        // A loader is not marked cancelled while a save is in progress, so a write that was
	        // started is not abandoned. The expander below is cancelled regardless of status.
	        if ((loader != null) && (loader.isActive() || loader.isPending())) {
	        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
        if ((expander != null) && (expander.isActive() || expander.isPending())) {
        	expander.cancel();
        }
	
        super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread, while onHandleIntent() runs on the worker thread. That is why
	 * a cancel here can interrupt work already in progress.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Handle cancel inside onStartCommand() so that it takes effect at once
        // instead of waiting behind the queued intents
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // We've been notified of cancellation
            cancelled = true;

            // Cancel any asynch tasks
            if (loader != null) {
                // This also hits a loader created by savePlaylist(), because savePlaylist() reuses
                // the same field.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // Let the IntentService queue the intent as usual
        return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Attempts to reload a stored playlist from local cache.
     *
     * @param filename the filename of the local cache file
     * @param maxAgeMillisecs the max age of the local cache in milliseconds before we declare it STALE
     * @return the reloaded Playlist object or null if the local cache could not be read or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // The age is measured from a time taken before the load, so time spent reading is not
        // counted. Example with a one-day limit: now 1,000,000 and lastModified 900,000 give an
        // age of 100,000, which is fresh. A lastModified of 1,100,000 gives -100,000, which is
        // stale.
        Playlist newPlaylist = null;

        // Create the Playlist Loader
        loader = new PlaylistLoader();
        if (loader != null) {

            // FileNotFoundException must stay ahead of IOException, its superclass, or its catch
            // block would be unreachable and fail to compile.
            try {

                // Load a playlist from local storage
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel leaves the status at LOADING, and onHandleIntent() then reports the
                // cancellation. A stopped (failed) read is an ERROR_LOADING.
                if (loader.isCancelled() || loader.isStopped()) {

                    // We were cancelled or stopped
                    if (loader.isStopped())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {

                    // Grab the last modified time, this will be very useful in determining whether this is a fresh load or not
                    final long lastModified = loader.lastModified;

                    final long cacheTimeMillis = now - lastModified;
                    // If maxAgeMillisecs is 0 or less, any readable cache counts as fresh whatever
                    // its age. This is the case for intents from createLoadIntent().
                    if ((maxAgeMillisecs > 0) && (cacheTimeMillis < 0 || cacheTimeMillis > maxAgeMillisecs)) {

                        // The local cache is older than the max age (or dated in the future), so it is stale
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    } else {
                        // The cached version of the playlist is sufficient
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh loads. Stale, missing and
                        // unreadable caches do not notify it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {

                // The local cache file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                // An exception occurred reading the file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Attempts to save a playlist to local cache.
     *
     * @param playlistToSave the Playlist object that you want to write to local storage
     * @param filename the filename of the local cache file
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // An empty name is sent in the error broadcast as "", while a null name is left out.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {

            // We have nothing to save or a filename to save to, set the appropriate status and broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);                
        } else {

            // We have a filename and a playlist, we're ready to save

            // Notify the app that we're saving
            setStatus(PlaylistStatus.SAVING);

            // Create the Playlist Loader
            loader = new PlaylistLoader(playlistToSave);

            if (loader == null) {
                return;
            } else {

                try {

                    // Save the playlist to local storage
                    loader.save(this, filename);

                    // Set the status and send a broadcast
                    setStatus(PlaylistStatus.SAVED);

                    // Intent to notify other components in the app that the playlist was saved
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send the broadcast
                    i.putExtra(EXTRA_FILENAME, filename);
                    // SAVED is broadcast only after save() returns without an IOException.
                    broadcaster.sendBroadcast(i);

                } catch (IOException e) {

                    // An exception occurred writing the file
                    e.printStackTrace();

                    // Set the status and broadcast an error
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current manager status and saves it persistently in shared preferences.
     *
     * @param newStatus the PlaylistStatus to be set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field and the preference are updated together. broadcastError() reads the field, so
        // callers must set the status before they broadcast.
        status = newStatus;
        final SharedPreferences sPrefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sPrefs != null) {
            final SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
            if (sPrefsEditor != null) {
                sPrefsEditor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit() writes synchronously, so getStatus() on another thread sees the new
                // value once this returns. This blocking is acceptable because the method is
                // called from the worker thread.
                sPrefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error if we're in one of the ERROR_* states or CANCELLED_*
     * states. This gets rid of code duplication across the Load, Expand, Save operations.
     *
     * @param filename the local cache filename being operated on. may be null
     * @param playlistId the playlist id being operated on. may be null
     */
    private void broadcastError(final String filename, final String playlistId) {

        // Intent to notify other components in the app of the error
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the broadcast
        i.putExtra(EXTRA_STATUS, status.name());

        // A null filename or id is left out of the intent rather than stored as a null extra.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns whether this manager is actively loading or expanding a playlist
     *
     * @return boolean indicating whether this manager is actively loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper ctx) {
        // This reads the persisted status, which outlives the service. A LOADING value written
        // before the process ended is still reported here.
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));                
    }

    /**
     * Returns the current PlaylistStatus as persisted in shared preferences.
     *
     * @param ctx the ContextWrapper to pipe into SharedPreferences via getSharedPreferences()
     * @return the last PlaylistStatus persisted, or UNKNOWN otherwise
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sPrefs = ctx.getSharedPreferences(
                PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        final String statusString;
        if ((sPrefs != null) && (sPrefs.contains(PREFERENCE_STATUS))) {
            statusString = sPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException for a name that is not a constant.
            // Renaming a PlaylistStatus constant therefore breaks any status already stored under
            // the old name.
            returnStatus = PlaylistStatus.valueOf(statusString);
        }

        return returnStatus;
    }

    /**
     * Returns whether this manager is actively expanding a playlist
     *
     * @param ctx the ContextWrapper to pipe into SharedPreferences via getSharedPreferences()
     * @return boolean indicating whether this manager is actively expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether this manager is actively saving or expanding a playlist
     *
     * @param ctx the ContextWrapper to pipe into SharedPreferences via getSharedPreferences()
     * @return boolean indicating whether this manager is actively saving or expanding a playlist
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving, because an expand can be followed by a save.
        return ((status == PlaylistStatus.SAVING) ||
        		(status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an intent for loading a playlist asynchronously
     *
     * @param ctx the Context object to create the intent with
     * @param fileName the file to load from local cache
     * @return the configured intent for use
     */
    static Intent createLoadIntent(final Context ctx, final String fileName) {
        // Intent to start the async worker thread for loading a playlist
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio492161_PlaylistManager.class);
        if (i != null) {
            i.putExtra(EXTRA_FILENAME, fileName);                
            // A max age of 0 turns off the staleness check, so any readable cached copy is used.
            i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);                
        }

        return i;
    }

    /**
     * Returns the intent action prefix for the PlaylistManager class
     *
     * @return the intent action prefix for the PlaylistManager class
     */
    public static String getActionPrefix() {
        // This must equal the start of every ACTION_ and BROADCAST_ constant. It does not match
        // the EXTRA_ keys.
        return "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.";
    }

    /**
     * Sets the current Playlist instance.
     *
     * @param playlist the Playlist to use as the current/active playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current Playlist instance. The current playlist is the one most
     * recently loaded, expanded or set. It is a static object shared by all
     * instances of this class and lives only in memory; it is not persisted.
     *
     * @return the current/active playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
