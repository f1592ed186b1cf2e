/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with transport buttons, a seek bar
 * and shuffle and repeat indicators. Playback runs through a bound AudioService and download state
 * through a bound AudioCacheService. Both services are bound, and four local broadcast receivers
 * registered, in onStart, and all are released in onStop. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by Audio492172_PlaylistManager,
 * whose broadcasts replace the playlist field and hand it to the player. Shuffle and repeat
 * choices persist in shared preferences, and a per-row context menu offers track info, sharing,
 * downloads and setting a track as a system sound.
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
import android.content.res.Resources;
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
 * The same instance is the button click listener and the adapter's item-click and context-menu
 * listener. refreshList passes this to the PlaylistAdapter constructor three times, so row taps
 * arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio492172 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled;
    /**
     * One checker serves every instance; isParentReachable passes it this activity and the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentHelper;

    static {
        defaultEnabled = true;
        parentHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * True while the track-info result dialog (id 2) is meant to be up: set just before
     * showDialog(2), cleared by its OK button or by cancelling. It is saved across recreation, and
     * onCreate then asks loadPlaylist for a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private int swatchColor;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills its sections, and onSaveInstanceState
     * reads the scroll offset from its scrollview child.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved and restored so a recreated dialog reopens
     * at the same place. showTrackInfo and clearTrackInfo set it back to 0 for fresh results.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, one per section, each also saved in the instance state.
     * showTrackInfo writes "" into artist, album and year, so in this class those sections get
     * text only from a restored bundle.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Source of the last stream whose status page could not be read; isNewHtml compares against it
     * so that page is not fetched again. It is volatile, so a write made on another thread is seen
     * on the UI thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the UI
     * thread. showTrackInfo and onPrepareDialog use it to show dialogs after background work.
     */
    private final Handler handler;
    /**
     * The running track-info lookup, or null. A cancelled progress dialog and onDestroy cancel it;
     * showTrackInfo and clearTrackInfo drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a parcelable, so after recreation
     * onCreate treats the lookup as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * The refresh menu item, which shows a spinner as its expanded action view; null before the
     * menu exists or when needRefresh caused the item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * At most one cache reconciliation runs at a time: startCacheTask cancels this one before
     * replacing it, and onStop cancels and clears it.
     */
    private PlaylistCacheTask playlistTask;
    private CacheLoader playlistLoader;
    /**
     * Service taken from the binder on connection. onServiceDisconnected leaves it set and only
     * onDestroy clears it, so methods still null-check it.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and serviceBound on connection. Together they stop
     * onStart from binding twice while a connection is pending, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection serviceConnection;
    private AudioCacheService cacheService;
    /**
     * Set on connection and cleared on disconnect or in onStop; onStart binds the cache service
     * again whenever this is false.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * accentColor tints the transport buttons and time texts; iconTint is the dimmed colour for
     * the shuffle and repeat indicators while their mode is off. applyTheme derives both, and the
     * constructor's initial value lasts only until then.
     */
    private int accentColor;
    private int iconTint;
    /**
     * Track to play once both the playlist and the service exist, read from the AutoPlayTrack
     * intent extra; -1 means none. refreshList or the service connection consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack;
    private int rotation;

    /**
     * Index passed to AppTitles.getTitle for the fallback share text; -1 until onCreate fills it
     * with AppTitles.getDefaultIndex.
     */
    int themeStyle;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist;
     * isPlayingPlaylist compares them with isSameAs, and the service connection adopts the
     * service's object when they are the same list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver is registered and unregistered through this local manager, so only broadcasts
     * sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Whether the refresh menu item stays in the menu; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that Audio492172_PlaylistManager must
     * expand; only then do onRestart and onStop load or save through the manager.
     */
    private boolean playlistExpandable;
    private TextView totalTimeView;
    /**
     * Sound request carried across permission dialogs: type 1, 2 or 3 for ringtone, notification
     * or alarm, and the row index; -1 in both means nothing is pending. The type also serves as
     * the storage permission request code.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Set when a spinner is wanted before the refresh item exists; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean progressPending;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast;
    /**
     * Each menu flag is set true in the constructor; onCreateItemContextMenu adds an entry and
     * onContextItemSelected acts on it only while its flag is true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareVisible;
    /**
     * Visibility the blinker applies next to the elapsed-time text; it flips on every tick.
     */
    private boolean titleVisible;
    private Blinker titleBlinker;
    /**
     * Polls the service position every second while playing; built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * Builds "audio_event" by lowercasing the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item from title, artist, album, year and, for web URIs, the
     * URI itself, then formats it into the listening_to string. A null item gives an empty inner
     * text.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Any present tag of the three opens a bracket, and present tags are joined with
                // ", ". For title "Song", artist "A", no album and year "2001" the text becomes
                // "Song (A, 2001)"; with only album "B" it becomes "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                String uri = audioItem.uri;
                // A web URI is appended after one space; other sources add nothing after the
                // bracket.
                if (audioItem.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += uri;
                }
            } else {
                // Without a title the item is described by its URI alone, if it has one, and the
                // bracketed tags are skipped.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The assembled text, possibly empty, is formatted into the listening_to resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: stores the request, then runs it at once if external-storage
     * write permission is held. Otherwise it shows an explanation through showChoiceDialog or asks
     * directly, using type as the request code so onRequestPermissionsResult can resume with
     * pendingTrackIndex.
     */
    private void applySoundWithPermission(final int type, final int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, OK in the prompt asks the
            // system, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio492172.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio492172.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio492172.this.pendingRequestType = -1;
                                Audio492172.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio492172.this.pendingRequestType = -1;
                        Audio492172.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Asked directly when no explanation is wanted; the outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;

        }
        // Permission held: menu types map to RingtoneManager constants, so 3 becomes TYPE_ALARM
        // (4); any other type does nothing. The pending fields are cleared afterwards.
        switch (type) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The value maxAgeMillis goes out as
     * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0
     * instead while the track-info dialog is showing or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.LOAD", null, this, Audio492172_PlaylistManager.class);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492172_playlist.json");
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service computes for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service without disturbing what it plays. If the
     * service holds no playlist, the new one is set directly. If it holds a list that is neither
     * the screen's playlist nor the same list as the new one, nothing is handed over, so another
     * screen's playback continues.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetTestCounter();
                // Both callers assign newPlaylist to this.playlist before calling, so this test
                // compares the service's list with the new one; on a match the track index is not
                // carried over, but player state still is.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item is the one actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // the same item, then by URI; if both fail the index is -1 and isValidIndex
                    // leaves the new list's own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // For example, with the service on index 4 while playing an item that sits at
                    // 2 in the reloaded list, indexOf finds 2 and the new list continues from row
                    // 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Player state is copied so rows and buttons show the right play or pause state
                // for the new object.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 on each handover.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00". The bar is looked up again when
     * missing, because onStop drops the reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the stored preferences rather than from the playlist object, so
     * they show what was last chosen.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getPlaylistMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Background pass that brings the cache service's per-URI records in line with the files on
     * disk, the caching settings and the live player, then redraws the list if any record changed.
     * It reads activity fields from the worker thread, and each loop checks isCancelled so
     * startCacheTask or onStop can stop it between items.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio492172 activity = Audio492172.this;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Whether caching is on decides whether downloaded files may stay pinned; whether
                // downloading is on decides whether queued items start.
                final boolean cacheReady = CacheSettings.isCachingEnabled();
                final boolean online = CacheSettings.isDownloadingEnabled();
                if (this.activity.audioService != null) {
                    // current is true when the service plays this list; otherwise currentItem is
                    // AudioItem.empty(), and each use of isCurrentItem below is combined with
                    // current.
                    final boolean current = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int size = this.activity.playlist.getCount(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String source = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.isAvailable(source)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(source);
                                // A pinned download whose file is gone, or any pinned download
                                // while caching is off, is unpinned.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(source, true);
                                    } else {
                                        this.activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloading is enabled
                                // and the item is downloadable and not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!current || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (current && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the pin and download checks run; play states
                    // and queued downloads are left untouched.
                    for (int size = this.activity.playlist.getCount(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String source = audioItem.uri;
                            if (this.activity.cacheService.isAvailable(source)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    if (!(cacheReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(source, true);
                                    } else {
                                        this.activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the task is a raw AsyncTask working with Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so another playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio492172.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
                intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name; a missing or unknown state makes it
                // throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // While the next track prepares, the pause button already shows and the
                    // progress starts again at zero.
                    case Preparing:
                        if (Audio492172.this.audioService != null) {
                            Audio492172.this.setTrackTitle(Audio492172.this.audioService.getNowPlayingText());
                        }
                        Audio492172.this.updatePlayButtons(true);
                        Audio492172.this.stopTitleBlink();
                        if (Audio492172.this.seekBar != null) {
                            Audio492172.this.seekBar.setProgress(0);
                        }
                        Audio492172.this.setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already reads no_track, which is
                    // kept.
                    case Stopped:
                        Audio492172.this.resetProgress();
                        Audio492172.this.updatePlayButtons(false);
                        Audio492172.this.stopTitleBlink();
                        if (Audio492172.this.statusText != null && !Audio492172.this.statusText.equals(Audio492172.this.getString(R.string.no_track))) {
                            Audio492172.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the bar's maximum from the new duration and starts
                    // the once-a-second updater.
                    case Playing:
                        Audio492172.this.refreshPlaybackUi();
                        Audio492172.this.updatePlayButtons(true);
                        Audio492172.this.stopTitleBlink();
                        break;
                    // While paused the elapsed time blinks.
                    case Paused:
                        Audio492172.this.updatePlayButtons(false);
                        Audio492172.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the row marks follow the player.
                RecyclerView.Adapter adapter = Audio492172.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions go straight to the bar and, formatted by TimeFormat, to the elapsed time.
            if ("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio492172.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", 0);
                    Audio492172.this.seekBar.setProgress(seekPosition);
                    Audio492172.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the player is stopped and the title shows
                // some other text, a new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio492172.this.getString(R.string.no_track);
                } else if (Audio492172.this.audioService != null && Audio492172.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio492172.this.statusText != null && !Audio492172.this.statusText.equals(Audio492172.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio492172.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a broadcast without one
                // leaves it.
                String errorMsg = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio492172.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A load or expansion result replaces the screen's
     * playlist and passes it to the player, a failed load falls back to expanding, and an
     * expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist newPlaylist;
            if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceChanged stays true only when the service is bound and holds either no
                // playlist or the list this screen showed before the result arrived; only then is
                // the new list forced onto the service below.
                boolean serviceChanged = true;
                if (Audio492172.this.audioService == null || Audio492172.this.audioService.getPlaylist() != null && !Audio492172.this.audioService.getPlaylist().isSameAs(Audio492172.this.playlist)) {
                    serviceChanged = false;
                }
                // Modes come from the preferences and override whatever modes the loaded list
                // carried.
                repeat = Audio492172.this.getRepeatMode();
                shuffle = Audio492172.this.getPlaylistMode();
                // The manager publishes its result through a static holder; a null result changes
                // nothing.
                newPlaylist = Audio492172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio492172.this.playlist = newPlaylist;
                    Audio492172.this.playlist.repeatMode = repeat;
                    Audio492172.this.playlist.shuffleMode = shuffle;
                    Audio492172.this.attachPlaylistToService(Audio492172.this.playlist);
                    Audio492172.this.refreshList();
                    Audio492172.this.updateModeIcons();
                    // The loaded list is written back at once, now carrying the current modes.
                    Audio492172.this.savePlaylist();
                    if (serviceChanged) {
                        Audio492172.this.audioService.setPlaylist(Audio492172.this.playlist);
                        Audio492172.this.audioService.startPosition = 0;
                    }
                    Audio492172.this.refreshPlaybackUi();
                    // If the player is paused on this list, the elapsed time starts blinking as it
                    // would after a pause broadcast.
                    if (Audio492172.this.audioService != null && Audio492172.this.isPlayingPlaylist() && Audio492172.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio492172.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is built afresh from the resource
                // arrays.
                Audio492172.this.expandPlaylist();
                return;
            }
            // Same replacement as for a loaded list but without savePlaylist; the expand request
            // itself carries SAVE_AFTER_EXPANDING.
            if ("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceChanged = true;
                if (Audio492172.this.audioService == null || Audio492172.this.audioService.getPlaylist() != null && !Audio492172.this.audioService.getPlaylist().isSameAs(Audio492172.this.playlist)) {
                    serviceChanged = false;
                }
                repeat = Audio492172.this.getRepeatMode();
                shuffle = Audio492172.this.getPlaylistMode();
                newPlaylist = Audio492172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio492172.this.playlist = newPlaylist;
                    Audio492172.this.playlist.repeatMode = repeat;
                    Audio492172.this.playlist.shuffleMode = shuffle;
                    Audio492172.this.attachPlaylistToService(Audio492172.this.playlist);
                    Audio492172.this.refreshList();
                    Audio492172.this.updateModeIcons();
                    if (serviceChanged) {
                        Audio492172.this.audioService.setPlaylist(Audio492172.this.playlist);
                        Audio492172.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                Audio492172.this.stopRefreshSpinner();
                return;
            }
            if (!"com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; saving and loading
                    // errors are ignored here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio492172.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.malham.barrakat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /** The track-info dialog shows no album art. */
    void loadTrackAlbumArt() {
    }

    /** The track-info dialog changes nothing in the action bar. */
    void updateActionBar() {
    }

    /**
     * Called with a finished lookup. It drops the task and item, then on the UI thread closes the
     * progress dialog, builds the texts for dialog 2 and shows it, clearing artist, album and
     * year.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // a fresh one with its own cancel listener.
                    Audio492172.this.removeDialog(3);
                    String shoutcastInfo = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result and the shared empty TrackInfo, compared by reference, both
                    // mean no stream data: only the item title is shown and the stream section
                    // stays empty, which hides it.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        Audio492172.this.trackInfoTitle = trackInfoItem.title;
                    } else {
                        // A known song title is placed under the item title after a blank line; an
                        // empty song title leaves the item title alone.
                        Audio492172.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? trackInfoItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : trackInfoItem.title;
                        // Stream summary, one fact per line: online when status is non-zero, else
                        // offline; current and unique listeners; peak listeners; maximum
                        // listeners; bitrate.
                        shoutcastInfo = Audio492172.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio492172.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Audio492172.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Audio492172.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Audio492172.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio492172.this.trackInfoShoutcast = shoutcastInfo;
                    Audio492172.this.trackInfoArtist = "";
                    Audio492172.this.trackInfoAlbum = "";
                    Audio492172.this.trackInfoYear = "";
                    Audio492172.this.trackInfoDescription = trackInfoItem.description;
                    Audio492172.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog(2) fills the view
                    // instead of returning early.
                    Audio492172.this.showingTrackInfo = true;
                    Audio492172.this.showDialog(2);
                    Audio492172.this.isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * The elapsed-time view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTime(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts SetRingtoneService for playlist item trackIndex. ringtoneType is 1 (ringtone), 2
     * (notification) or 4 (alarm), the only values getSoundTypeName accepts. Each refusal is
     * reported with a toast: storage not mounted, no playlist, invalid index, live stream, or a
     * ringtone requested on a device with no phone.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses
        // with a message naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem selectedItem;
                // An out-of-range index gives a null item and the could-not-get-item toast instead
                // of an exception.
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceIntent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneServiceIntent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneServiceIntent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any value other than ringtone, notification or
     * alarm throws IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
        }
        return getString(resourceId);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the drawable and use the dimmed tint. A missing indicator view is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

        }
    }

    /**
     * Applies a shuffle mode to the screen's list and the service's list, redraws the indicator,
     * stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles at once; switching back only changes the mode flag.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it is not identical to the screen's list,
            // which was just shuffled, so the same list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdenticalTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        // Stored by enum name, the form getPlaylistMode parses back with valueOf.
        SharedPreferences sharedPreferences = this.getModePreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * A loaded cache is checked against the files on disk; an item's new state or a deleted file
     * only redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio492172.this.startCacheTask();
            } else if (Audio492172.this.recyclerView.getAdapter() != null) {
                Audio492172.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels any running reconciliation before starting a new one; a cancelled task never
     * redraws.
     */
    private void startCacheTask() {
        if (this.playlistTask != null) {
            this.playlistTask.cancel(true);
        }
        this.playlistTask = new PlaylistCacheTask();
        this.playlistTask.execute();
    }

    /**
     * Stores the text even when the view is missing, so later comparisons and onSaveInstanceState
     * see it.
     */
    private void setTrackTitle(final String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the accent colour; ALL_TRACKS uses the
     * normal drawable in the accent colour; OFF and any other mode use the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

        }
    }

    /**
     * Sets the mode on the service and on the screen's list, redraws the indicator, stores the
     * mode name and shows the optional toast. Menu choices pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which code; the cancel
     * listener covers back presses and outside taps.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The analytics title is the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492172_activity_title);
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
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets defaults and builds the objects reused for the whole lifetime: the handler, both
     * service connections, the blinker and the progress updater. The same connection objects are
     * needed because unbindService must receive the instance passed to bindService.
     */
    public Audio492172() {
        this.themeStyle = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        // STREAM until onStart reads the preference.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial colours, replaced by applyTheme during onCreate.
        this.accentColor = 0xDFFFFFFF;
        this.iconTint = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareVisible = true;
        this.titleVisible = false;
        this.handler = new Handler();
        // -1 marks a value not yet known for both rotation and the auto-play track.
        this.rotation = -1;
        this.autoPlayTrack = -1;

        // On connection the screen refreshes its controls, adopts or supplies a playlist, then
        // runs any pending auto-play.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                LocalBinder audioServiceBinder = (LocalBinder) binder;
                // The service comes from a reference held by the binder; if it yields null,
                // refreshPlaybackUi shows the stopped state.
                Audio492172.this.audioService = (AudioService) audioServiceBinder.serviceReference.get();
                Audio492172.this.serviceBound = true;
                Audio492172.this.refreshPlaybackUi();

                // A player already paused on this list makes the elapsed time blink as soon as the
                // screen connects.
                if (Audio492172.this.audioService != null && Audio492172.this.isPlayingPlaylist() && Audio492172.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio492172.this.startTitleBlink();
                }

                if (!(Audio492172.this.playlist == null || Audio492172.this.audioService == null)) {
                    Playlist servicePlaylist = Audio492172.this.audioService.getPlaylist();
                    // An empty service gets the screen's list with resume turned off.
                    if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                        Audio492172.this.audioService.setPlaylist(Audio492172.this.playlist);
                        Audio492172.this.audioService.startPosition = 0;
                        Audio492172.this.audioService.setResumePlayback(false);
                    } else {
                        // If the service already holds the same list, the screen switches to the
                        // service's object and gives it to the adapter, so index and state changes
                        // made by the player show in the rows.
                        if (Audio492172.this.playlist.isSameAs(servicePlaylist)) {
                            Audio492172.this.playlist = servicePlaylist;
                            Audio492172.this.audioService.startPosition = 0;
                            Audio492172.this.audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio492172.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A requested track takes priority over a pending start at track 0; each is
                    // consumed once.
                    if (Audio492172.this.autoPlayTrack >= 0) {
                        Audio492172.this.playTrack(Audio492172.this.autoPlayTrack);
                        Audio492172.this.autoPlayTrack = -1;
                        Audio492172.this.autoPlayPending = false;
                    } else if (Audio492172.this.autoPlayPending) {
                        Audio492172.this.playTrack(0);
                        Audio492172.this.autoPlayPending = false;
                    }
                }
                Audio492172.this.updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio492172.this.serviceBound = false;
            }
        };
        // On connection the cache service is switched to "audio_cache.dat", given
        // "Audio492172_cache.dat" through mergeCache, and only then reconciled with the playlist.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                LocalBinder cacheServiceBinder = (LocalBinder) binder;
                Audio492172.this.cacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
                Audio492172.this.cacheBound = true;
                Audio492172.this.cacheService.changeCache("audio_cache.dat");
                Audio492172.this.cacheService.mergeCache("Audio492172_cache.dat");
                Audio492172.this.startCacheTask();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the flag lets the next onStart bind again.
                Audio492172.this.cacheBound = false;
                Audio492172.this.playlistLoader = null;
            }
        };
        // Blinks the elapsed time while playback is paused.
        this.titleBlinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Each tick shows or hides the elapsed time and flips the flag, so two ticks make
                // one blink.
                if (Audio492172.this.currentTimeView != null) {
                    Audio492172.this.currentTimeView.setVisibility(Audio492172.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio492172.this.titleVisible = !Audio492172.this.titleVisible;
                }
            }
        });
        // Copies the player position to the bar and the elapsed time, then reposts itself after
        // 1000 ms only while the service is playing, so it stops by itself on pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio492172.this.audioService != null && Audio492172.this.seekBar != null) {
                    int position = Audio492172.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known; the text then reads "0:00".
                    if (position != -1) {
                        Audio492172.this.seekBar.setProgress(position);
                        Audio492172.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio492172.this.seekBar.setProgress(position);
                        Audio492172.this.setCurrentTime("0:00");
                    }
                    if (Audio492172.this.audioService.isPlaying()) {
                        Audio492172.this.seekBar.postDelayed(Audio492172.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Ads are added to the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.addAdView(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 are the sound types applySoundWithPermission passes. A grant
     * resumes that type for pendingTrackIndex; a refusal or an empty result array, which the
     * platform gives when the request is interrupted, does nothing. Other codes go to the base
     * class, and pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Writing system settings needs the special grant only from API 23 (M); older releases allow
     * it without one.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks before opening the system screen where the user grants
     * settings write access; that screen returns with request code 50 to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen for this app directly.
                        intent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
                        Audio492172.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio492172.this.pendingRequestType = -1;
                        Audio492172.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio492172.this.pendingRequestType = -1;
                Audio492172.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Counts a device as having a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return from the write-settings screen: if access is now granted and a request is pending,
     * the storage permission step follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.applySoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the spinner as the refresh item's expanded action view. Without the item yet,
     * progressPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any pending start in both cases.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * True only when the service is bound, this screen has a list, and the service's list is the
     * same list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is requested and the
     * service plays this list, so another list's playback shows play here.
     */
    private void updatePlayButtons(boolean playingState) {
        final boolean playing = playingState && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the list through the manager's static holder before starting the SAVE request,
     * which names the file to write.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.SAVE", null, this, Audio492172_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492172_playlist.json");
        Audio492172_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Empty texts are ignored; the toast is created once and afterwards only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored mode, SEQUENTIAL if none is stored. The fallbacks to the list, the service
     * or SEQUENTIAL apply only when no preferences object is returned. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getModePreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Looked up lazily like the elapsed-time view; a missing view is skipped.
     */
    private void setTotalTime(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Modes live in a fixed named file, so any screen opening the same name shares them; the list
     * position uses getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows the current list in the RecyclerView, starts a cache reconciliation, scrolls to the
     * saved row and, when the service is bound, handles pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once and afterwards only given the new list.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492172));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            this.startCacheTask();
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Row index written by savePlaybackState; 0 when none was saved.
                int index = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped, or paused on another list;
                    // a player busy with this list is left alone. With AutoPlayTrack 3 and the
                    // service paused on a different list, track 3 starts.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    // The requested track is consumed even when nothing was started.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // Nothing pending: return before autoPlayPending is touched.
                        return;
                    }
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to build the list from the resource arrays and save it to the same file
     * loadPlaylist reads. A list holding only path, source, modes and id is published first
     * through the static holder, and the spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio492172_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492172/playlist_926550_532887_492172";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        // The id is the class name, the same id as for the list built directly in onCreate.
        expander.id = getClass().getName();
        Audio492172_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492172_track_files);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492172_track_titles);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492172_track_descriptions);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492172_track_types);
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492172_playlist.json");
        intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Builds the controls and the list view, restores saved state, then either starts a manager
     * request or builds the list at once; the services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio492172_activity_title);
        // The control bar is inflated from its stub before any of its buttons are looked up. NO_ID
        // keeps the id given in the control layout on the inflated root.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedview = musicControls.inflate();
            if (inflatedview == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used without a null check here and in later methods, so the main layout
        // must contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeStyle == -1) {
            this.themeStyle = AppTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // A saved item under "GettingTrackInfo" means a lookup was under way, so the dialog counts
        // as being restored even when the showing flag was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back in the view at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent names no particular track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, the screen decides here how to get its list; when it is busy,
        // its later broadcast delivers the list and no new request starts.
        if (!Audio492172_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492172_track_types, R.array.Audio492172_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 0 is passed instead while the track-info dialog is showing or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes and shown without any manager request.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492172/playlist_926550_532887_492172";
                final Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this, R.array.Audio492172_track_files, R.array.Audio492172_track_titles, R.array.Audio492172_track_descriptions, R.array.Audio492172_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // A fresh start while the manager is busy only needs the expandable flag; a recreated
            // screen restored it from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492172_track_types, R.array.Audio492172_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The spinner shows while an expansion started earlier is still running.
            if (Audio492172_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.addAdView(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme take its colours from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Sets accentColor and the dimmed iconTint, then tints all controls. -1 derives the accent
     * from the toolbar theme, and when that attribute is unset the previous accent stays. An
     * explicit colour of -1, opaque white as an int, is treated as this request.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, themeId);
                color = ThemeUtils.getIconColor(toolbarTheme);
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // iconTint starts as the accent and is dimmed from it when a toolbar theme exists.
        iconTint = accentColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, themeId);
            this.iconTint = ThemeUtils.getDimmedIconColor(toolbarTheme, accentColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the dimmed tint here; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to the accent.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    /**
     * backgroundColor is the swatch background. -1 leaves the controls' background unchanged, but the text
     * colour is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int color) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyTheme(color);
    }

    /**
     * Dispatches the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the screen's list to the service and starts its current row, or row 0
            // without a list, so this button targets this screen's list even if the service held
            // another.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous goes to it; otherwise only the list's
                // selected row moves and the rows are redrawn, with no playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, moving the local selection with a manual
                // advance.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 if none, and, when a list exists, its player state
     * name and current index into this activity's private preferences; refreshList reads back the
     * row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Only expandable lists are refreshed here. The manager's stored status decides: EXPANDED
     * expands again, SAVED reloads with a one-day age limit, any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus playlistStatus = Audio492172_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts and flags that onCreate reads back. The dialog scroll is read
     * from the live view only while it is showing; otherwise the key is omitted and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers four receivers, each at most once, and onStop undoes all
     * of it. The controls are then drawn from whatever service reference is held, which is null on
     * the first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while a connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
            filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.malham.barrakat.Audio492172.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops
     * reconciliation, unbinds the player, removes the receivers and unbinds the cache.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio492172_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.playlistTask != null) {
            this.playlistTask.cancel(true);
            this.playlistTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // onStart binds the cache service on every start, so it is unbound whether or not it has
        // connected.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;
        // Cached views are dropped so the lazy lookups find them again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Cancels any running lookup and clears the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The item id carries the row index and the group id the action. Groups 1 to 4 and 6 match the
     * entries from onCreateItemContextMenu; groups 11 to 19 reach the nested switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int adapterPosition = menuItem.getItemId();
        // An id of -1 carries no row, so the base class handles it.
        if (adapterPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default:
                switch (menuItem.getGroupId()) {
                    default:
                        return super.onContextItemSelected(menuItem);
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        this.playTrack(adapterPosition);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only on the row the service is playing from this
                        // list; otherwise the case ends without acting.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean shouldRefresh = false;
                            // Restart: the playing row is sought to 0 and its saved progress
                            // cleared; another row only has its saved progress cleared. Progress
                            // is keyed by getItemKey.
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumePlayback(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemKey(adapterPosition), 0);
                                }
                                shouldRefresh = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemKey(adapterPosition), 0);
                                shouldRefresh = true;
                            }
                            if (shouldRefresh) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Download and then play: the play request for this row is wrapped in a
                    // PendingIntent and handed over with the download.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Distinct request codes keep the play and load PendingIntents
                                // apart, since PendingIntents with the same code and equal intents
                                // are shared.
                                final int requestCode = IdGenerator.nextId();
                                final Playlist currentPlaylist = this.playlist;
                                final String title = selectedItem.title;
                                final Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", adapterPosition);
                                intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The play request also carries the manager prefix and a
                                // PendingIntent that loads this screen's playlist file.
                                intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX", Audio492172_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dev.app.malham.barrakat.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio492172_PlaylistManager.createLoadIntent(this, "Audio492172_playlist.json");
                                intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoplayIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    // Download only; falls back to a DOWNLOAD intent with AUTOPLAY false when the
                    // cache service is not bound.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(selectedItem.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it the case ends without
                    // acting.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                            if (selectedItem != null) {
                                this.cacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Deleting works through the bound service or, without it, through a DELETE
                    // intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                            if (selectedItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteDownload(selectedItem.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    }
                }
                // An inner case that breaks without acting still ends here and reports the item as
                // handled.
                return true;
            // Sound entries first need settings write access on API 23 and later, then storage
            // permission; each step stores the type and row so the chain can resume.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(1, adapterPosition);
                    } else {
                        this.requestWriteSettingsPermission(1, adapterPosition);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(2, adapterPosition);
                    } else {
                        this.requestWriteSettingsPermission(2, adapterPosition);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(3, adapterPosition);
                    } else {
                        this.requestWriteSettingsPermission(3, adapterPosition);
                    }
                }
                return true;
            // Share builds the text with describeItem and falls back to the app title when it is
            // empty; a missing list or item is reported with a toast and nothing is sent.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                        if (selectedItem != null) {
                            String shareText = this.describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeStyle));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // The item is stored before showDialog(3), because onPrepareDialog reads trackInfoItem
            // to start the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem infoItem = this.playlist.getItem(adapterPosition);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * fills it on every show. Id 2 is the result view, 3 the progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio492172.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio492172.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio492172.this.trackInfoTask != null) {
                            Audio492172.this.trackInfoTask.cancel(true);
                            Audio492172.this.trackInfoTask = null;
                            Audio492172.this.trackInfoItem = null;
                            Audio492172.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action; refresh is kept only when needRefresh is set, and a
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Options are handled here, or passed to the base class while handled stays false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll row first, then rebuilds the list from the resource arrays.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a list; without one the base class gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text with a web URI appended; with
                // no loaded track it describes the list's current row, and with nothing at all it
                // names the app.
                String shareString = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareString = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareString = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeStyle));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * The list position is saved whenever the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog shows. For 3 it starts the right lookup for the stored item;
     * for 2 it fills the result view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 3: {
                final AudioItem item = this.trackInfoItem;
                // Without an item the error task is posted and no lookup starts.
                if (item != null) {
                    // For a live stream, a fetch runs only when its source differs from lastBadHtml.
                    // A repeat shows the item with no stream data.
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.trackInfoItem = item;
                            // The stream task reports through streamListener to loadCallback,
                            // which is built for this item.
                            final TrackInfoLoadCallback loadCallback = new TrackInfoLoadCallback(this, item);
                            final TrackInfoTaskCallback streamListener = new TrackInfoTaskCallback() {
                                @Override
                                public void onPostExecute(TrackInfo trackInfo) {
                                    // An unreadable status page is remembered, so it is not asked again.
                                    if (trackInfo == null) {
                                        loadCallback.onError(item.uri, -1);
                                    }
                                    // instanceof is false for null, so a failed read shows the
                                    // empty TrackInfo.
                                    loadCallback.onLoaded(trackInfo instanceof TrackInfo ? trackInfo : TrackInfo.empty());
                                }
                            };
                            final ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(streamListener);
                            this.trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A source already recorded as unreadable is shown straight away without a
                        // fetch.
                        this.handler.post(new ShowTrackInfoTask(this, item));
                        return;
                    }
                    this.trackInfoItem = item;
                    final TrackInfoTaskCallback fileListener = new Audio492172TrackInfoCallback(this, item);
                    // Assets are opened from the app package under the playlist folder; a missing
                    // asset or a missing playlist raises IOException, which clears the lookup and
                    // posts the error task.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(fileListener);
                        this.trackInfoTask = task;
                        try {
                            final String source = item.uri;
                            // Until the playlist has loaded, for example just after a rotation,
                            // its folder is unknown, so the asset is not found.
                            if (this.playlist == null) {
                                throw new IOException("playlist not loaded");
                            }
                            final String folder = this.playlist.folder;
                            // With folder "music" and source "a.mp3" the path is "music/a.mp3"; an
                            // empty or null folder uses the source alone.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio492172ErrorTask(this));
                            }
                        }
                        return;
                    }
                    // Any other source is read by StreamInfoLoader from its URI.
                    final StreamInfoLoader loader = new StreamInfoLoader(fileListener);
                    this.trackInfoTask = loader;
                    loader.execute(new String[]{item.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Audio492172ErrorTask(this));
                }
                return;
            }
            case 2: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or missing title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text; all three are shown when
                // the text is non-empty and hidden together otherwise, so empty sections take no
                // space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                // Same three-part rule for the album section.
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                // Same three-part rule for the year section.
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // Same three-part rule for the stream section, which showTrackInfo fills only for
                // live streams with data.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // Same rule for the description, which also restores the saved scroll.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio492172.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False for a null URL; otherwise true unless it equals the last unreadable source. With no
     * such source recorded, every non-null URL is new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list the bar is
     * enabled, sized to the duration and positioned, texts are set and the updater starts if
     * playing; otherwise everything resets to zero with the no_track title.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is missing or the title is unset or no_track, so a shown error message
                    // stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second polling, which keeps itself going while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the player only while it plays this list, and the time text
                // follows the thumb in either case; changes made by code are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio492172.this.audioService != null) {
                            if (Audio492172.this.isPlayingPlaylist()) {
                                Audio492172.this.audioService.seekTo(progress);
                            }
                            Audio492172.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Rows are redrawn so none keeps a playing mark.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs the time view; after stopping, it forces the text visible so a blink never leaves it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds entries whose item id is the row and whose group id is the action number
     * onContextItemSelected switches on: 6 info, 1 ringtone (only with a phone), 2 notification, 3
     * alarm, 4 share. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is offered only for a row that has an item.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the row on the screen's list, then, when the adapter has an item for it and the
     * service exists, hands the list to the service and sends a play request for that row.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem trackAudioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackAudioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.titleView = null;
            // If the service is not bound, the play intent is also used to bind and the control
            // refresh waits for the connection; otherwise the controls are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
}
