/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences under "STATUS", so other components can poll it through
 * the static helpers without binding to the service. A successful load or expansion becomes the
 * static current playlist, which later EXPAND and SAVE requests start from, and AudioService is
 * told of it. CANCEL is handled in onStartCommand on the main thread, where it marks the flag and
 * the running loader and expander, so the worker's checks after loading or expanding report
 * CANCELLED_LOADING or CANCELLED_EXPANDING.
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

import com.dev.app.malham.barrakat.Playlist.PlaylistExpander;
import com.dev.app.malham.barrakat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492173_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every result goes through LocalBroadcastManager, so only receivers
     * registered in this process get it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the loader of the latest load or
     * save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast send its name,
     * and onDestroy checks it so a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance: an EXPAND or SAVE in a later run of the service
     * still sees the playlist from an earlier LOAD.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Nothing shown clears it, so once a CANCEL arrives, every later LOAD or EXPAND handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Actions and broadcasts are built by appending "action.X" or "broadcast.X" to this prefix;
     * extras use their own "PlaylistManager.extra." keys.
     */
    public static String getActionPrefix() {
        return "com.dev.app.malham.barrakat.Audio492173.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance,
     * even after the service has stopped.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctx){
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = ctx.getSharedPreferences(
                "com.dev.app.malham.barrakat.Audio492173.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    statusPrefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
     * its age; a LOAD intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audio492173_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio492173_PlaylistManager.class);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio492173_PlaylistManager()
    {
        super("Audio492173_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written and is left alone; otherwise a
        // pending or active load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING){
            if (loader != null && (loader.isActive() || loader.isPending())){
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isActive() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy; the intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null){
            final String action = intent.getAction();

            if((Audio492173_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)){
                // LOADING is stored before the file name is checked, so pollers see it briefly
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if(fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // The expander may still be left from an earlier EXPAND in this instance, and its
                // cancelled state counts here too.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist leaves the status that loadPlaylist set, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and the NOT_LOADED broadcast carries it so receivers
                // can tell why.
                if(playlist != null){
                    if (playlist != null){
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so a receiver handling PLAYLIST_LOADED can
                        // fetch it through getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        msgIntent.putExtra(
                                "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
                        msgIntent.putExtra(
                                "com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                    return;
                } else {
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(
                            "com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS", status.name());
                    msgIntent.putExtra(
                            "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(msgIntent);
                    return;
                }
            } else if ((Audio492173_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a LOAD must have
                // succeeded in this process first.
                final Playlist baseList = currentPlaylist;
                if(baseList == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String baseListId = baseList.id;
                // These four extras name string-array resources that the expander reads side by
                // side as file names, titles, descriptions and track types.
                final int filesArrayId = intent.getIntExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayId = intent.getIntExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayId = intent.getIntExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayId = intent.getIntExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off here; a missing one gets through, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpand = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(
                                "com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist result = null;
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseList.id);
                    return;
                } else if (baseList != null){
                    final Resources resources = this.getResources();
                    if (resources != null){
                        // Stored in the field before expanding so a CANCEL arriving on the main
                        // thread can reach it.
                        expander = new PlaylistExpander(baseList.id, baseList.name);
                        if(expander != null){
                            String[] fileNames = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                            // The expanded list inherits base url, description, artwork and author
                            // from the base list.
                            expander.baseUrl = baseList.baseUrl;
                            expander.description = baseList.description;
                            expander.artworkUrl = baseList.artworkUrl;
                            expander.author = baseList.author;
                            result = expander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseListId);
                } else if(result != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null){
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        msgIntent.putExtra(
                                "com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand){
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseListId);
                }
            } else if((Audio492173_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                                "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME")
                );
            } else if ((Audio492173_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; the file name and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String currentPlaylistId){
        final Intent msgIntent = new Intent();
        msgIntent.setAction(getActionPrefix() +
                "broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            msgIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
        if(currentPlaylistId != null)
            msgIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        broadcaster.sendBroadcast(msgIntent);
    }

    /**
     * The field is updated for this instance's broadcasts and the preference for other components;
     * commit writes synchronously on the worker thread, so the value is stored before processing
     * goes on.
     */
    private void setStatus(final PlaylistStatus status){
        this.status = status;
        final SharedPreferences statusPrefs = getSharedPreferences(
                "com.dev.app.malham.barrakat.Audio492173.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null){
            final SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString(
                        "STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private Playlist loadPlaylist (final String fileName, final long maxAge){
        loader = new PlaylistLoader();
        if(loader == null)
            return null;

        Playlist result = null;
        try {
            // Taken before loading, so the age is measured from when the request started, not from
            // when the read ended.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // If the loader reports cancelled or stopped, the result stays null. A cancel leaves
            // the status as it is; a stopped read is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isStopped()){
                // With the default one-day limit, a file last modified one day and one millisecond
                // before now gives an age above maxAge and is STALE; a timestamp in the future
                // gives a negative age and is STALE too.
                final long age = now - loader.lastModified;
                // A non-positive maxAge disables the staleness check
                if(maxAge > 0 && (age < 0 || age > maxAge)){
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.isStopped()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file is told apart
            // from a failed read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String fileName){
        // A null playlist or an empty or missing file name skips the write and falls through to
        // ERROR_SAVING below.
        if(playlist != null && fileName != null && !"".equals(fileName)){
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and with the status at SAVING, onDestroy leaves this
            // loader uncancelled.
            loader = new PlaylistLoader(playlist);
            if(loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent msgIntent = new Intent();
                msgIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(
                        "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(msgIntent);
                return;
            } catch (IOException e) {
                // After a failed write, control falls through to the ERROR_SAVING status and the
                // error broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
