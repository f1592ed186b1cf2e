/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. CANCEL is handled earlier, on the main thread in
 * onStartCommand, by flagging the running loader or expander. Progress is kept in a volatile
 * status field and mirrored to shared preferences, so readStatus and the is* helpers can query it
 * from any context in the app. A successful LOAD fills the static shared playlist. EXPAND reads
 * that playlist, rebuilds it from four resource string arrays, replaces it and can then save it.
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

/**
 * Loads, expands and saves the current playlist on a background thread and reports
 * the outcome through local broadcasts.
 */
public class Audio492164_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.dev.app.malham.barrakat.Audio492164.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Every action and broadcast name in this class starts with this prefix; the EXTRA_ keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }


    /**
     * Each broadcast is sent with CATEGORY_DEFAULT. Failures go out as BROADCAST_ERROR carrying
     * EXTRA_STATUS, or as PLAYLIST_NOT_LOADED for a load that ended without an exception path.
     */
    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String PREFERENCES_NAME = "com.dev.app.malham.barrakat.Audio492164.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    public static final String EXTRA_FILENAME =             "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =          "com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =               "com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =    "com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS"; // stale beyond this age
    public static final String EXTRA_FILES_RES_ID =         "com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =        "com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =   "com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this once it is set, so every LOAD or EXPAND this instance handles afterwards
     * ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist currently held by the manager, shared with the rest of the app.
    private static Playlist sharedPlaylist;
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Audio492164_PlaylistManager() {
        super("Audio492164_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist treat the file as never stale; an intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492164_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status comes from preferences, so it is the last value any instance wrote, even after
     * that service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
            (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
            (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The field is set first and then written with commit, which is synchronous, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. A loading loader is cancelled by setting its
        // state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isActive() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isActive() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches work
        // already running on the worker. The intent is still passed on and later reaches the empty
        // CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null filename sends the error broadcast without EXTRA_FILENAME.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation wins even when the file loaded, and the shared playlist is left
            // unchanged. A cancelled expander left over from an earlier EXPAND in this instance
            // also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (newPlaylist == null) {
                Intent not_loaded = new Intent();
                not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                not_loaded.putExtra(EXTRA_STATUS, status.name());
                not_loaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(not_loaded);
                return;
            }
            if (newPlaylist != null) {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast goes out, so receivers that
                // call getCurrentPlaylist get the new one.
                setCurrentPlaylist(newPlaylist);
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(loaded);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already set by an earlier LOAD or by setCurrentPlaylist in
            // this process.
            Playlist loadedPlaylist = getCurrentPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loadedPlaylist.id;
            // All four resource ids are required. A missing extra defaults to 0, which is not a
            // valid resource id, so getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is skipped only for an empty filename. With a null filename, savePlaylist
            // still runs and ends in ERROR_SAVING.
            final boolean saveAfter = "".equals(filename)?
                    false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (loadedPlaylist != null){
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field so onStartCommand and onDestroy can
                    // cancel it while expand runs. If resources is null, expanded stays null and
                    // the expand reports ERROR_EXPANDING.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;

                        // copy some header fields from the loaded playlist
                        currentExpander.baseUrl = loadedPlaylist.baseUrl;
                        currentExpander.author = loadedPlaylist.author;
                        currentExpander.description = loadedPlaylist.description;
                        currentExpander.artworkUrl = loadedPlaylist.artworkUrl;

                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // A cancelled expand throws away any result, and the shared playlist keeps the loaded
            // version.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before it becomes the shared
                // playlist and before the broadcast is sent.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent ok = new Intent();
                    ok.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    ok.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    ok.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(ok);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so the
                // status then moves on to SAVING and SAVED or ERROR_SAVING.
                if (saveAfter)
                    savePlaylist(expanded, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Whatever the shared playlist holds is saved; if it is null, the save reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns null on every failure and leaves a matching status. For a cancelled loader it leaves
     * the status as LOADING and lets onHandleIntent report the cancellation. Example: with a
     * one-day max age of 86,400,000 ms and a file last modified two days earlier, age is
     * 172,800,000, which exceeds the max age, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // The current time is taken before load runs, so a file modified during the load gives
            // a negative age, and that counts as stale when a max age is set.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isStopped())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isStopped())
                return playlist;
            long age = now - loader.lastModified;
            // maxAgeMillis of 0 or less means never stale
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService sees the playlist before onHandleIntent makes it the shared playlist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the shared field, which onDestroy leaves running
     * while the status is SAVING. A successful save broadcasts SAVED with the filename; an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The status is set again here because the expand path arrives with the status at
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction(BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saved);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the current field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }
}
