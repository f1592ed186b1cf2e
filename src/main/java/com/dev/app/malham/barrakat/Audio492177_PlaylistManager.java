/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each result as a local broadcast. LOAD reads a file into the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist from four string-array resources and can then
 * save it. SAVE writes currentPlaylist to a file. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, which the static helpers read. CANCEL is acted
 * on in onStartCommand on the main thread, by flagging the running loader and expander.
 */
package com.dev.app.malham.barrakat;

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

public class Audio492177_PlaylistManager extends IntentService {
    private static final String PREFIX_PKG = "com.dev.app.malham.barrakat.Audio492177";

    /**
     * Preferences file that holds the last status; setStatus and every static status helper use
     * this same file and the STATUS key.
     */
    private static final String PREFS_NAME = PREFIX_PKG + ".PlaylistManager";

    private static final String PREFIX = PREFIX_PKG + ".PlaylistManager.";

    /**
     * Returns the prefix common to every action and broadcast name, e.g. BROADCAST_ERROR is PREFIX
     * + "broadcast.ERROR".
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * onHandleIntent compares the action with equals, so an intent must carry exactly one of these
     * strings or nothing is done.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extras use a prefix without the "Audio492177" part.
    private static final String EXTRA_PREFIX = "com.dev.app.malham.barrakat.PlaylistManager.extra.";

    /**
     * Preference key for the stored status name, distinct from EXTRA_STATUS, which carries the
     * status in broadcasts.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; a missing extra defaults to one day, and 0 or less turns the staleness test
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so a playlist from one intent is still there for a later EXPAND or SAVE and for
     * getCurrentPlaylist; it changes only on a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by
     * this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader only; loadPlaylistFile and savePlaylist each replace it, so
     * CANCEL and onDestroy act on whichever was made last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio492177_PlaylistManager() {
        super("Audio492177_PlaylistManager");
    }

    // Called when the service is created.
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called when the service is destroyed.
    @Override
    public void onDestroy() {
        // While saving, loader holds the playlist being written, so it is left alone. Otherwise a
        // loader is cancelled, which makes loadPlaylistFile return no playlist.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isActive())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancelling here lets expand stop early; the EXPAND branch then sees isCancelled and
        // reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isActive())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called when an Intent comes in.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the stored status.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before any check, so isLoadingOrExpanding is true from here until this branch
            // sets a final status.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0, which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty name fails at once; when the name is null the error broadcast
            // carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylistFile(filename, maxAge);
            // Cancellation overrides the load result: with the flag set or the loader cancelled,
            // even a loaded playlist is dropped and currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion uses whatever the last LOAD, EXPAND or setCurrentPlaylist left; with
            // nothing there, the branch ends as ERROR_EXPANDING.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the error broadcasts below can name the playlist even when expansion
            // produces none.
            String playlistId = playlistToExpand.id;

            // Each id defaults to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id with no resource, so callers must supply all
            // four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;

            // A CANCEL received before this point stops the work before any resource is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // A new expander each time, so a CANCEL reaches the one now running; it takes
                    // the id, name and metadata of the playlist being expanded.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        expander.author = playlistToExpand.author;
                        expander.baseUrl = playlistToExpand.baseUrl;
                        expander.description = playlistToExpand.description;
                        expander.artworkUrl = playlistToExpand.artworkUrl;
                        // expand and toPlaylist run on the worker thread; a CANCEL meanwhile calls
                        // cancel on this same expander.
                        playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
                    }
                }
            }

            // This is checked after toPlaylist, so a cancel that arrives during expand overrides a
            // finished playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // playlist stays null when getResources returned null, which leads to ERROR_EXPANDING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out and before any save.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs in this same intent, so SAVED or ERROR_SAVING replaces the
                // EXPANDED status afterwards.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; when nothing has been loaded or set,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives rather than after queued work, so a CANCEL
        // can reach a load or expand that onHandleIntent is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, which
            // leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or stopped loader yields null; a stopped one is ERROR_LOADING.
                if (loader.isCancelled() || loader.isStopped()) {
                    // leave playlist null
                    if (loader.isStopped())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // E.g. with maxAge of one day (86,400,000 ms) and a lastModified 25 hours
                    // before now, the age is 90,000,000 ms, above maxAge, so the result is STALE
                    // and no playlist; a lastModified later than now gives a negative age, also
                    // STALE.
                    long ageInMillis = now - loader.lastModified;

                    if (maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes its
                        // cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only when the status was set to FRESH.
        return playlist;
    }

    /**
     * commit writes synchronously, so a static helper called from another component right after
     * this sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the last status any instance stored, so it works without a running service; UNKNOWN
     * when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from loading and wraps the playlist to write; onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Like the helpers below, this reads the stored status rather than the volatile field, so it
     * needs only a context, not a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a SAVE and also during an EXPAND, which may be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio492177_PlaylistManager.currentPlaylist = p;
    }

    /**
     * The current status is sent as the error's reason, so setStatus must be called before each
     * call here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Builds a LOAD intent for startService with maxAge 0, so the file is used whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio492177_PlaylistManager.ACTION_LOAD,
                null, context, Audio492177_PlaylistManager.class);
        loadIntent.putExtra(Audio492177_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio492177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
