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
 * <p>Loads, expands and saves playlist files. Reports status via local broadcasts.</p>
 */
public class Audio492170_PlaylistManager extends IntentService {

    /** <p>Loads or saves the current playlist file.</p> */
    private volatile Playlist.PlaylistLoader loader;
    /** <p>Expands the current playlist.</p> */
    private volatile Playlist.PlaylistExpander expander;
    /** <p>A flag to let onHandleIntent know when to abort processing.</p> */
    private volatile boolean cancelled;
    /** <p>Sends the status broadcasts.</p> */
    private LocalBroadcastManager broadcaster;
    /** <p>This instance's current PlaylistStatus, or UNKNOWN.</p> */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** <p>A Playlist that was recently loaded, expanded, or set as current.</p> */
    private static Playlist currentPlaylist;

    /** <p>Returns an Intent that causes the PlaylistManager to load the named
     * playlist file.</p> */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio492170_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so the file is accepted however old it is.
        // Without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>Called from <code>onHandleIntent()</code> to load the named playlist file using
     * <code>PlaylistLoader.load()</code>. Returns null if the file is older
     * than maxAgeMillis, when maxAgeMillis is positive.</p>
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Stays null when the file is missing, unreadable, cancelled or stale. Callers tell these
        // apart by the status set here.
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel the read from another
        // thread.
        if ((loader = new Playlist.PlaylistLoader()) != null) {

            try {
                // The clock is read before the file, so the age runs up to the start of the load.
                // Example: timestamp 1,000,000 and now 1,060,000 give an age of 60,000 ms.
                final long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled read sets no status here and returns null; a failed one is
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isStopped()) {
                    final long ageMillis = nowMillis - loader.lastModified;

                    // With a positive limit, a timestamp later than now (negative age) counts as
                    // stale. Example: a limit of 86,400,000 accepts ages from 0 to 86,400,000.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isStopped()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** <p>Returns the PlaylistManager's most recent status.</p> */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read from preferences rather than an instance field, so callers see the last stored
        // status even when no service instance exists.
        final SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, so setStatus
            // must only store enum names.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Base name of the actions and of the preferences file that holds the status.
     */
    public static final String PLAYLIST_MANAGER_PACKAGE = "com.dev.app.malham.barrakat.Audio492170.PlaylistManager";

    /**
     * PLAYLIST_MANAGER_PACKAGE is a compile-time constant, so it is already set when the static
     * fields below call this.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE + ".";
    }

    /**
     * Constant for the Action to load the playlist and report its progress.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Constant for the Action to expand the playlist and report its progress.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Constant for the Action to save the playlist.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Constant for the Action to cancel loading, expanding or saving the playlist.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Every broadcast action below starts with this prefix, e.g. PLAYLIST_MANAGER_PACKAGE +
     * ".broadcast.ERROR".
     */
    public static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

    /**
     * Constants for the broadcast Actions to report the result of loading or expanding a playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME. EXPANDED carries only EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * <p>Constant for the broadcast Action to report that a playlist was successfully saved.</p>
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * <p>Constant for the broadcast Action to report an Error.</p>
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Constant for the prefix of the extra data strings defined in PlaylistManager.
     */
    public static final String EXTRA_PREFIX = "com.dev.app.malham.barrakat.PlaylistManager.extra.";

    /**
     * Constant for the String extra data containing the filename of a playlist, including the extension.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Constant for the int extra data containing the resource ID of the files array.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Constant for the int extra data containing the resource ID of the titles array.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Constant for the int extra data containing the resource ID of the descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Constant for the int extra data containing the resource ID of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Constant for the String extra data containing the ID of a Playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * <p>Constant for the String extra data containing a PlaylistStatus name.</p>
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** <p>Constant for the long extra data containing the maximum age of a playlist file
     * in milliseconds.</p> */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** <p>Constant for the boolean extra data indicating that a playlist should be saved
     * after expanding.</p> */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * <p>Creates the IntentService with the name of its worker thread.</p>
     */
    public Audio492170_PlaylistManager() {

        // IntentService runs intents one at a time, in order, on a worker thread with this name.
        super("Audio492170_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        // Static, so the playlist outlives this service instance and later EXPAND and SAVE
        // requests can use it.
        currentPlaylist = playlist;
    }

    /**
     * <p>Called from <code>onHandleIntent()</code> to save the playlist using
     * <code>PlaylistLoader.save()</code>.</p>
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean saved = false;

        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader while saving. onDestroy does not cancel it while the status is
            // SAVING.
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    final Intent intent = new Intent();

                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        // An IOException also ends here, so every failed save reports ERROR_SAVING and
        // BROADCAST_ERROR with the filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * <p>Saves the status value in SharedPreferences where getStatus() can find it.</p>
     *
     * @param status The new PlaylistStatus.
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * <p>Creates and sends a playlist error intent carrying the current status.</p>
     *
     * @param filename   the playlist file name, or null
     * @param playlistId the playlist ID, or null
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers must call setStatus before this, because the current field value is what gets
        // sent.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers get null from getStringExtra for them.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /** <p>Returns the Playlist that was last loaded, expanded or set as current.</p> */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /** <p>Returns whether a playlist is being expanded.</p> */
    static boolean isExpanding(final ContextWrapper wrapper) {

        // Goes by the stored status, which can stay EXPANDING after the instance that set it has
        // gone.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /** <p>Returns whether the most recent playlist was being loaded or expanded
     * if any were.</p> */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {

        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** <p>Returns whether the most recent playlist was expanding or being saved
     * if any were.</p> */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {

        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** <p>Override of <code>onCreate()</code> in <code>Service</code>. Called by
     * the system when the Service is created but before <code>onHandleIntent</code>.</p> */
    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast path needs this. IntentService calls onCreate before any onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * <p>Override of <code>onDestroy()</code> in <code>IntentService</code>, called
     * by the system when the service is destroyed. Cancels the loading or
     * expanding that was active if it had not finished.</p>
     */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only a load is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            /* A file that is being saved is not cancelled. */
            if (loader != null && (loader.isActive() || loader.isPending())) {
                // Loads are cancelled through the state field. The expander below uses
                // cancel().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isActive() || expander.isPending())) {
            expander.cancel();
        }
        // Called last, so the cancel flags are set before the worker looper is quit.
        super.onDestroy();
    }

    /**
     * <p>Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE on the worker thread and
     * reports the results as local broadcasts. Errors are reported in an Intent with
     * the Action BROADCAST_ERROR.</p>
     *
     * @param intent the request to process
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before checking the filename, so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /* Hard-coded max age of one day unless specified otherwise in the intent */
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING without reading anything.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load, so a cancel that arrives during the read throws away the
                // loaded playlist and reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    final Intent i = new Intent();

                    if (playlist != null) {
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after the cancel check has passed.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {

                    final Intent i = new Intent();

                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding starts from the current playlist, so a load or setCurrentPlaylist must
                // come first. Otherwise the request ends with ERROR_EXPANDING and no extras.
                final Playlist skeleton = currentPlaylist;

                if (skeleton != null) {
                    final String playlistId = skeleton.id;
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four IDs must be sent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that arrived before this intent ran skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        /* All other parameters will be null or empty */
                        broadcastError(null, skeleton.id);
                        return;
                    } else if (skeleton != null) {

                        final Resources resources = getResources();

                        if (resources != null
                                && (expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.name)) != null) {
                            final String[] files
                                    = resources.getStringArray(filesResId);
                            final String[] titles
                                    = resources.getStringArray(titlesResId);
                            final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);

                            // The expander was built from the ID and name only, so the other
                            // metadata is copied from the skeleton.
                            expander.description = skeleton.description;
                            expander.artworkUrl = skeleton.artworkUrl;
                            expander.baseUrl = skeleton.baseUrl;
                            expander.source = skeleton.source;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        /* All other parameters will be null or empty */
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {

                            final Intent j = new Intent();

                            j.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            j.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, ACTION_SAVE writes the expanded playlist.
                            currentPlaylist = playlist;
                            j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(j);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        /* Other parameters will be null */
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    /* All parameters will be null or empty */
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * <p>Handles ACTION_CANCEL at once, before it is queued: flags the work as cancelled,
     * cancels the running loader and expander and stops the service.</p> */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
       // Runs on the main thread as the intent arrives. A CANCEL queued through onHandleIntent
       // would wait behind the running work.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which quits the worker looper. Intents still queued are
            // then not handled.
            stopSelf();
        }
        // CANCEL is still passed on to the queue. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
