/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, plays, pauses, seeks, shuffles
 * and repeats them through a bound AudioService, and shows per-track download state kept by a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or obtained
 * from Audio492170_PlaylistManager, which is sent Intents to load, expand or save a JSON file and
 * answers with local broadcasts that the inner receivers handle. Binding and receiver registration
 * happen in onStart and are undone in onStop, so service references and broadcast handling are
 * live only between those two calls. Context menu actions also start track-info lookups shown
 * through numbered dialogs, set a track as ringtone, notification or alarm sound once the needed
 * permissions are granted, share what is playing, and start, cancel or delete downloads.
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
 * The activity is its own listener for the control buttons, for row clicks and for row
 * context-menu requests from PlaylistAdapter. All three roles end in playTrack, in Intents sent to
 * the service, or in the menu handlers further down.
 */
public class Audio492170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this screen. isParentReachable asks it, with
     * the "material" key, whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background swatch. onToolbarSwatchReady sets it only when the swatch is
     * not -1 and then paints the controls' background with it.
     */
    private int swatchColor;
    /**
     * -1 means not yet loaded. onCreate then reads it from AppTitles.
     */
    int accentColorIndex = -1;

    /* Record what permission is being requested between requestSetRingtone and onRequestPermissionsResult */
    private int pendingPermissionType = -1;
    /**
     * Row of the track whose sound setting waits on a permission answer, or -1 when nothing waits.
     * Every path that finishes or abandons a request puts it back to -1, so an index never
     * outlives its request.
     */
    private int pendingTrackIndex = -1;

    /**
     * True from the cache connection callback until onStop or a disconnect. onStart binds the
     * cache service again only while it is false.
     */
    private boolean cacheBound;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Reused by showToast, so a quick run of mode changes replaces the text of one toast instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls until applyThemeColors replaces it with a color from the toolbar
     * theme or the swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while those modes are off. applyThemeColors sets
     * it to a dimmed form of activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * onCreate loads the saved file, whether onRestart reloads or re-expands, and whether onStop
     * saves. It survives rotation through the saved Bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is started as soon as both the playlist and the service exist. Whichever
     * of onServiceConnected or updateList tries first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset after the one attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for an expandable
     * playlist, and it is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu starts
     * the animation when it sees the flag, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item, or null when the menu has not been built yet or has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be restored after rotation and compared with the no-track string.
     */
    private String statusText;

    /**
     * Shared in-process broadcast bus. It must exist before onStart registers the receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each of these receivers is created and registered in onStart only while its field is null,
     * and unregistered and nulled in onStop. So at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True only after the connection callback has run. It is cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it stops onStart
     * from binding twice, and it lets onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBinding = false;

    /**
     * Null until the connection callback runs, and set to null again in onDestroy. Uses below test
     * it for null directly or go through isPlayingPlaylist.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection and cleared in onStop. While it is null, download and delete requests
     * are sent to AudioCacheService as Intents instead of direct calls.
     */
    private AudioCacheService cacheService;

    /**
     * The list shown in the RecyclerView. When the service already holds the same list, this field
     * is pointed at the service's object, after which both sides share one Playlist.
     */
    private Playlist playlist;

    /**
     * These flags gate the context-menu entries and the share action. They are only read in this
     * class.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * At most one sync task is kept. startCacheTask cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick. Each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Connection to AudioService. The callback reconciles the playlist with the service and runs
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder, and its serviceReference supplies the
            // AudioService instance.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are redrawn first, so the seek bar, times and play/pause buttons match
            // the service before the playlist hand-off below.
            updatePlayerUi();

            // A service that is paused on this playlist gets the blinking time, the same as when
            // the receiver gets a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    // Blink the time indicator
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this screen's list with
                // startPosition 0 and resume playback turned off.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // The Service does not have a playlist, so copy ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // If the Service is using the same playlist, take its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When both describe the same list, the activity takes the service's
                        // object and gives it to the adapter, so the rows show the service's
                        // current index and state. A service holding some other list is left
                        // alone.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play waits for the service. A track named by the launching Intent wins over
                // a pending start of track 0, and both markers are cleared so the play happens
                // only once.
                if (autoPlayTrack >= 0) {
                    // Start playing the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes saved in preferences, not the service's modes, so
            // they show the user's last choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The service reference and serviceBinding keep
            // their values until onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the cache files and then starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service arrives through the same LocalBinder type as the audio service.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is then
            // merged into it. The sync task that follows compares every track against the result.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeCache("Audio492170_cache.dat");
            // Runs a full sync now that cacheService is set, because any sync started earlier
            // skipped all its work while cacheService was null.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag, so the next onStart binds again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blink the time indicator when paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible. showCurrentTime
        // stops the blinker and forces the view visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread. Work posted to it, such as showing dialogs,
     * therefore runs there.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        // Polls the service while it plays. Each run moves the seek bar and the time text to the
        // current position, and reposts itself only if the service is still playing, so pausing or
        // stopping ends the loop.
        @Override
        public void run() {
            // With no service there is nothing to read and no repost, so the loop ends.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int newPosition = audioService.getCurrentPosition();
                // -1 means the position is unknown. The bar is still given -1, which ProgressBar
                // clamps to its minimum, and the time text shows 0:00.
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                } else {
                    seekBar.setProgress(newPosition);
                    setCurrentTime("0:00");
                }

                // See if we need to schedule another update
                if (audioService.isPlaying()) {
                    // Reposting 1000 ms later gives one update per second. It goes through the
                    // seek bar's message queue, so the run happens on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Build the string to show what we are listening to. */
    private String buildListeningText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from whichever parts are present, adds the URI for
        // web items, and uses the bare URI when there is no title. For example, title "Intro" with
        // artist "Band" and no album or year gives "Intro (Band)". The result is always formatted
        // through the listening_to string.
        String listening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Empty and null titles are treated alike. Either one sends the item to the URI-only
            // branch.
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which parts exist. With album and year but no artist,
                // the output is "title (album, year)". With only a year, it is "title (year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only web items get their URI appended after a space. At this point title is
                // never empty, because it started non-empty and has only grown.
                listening = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // An item with no title falls back to its URI. If the URI is also empty, listening
                // stays "".
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listening = audioItem.uri;
                }
            }
        }
        // When the item is null, listening is still "", so the result is the listening_to text
        // with an empty argument.
        return getString(R.string.listening_to, listening);
    }

    /* SetRingtoneReceiver receives the Broadcast Intents from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes from SetRingtoneService are received, but neither changes the screen.
            String action = intent.getAction();

            if ("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set successfully
            } else if ("com.dev.app.malham.barrakat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PlaylistManagerReceiver receives the following Broadcast Intents from Audio492170_PlaylistManager:
     * PLAYLIST_LOADED
     * PLAYLIST_NOT_LOADED
     * PLAYLIST_SAVED
     * PLAYLIST_EXPANDED
     * ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager broadcast drives one stage: LOADED and EXPANDED install the new list,
            // NOT_LOADED starts an expand, and ERROR may stop the refresh indicator.
            String action = intent.getAction();

	        // A playlist read from the saved file.
	        if ("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The Playlist was successfully loaded
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Use the saved shuffle and repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The saved shuffle and repeat modes override whatever modes the loaded file held.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the playlist from the PlaylistManager
                Playlist p = Audio492170_PlaylistManager.getCurrentPlaylist();
                // The manager hands the playlist over through a static slot, not through the
                // broadcast Intent. A null slot leaves the screen unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lines up the service's current track with the new list before the adapter
                    // and the controls read it.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Writes the loaded list back to the file, now with the preference modes
                    // applied.
                    savePlaylist();

                    // The service gets this screen's object directly, so later index changes made
                    // here are seen by the service as well.
                    if (syncService) {
                        // The Service is using the same playlist, so copy our version to it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls for the new list. A service paused on it gets the
                    // blinking time, as in onServiceConnected.
                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no playlist to load. Expand it.
                expandPlaylist();
            } else if ("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The Playlist was successfully expanded
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Same steps as for LOADED, except that there is no save here, because the expand
                // request already asked the manager to save afterwards.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the playlist from the PlaylistManager
                Playlist p = Audio492170_PlaylistManager.getCurrentPlaylist();
                // A null slot keeps the old list, but the refresh indicator is still stopped
                // below.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the freshly expanded list.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (syncService) {
                        // The Service is using the same playlist, so copy our version to it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh indicator stops once
                // the expand finishes.
                stopRefreshAnimation();
            } else if ("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The Playlist was successfully saved.
            } else if ("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra gives null and the broadcast is ignored. An unknown name
                // makes valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expand needs visible cleanup, namely stopping the refresh
                        // indicator. Failed loads and saves change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Hand a loaded playlist to the AudioService, keeping the track it is playing selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list, otherwise it does nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // A service with no playlist skips the track matching and simply receives the new list
            // below.
            if (serviceList != null) {
                Playlist.resetTestCounter();
                // matches compares the service's list with the list this screen shows now. When
                // they do not match, the new list is used only if it isSameAs the service's list;
                // any other list makes the method return and leaves the service untouched.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing.
                    int playingTrack = serviceList.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. The URI lookup finds a reloaded item that is a different
                    // object but points to the same location.
                    if (playingTrack == -1 || !AudioItem.areSame(serviceList.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = newPlaylist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                // Could be a different item which points to the same location.
                                playingTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Set the playerState to match the Service
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service ends up with the new list, and startPosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Only ever set to null here, when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * AudioCacheServiceReceiver receives Broadcast Intents from AudioCacheService: a loaded cache
     * is checked against the files on disk; an item's new state or a deleted file only redraws
     * the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A cache file finishing loading needs the full sync pass. STATUS_CHANGE and DELETED only
         * need the rows redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces any running sync with a new one. cancel(true) only requests a stop: the old task
     * checks isCancelled between items, and once cancelled its onPostExecute is not called, so it
     * never redraws.
     */
    private void startCacheTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads and writes the activity's fields through this reference from its
        // background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /* AudioServiceReceiver receives the Broadcast Intents from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the service's broadcasts in the controls, but only while the service plays this
         * screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is not playing our playlist
            if (!isPlayingPlaylist()) {
                // Without this check, broadcasts about another list would overwrite this screen's
                // title, times and buttons.
                return;
            }

            if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name. A missing extra makes valueOf below throw,
                // and so does a name that is not a PlayerState.
                String playerStateName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
                intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                case Stopped:
                    // onStop drops the cached seek bar, so it is looked up again before being
                    // reset to 0.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayControls(false);
                    showCurrentTime();

                    // The title is blanked only when it shows real text, so an existing no-track
                    // message stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // While a track is preparing, the buttons already switch to the pause look, and
                // the position and time are reset to the start.
                case Preparing:
                    // Always use the current AudioItem
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // updatePlayerUi sets the bar's maximum and position and restarts the
                    // once-a-second updater.
                    updatePlayerUi();

                    updatePlayControls(true);
                    showCurrentTime();
                    break;

                // Shows the play button and blinks the time until the state changes again.
                case Paused:
                    updatePlayControls(false);

                    // Blink the time indicator
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Update the adapter to show the current items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change, so the markers for the current track
                // follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra in milliseconds, and defaults to
                // 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Non-empty text that arrives while the
                // service is stopped is blanked if the title already shows something other than
                // no-track, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {

                // A missing error message leaves the title unchanged.
                String error = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item carries the row position as its item ID and the action as its group ID,
        // and onContextItemSelected decodes both: 6 for track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // The header shows the item's title. A null item gets the generic title and no
                // track-info entry.
                menu.setHeaderTitle(audioItem.title);

                // Track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (showRingtoneMenu) {
                // The ringtone entry appears only when hasPhone reports a phone radio, or when no
                // TelephonyManager exists.
                if (hasPhone()) {
	                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Notifications
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used for both the analytics title and the handling of clicks.
        return getString(R.string.Audio492170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the possible parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker, with the "material" key, whether a parent can be reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is always on for this screen.
        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Method: onRequestPermissionsResult
     *
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     *
     * Callback method after requesting permissions.
     *
     * @param requestCode The |requestCode| parameter is the request code passed to requestPermissions.
     *
     * @param permissions The |permissions| parameter contains the requested permissions.
     *
     * @param grantResults The |grantResults| parameter will contain the results for the corresponding
     *         permissions, which will be either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the type that requestSetRingtone passed: 1, 2 and 3 map to the
        // ringtone, notification and alarm types, and any other code goes to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
	                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
	                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
	                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

	    // Cleared after every result, including codes the base class handles, so a stale row
	    // cannot be used by a later grant.
	    pendingPermissionType = -1;
	    pendingTrackIndex = -1;
    }

    /**
     * Method: onActivityResult
     *
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     *
     * Process the results of an Intent we started.
     *
     * @param requestCode The |requestCode| parameter is the integer request code originally specified
     *            to startActivityForResult.
     *
     * @param resultCode The |resultCode| parameter is passed back from the child Activity indicating
     *            the outcome of its work.
     *
     * @param data The |data| parameter is passed back from the child Activity as an Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses when it opens the write-settings screen.
        // resultCode is not consulted; the permission is checked again with canWriteSettings.
        if (requestCode == 50) {
            // Check if permission was granted
            if (canWriteSettings()) {
                // Write settings permission was granted. Continue with requested operation.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
	                // Continues into requestSetRingtone, which may still have to ask for storage
	                // permission before the sound is set.
	                requestSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Write settings permission was denied. Clear pending type and index.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method: onBackPressed
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Only defers to the base class.
        super.onBackPressed();
    }

    // Handler for the media controls
    @Override
    public void onClick(View v) {
        // Handles the transport buttons plus the shuffle and repeat indicators. A null view is
        // ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play gives the service this screen's list and asks it to start at the list's current
            // index, or at 0 when there is no list. Without a service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE is always sent as 0 from this screen.
                intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                // The command goes through startService even though the service is bound, and the
                // action string comes from the service itself.
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // Update the adapter to show the current items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving by hand uses the MANUAL advance reason.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Update the adapter to show the current items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between its two modes based on the mode saved in preferences, not
            // the list's own mode.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position set when the menu was built, and the group ID selects
        // the action. Every recognized group returns true, even when its guard skips the action.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
	            // Setting a sound needs the write-settings grant first. Without it the request is
	            // parked and the user is sent to the system screen.
	            case 1: // Set ringtone
		            if (showRingtoneMenu) {
		            	if (canWriteSettings()) {
				            requestSetRingtone(1, position);
		            	} else {
				            // We don't have permission so request it from the user
				            requestWriteSettings(1, position);
		            	}
		            }
		            return true;

                case 2: // Set notification
	                if (showNotificationMenu) {
	                	if (canWriteSettings()) {
			                requestSetRingtone(2, position);
	                	} else {
			                // We don't have permission so request it from the user
			                requestWriteSettings(2, position);
	                	}
	                }
	                return true;

                case 3: // Set alarm
	                if (showAlarmMenu) {
	                	if (canWriteSettings()) {
			                requestSetRingtone(3, position);
	                	} else {
			                // We don't have permission so request it from the user
			                requestWriteSettings(3, position);
	                	}
	                }
	                return true;

                // Sharing a row builds its text through buildListeningText and hands it to an
                // ACTION_SEND chooser as plain text.
                case 4: // Share now playing text
	                if (showShareMenu) {
		                // Get the selected item so we can get the title
		                AudioItem audioItem;
		                int errorMessageID = 0;
		                Intent intent = null;

		                if (playlist != null) {
		                    audioItem = playlist.getItem(position);
		                    if (audioItem != null) {
		                        String listeningText = buildListeningText(audioItem);
		                        if (listeningText.length() == 0) {
		                            // An empty text falls back to the listening_to string
		                            // formatted with the title that AppTitles gives for
		                            // accentColorIndex.
		                            listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
		                        }

		                        intent =
		                                new Intent(android.content.Intent.ACTION_SEND);
		                        intent.setType("text/plain");
		                        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
		                    } else {
		                        errorMessageID = R.string.error_could_not_get_selected_item;
		                    }
		                } else {
		                    errorMessageID = R.string.error_no_playlist;
		                }

		                // Either the share starts or one toast explains the failure.
		                // errorMessageID stays 0 only when an Intent exists.
		                if (intent != null) {
		                    startActivity(intent);
		                } else if (errorMessageID != 0) {
		                    // Handle error
		                    Toast.makeText(Audio492170.this, errorMessageID, Toast.LENGTH_LONG).show();
		                }
	                }
	                return true;

                // pendingItem is the item that onPrepareDialog fetches info for. Showing dialog 3
                // brings up the progress dialog and starts that fetch.
                case 6: // Show track metadata
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
			                pendingItem = audioItem;
			                showDialog(3);
                        }
                    }
                    return true;

                // Downloads the row and plays it afterwards. Items that cannot be downloaded, and
                // live streams, are ignored.
                case 11: // Save audio and play it once downloaded
                	if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(position);
		                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				                // Play the audio episode after it downloads
				                int actionID = IdGenerator.nextId();

                                // The playlist and title are read once, so the Intent is built
                                // from one consistent snapshot.
                                Playlist activePlaylist = playlist;
                                String selectedTitle = audioItem.title;
		                        // This play command names AudioService directly, with its action
		                        // string written out, because it may run when no service is bound.
		                        Intent autoPlayIntent = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY", null, this, AudioService.class);
				                autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
				                autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
		                        if (activePlaylist != null) {
			                        autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", activePlaylist.id);
		                        }
		                        // The Service gets the actions for loading and saving the playlist from
		                        // the prefix we set in the Intent.
		                        autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX", Audio492170_PlaylistManager.getActionPrefix());

		                        // The title is needed for the notification
		                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
			                        autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.TITLE", selectedTitle);
                                }

				                // A second PendingIntent reloads this screen's playlist file, so
				                // the service can get the list back when it plays the track.
				                Intent loadPlaylistIntent = Audio492170_PlaylistManager.createLoadIntent(this, "Audio492170_playlist.json");
		                        autoPlayIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

				                // Every PendingIntent gets its own request code from IdGenerator,
				                // so it does not replace an existing one built from an equal
				                // Intent.
				                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, actionID, autoPlayIntent, 0);
				                if (autoPlayPendingIntent != null) {
			                        // A bound cache service is called directly. Otherwise the same
			                        // download, with autoplay on and the PendingIntent attached,
			                        // is sent as an Intent that starts AudioCacheService.
			                        if (cacheService != null) {
				                        cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
			                        } else {
			                            // AudioCacheService is not running.
				                        Intent intent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                        intent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", audioItem.uri);
				                        intent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
				                        intent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

				                        startService(intent);
			                        }
			                        getAnalyticsEventName();
			                        getActivityTitleForAnalytics();
			                        return true;
				                }
				                // Reached only when getService returned null.
				                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				                return true;
		                }
                    }
                    return true;

                // A plain download with autoplay off, sent directly or by Intent under the same
                // rules as above.
                case 12: // Download audio
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service. Without one, nothing happens.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both entries start the row at once; they are not told apart here.
                case 14: // Play now
                case 15: // Play and enqueue
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // Pause now
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and this row is
                        // its current track. On any other row the entry does nothing.
                        boolean positionIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (positionIsLoaded) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    return true;

                case 17: // Stop now
                    if (audioService != null && playlist != null) {
                        boolean positionIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (positionIsLoaded) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    return true;

                // For the row the service is playing, clearing also seeks the player to 0 and
                // resets the stored progress when the cache service exists. For any other row only
                // the stored progress is reset, which needs the cache service. The rows are
                // redrawn only if something was cleared.
                case 18: // Clear status
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        boolean positionIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (positionIsLoaded) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            // Update the adapter to show the cleared status
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deleting a download goes straight to the bound cache service, or as a DELETE
                // Intent when none is bound.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    break;
            }
        }

        // Unknown groups and a position of -1 go to the base class.
        return super.onContextItemSelected(item);
    }

    // Show the Track Info dialog
    boolean showingTrackInfo;
    /**
     * Track-info dialog contents. They are saved in onSaveInstanceState and restored in onCreate,
     * so dialog 2 can be filled again after rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info text. It is reapplied by a posted scroll when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info lookup. It is cancelled from the progress dialog and from onDestroy, and
     * cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream whose info lookup gave nothing, so isNewHtml can skip
     * fetching it again. As a volatile field, a write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /* The item whose track info is being loaded. */
    AudioItem pendingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers on this bus.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
	    setToolbarTitle(R.string.Audio492170_activity_title);

        // The controls are inflated into the ViewStub. setInflatedId(NO_ID) leaves the inflated
        // layout's own IDs in place, so the later lookups by ID find it.
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View v = music_controls.inflate();
            if (v == null) {
                // Hide the ViewStub
                music_controls.setVisibility(View.GONE);
            }
        }

        // Load UI controls
        if (playButton == null) {
            // Each button is looked up only if it is not already cached, and every control
            // forwards its clicks to onClick.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the rows' contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Rows are laid out in a vertical list, and savePosition and updateList use this manager
        // for the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1) {
            accentColorIndex = AppTitles.getDefaultIndex(this);
        }

        boolean restored;
        if (savedInstanceState != null) {
            // restored becomes true when the dialog was showing or a lookup was pending. It then
            // makes onCreate ask for the saved playlist with a maximum age of 0 instead of one
            // day.
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Set only when it was saved, so the title shows the old status before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restores the menu flags and the expandable flag, so a rotation in the middle of
            // loading keeps the refresh item and its animation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        boolean newPlaylist = false;
        // While the manager is already loading or expanding, a new request would overlap it, so
        // the activity only waits for the manager's broadcast.
        if (!Audio492170_PlaylistManager.isLoadingOrExpanding(this)) {
            // If we are not loading or expanding, check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492170_track_types, R.array.Audio492170_track_files);
            // An expandable list is loaded from its saved file with the refresh item enabled. Any
            // other list is built from resources below.
            if (playlistExpandable) {
                // Set needRefreshAction and start the loading process.
                needRefreshAction = true;
                // After a restore with the track info dialog showing or a fetch pending, 0 is passed
                // as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !restored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create our playlist
                newPlaylist = true;
            }
        } else {
            // We are loading or expanding. Wait for the next event in the process.
            if (savedInstanceState == null) {
                // We don't have a Bundle from which to get playlistExpandable, so compute it
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio492170_track_types, R.array.Audio492170_track_files);
            }
            // Picks up the refresh indicator for an expand already in progress. If the menu is not
            // built yet, it starts later through startProgressWhenReady.
            if (Audio492170_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // A non-expandable list is built at once from the four resource arrays. Its id is this
        // class's name, the same id that expandPlaylist gives its list.
        if (newPlaylist) {
            // Create the playlist from the resources.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio492170/playlist_926550_532887_492170";
            // loadTracks returns the expander to finish configuring. The files, titles,
            // descriptions and types arrays are read in parallel by index.
            Playlist.PlaylistExpander resourceExpander = expander.loadTracks(
                    this, R.array.Audio492170_track_files, R.array.Audio492170_track_titles,
                    R.array.Audio492170_track_descriptions, R.array.Audio492170_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = loadShuffleMode();
            resourceExpander.repeatMode = loadRepeatMode();
            resourceExpander.id = this.getClass().getName();
            playlist = resourceExpander.build();
            updateList();
        }

        /* Let the volume keys control the music stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Load ads async.
	    AdManager.addAdView(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = (((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no toolbar swatch yet, so the toolbar theme's icon color is used.
        applyThemeColors(-1);
    }

    /**
     * The parameter hides the field of the same name. -1 reads the icon color from the toolbar
     * theme, and any other value is used as it is. The main controls and time texts take
     * activeColor, while shuffle and repeat start in inactiveColor until their update methods
     * recolor them.
     */
    private void applyThemeColors(int swatchColor) {
        // Color the buttons.
        if (swatchColor == -1) {
            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeID));
            }
        } else {
            activeColor = swatchColor;
        }
    
        // inactiveColor equals activeColor when the toolbar theme attribute does not resolve.
        // Otherwise it is the theme's dimmed form of activeColor.
        inactiveColor = activeColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeID), activeColor);
        }
    
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's color with the tint and keeps its alpha shape.
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
    
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
    
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2 is the track-info dialog and 3 the progress dialog shown while info loads. showDialog
        // caches each dialog by ID, so this runs once per ID until removeDialog; onPrepareDialog
        // fills the dialog on every show.
        Dialog dialog;
    
        switch (id) {
	        case 2:
		        // Create the Track Info dialog
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        // The inflated view is kept in trackInfoView, so onPrepareDialog and
		        // onSaveInstanceState can reach its fields and scroll view.
		        dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        // Both ways of closing clear showingTrackInfo, so the dialog is
						        // not shown again after rotation.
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
	
	        case 3:
		        // Create the ProgressDialog
		        ProgressDialog pd = new ProgressDialog(this);
		        // Indeterminate, because the lookup reports no progress.
		        pd.setMessage(getString(R.string.getting_track_info));
		        pd.setIndeterminate(true);
		        // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
		        // builds it again and onPrepareDialog starts a fresh lookup. With no task running,
		        // the dialog is only dismissed.
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
				        // Cancel the task
				        if (trackInfoTask != null) {
					        trackInfoTask.cancel(true);
					        trackInfoTask = null;
                            pendingItem = null;

					        removeDialog(3);
				        }
			        }
		        });
		        dialog = pd;
		        break;
	
	        default:
		        dialog = super.onCreateDialog(id);
		        break;
        }
    
        return dialog;
    }

    /**
     * Method: onCreateOptionsMenu
     *
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     *
     * Initialize the Activity's options menu.
     *
     * @param menu The |menu| parameter is the Activity's menu.
     *
     * @return The |result| return code from super.onCreateOptionsMenu().
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from the resource, then adjusts the share and refresh items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when the share action is on, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A refresh started before the menu
        // existed begins its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Adds the ad view again once the delayed load is signalled.
        super.onDelayedAdLoad();

	    // Load ads async.
	    AdManager.addAdView(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result is not delivered to this destroyed instance. The
        // service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Method: onOptionsItemSelected
     *
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     *
     * Process an Activity option item click.
     *
     * @param item The |item| parameter is the MenuItem that was clicked.
     * @return The return code, if any.
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Decides whether each item is handled here. Unhandled items fall through to the base
        // class.
        boolean handled;

        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_all) {
            // Repeat items count as handled only when there is a playlist. Otherwise the base
            // class gets the item.
            handled = playlist != null;
            if (handled) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            handled = playlist != null;
            if (handled) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            handled = playlist != null;
            if (handled) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.shuffle_mode_off) {
	        // Shuffle items apply the mode but still report unhandled, so the base class sees them
	        // as well.
	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            // This entry only shows a toast; it does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved first, so updateList can restore it when the expanded
            // list arrives.
            savePosition();

            // Expand the playlist
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            // Build the share text
            String listeningText = "";

            // Prefers the service's now-playing text plus the URI of a web item. Failing that, it
            // builds the text from this list's current item. Failing that, it uses a generic text.
            if (audioService != null && audioService.isTrackLoaded()) {
                // If we are playing then copy our current text and add the URI
                String title = audioService.getNowPlayingText();
                // The no-track message does not count as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, title);
                }

                AudioItem currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null && currentAudioItem.isWebUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += currentAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
            }

            Intent intent =
                    new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

            // Start the Activity
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.stop) {
            // Stop is sent even when the service plays another list.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else {
            handled = false;
        }

        if (handled) {
            return true;
        }

        // Let the super class handle the click
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Do nothing
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the list position, the current track and the player state every time the screen
        // leaves the foreground.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * onPrepareDialog.
     *
     * @see android.app.Activity#onPrepareDialog(int,Dialog)
     *
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the stored strings, or starts the lookup behind dialog 3.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text.
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, line view and text are shown only when its string is
                // non-empty. Empty fields therefore leave no gap.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast properties
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to last position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the text is laid out; before
                        // layout there is no height to scroll into.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the lookup, so every showDialog(3)
            // begins one for pendingItem.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams go to the stream-info task using the item's URI. Other items go
                // through TrackInfoDialogCallback.
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream info, unless the last fetch from this location failed
                    if (isNewHtml(audioItem.uri)) {
                        // A location whose last lookup gave nothing is not fetched again; the
                        // dialog is shown from the item's own fields instead.
                        pendingItem = audioItem;
                        final AudioItemFileListener fileListener = new AudioItemFileListener(this, audioItem);

                        TrackInfoTaskCallback htmlCallback = new TrackInfoTaskCallback() {
                            @Override
                            public void onPostExecute(TrackInfo trackInfo) {
                                // A null or empty result is first reported as an error with code
                                // -1, then passed on as it is.
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                    // Remember the location that gave no info
                                    fileListener.onError(audioItem.uri, -1);
                                }
                                fileListener.onLoaded(trackInfo);
                            }
                        };

                        // Stored in trackInfoTask so the progress dialog's cancel and onDestroy
                        // can stop it.
                        ShoutcastInfoTask htmlFetchTask = new ShoutcastInfoTask(htmlCallback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Posted instead of run now, because dialog 3 is still being prepared.
                        handler.post(new ShowTrackDialogTask(this, audioItem));
                    }
                } else {
                    pendingItem = audioItem;

                    TrackInfoTaskCallback fetchCallback = new TrackInfoDialogCallback(this, audioItem);

                    // Asset items are opened through the asset manager, with the playlist folder
                    // as a prefix. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
                    if (audioItem.isAsset()) {
	                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(fetchCallback);
	                    trackInfoTask = assetInfoTask;

	                    try {
		                    // Build the asset path
		                    String path = audioItem.uri;
		                    // Until the playlist has loaded, for example just after a rotation,
		                    // its folder is unknown, so the asset is not found.
		                    if (playlist == null) {
		                        throw new IOException("playlist not loaded");
		                    }
		                    String assetDir = playlist.folder;
		                    if (assetDir != null && !"".equals(assetDir)) {
		                        path = assetDir + "/" + path;
		                    }

		                    // openFd throws IOException for a missing asset, and also for one
		                    // stored compressed.
		                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
		                    assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
	                    } catch (IOException e) {
		                    e.printStackTrace();
		                    trackInfoTask = null;
                            pendingItem = null;
		                    if (handler != null) {
			                    handler.post(new ShowTrackDialogTask(this, audioItem));
		                    }
	                    }
                    } else {
	                    // Non-asset items are read by StreamInfoLoader from their URI.
	                    StreamInfoLoader streamInfoLoader = new StreamInfoLoader(fetchCallback);
	                    trackInfoTask = streamInfoLoader;
	                    streamInfoLoader.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The dialog is removed in a later
                // message rather than while it is being prepared, and the failure is told.
                if (handler != null) {
                    // Runs after the dialog has been prepared, as the existing note explains.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
    void clearTrackInfo() {
        // Called when a lookup ends without a result.
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /** The track-info dialog shows no album art. */
    void loadTrackAlbumArt() {
    }

    /** The track-info dialog changes nothing in the action bar. */
    void updateActionBar() {
    }

    /**
     * Receives the lookup result. It clears the lookup state at once, then, on the handler's
     * thread, removes the progress dialog, builds the strings for dialog 2 and shows it. Artist,
     * album and year are set to empty strings here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingItem = null;
        trackInfoTask = null;
    
        if (handler != null) {
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Build the Artist, Album, Year and Description
                    String albumName = "";
                    String artistName = "";
                    String yearName = "";
                    String shoutcastText = "";
                    String titleName = "";

                    String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // A non-empty result adds the song title under the item title. For
                        // example, "Radio" and "Tune" give "Radio", two line separators, then
                        // "Tune".
                        titleName = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
	                    // A status of 0 reads as offline and any other value as online. The
	                    // listener counts and bitrate follow, one per line.
	                    shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
		                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
		                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
		                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
		                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        titleName = item.title;
                    }

                    trackInfoTitle = titleName;
		            trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = artistName;
                    trackInfoAlbum = albumName;
                    trackInfoYear = yearName;
                    // The description always comes from the item, not from the lookup.
                    trackInfoDescription = item.description;

                    // Scroll to the top
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set just above.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            };

            handler.post(showRunnable);
        }
    }

    /**
     * True for a non-null location that differs from the last location whose lookup gave nothing.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // Each time the menu opens, this checks the submenu entries that match the saved modes.
	    // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
		    SubMenu shuffleMenu = item.getSubMenu();
		    if (shuffleMenu != null) {
			    MenuItem shuffleItem = shuffleMenu.findItem(loadShuffleMode() ==
					    Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			    if (shuffleItem != null) {
				    shuffleItem.setChecked(true);
			    }
		    }
	    }

	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
		    SubMenu repeatMenu = item.getSubMenu();
		    if (repeatMenu != null) {
			    Playlist.RepeatMode repeatMode = loadRepeatMode();
			    int menuID = R.id.repeat_mode_off;
			    switch (repeatMode) {
				    case ONE_TRACK:
					    menuID = R.id.repeat_mode_single;
					    break;
				    case ALL_TRACKS:
					    menuID = R.id.repeat_mode_all;
					    break;
				    default:
					    break;
			    }
			    MenuItem repeatItem = repeatMenu.findItem(menuID);
			    if (repeatItem != null) {
				    repeatItem.setChecked(true);
			    }
		    }
	    }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status expands again, SAVED
        // reloads the file with a one-day age limit, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Load the playlist
            PlaylistStatus status = Audio492170_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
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
        // Marks that the instance is being carried through a configuration change. onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending. onCreate treats its presence as a reason to
        // restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",  pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Record whether we are showing the Track Info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Record the scroll position of the Track Info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live view only while the dialog is showing. Otherwise no
            // offset is saved, and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Record the track info strings so we can rebuild them on rotation
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Record the action/menu items
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Record the state text because we may not have a playlist
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

		/* Bind to the AudioService */
        if (!serviceBound && !serviceBinding) {
            // Marking the bind before it connects keeps a second start from binding again.
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service on every start while it is unbound.
        if (!cacheBound) {
            bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our receivers
        if (audioServiceReceiver == null) {
            // All receivers use the local broadcast bus, so only senders inside this app process
            // reach them. Each registration is matched by one in onStop.
            IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
            filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the player UI
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Audio492170_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving on stop keeps the file in step with the modes and list the user leaves
            // behind.
            savePlaylist();
        }

        // The sync task reads this activity's fields, so it must not keep running after the
        // activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister our receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // The cache reference is dropped, so later requests go by Intent until the next bind
        // connects.
        cacheBound = false;
        cacheService = null;

        // Free views
        trackTitleView = null;
        // These views are looked up again when next needed, by updatePlayerUi and setTrackTitle.
        seekBar = null;

        // Keeps the refresh animation from surviving the stop. The next expand starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // -1 means there is no background swatch. The buttons are still recolored with the content
        // color.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
    
            // Color the controls background
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            // music_controls is expected to be the inflated controls layout, so the swatch colors
            // their background.
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
    
        // Color the buttons.
        applyThemeColors(contentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With this list playing, it enables the bar, sets its maximum, position and time texts, sets
     * the title when none is shown, and attaches the seek listener. Otherwise everything is reset
     * to the stopped look with the no-track title.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop drops the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Update position
                seekBar.setEnabled(true);
                // Until a track is loaded, the bar is enabled but left at 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
    
                    // The service's text replaces the title only when no title is shown or it is
                    // the no-track message, so an error text set by a broadcast stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
    
                    int position = audioService.getCurrentPosition();
                    // -1 means the position or duration is unknown, and the matching text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
    
                    // Restart the updater
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second updater, which stops by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every redraw. Only drags by the user count.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Seek when the user drags the bar
                        if (fromTouch && audioService != null) {
                            // The player only seeks while it holds this list, but the time text
                            // follows the thumb either way.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                // We are not playing, so reset
                seekBar.setEnabled(false);
                // Rows are redrawn too, so no row keeps a playing marker.
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayControls(boolean playing) {
        // Set visibility on the play/pause buttons
        playing = playing && isPlayingPlaylist();
        // Exactly one of play and pause is visible. Pause shows only while the caller says playing
        // and the service holds this list.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // Looked up lazily and cached. If the layout has no such view, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void showCurrentTime() {
        // Stops the blinking and makes the time visible again. Before the time view is found, it
        // does nothing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives for saving and
        // comparison.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String toastText) {
        // Null or empty text is ignored. Otherwise the one reused toast shows the text briefly.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void showAlert(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the click listener, which tells them apart by the button ID it
        // receives. A dismissal goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startRefreshAnimation() {
        boolean startWhenReady;
        // Expands the refresh item's action view when the menu exists. Otherwise the request is
        // recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The menu is not ready yet, so start once it is created
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Also clears the pending start, so a later menu build does not spin.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Start the playlist expander
        Intent expandIntent = new Intent(
                "com.dev.app.malham.barrakat.Audio492170.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio492170_PlaylistManager.class);

        // The manager's static slot gets a playlist built from an expander with only the path,
        // source, modes and id set. The service then fills it from the four resource arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio492170/playlist_926550_532887_492170";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio492170_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Resource IDs are sent instead of the arrays themselves; the manager reads them.
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492170_track_files);
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492170_track_titles);
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492170_track_descriptions);
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492170_track_types);
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492170_playlist.json");
        // The manager saves the result to the JSON file after expanding, which is why the EXPANDED
        // handler does not save.
        expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The indicator stops when PLAYLIST_EXPANDED or an expand ERROR arrives.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved JSON file, passing maxAge. The answer arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
        Intent loadIntent = new Intent(
                "com.dev.app.malham.barrakat.Audio492170.PlaylistManager.action.LOAD", null, this,
                Audio492170_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492170_playlist.json");
        loadIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Start the playlist saver
        Intent saveIntent = new Intent(
                "com.dev.app.malham.barrakat.Audio492170.PlaylistManager.action.SAVE", null, this,
                Audio492170_PlaylistManager.class);

        // The manager reads the list to save from its static slot, so the slot is set before the
        // service starts.
        saveIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492170_playlist.json");
        Audio492170_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /* Show the playlist in the list and start any pending auto-play. */
    private void updateList() {
        // Does nothing before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later handed each new playlist, so the view keeps its
        // scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492170));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every list change runs the cache sync again, so the row states match the new items.
        startCacheTask();

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the row saved by savePosition, or 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different list.
                // A service that is playing, or paused on this list, keeps its track. The &&
                // groups before the ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, and the flag stays as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Clears the pending flag after either attempt, whether or not playback actually
            // started.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The modes live in one named preferences file. savePosition uses this activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // The saved name wins, with SEQUENTIAL when nothing is saved. valueOf throws for a
            // stored name that is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        // Only reached when the preferences are null. Then the list's mode, the service's mode and
        // SEQUENTIAL are tried in that order.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Same lookup for repeat, defaulting to OFF. An unknown stored name throws.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        // Only reached when the preferences are null. Then the list, the service and OFF are tried
        // in that order.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int colorID = inactiveColor;

        // Set the correct shuffle icon
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any
            // other mode reset the drawable and use inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorID = inactiveColor;
                    break;
                case SHUFFLE:
                    colorID = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorID = inactiveColor;
                    break;
            }

            shuffleButton.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorID = inactiveColor;

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one drawable, and OFF and ALL_TRACKS use the plain
            // repeat drawable.
            switch (repeatMode) {
                case OFF:
                    // Reset the drawable
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = inactiveColor;
                    break;

                case ALL_TRACKS:
                    // Reset the drawable
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorID = activeColor;
                    break;

                case ONE_TRACK:
                    // Show the single track indicator
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorID = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = inactiveColor;
                    break;
            }

            // This final SRC_IN filter sets the tint: active for ALL_TRACKS and ONE_TRACK,
            // inactive otherwise.
            repeatButton.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePosition() {
        // Save the current playlist item and offset in the list
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when there is none, in this activity's own
            // preferences.
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                // List is empty
                itemPosition = 0;
            }

            // Write out the preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemPosition);

                    // Save the playerState and the current track
                    if (playlist != null) {
                        // The player state name and current index are written only when there is a
                        // playlist. commit writes the file synchronously.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Sets the mode on this list and, when the mode is SHUFFLE, reshuffles it at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
	        }
        }

	    // Also set it on the AudioService's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list gets the same mode. It is shuffled separately only when it is not
        // identical to this list, so a shared list is not shuffled twice.
        if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            if (playlist == null ||
			            !servicePlaylist.isIdenticalTo(playlist)) {
		            servicePlaylist.shuffle();
	            }
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Save the mode in the preferences
        SharedPreferences prefs = getPrefs();
        // The choice is saved under PLAYLIST_MODE, the key that loadShuffleMode reads.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
	    // The service takes the repeat mode through its own setter, and this list takes it
	    // directly. Either side may be missing.
	    if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
	    }

	    if (playlist != null) {
		    playlist.repeatMode = repeatMode;
	    }

	    // Update the icon
        updateRepeatIcon(repeatMode);

        // Save the mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Saved under REPEAT_MODE for loadRepeatMode.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds a list that isSameAs this screen's list. It does not check
        // whether anything is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant is needed, so it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /* Whether a cached file exists for the given cache path. */
    private boolean isCachedFileAvailable(String path) {
        // The service maps the cache path to a file path before the file system is checked. The
        // sync task calls this from its background thread.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set locally even when the service is missing, so the row is
            // marked.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is played unless the adapter has an item at this row and a service exists.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this list with startPosition 0 and resume playback off, then a
                // play command for the row.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
                startService(audioIntent);

                // Look up the title view again
	            trackTitleView = null;

                // If the connection is not up yet, it binds with the same Intent and the callback
                // redraws the controls. Otherwise they are redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void requestWriteSettings(int type, int trackIndex) {
	    // Save the type and index to continue after the settings screen
	    pendingPermissionType = type;
	    // Parks the type and row so onActivityResult can continue after the system screen.
	    pendingTrackIndex = trackIndex;

        showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK opens the system write-settings screen for this package with request code 50.
                // Any other button, or a dismissal, clears the parked values.
                switch (id) {
	                case DialogInterface.BUTTON_POSITIVE:
			                // Ask the user for the Write Settings permission.
			                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                intent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
			                startActivityForResult(intent, 50);
		                break;

	                case DialogInterface.BUTTON_NEGATIVE:
	                default:
		                // We don't have permission, so clear the pending values.
		                pendingPermissionType = -1;
		                pendingTrackIndex = -1;
		                break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
	            pendingPermissionType = -1;
	            pendingTrackIndex = -1;
	        }
        });
    }

	private void requestSetRingtone(int type, int trackIndex) {
		// Save the type and index values for onRequestPermissionsResult
		pendingPermissionType = type;
		// Parks the values for onRequestPermissionsResult, which uses the type as the request
		// code.
		pendingTrackIndex = trackIndex;

		// Check if we already have permission to write
		if (ContextCompat.checkSelfPermission(Audio492170.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// We do not have permission yet. Check if we should show an explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showAlert(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								// Asks again after the explanation, using the parked type as the
								// request code.
								case DialogInterface.BUTTON_POSITIVE:
									// Ask again
									ActivityCompat.requestPermissions(Audio492170.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// We don't have permission, so clear the pending type and index.
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						} });
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio492170.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							type);

				// The result of the request is sent to the Activity
				// method onRequestPermissionsResult. Continue processing there.
			}
		} else {
			// With storage permission already granted, the sound is set now. For example, type 2
			// for row 5 calls setRingtone(5, TYPE_NOTIFICATION), and the parked values are then
			// cleared.
			switch (type) {
				case 1:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear the values
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private String getTypeName(int type) {
        int id;
	    switch (type) {
		    // Maps a RingtoneManager type to its display name. Any other value throws
		    // IllegalArgumentException, so callers pass only the three constants.
		    case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

		    case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } 

        return getString(id);
    }

    private void setRingtone(int position, int type) {
        // Requires mounted external storage, a valid row, a non-live item and, for the ringtone
        // type only, a phone. Each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the selected item so we can get the title
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Pass the item, folder and type to the service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // whose answer comes back to SetRingtoneReceiver.
                            intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", type);

                            // Start the service
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

	private boolean hasPhone() {
		// Counts as having a phone when there is no TelephonyManager or its phone type is anything
		// but NONE.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Static, so all instances share one value.
	 */
	private static boolean sFirstRun = true;

    /* Brings the cache state of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. The task reads and changes the activity's state
         * through it.
         */
        Audio492170 activity;

        /**
         * Walks the items while not cancelled and returns whether any cache entry changed; that
         * result decides whether the rows are redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // These settings are read once per run, so they do not change partway through the
                // walk.
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean canDownload = CacheSettings.isDownloadingEnabled();
                if (activity.audioService != null) {
                    // Decides whether the service's current item can be marked as playing. When
                    // another list plays, AudioItem.empty() is compared instead.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Entries the cache does not know are skipped, apart from the
                            // current-item marking below.
                            if (activity.cacheService.isAvailable(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                // A pinned download whose file is gone, or whose storage is off,
                                // is unpinned. An entry marked DOWNLOADED but not pinned is pinned
                                // if its file exists, and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(location, true);
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the item fetched before any status change
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark left on a row that is not the
                                // service's current item is turned into STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets a live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the loop
                            // moves on without a change.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(location, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded and pinned checks run, and no play
                    // states change.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            if (activity.cacheService.isAvailable(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    // A pinned entry whose file exists needs nothing. Every other
                                    // known entry changes here and sets changed.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(location, true);
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs only for a task that was not cancelled. It redraws the rows only when the sync
            // changed something and the recycler still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
