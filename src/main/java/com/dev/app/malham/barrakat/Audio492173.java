/*
 * Shows one audio playlist as a scrolling list with a playback control panel, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again. The playlist is either built at once from resource arrays or requested
 * from Audio492173_PlaylistManager; the manager's load or expand result comes back through
 * PlaylistManagerReceiver, which swaps the playlist, hands it to the service and refreshes the
 * list. Row context menus set sounds, share, download or show track info, and shuffle and repeat
 * modes are kept in shared preferences and pushed into both playlists.
 */
package com.dev.app.malham.barrakat;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The base activity supplies the toolbar, ads and menu plumbing; this class adds the control-panel
 * click listener and the two adapter callbacks for row taps and row context menus.
 */
public class Audio492173 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /** Request code used when asking for write permission. */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /** The name of the file used to store the playlist. */
    public static final String playlistFilename = "Audio492173_playlist.json";

    /** Maximum age of a saved playlist before it is reloaded (one day). */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set when the cache service connects and cleared in onStop. Every caller checks it for null,
     * and most fall back to sending an intent to AudioCacheService when it is missing.
     */
    private AudioCacheService audioCache;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Many methods test it for
     * null because UI events can arrive before the bind completes or after the activity stops.
     */
    private AudioService audioService;

    /**
     * True only between the cache connection callback and onStop or a disconnect; onStart rebinds
     * whenever it is false.
     */
    private boolean cacheBound;

    /**
     * -1 means not chosen yet; onCreate replaces it with AppTitles' default index, which share
     * text uses to pick the app title.
     */
    int accentColorIndex = -1;

    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted onto the control
     * panel.
     */
    private int toolbarColor;

    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog. These fields are filled by prepareTrackInfo or the lookup
     * callbacks, written to the instance state and read back in onCreate, so the dialog survives a
     * rotation with the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled; a non-null value is parcelled into the saved state so a
     * recreated activity repeats the lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose metadata lookup failed; isNewHtml compares against it so that
     * URL is not queried again, and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one cache sync runs at a time, because startCacheTask cancels the previous task
     * before starting a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistIsExpandable;

    /**
     * When true, the next service connection or list refresh plays track 0 and then clears the
     * flag.
     */
    private boolean playFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the refresh action was
     * removed; startRefreshAnimation falls back to startProgress while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * later; it is saved with the instance state.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh action in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to skip the one-day reuse of a saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * The text last passed to setTrackTitle, saved with the instance state. Several places compare
     * it with the no_track string to decide whether to replace the title.
     */
    private String statusText;
    private Playlist playlist;

    private CacheLoader cacheHelper;

    /**
     * View references looked up lazily by the setter helpers; onStop clears seekBar and
     * trackTitleView, so the next call finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A sound request waiting on a permission screen: code 1 ringtone, 2 notification, 3 alarm,
     * paired with the row index; -1 in either means nothing is pending. Declining any prompt
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast shared by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * primaryColor tints play, pause, prev, next, the title and both time views, and marks an
     * active shuffle or repeat mode; secondaryColor, a dimmed form of it, marks an inactive mode.
     * applyAccentColor replaces both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and cleared only in onStop, so onStart does
     * not bind a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which rows of the item context menu are offered and whether their
     * handlers act; showShareAction decides whether the share action is pinned in the action bar
     * or removed.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    // runtime state
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread; the track-info callbacks use it to open and close dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is consumed once, by the
     * service connection or by refreshList, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Handle changes to the audio service connection. Keep a local reference
     * to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when bindService succeeds; it syncs the control panel and reconciles the
        // activity's playlist with the one the service holds.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service lives in the same process, so the binder is a LocalBinder that carries a
            // reference to the service object itself.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Called before the playlist is reconciled, so the controls reflect the service's
            // state as soon as it connects.
            updatePlayerUi();

            // A service paused on this playlist starts the current-time view blinking, as a paused
            // state broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Three cases: the service holds a non-empty playlist that isSameAs ours, so we adopt
            // the service's instance and both share one current index and state; the service holds
            // nothing, so it gets ours; it holds a different playlist, so neither side changes.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.getCount() != 0) {
                    if (playlist.isSameAs(p)) {
                        // audio service is already playing this playlist
                        playlist = p;
                        // Zero start position and no resume make the next play request start the
                        // track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // audio service isn't playing anything
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // A track sent by the playlist manager wins over playFromStart; both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // player was started by playlist manager
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart) {
                    // playlist manager has loaded an expanded playlist
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // Runs last because getShuffleMode and getRepeatMode can fall back to the
            // now-connected service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Handle changes to the cache service connection. Keep a local reference
     * to the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same in-process binder cast as the audio connection.
            audioCache = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The service switches to the shared "audio_cache.dat" file and then merges in this
            // activity's own cache file. The sync task starts only afterwards, so it checks the
            // merged entries.
            audioCache.changeCache("audio_cache.dat");
            audioCache.mergeCache("Audio492173_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the flag lets onStart bind again; the helper reference is cleared along
            // with it.
            cacheBound = false;
            cacheHelper = null;
        }

    };

    /**
     * Each tick flips the current-time view between shown and hidden, so a paused track's time
     * flashes; stopBlinking stops the ticks and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // toggle text view visibility
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Redraws the seek bar and current time, then posts itself again one second later while the
     * service is still playing; updatePlayerUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // onStop sets seekBar to null, so a tick that fires after the activity stopped does
            // nothing and does not reschedule.
            if (audioService != null && seekBar != null) {
                // update progress bar
                int position = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the bar is set to -1, which SeekBar
                // clamps to its minimum, and the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // update again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Return the client application's event name.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Lowercases the activity type, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid row. The group id tells onContextItemSelected which
        // action was chosen (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the row index.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with telephony, matching the refusal in
            // setAsSound.
            if (canSetRingtone && isPhoneDevice()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is dropped before it can reach
        // playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the analytics title; the same string is the toolbar title.
        return getString(R.string.Audio492173_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of strings that contains fully qualified class names of
     * this activity's parents.
     *
     * @return A String array that contains fully qualified class names of this
     *         activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS: {
                // With the permission now granted, the stored sound request resumes;
                // setSoundWithPermission clears the pending values when it finishes. Without it,
                // the request is dropped here.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default: {
                // do nothing
            }
        }
        // Runs for every request code, after this handler, so the base class still sees results it
        // started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every button in the control panel; the id decides the action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and asks it to play the
                    // playlist's current index, starting from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio492173.this, audioService.getClass());
                    // With no playlist the index defaults to 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio492173.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio492173.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn; nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio492173.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio492173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev: the service advances when it holds this playlist, otherwise
                // only the local index moves, with MANUAL as the reason.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio492173.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio492173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL; both
                // show a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index stored by onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int itemId = item.getItemId();
        if (itemId == -1) {  // -1 is an unknown or illegal item code
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Groups 1 to 3 share one path. If the app may already write system settings,
            // setSoundWithPermission runs at once and still checks storage permission; otherwise
            // the explanation dialog comes first. Both paths record the request code and row.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsWithPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsWithPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsWithPermission(3, itemId);
                    }
                }
                break;
            }

            // Sharing sends plain text naming the track through the system chooser; an empty text
            // falls back to "listening to" plus the app title.
            case 4: {
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        // get the item to be shared
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String listeningText = getListeningText(track);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppTitles.getTitle(Audio492173.this, accentColorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(Audio492173.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio492173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stores the track and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the lookup that reads gettingTrackInfo.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        // show a modal dialog while we get the info
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and then play: only downloadable, non-live tracks qualify. The play request
            // is wrapped in a PendingIntent that the cache service fires when the download
            // completes.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in their extras would otherwise be
                        // reused and carry the wrong track.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries everything the service needs to find the track
                        // without this activity: its index, the playlist id, the manager's action
                        // prefix and the title when there is one.
                        Intent playIntent = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492173_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.malham.barrakat.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code, lets the service ask
                        // the manager to load the saved playlist file.
                        Intent loadIntent = Audio492173_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI, autoplay flag and PendingIntent.
                            if (audioCache != null) {
                                audioCache.download(track.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio492173.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing, under the same downloadable, non-live checks; a bound
            // cache starts it directly, otherwise an intent does.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.startDownload(track.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
                            // do not autoplay
                            downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCache != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCache.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pausing applies only to the row that is the current track of the playlist the
            // service holds; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio492173.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Stop follows the same rule as pause: only the service's current track on this
            // playlist.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio492173.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Rewinds a row. For the service's current track, the service also seeks to 0; for
            // other rows only the saved cache progress is reset. The rows are redrawn only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean itemUpdated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            // The cache stores playback progress under the item's key.
                            audioCache.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        itemUpdated = true;
                    }
                    else if (audioCache != null) {
                        audioCache.setProgress(playlist.getItemKey(itemId), 0);
                        itemUpdated = true;
                    }
                    if (itemUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's download, directly when the cache is bound, otherwise through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCache != null) {
                            audioCache.deleteDownload(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class; every handled group returns true even when its
            // checks let nothing happen.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content view and toolbar come from the base class; the steps below wire up controls,
        // restore state and then obtain the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get components
        setToolbarTitle(R.string.Audio492173_activity_title);

        // The control panel is inflated into the stub before any button lookup, because all the
        // buttons below live inside it.
        ViewStub stubPlaybackControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubPlaybackControls != null) {
            // inflate and insert the playback control panel
            stubPlaybackControls.setLayoutResource(R.layout.music_controls);
            // The inflated panel keeps the id from its own layout.
            stubPlaybackControls.setInflatedId(View.NO_ID); // don't choose an id
            // If inflation yields nothing, the stub is hidden so it takes no space.
            View inflatedControlPanel = stubPlaybackControls.inflate();
            if (inflatedControlPanel == null) {
                stubPlaybackControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons need only their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Items vary only in content, so the list is marked fixed-size and laid out as a vertical
        // linear list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1) {
            accentColorIndex = AppTitles.getDefaultIndex(this);
        }

        boolean tempShowingTrackInfo;
        // Restores the dialog and status state. A pending lookup counts as showing track info,
        // which changes the playlist age used below.
        if (savedInstanceState != null) {
            // restore
            tempShowingTrackInfo = savedInstanceState.getBoolean(SaveTrackInfoStateKey);
            showingTrackInfo = tempShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SaveLastBadHtmlStateKey);
            // A track whose lookup was interrupted by recreation; onPrepareDialog restarts its
            // lookup when the dialog is shown again.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(SaveGettingTrackInfoStateKey);
            if (gettingTrackInfo != null) {
                tempShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SaveTrackInfoTitleStateKey);
            trackInfoAlbum = savedInstanceState.getString(SaveTrackInfoAlbumStateKey);
            trackInfoArtist = savedInstanceState.getString(SaveTrackInfoArtistStateKey);
            trackInfoYear = savedInstanceState.getString(SaveTrackInfoYearStateKey);
            trackInfoShoutcast = savedInstanceState.getString(SaveTrackInfoShoutcastStateKey);
            trackInfoDescription = savedInstanceState.getString(SaveTrackInfoDescriptionStateKey);
            trackInfoScrollY = savedInstanceState.getInt(SaveTrackInfoScrollYStateKey, 0);

            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(SaveStatusTextStateKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // get states from previous instance
            startProgress = savedInstanceState.getBoolean(SaveStartProgressStateKey);
            needRefreshAction = savedInstanceState.getBoolean(SaveNeedRefreshActionStateKey);
            playlistIsExpandable = savedInstanceState.getBoolean(SavePlaylistIsExpandableStateKey);
        }
        else {
            tempShowingTrackInfo = false;
        }

        // allow override by intent
        Intent intent = getIntent();
        if (intent != null) {
            // check if this activity was started by playing a track from the playlist manager
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // read the playlist
        if (!Audio492173_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio492173_track_types, R.array.Audio492173_track_files);
            if (playlistIsExpandable) {
                // signal that we need a refresh action
                needRefreshAction = true;
                // With track info showing or pending, a maximum age of 0 is passed instead of one
                // day.
                long maxAgeMillisecs = (!showingTrackInfo && !tempShowingTrackInfo
                        ? PLAYLIST_MAX_AGE_MILLISECS
                        : 0L);
                requestLoadPlaylist(maxAgeMillisecs);
            }
            else {
                // construct the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492173/playlist_926550_532887_492173";
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                        R.array.Audio492173_track_files,
                        R.array.Audio492173_track_titles,
                        R.array.Audio492173_track_descriptions,
                        R.array.Audio492173_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, as in requestPlaylistExpand.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the playlist once onStart
            // registers the receiver. A fresh start recomputes the expandable flags; a restored
            // one keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio492173_track_types, R.array.Audio492173_track_files);
            }

            // An expansion already running shows the refresh spinner, deferred through
            // startProgress if the menu is not built yet.
            if (Audio492173_PlaylistManager.isExpanding(this)) {
                // already expanding
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Adds the ad view to its container; onDelayedAdLoad repeats this when ads arrive later.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.addAdView(this, layout);

        // Keeps the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // save the current rotation
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colour until onToolbarSwatchReady supplies a real one.
        applyAccentColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown during a
     * lookup. The platform builds each id once and reuses it until removeDialog, so dialog 3 is
     * removed after every lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // trackInfoView points at the newest copy, which onPrepareDialog fills.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving by OK or by cancel clears the flag, so a later state save
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu; share and refresh are kept or removed depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // show the share button in the action bar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // do not allow sharing
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh action. A spinner requested before the menu
        // existed, through startProgress, starts now.
        if (needRefreshAction) {
            // get the progress icon reference
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads that load late are added to the same container as in onCreate.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.addAdView(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its callback cannot reach this destroyed activity, and
        // drops the service reference; the binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle when one of the menu items is selected.
     *
     * @return Return true to process this, or false to do normal processing of
     *    it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(Audio492173.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // save the current list position
                savePosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat submenu items act only when a playlist exists and pass no message, so no
            // toast is shown.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text is built in order of preference: what the service has loaded (its
            // now-playing text plus the web URI after a space), else the local playlist's current
            // item, else "listening to" plus the app title.
            case R.id.share: {
                String listeningText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppTitles.getTitle(Audio492173.this, accentColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items do not set handled, so the base class also receives them
            // afterwards.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // stop the service
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio492173.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        // Anything not handled above goes to the base class, and its answer becomes the result.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state whenever the activity leaves the foreground.
        super.onPause();

        // save the last known list position
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a dialog is shown, including a reused one, so content and lookups start
        // here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its field is non-empty; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                // populate title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    titleText.setText(title);
                }

                // populate artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // populate album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // populate year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // populate shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // populate description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it is applied
                        // after layout measures the description; for example, a saved offset of
                        // 300 scrolls back to 300 once the text has height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // restore the saved scroll position
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackInfo; with no track, an error task is
            // posted instead.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live items go through ShoutcastInfoTask. All other items are read through
                // AssetTrackInfoTask or StreamInfoLoader, which share one result listener.
                if (item.type.isLiveStream()) {
                    // request metadata from shoutcast
                    if (isNewHtml(item.uri)) {
                        // Live streams query the stream's metadata page through ShoutcastInfoTask,
                        // unless the URL is the one that failed last time.
                        gettingTrackInfo = item;
                        final Audio492173LoadCallback loadCallback = new Audio492173LoadCallback(this, item);
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(new TrackInfoTaskCallback() {
                            @Override
                            public void onPostExecute(TrackInfo trackInfo) {
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                    // avoid trying this URL again
                                    loadCallback.onError(item.uri, -1);
                                }
                                // onLoaded is called even after a failure, so the progress dialog
                                // is closed and whatever is known is shown.
                                loadCallback.onLoaded(trackInfo);
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    // For the URL that failed last time, the network query is skipped and the
                    // item's own fields are shown directly.
                    handler.post(new Audio492173ShowTrackInfoTask(this, item));
                    return;
                }

                // Assets are read through a file descriptor by AssetTrackInfoTask, and every other
                // item by StreamInfoLoader from its URI; both report to one dialog callback.
                gettingTrackInfo = item;
                TrackInfoTaskCallback taskListener = new Audio492173DialogCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask infoTask = new AssetTrackInfoTask(taskListener);
                    trackInfoTask = infoTask;
                    try {
                        String audioResFile = item.uri;
                        // Until the playlist has loaded, for example just after a rotation, its
                        // folder is unknown, so the asset is not found.
                        if (playlist == null) {
                            throw new IOException("playlist not loaded");
                        }
                        // check if the asset is in a folder
                        String folder = playlist.folder;
                        // The asset path is prefixed with the playlist folder when there is one;
                        // for example folder "songs" and uri "a.mp3" give "songs/a.mp3", while an
                        // empty folder leaves "a.mp3".
                        String assetPath = (folder != null && !"".equals(folder)
                                ? folder + "/" + audioResFile
                                : audioResFile);
                        // openFd throws IOException when the asset cannot be opened, which lands
                        // in the catch below.
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException exception) {
                        // On failure the lookup state is cleared before the error task is posted,
                        // so a later request can start a new lookup.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio492173TrackInfoErrorTask(this));
                        }
                        return;
                    }
                }
                StreamInfoLoader infoTask = new StreamInfoLoader(taskListener);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio492173TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items follow the modes
     * stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // shuffle mode
        MenuItem menuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // get the shuffle setting on or off
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The radio item matching the current shuffle mode is checked.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // repeat mode
        menuItem = optionsMenu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // get the repeat setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, and other modes overwrite it in the switch.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passed to
     * requestPermissions; the row comes from pendingItemIndex, stored before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, including codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are checked, since only they go through the playlist manager.
        super.onRestart();

        if (playlistIsExpandable) {
            // Ads are told of the restart.
            AdManager.onActivityRestart();

            // check if the playlist has been expanded by another activity while this activity was suspended
            PlaylistStatus status = Audio492173_PlaylistManager.readStatus(this);
            // If another activity expanded or saved the shared playlist while this one was
            // stopped, the newer copy is fetched: EXPANDED triggers a new expansion, SAVED a
            // reload with the one-day age limit.
            if (status == PlaylistStatus.EXPANDED) {
                // reexpand the playlist
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // read it again with updated status
                requestLoadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with a retained instance; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: dialog state, the lookup in progress, refresh flags and
        // the status text.
        super.onSaveInstanceState(outState);

        // The pending track is parcelled only while a lookup runs; onCreate treats its presence as
        // track info showing.
        if (gettingTrackInfo != null) {
            outState.putParcelable(SaveGettingTrackInfoStateKey, gettingTrackInfo);
        }
        outState.putString(SaveLastBadHtmlStateKey, lastBadHtml);
        outState.putBoolean(SaveTrackInfoStateKey, showingTrackInfo);
        // The scroll offset is read from the open dialog at save time, then stored in both the
        // field and the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            // save the scroll position
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(SaveTrackInfoScrollYStateKey, trackInfoScrollY);
            }
        }

        outState.putString(SaveTrackInfoTitleStateKey, trackInfoTitle);
        outState.putString(SaveTrackInfoAlbumStateKey, trackInfoAlbum);
        outState.putString(SaveTrackInfoArtistStateKey, trackInfoArtist);
        outState.putString(SaveTrackInfoYearStateKey, trackInfoYear);
        outState.putString(SaveTrackInfoShoutcastStateKey, trackInfoShoutcast);
        outState.putString(SaveTrackInfoDescriptionStateKey, trackInfoDescription);
        outState.putBoolean(SaveStartProgressStateKey, startProgress);
        outState.putBoolean(SaveNeedRefreshActionStateKey, needRefreshAction);
        outState.putBoolean(SavePlaylistIsExpandableStateKey, playlistIsExpandable);
        outState.putString(SaveStatusTextStateKey, statusText);
    }

    @Override
    protected void onStart() {
        // onStart binds the services and registers the receivers; onStop undoes each step.
        super.onStart();

        // get the current player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the START
            // action and player type travel in the bind intent.
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound whenever it is not connected; onStop always unbinds it.
            bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receivers if they don't exist

        if (audioReceiver == null) {
            // Receives player state, now-playing text, position, track and error broadcasts, all
            // sent through LocalBroadcastManager within this process.
            IntentFilter iFilter = new IntentFilter("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter iFilter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (cacheReceiver == null) {
            // Cache loaded, item status and deletion events; LOADED starts a cache sync and the
            // others redraw the rows.
            IntentFilter iFilter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, iFilter);
        }

        if (playlistReceiver == null) {
            // Load, save, expand and error results for this activity's playlist file.
            IntentFilter iFilter = new IntentFilter("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Shows the idle state until the service connects, when the connection callback redraws
        // the controls.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist, stops background work, releases both services and the receivers, and
        // drops view references.
        super.onStop();

        // save the latest playlist to update all the items
        if (playlistIsExpandable && !Audio492173_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on every stop unless the manager is already saving
            // or expanding; the playlist is handed over through the manager's static slot.
            requestSavePlaylist();
        }
        // The sync task reads activity fields from a background thread, so it is cancelled before
        // the cache reference is cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is also unbound, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // onStart binds the cache service on every start, so it is unbound whether or not it has
        // connected.
        unbindService(cacheConnection);
        // The cache reference is cleared together with the flag, so the null checks elsewhere fall
        // back to service intents.
        cacheBound = false;
        audioCache = null;

        // release views
        trackTitleView = null;
        // Clearing seekBar ends the progress loop at its next tick.
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // A background of -1 means no swatch; the control panel keeps its colour in that case.
        if (backgroundColor != -1) {
            // set color of playback controls
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A contentColor of -1 falls back to the theme color.
        applyAccentColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout holding the list, the control stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Apply the given color to the playback controls.
     * @param accentColorValue The accent color, or -1 to use the toolbar theme's color.
     */
    private void applyAccentColor(int accentColorValue) {
        // -1 takes the icon colour of the toolbar theme. If that theme attribute does not resolve,
        // primaryColor keeps its previous value.
        if (accentColorValue == -1) {
            int toolbarThemeAttrResourceId = ThemeUtils.resolveResourceId(Audio492173.this, R.attr.toolbar_theme);
            if (toolbarThemeAttrResourceId != 0) {
                accentColorValue = ThemeUtils.getIconColor(
                        ThemeUtils.getThemeStyle(Audio492173.this, toolbarThemeAttrResourceId));
                primaryColor = accentColorValue;
            }
        }
        else {
            primaryColor = accentColorValue;
        }

        // secondaryColor starts equal to primaryColor and becomes a dimmed form of it when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;

        int toolbarThemeAttrResourceId = ThemeUtils.resolveResourceId(Audio492173.this, R.attr.toolbar_theme);
        if (toolbarThemeAttrResourceId != 0) {
            secondaryColor = ThemeUtils.getDimmedIconColor(
                    ThemeUtils.getThemeStyle(Audio492173.this, toolbarThemeAttrResourceId), primaryColor);
        }

        // Transport buttons, title and times take the primary colour; shuffle and repeat start
        // with the secondary colour until updateShuffleIcon or updateRepeatIcon mark an active
        // mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAgeMillisecs The maximum age of the saved playlist.
     */
    private void requestLoadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver ask for an expansion instead.
        Intent refreshIntent = new Intent("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.action.LOAD", null,
                this, Audio492173_PlaylistManager.class);
        refreshIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", playlistFilename);
        refreshIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(refreshIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void requestPlaylistExpand() {
        // Expansion needs the playlist settings and the track resource ids. The settings travel as
        // an empty playlist stored in the manager's static slot before startService, and the
        // resource ids travel as intent extras.
        Intent requestIntent = new Intent(
                "com.dev.app.malham.barrakat.Audio492173.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio492173_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492173/playlist_926550_532887_492173";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Stored before the intent is sent, so the manager finds the settings when it handles the
        // request.
        Audio492173_PlaylistManager.setCurrentPlaylist(expander.build());
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492173_track_files);
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492173_track_titles);
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492173_track_descriptions);
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492173_track_types);
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", playlistFilename);
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
        // ask for a save.
        requestIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(requestIntent);

        // show manual refresh progress
        startRefreshAnimation();
    }

    /**
     * Refresh the list view.
     */
    private void refreshList() {
        // Runs after every new playlist: it installs or updates the adapter, starts a cache sync,
        // restores the scroll position and may start playback.
        if (recyclerView == null) {
            // views don't exist
            return;
        }
        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio492173));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Each new playlist needs its rows' download states checked again.
        startCacheTask();

        // restore the list to the last scrolled position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePosition, or 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // check if the player was just started from playlist manager
        // or we got here after late reading of a saved playlist
        if (playlist != null && audioService != null) {
            // A pending AutoPlayTrack is played only if the service is stopped, or is paused on
            // another playlist. In every other case it is dropped, so a track that is already
            // playing is not restarted.
            if (autoPlayTrack >= 0) {
                // For example, with the service paused on another playlist, the pending track
                // plays; with the service playing or paused on this playlist, it is dropped.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    // player was started by playlist manager
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playFromStart) {
                // Nothing to start and nothing to clear.
                return;
            }
            else {
                // playFromStart follows the same rule as the pending track, but plays row 0.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    // restart from the beginning
                    playTrack(0);
                }
            }
            playFromStart = false;
        }
    }

    /**
     * Return the audio activities' shared preferences.
     *
     * @return The preferences.
     */
    private SharedPreferences getAudioPreferences() {
        // The shuffle and repeat modes are stored under "PLAYLIST_MODE" and "REPEAT_MODE" in this
        // file.
        return getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Return the current repeat mode. Use the mode stored in preferences, the
     * playlist, or the audio service, in that order.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf defaults to OFF when the key is missing and throws for a stored name that is not
        // a RepeatMode; the fallbacks to the playlist and the service apply only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Return the current shuffle mode. Use the mode stored in preferences, the
     * playlist, or the audio service, in that order.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = (preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Save the list position and the player state.
     */
    private void savePosition() {
        // Saves the first fully visible row; when none is fully visible, NO_POSITION becomes 0.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // save the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // save player state for media controls
                    if (playlist != null) {
                        // The player state name and current index are written too, for the media
                        // controls to read.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is using the current playlist.
     * @return True if playing.
     */
    private boolean isPlayingPlaylist() {
        // "Playing" here means the service holds a playlist that isSameAs this one, whether or not
        // audio is sounding.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds share text. For example, title "Song", album "A" and artist "B" give "Song (A, B)";
     * artist "B" alone gives "Song (B)"; a web URI is appended after a space; an item with no
     * title uses its URI. The result is wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        String title = "";
        String album = "";
        String artist = "";
        String url = "";
        String year = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Inside the brackets, album comes first, then artist, then year, each
                    // separated by a comma and a space.
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                else {
                    listeningText = title;
                }

                if (item.isWebUrl()) {
                    url = item.uri;
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += url;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title, the URI alone is shared.
                url = item.uri;
                listeningText = url;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Return true if this device has a phone.
     *
     * @return True for a device with a phone; false otherwise.
     */
    private boolean isPhoneDevice()
    {
        // A missing telephony service counts as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return true if a URL is non-null and isn't the one saved as the last failed lookup.
     * @param url The URL to compare with the saved URL.
     * @return True if the URL is not null and not equal to the saved URL; false otherwise.
     */
    private boolean isNewHtml(String url) {
        // A null URL is never treated as new, so no lookup is started for it.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Return true if the app may modify the system settings.
     *
     * @return True if the current Write Settings permission is granted.
     */
    private boolean canWriteSettings()
    {
        // Writing system settings needs explicit user consent from API 23 on; earlier versions
        // grant it with the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request the refresh progress animation.
     */
    private void startRefreshAnimation() {
        // remember to start the progress when the action becomes ready
        // If the menu is not created yet, startProgress stays true and onCreateOptionsMenu starts
        // the spinner.
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the spinner; the deferred flag is
            // cleared because the request is now met.
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * End the refresh progress animation.
     */
    private void stopRefreshAnimation() {
        // Collapses the spinner if the item exists and drops any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Set the UI elements that deal with audio.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service does not hold this playlist, the panel shows the idle state: bar
            // disabled at 0, "0:00" for both times, no_track title, no blinking and play visible.
            if (audioService == null || !isPlayingPlaylist()) {
                // not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String currentText = null;

                seekBar.setEnabled(true);
                // The bar's range is the track duration, in the same units as the service's
                // positions.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is saved
                    // or the placeholder is shown; playTrack clears trackTitleView to force this.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // update track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    position = audioService.getDuration();
                    if (position != -1) {
                        currentText = TimeFormat.format(position);
                    }
                    else {
                        currentText = "0:00";
                    }
                    setTotalTime(currentText);

                    // Starts the one-second progress loop while the track plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // set up seek bar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // check if the service is playing the selected playlist
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // update text views
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause while the service plays this playlist, otherwise play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Show either the play or the pause button.
     * @param playing True if the current playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing this playlist.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Save the current playlist to a file.
     */
    private void requestSavePlaylist() {
        // Only the file name goes in the intent; the playlist itself goes through the manager's
        // static slot, filled before startService.
        Intent savePlaylistRequest =
                new Intent("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.action.SAVE",
                        null, this, Audio492173_PlaylistManager.class);
        savePlaylistRequest.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio492173_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistRequest);
    }

    /**
     * Play the track at the given index of the current playlist.
     * @param index The track index.
     */
    private void playTrack(int index) {
        // The local current index moves first; playback then starts only if the adapter has an
        // item at that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every new play resets the start position and turns off resume, so the track begins
            // at 0.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updatePlayerUi to refresh the title from the service.
            trackTitleView = null;
            // A dropped binding is re-established with the play intent, and the connection
            // callback then redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Reset the seek bar and the current time view.
     */
    private void resetProgress() {
        // Resets the bar and current time, looking up the bar again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Start blinking the current time view while the player is paused.
     */
    private void startBlinking() {
        // Starts the blink ticks; stopBlinking below ends them.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stop blinking the current time view and show it.
     */
    private void stopBlinking() {
        // Nothing happens until the time view has been looked up, because the view must be forced
        // visible after the ticks stop.
        if (blinker != null && currentTimeView != null) {
            // stop blinking
            blinker.stop();
            // show anyway
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the shuffle and repeat indicators from the current modes.
     */
    private void updateModeIcons() {
        // Sets both mode indicators from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Return true if the cached file for the given path exists.
     * @param path The cache path.
     * @return True if the file exists.
     */
    private boolean cacheFileExists(String path) {
        // False when the cache is unbound or the path is empty; otherwise the service maps the
        // path to a file, which must exist on disk.
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * Set the current time view.
     * @param time      The time string to set.
     */
    private void setCurrentTime(String time) {
        // The time views are looked up on first use and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Set the total time view.
     * @param time      The time string to set.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set the track title.
     * @param title     The title to set.
     */
    private void setTrackTitle(String title) {
        // save the status text so it can be restored with the instance state
        statusText = title;
        // statusText is updated even when no title view exists yet, so the saved state stays
        // current.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set the shuffle mode.
     * @param shuffleMode The shuffle mode on or off.
     * @param toastMessage The message to display in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // save the shuffle mode in the playlist
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local playlist at once; SEQUENTIAL only changes the
            // mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // save the shuffle mode in the audio service's playlist
        Playlist asPlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (asPlaylist != null) {
            asPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled too, unless it isIdenticalTo the local one that was
            // just shuffled; with no local playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !asPlaylist.isIdenticalTo(playlist) : true)) {
                asPlaylist.shuffle();
            }
        }

        // update the shuffle indicator
        updateShuffleIcon(shuffleMode);

        // save the shuffle mode as a preference so it can be restored later
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE", where getShuffleMode reads it first.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so only the button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the shuffle button's state.
     * @param shuffleMode The current state of shuffle.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable in the primary colour; every other mode restores the
        // shuffle drawable in the secondary colour.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the repeat mode. Update any player objects if not null, update
     * the preferences, and update the button.
     *
     * @param repeatMode The repeat mode.
     * @param message The message to display in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist, the icon and the "REPEAT_MODE" preference,
        // in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the icon
        updateRepeatIcon(repeatMode);

        // save the repeat mode as a preference so it can be restored later
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat button's state.
     *
     * @param repeatMode The mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the primary
            // colour, OFF and anything else the secondary.
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Display a message in a toast. The toast is reused so that a new message
     * replaces the previous one.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Empty messages are ignored; the toast is created once and its text replaced for each
        // message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio492173.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsWithPermission(int requestCode, int itemIndex) {
        // The request is stored first, because the answer comes back later in onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // request permission to change the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens on this app's own package entry.
                                intent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
                                // The result returns to onActivityResult with
                                // REQUEST_CODE_PERMISSION_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(Audio492173.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set a track as a sound once the storage permission is granted.
     * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param itemIndex The track index.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The request is stored so it can resume after a permission prompt;
        // onRequestPermissionsResult uses pendingItemIndex.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests explaining the storage permission, a confirm dialog comes
            // first; OK then requests it with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio492173.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // the result is handled by onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With storage permission held, the code maps to a RingtoneManager type: 1 ringtone, 2
        // notification, 3 alarm; other codes do nothing.
        switch (requestCode) {
            case 1: {
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared only on this direct path; the prompt paths clear the values in their own
        // handlers.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setAsSound(int itemIndex, int soundType) {
        // External storage must be mounted before a sound can be set; each refusal shows a toast
        // naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // start the set ringtone service with the selected track
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null);
                if (item != null) {
                    // Live streams are refused because the sound needs a file.
                    if (item.type.isLiveStream()) {
                        // ringtones must come from a file
                        Toast.makeText(Audio492173.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Ringtones are refused on devices without telephony; notification and alarm
                    // sounds are still allowed.
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // display a message if the device is not a phone
                        Toast.makeText(Audio492173.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder to find asset
                    // files and the sound type; it reports back through SetRingtoneReceiver's
                    // actions.
                    Intent intent = new Intent(
                            Audio492173.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Audio492173.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            Toast.makeText(Audio492173.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // the external storage is not available
        Toast.makeText(Audio492173.this, getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Fill the track info fields from a shoutcast lookup.
     * @param item The track.
     * @param trackInfo The shoutcast metadata, or null.
     */
    private void prepareTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // For example, item title "Radio" with song title "Tune" gives "Radio", two line
        // separators, then "Tune". Status, listener counts and bitrate fill the stream-info
        // section, one per line.
        String trackInfoText;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // show data from Shoutcast
            int onlineResId = (trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoText = getString(onlineResId) + lineSep
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            // With no metadata, the stream-info section is empty and so is hidden.
            trackInfoTitle = item.title;
            trackInfoText = "";
        }

        trackInfoShoutcast = trackInfoText;
        // Artist, album and year are cleared so their sections are hidden, and the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /** The track-info dialog shows no album art. */
    void loadTrackAlbumArt() {
    }

    /** The track-info dialog changes nothing in the action bar. */
    void updateActionBar() {
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The lookup state is cleared at once, so the dialog work below can run after the lookup
        // has finished.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a new one; the info dialog opens at the top of its text.
                    removeDialog(3);
                    prepareTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Synchronize the audio service's playlist with a newly loaded playlist.
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. At both call sites the activity's playlist
        // is already the new one, so matches compares the service's list with it.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetTestCounter();
                if (!serviceList.matches(playlist)) {
                    // A service on an unrelated playlist is left alone.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // transfer the position in the audio service playlist
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state, so the rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Every hand-over to the service resets startPosition to 0, as in the other places that
            // set its playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Synchronize the cache states of the playlist items with the cache service.
     */
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * doInBackground and onPostExecute read every field through it.
         */
        Audio492173 activity = Audio492173.this;

        /**
         * Walks the playlist and brings each item's cache pin and status in line with the files on
         * disk and with what the service is playing; it returns whether anything changed, so
         * onPostExecute knows whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean someCacheItemChanged = false;
            // Without a playlist or a bound cache, nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCache != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheAll = CacheSettings.isDownloadingEnabled();

                if (activity.audioService != null) {
                    boolean isSameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current one.
                    AudioItem currentItem = (isSameAs ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.getCount();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCache.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                // An item marked downloaded is unpinned when caching is disabled
                                // or its file is missing.
                                if (cacheItem.downloaded) {
                                    // check that the file actually exists
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCache.setPinned(url, false);
                                        someCacheItemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // pin it if it is supposed to stay in the cache
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setPinned(url, true);
                                    }
                                    else {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    someCacheItemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // When download-all is on, queued downloadable items are started
                                // again.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    // resume queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameAs || !isCurrentTrack)) {
                                    // not supposed to be any playing items, so stop it
                                    activity.audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    someCacheItemChanged = true;
                                }
                            }
                            // mark the playing item, even if it wasn't in the cache
                            if (isSameAs && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    someCacheItemChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    someCacheItemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service connected, only the file checks run and no playback status
                    // is touched.
                    int trackCount = activity.playlist.getCount();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCache.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        // A downloaded item whose file is present needs no change
                                        // and is not counted.
                                        continue;
                                    }
                                    // the file doesn't exist, so unpin it
                                    activity.audioCache.setPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setPinned(url, true);
                                    }
                                    else {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                someCacheItemChanged = true;
                            }
                        }
                    }
                }
            }
            // Returns whether any item changed.
            return new Boolean(someCacheItemChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // notify the adapter of list changes
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handle results from the caching service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        /**
         * A loaded cache is checked against the files on disk; an item's new state or a deleted
         * file only redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is checked by a new sync task; any other cache event only redraws the
            // rows.
            if ("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            }
            else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * An AsyncTask runs only once, so each sync uses a new task, and the previous one is cancelled
     * first.
     */
    private void startCacheTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Handle results from the audio player service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so events from
            // another playlist never change this panel.
            if (!isPlayingPlaylist()) {
                // ignore events for a different playlist
                return;
            }

            if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
                // stateName must name an AudioService.PlayerState constant, since valueOf
                // rejects any other string.
                String stateName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
                intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                // Each player state sets the buttons, blinking and progress.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        // player is attempting to start playback
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // player has been stopped
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // player is playing
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // player has been paused
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED".equals(action)) {
                // player is reporting that the playback position has changed
                if (seekBar != null) {
                    // A position update moves the bar and current time; a missing position reads
                    // as 0.
                    int position = intent.getIntExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            else if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the player is stopped and a real title is shown becomes empty instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }

            else if ("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED".equals(action)) {
                // track has changed
            }

            else if ("com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {
                // error in the player service
                String message = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
                // Player errors are shown in the title line.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }
    // end of AudioServiceReceiver

    /**
     * Handle results from the set ringtone service.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.dev.app.malham.barrakat.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }
    // end of SetRingtoneReceiver

    /**
     * Handle results from the playlist manager.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service counts as on this list when it is connected and holds no playlist or one
            // that isSameAs the current one; this is checked before the swap. The modes are also
            // read before the swap, so the stored preferences win over those in the loaded file.
            if ("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio492173_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After the swap: sync the service, refresh the rows, redraw the mode icons,
                    // then save, because the modes may differ from the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // save the new playlist
                    requestSavePlaylist();

                    // The service is switched to the new instance only when it was on this list
                    // before the swap. Its startPosition is reset as in the other hand-overs.
                    if (wasPlayingPlaylist) {
                        // The service is switched to the new instance, with its start position
                        // reset, only when it was on this list before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this list starts the current-time blinking again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // couldn't load the playlist - try to expand it
                requestPlaylistExpand();
            }

            else if ("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except the manager has already saved the result and the refresh
                // spinner is stopped.
                boolean wasPlayingPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio492173_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist arrived.
                stopRefreshAnimation();
            }

            else if ("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // updated playlist has been saved
            }

            else if ("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error reading, writing or expanding a playlist
                String statusName = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
                // The status name must name a PlaylistStatus constant, since valueOf rejects any
                // other string; only an expansion error changes the UI, by stopping the spinner.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

        }

    }
    // end of PlaylistManagerReceiver

    /**
     * Keys used to retain the activity state.
     */
    private static final String SaveTrackInfoStateKey = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one stops the previous
     * state from being read back.
     */
    private static final String SaveTrackInfoTitleStateKey = "TrackInfoTitle";
    private static final String SaveTrackInfoAlbumStateKey = "TrackInfoAlbum";
    private static final String SaveTrackInfoArtistStateKey = "TrackInfoArtist";
    private static final String SaveTrackInfoYearStateKey = "TrackInfoYear";
    private static final String SaveTrackInfoShoutcastStateKey = "TrackInfoShoutcast";
    private static final String SaveTrackInfoDescriptionStateKey = "TrackInfoDescription";
    private static final String SaveTrackInfoScrollYStateKey = "TrackInfoScrollY";
    private static final String SaveLastBadHtmlStateKey = "LastBad7Html";
    private static final String SaveGettingTrackInfoStateKey = "GettingTrackInfo";
    private static final String SaveStartProgressStateKey = "StartProgressWhenActionReady";
    private static final String SaveNeedRefreshActionStateKey = "NeedRefreshAction";
    private static final String SavePlaylistIsExpandableStateKey = "PlaylistIsExpandable";
    private static final String SaveStatusTextStateKey = "StatusText";

}
