/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers can read progress from any
 * ContextWrapper without a service instance. A loaded or expanded playlist becomes the static
 * currentPlaylist and is passed to AudioService. EXPAND and SAVE act on that copy, so they need an
 * earlier successful load or expand, or a call to setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service, and onHandleIntent checks those flags after the work to report cancellation.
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
 * Service for loading, saving, and expanding playlists in the background.
 */
public class Audio492172_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * For sending local broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    // For loading and saving playlists
    private volatile Playlist.PlaylistLoader   loader;

    // For expanding playlists
    private volatile Playlist.PlaylistExpander expander;

    // In-memory copy of current in-memory playlist
    private static Playlist currentPlaylist;

    public Audio492172_PlaylistManager() {
        super("Audio492172_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist. The DAY_IN_MILLIS
     * default in onHandleIntent applies only to LOAD intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.LOAD", null, context,
                Audio492172_PlaylistManager.class);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the read is cancelled, stopped, stale, missing or
     * fails. In each null case except a cancel, a status saying why is recorded, and
     * onHandleIntent broadcasts that status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before the read, so the age is measured from when loading started, not from
            // when it finished.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancel returns without touching status, so it stays at the LOADING set by the
            // caller. A stopped read is ERROR_LOADING.
            if (loader.isCancelled() || loader.isStopped()) {
                if (loader.isStopped())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with a max age of DAY_IN_MILLIS (86,400,000) and a file modified 25 hours
            // earlier, diff is 90,000,000, which is over the limit, so the result is STALE. A
            // negative diff, meaning a modification time in the future, is also treated as stale.
            long diff = now - loader.lastModified;

            // A non-positive maximum age disables the staleness check
            if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Update in-memory copy in cache
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // Must come before the IOException catch because FileNotFoundException is a subclass
            // of it, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it reflects the last step of any instance. If
     * nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences("com.dev.app.malham.barrakat.Audio492172.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string names no constant. setStatus stores name(),
                // so the values it writes map back to their constants.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return "com.dev.app.malham.barrakat.Audio492172.PlaylistManager.";
    }

    /**
     * Replaces the static copy that EXPAND and SAVE read. A successful LOAD or EXPAND also
     * overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name records ERROR_SAVING and broadcasts an error
     * without writing anything. Otherwise it broadcasts PLAYLIST_SAVED with the file name, or an
     * error if the write throws.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        if (playlist == null || outputFileName == null || "".equals(outputFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader. onDestroy leaves this one alone while the status is SAVING,
        // so stopping the service does not mark a save in progress as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, outputFileName);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", outputFileName);
            broadcastManager.sendBroadcast(i);
        }catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
        }
    }

    /**
     * Updates the field and then writes the name with commit(), which writes synchronously. The
     * new status is therefore stored before any broadcast that follows, and readStatus in a
     * receiver sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences("com.dev.app.malham.barrakat.Audio492172.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error reason, so callers must call setStatus before
     * this. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {

        Intent i = new Intent();
        i.setAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer correctly even from components that
     * hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set here before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is active or pending as cancelled, and cancels a busy expander. A
        // loader is skipped while saving.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isActive() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isActive() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true for the whole
                // request. A cancelled read leaves this status in place until the check below.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked before the null result, because a cancelled read also
                // returns null and must be reported as CANCELLED_LOADING rather than
                // PLAYLIST_NOT_LOADED.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                } else {
                    // PLAYLIST_LOADED
                    Intent i = new Intent();
                    i.setAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
                    i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so the rest of the expansion works on the same playlist even if
                // currentPlaylist changes.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;

                // A missing resource id extra defaults to 0.
                int filesResourceId = intent.getIntExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME");
                // An empty file name forces save off. A null file name does not, but savePlaylist
                // then records ERROR_SAVING.
                boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand unexpanded playlist in-memory playlist
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.author = originalPlaylist.author;
                            expander.baseUrl = originalPlaylist.baseUrl;
                            expander.description= originalPlaylist.description;
                            expander.artworkUrl = originalPlaylist.artworkUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // The expander's cancel flag takes priority over the result, so a cancelled
                // expansion reports CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Set expanded playlist as current playlist in memory & cache
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saves the newly expanded playlist, so the status moves from EXPANDED to
                    // SAVING and a second broadcast reports the outcome of the save.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME"));
            } else if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they reach work already running
        // on the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. A cancel
            // therefore reaches a loader or expander that is still running on the worker thread,
            // instead of waiting behind it in the queue.
            if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop. This leads to onDestroy, which cancels any remaining
                // loader or expander work.
                stopSelf();
            }
        }

        // Passes every intent on to the IntentService queue, CANCEL included. onHandleIntent
        // receives CANCEL later and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
