/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in the status field and in a private shared preference, so readStatus and the is... helpers
 * can report progress to other components. Results go out as local broadcasts whose actions start
 * with BROADCAST_PREFIX, and error broadcasts carry the status name. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later EXPAND and SAVE requests work on, so a load
 * or setCurrentPlaylist call must come first. A CANCEL intent is handled in onStartCommand on the
 * main thread, which flags the running loader or expander through the volatile fields.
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
 * Loads, expands and saves playlists in a background thread. This runs as an
 * IntentService and reports back through local broadcasts.
 */
public class Audio492166_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts handled by this service
    private static final String BROADCAST_PREFIX = "com.dev.app.malham.barrakat.Audio492166.PlaylistManager.";

    // Extra used in intent
    private static final String EXTRA_PREFIX = "com.dev.app.malham.barrakat.PlaylistManager.extra.";
    /**
     * The four string-array resource ids for EXPAND are read as int extras that default to 0 when
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age of the stored file in milliseconds; a value of 0 or less turns off the staleness
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Extras used in broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds the PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Name of the preference file in which setStatus writes the "STATUS" key that readStatus
     * reads.
     */
    private static final String BROADCAST_PREFERENCES_NAME = "com.dev.app.malham.barrakat.Audio492166.PlaylistManager";
    /**
     * Created in onCreate; every broadcast from this service is sent through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a CANCEL intent in onStartCommand sets this, and nothing here resets it, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    // Volatile as these are also accessed from the main thread when cancelling
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    // Static so that it can be read and set through the static accessors
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance; onDestroy and broadcastError read it, while other
     * components read the stored copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio492166_PlaylistManager() {
        super("Audio492166_PlaylistManager");
    }

    // Load playlist with no max age (maxAgeMillis = 0 means no limit)
    static Intent newLoadIntent(Context context, String filename) {
        // The action is matched by the LOAD branch of onHandleIntent.
        Intent intent = new Intent(BROADCAST_PREFIX + "action.LOAD", null, context, Audio492166_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This extra must be sent explicitly, because without it onHandleIntent falls back to a
        // one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load playlist from storage (runs on the background thread)
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Returns a playlist only when the read finishes, is neither cancelled nor stopped, and
        // passes the age check; otherwise it returns null and the status says why.
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
        // load runs.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);

                // If loading was cancelled or interrupted return nothing
                if (store.isCancelled() || store.isStopped()) {
                    // A cancel returns without changing the status; onHandleIntent then sees the
                    // cancel flags and reports CANCELLED_LOADING. A stopped read is ERROR_LOADING.
                    if (store.isStopped())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms before
                // currentTime, the age exceeds the limit and the result is STALE with no playlist;
                // a negative age, where lastModified is later than currentTime, is also STALE.
                long ageMillis = currentTime - store.lastModified;
                if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // AudioService is notified here, before onHandleIntent sends PLAYLIST_LOADED.
                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify AudioService of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // No playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Playlist status is stored on a shared pref accessible to other activities, so they can use it
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN if no status has been stored yet; stored values are enum names written
        // by setStatus, which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences broadcastPrefs = context.getSharedPreferences(BROADCAST_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if((broadcastPrefs != null) && broadcastPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(broadcastPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets receivers build the action strings, for example getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return BROADCAST_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on; the field is static, so the value is
     * shared by every instance in the process.
     */
    static void setCurrentPlaylist(Playlist tracks) {
        currentPlaylist = tracks;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
     * without creating a loader; otherwise the loader is stored in the field, where onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist tracks, String filename){
        if((tracks == null) || (filename == null) || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(tracks);

        if(store == null)
            return;

        try {
            store.save(this, filename);
            // SAVED is stored before PLAYLIST_SAVED is sent, so receivers that call readStatus see
            // the final state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent=new Intent();
            intent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is already updated when each following
     * broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences broadcastPrefs = getSharedPreferences(BROADCAST_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(broadcastPrefs != null){
            SharedPreferences.Editor editor = broadcastPrefs.edit();
            // Only set up shared preferences if that explicitly exists - will be null if not found
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(currentPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called; in that state EXPAND reports
     * ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not a live flag, so they reflect whatever status was
     * written last.
     */
    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent needs this, because every broadcast path uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel loading the playlists if possible
    @Override
    public void onDestroy() {
        // Interrupt a running load or save, unless the status says a save is in progress
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isActive() || store.isPending())) {
            // loadPlaylist checks isCancelled after load returns, so setting the state here makes
            // it return null.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if(expander != null && (expander.isActive() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    // Loads, expands or saves playlists; this runs on a background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        // Actions are compared as full strings; an unknown action matches no branch and does
        // nothing.
        if ((BROADCAST_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default this to 1 day

            if((filename == null) || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // If the user cancelled then do not send a loaded broadcast
            if((cancelled) || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist == null){
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if(playlist != null){
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before sending, so a receiver that calls
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if ((BROADCAST_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist tracks = null;
            Playlist expanded = null;

            // Expansion starts from the shared currentPlaylist, and its id is captured so cancel
            // and error broadcasts can name it.
            tracks = currentPlaylist;
            if(tracks == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Extract data from intent
            String currentPlaylistId = tracks.id;

            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the extra is true and the filename is not ""; a null filename passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before this point skips all resource reads.
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else {
                // Load strings from array in resources file
                Resources res = getResources();
                if(res != null) {
                    // The expander is kept in a field so that onStartCommand and onDestroy can
                    // cancel it during expand.
                    expander = new Playlist.PlaylistExpander(tracks.id, tracks.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(fileResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy over properties of the current playlist
                        expander.description = tracks.description;
                        expander.baseUrl = tracks.baseUrl;
                        expander.author = tracks.author;
                        expander.artworkUrl = tracks.artworkUrl;

                        expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // If the user cancelled then do not save or broadcast the expanded playlist
            if((expander != null) && (expander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            // expanded also stays null when getResources returns null.
            if(expanded == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if(expanded != null){
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                // Send broadcast
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means a later SAVE stores the expanded playlist rather
                // than the original.
                currentPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // After expanding save the playlist
            if(saveAfterExpanding){
                // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING, so after
                // an expand-and-save the stored status no longer reads EXPANDED.
                savePlaylist(expanded, filename);
            }

        } else if ((BROADCAST_PREFIX + "action.SAVE").equals(action)) {
            // Extract data from intent
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ((BROADCAST_PREFIX + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a CANCEL can reach a request that is still
        // running on the worker thread; the intent still goes to super, and onHandleIntent does
        // nothing for that action.
        if ((intent != null) && ((BROADCAST_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if(store != null)
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
