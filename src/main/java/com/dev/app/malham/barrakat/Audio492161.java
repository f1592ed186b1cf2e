/*
 * Runs an audio playlist screen that plays tracks through a bound AudioService and keeps their
 * downloads through a bound AudioCacheService. The playlist is built here from resource arrays or,
 * when it can be expanded, loaded and expanded by the Audio492161_PlaylistManager service, which
 * answers with local broadcasts that this activity adopts and hands to the audio service. Playback
 * state flows back the same way: service broadcasts and the service connection call
 * updateServiceState, which redraws the seek bar, times, title and play/pause buttons. onStart
 * binds both services and registers the receivers, and onStop saves and releases all of them, so
 * the two calls must stay paired. Context menu actions set sounds through a permission chain,
 * start or cancel downloads, and show track details through two numbered dialogs.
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
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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
 * Rows of the PlaylistAdapter report taps and context menu requests by playlist position through
 * the two adapter interfaces, while onClick receives the transport buttons wired up in onCreate.
 */
public class Audio492161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be navigated to.
	 */
	static private AndromoActivity.ParentChecker sNavHelper = new AndromoActivity.ParentChecker();

	/**
	 * The list shown in the recycler. It is null until built or loaded, and it can be replaced by
	 * the service's copy in onServiceConnected or by the playlist manager's current list in
	 * PlaylistManagerReceiver, so most methods check it for null first.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;

	/**
	 * -1 means not chosen yet; onCreate replaces it with AppTitles.getDefaultIndex, and the share
	 * actions use it to pick the app title when no track text is available.
	 */
	int accentColorIndex = -1;

	/**
	 * Mirrors the last text passed to setTrackTitle and is saved across recreation; several
	 * callers compare it with the no_track string to decide whether a shown title may be
	 * overwritten.
	 */
	private String statusText;

	private SeekBar seekBar;

	/**
	 * The current-time TextView, found lazily by setCurrentTime; the blinker shows and hides this
	 * same view while playback is paused.
	 */
	private TextView blinkLabel;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Holds a pending "set as" request across permission screens. The code is the context menu
	 * group (1 ringtone, 2 notification, 3 alarm) and the index is the playlist position; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set from the accent color in onToolbarSwatchReady and used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Both colors start equal and are recomputed by applyToolbarTheme, which onCreate calls with
	 * -1 and onToolbarSwatchReady calls with the title text color.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	private static boolean defaultFlag = true;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
	 * as bindService is called, so onStart never binds twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates which entries onCreateItemContextMenu adds and which groups onContextItemSelected acts
	 * on; they keep their initial values in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// blink the text telling the user that the song is paused
	private boolean blinkOn = false;
	/**
	 * Each run flips blinkOn, so successive runs alternate between showing and hiding the time
	 * label. The Blinker is started when the service reports Paused and stopped by stopBlink,
	 * which also forces the label visible.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (blinkLabel != null) {
				if (blinkOn) {
					blinkLabel.setVisibility(View.VISIBLE);
				} else {
					blinkLabel.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity;
	 * dialog and track-info work is posted through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, -1 meaning none. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service plays it and
	 * resets it, so it fires once.
	 */
	private int autoPlayTrack =  -1;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available;
	 * onCreate sets it false and the auto-play paths clear it after use.
	 */
	private boolean pendingAutoRefresh;
	private MenuItem refreshMenuItem;

	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog (id 2) is up; both its buttons and cancelling set it false,
	 * and it is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog contents and scroll offset copied into dialog 2 by onPrepareDialog; showTrackInfo
	 * fills them and onSaveInstanceState stores each one.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackInfoItem is the item whose details are being fetched while the progress dialog
	 * (id 3) is up, and trackInfoTask is that fetch; cancelling the dialog or destroying the
	 * activity cancels the task and clears both.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a live-stream URL whose status page gave no readable info; isNewHtml compares against
	 * it so a second lookup of that URL skips the network task. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * cacheTask is the running TrackCacheTask, replaced by each startCacheTask call; cacheService
	 * is non-null only between the cache connection callback and onStop.
	 */
	private TrackCacheTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheLoader cacheLoader;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is this app's LocalBinder, and serviceReference.get() may yield null,
			// which is why later steps test audioService again.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the seek bar, times and buttons first, so the controls reflect whatever
			// the service was already doing before any playlist hand-off.
			updateServiceState();
			// If the service is paused on this playlist, blinking resumes so a returning user sees
			// the paused state at once.
			if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it, and the activity adopts
				// it when isSameAs matches, so both share one object and one current index; a
				// service with no list or an empty one is given the activity's list instead.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					// take over the service's copy of the same playlist
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Clears the service's start offset and resume flag so the next play
						// request does not carry over a position from an earlier track.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// An intent-requested track wins over pendingAutoRefresh, and both are cleared
				// after one play so reconnecting later does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoRefresh = false;
				} else if (pendingAutoRefresh) {
					playTrack(0);
					pendingAutoRefresh = false;
				}
			}
			// Redraws the shuffle and repeat icons now that getShuffleMode and getRepeatMode can
			// also consult the service.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Switches the service to the shared cache file and then merges this activity's own
			// cache file into it, before startCacheTask checks the playlist's cache states against
			// the files on disk.
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeCache("Audio492161_cache.dat");
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Redraws the seek bar and elapsed time once, then schedules itself again after 1000 ms only
	 * while the service is playing; once playback stops the chain ends, and updateServiceState
	 * starts a new one. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio492161.this.progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492161_activity_title);	
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sNavHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetAs. Its
		// result code is not used; the permission is checked again, and only if it is now granted
		// does the pending request continue to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu item id carries the playlist position and the group id carries the
		// action, as set by menu.add in onCreateItemContextMenu; an id of -1 is not one of these.
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound. Writing system
		// settings is needed first, so without it the user is sent to the settings screen and the
		// request resumes from onActivityResult; either way the storage permission check and
		// setAsSound follow.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(1, position);
					return true;
				} else {
					requestWriteSettingsAndSetAs(1, position);
					return true;
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(2, position);
					return true;
				} else {
					requestWriteSettingsAndSetAs(2, position);
					return true;
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(3, position);
					return true;
				} else {
					requestWriteSettingsAndSetAs(3, position);
					return true;
				}
			}
			break;

		// Shares a text line for the chosen track through any app that accepts ACTION_SEND.
		// buildTrackTitle supplies it; when that is empty, the app title from accentColorIndex is
		// used.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String subject = buildTrackTitle(track);
						if (subject.length() == 0) {
							subject = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, subject);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;

		// Remembers the track and opens the progress dialog; onPrepareDialog for id 3 is what
		// starts the actual lookup.
		case 6:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackInfoItem = track;
					showDialog(3);
				}
			}
			return true;

		// Downloads the track and plays it when done. Live streams and items that are not
		// downloadable are ignored, and the item is always reported as handled.
		case 11:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// A fresh request code gives each download its own PendingIntent, since
						// PendingIntents that differ only in extras would otherwise be the same
						// one and overwrite each other's track index.
						int requestCode = IdGenerator.nextId();
						String title = track.title;

						// set up intent that will play the file when it's downloaded
						Intent playIntent = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX", Audio492161_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.malham.barrakat.extra.TITLE", title);
						}
						// set up intent that will load the playlist if it isn't already loaded when the download completes
						Intent loadIntent = Audio492161_PlaylistManager.createLoadIntent(this, "Audio492161_playlist.json");
						// The load intent travels inside the play intent, so the service can
						// reload the saved playlist file if the activity's list is gone by the
						// time the download finishes.
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// start the download if it's not already in progress, and start this intent when the download completes
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is requested directly;
						// otherwise the same request is sent as a DOWNLOAD intent that starts the
						// service, with AUTOPLAY set and the PendingIntent attached.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, autoPlayIntent);
						} else {
							// need to start download service
							Intent serviceIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;

		// Same download as group 11 but without autoplay, through startDownload or a DOWNLOAD
		// intent with AUTOPLAY false.
		case 12:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(track.uri);
						} else {
							// need to start the download service
							Intent serviceIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			}
			return true;

		case 13:
			{
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
			}
			return true;

		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Groups 16 to 18 act only when the service is on this playlist and the chosen row is its
		// current track; pause and stop go to the service as intents built from its own action
		// names.
		case 16:
			if (audioService != null && playlist != null) {
				boolean audioCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioCurrentPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent playOrPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playOrPauseIntent);
				}
			}
			return true;

		case 17:
			if (audioService != null && playlist != null) {
				boolean audioCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioCurrentPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;

		// Restarting the current track seeks the service to 0 and clears the stored progress; for
		// any other row only the cache's stored progress is cleared, which needs the cache
		// service. Rows are redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean audioCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				boolean listChanged = false;
				if (audioCurrentPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					// reset the item's position in the cache
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(position), 0);
					}
					listChanged = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(position), 0);
						listChanged = true;
					}
				}
				if (listChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes the downloaded file through the bound cache service, or through a DELETE intent
		// that starts it.
		case 19:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(track.uri);
						} else {
							// load the file deleting service
							Intent serviceIntent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						}
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
		// Reached only when an enabled flag is false and its case breaks; the item is still
		// reported as handled.
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions come from rows not attached to the adapter and are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (isPhoneDevice()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play always hands the activity's list to the service and starts the playlist's
				// current index, or index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist the service steps tracks itself; otherwise
				// only the local current index moves and the rows are redrawn to show the new
				// selection.
				if (isServiceOnCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE using the stored mode, and
				// setPlaylistMode shows the matching toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492161_activity_title);

		// Inflates the transport controls into the stub. With NO_ID the inflated root keeps the id
		// given by the music_controls layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let fields already set stay as they are; each button that exists gets
		// this activity as its click listener.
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

		// force the assignment of the prev/next click handlers
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in several later methods, so the
		// audio_main layout must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColorIndex == -1) {
			accentColorIndex = AppTitles.getDefaultIndex(this);
		}

		boolean trackInfoPending;
		// Restores the track-info state. trackInfoPending is true if the dialog was showing or a
		// lookup was in progress, which affects the cache age used when loading the playlist
		// below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved title back on screen before any service state is known.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// "AutoPlayTrack" asks for a track to start as soon as the playlist and service are ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoRefresh = false;

		// see if the playlist manager is still loading the playlist
		if (Audio492161_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492161_track_types, R.array.Audio492161_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio492161_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Expandable playlists are loaded asynchronously through the manager; fixed ones are
			// built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492161_track_types, R.array.Audio492161_track_files);
			if (playlistExpandable) {
				// we need the refresh action
				needRefreshAction = true;
				// accept a cached playlist up to a day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio492161/playlist_926550_532887_492161";
				Playlist.PlaylistExpander trackExpander = expander.loadTracks(this, R.array.Audio492161_track_files, R.array.Audio492161_track_titles, R.array.Audio492161_track_descriptions, R.array.Audio492161_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The class name is also the id expandPlaylist uses, so playlists built either way
				// carry the same id.
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add the ad view
		AdManager.addAdView(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
		// title color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 shows the collected track details; the inflated view is kept so onPrepareDialog
		// and onSaveInstanceState can reach its fields.
		case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
			}

		// Dialog 3 is the spinner shown while details are fetched. Cancelling it stops the fetch
		// and removes the dialog so the next showDialog(3) builds a new one.
		case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}});

				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Its reference is stored for
		// showRefreshAction and hideRefreshAction, and a spinner requested before the menu existed
		// is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// check whether to start playlist loading progress display
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.addAdView(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops any running track-info fetch; service unbinding and receiver removal already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Saves the scroll position and player state, then asks the manager to expand the playlist
		// again.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			handled = false;
			break;

		// The shuffle entries mark handled false, so after changing the mode the item is also
		// passed to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Prefers the service's now-playing text, adding the item's URI for web items; otherwise
		// it uses the playlist's current item, and finally the app title. For a track "Intro" with
		// web URI "u", the text is the listening_to string for "Intro" followed by " u".
		case R.id.share:
			String subject = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebUrl()) {
					if (subject.length() > 0) {
						subject += " ";
					}
					subject = subject + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				subject = buildTrackTitle(playlist.getCurrentItem());
			}
			if (subject.length() == 0) {
				subject = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, subject);

			startActivity(intent);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Each section (artist, album, year, stream status, description) is shown with its
			// heading and divider only when its text is non-empty, otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView label = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final Audio492161FileListener fileListener = new Audio492161FileListener(this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTaskCallback() {
							@Override
							public void onPostExecute(TrackInfo trackInfo) {
								trackInfoTask = null;
								// An unreadable status page is remembered, so it is not asked again.
								if (trackInfo == null) {
									fileListener.onError(item.uri, -1);
								}
								fileListener.onLoaded(trackInfo);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						handler.post(new Audio492161ShowInfoTask(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTaskCallback callback = new Audio492161TrackInfoCallback(this, item);

					// Asset paths are relative to the playlist folder: folder "f" and uri "a.mp3"
					// open "f/a.mp3". A failed open clears the lookup and posts the error task.
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							// Until the playlist has loaded, for example just after a rotation,
							// its folder is unknown, so the asset is not found.
							if (playlist == null) {
								throw new IOException("playlist not loaded");
							}
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio492161ErrorTask(this));
							}
						}
					} else {
						StreamInfoLoader streamTask = new StreamInfoLoader(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, for example after recreation without one, posts the error task
				// instead of waiting.
				if (handler != null) {
					handler.post(new Audio492161ErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes here are the context menu groups passed in by requestStorageAndSetAs.
		switch (requestCode) {
		// The request code is the context menu group passed by requestStorageAndSetAs; the track
		// comes from pendingTrackIndex, not from the callback, so both pending fields must still
		// be set here. They are cleared after any result.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are resynced: an EXPANDED status triggers a new expansion, a
		// SAVED one reloads with a one-day age limit, and other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Audio492161_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// cache is OK if it's less than a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// set up the player that will be used to play the file
		playerMode = PodcastPreferences.getPlayerType(this);

		// connect to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.START", null, this, AudioService.class);
			// give the service the desired player type
			intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// start listening for broadcasts

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
			filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws the controls from whatever service reference is still held; onServiceConnected
		// redraws them again once the binding completes.
		updateServiceState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Persists the expandable playlist unless the manager is already saving it.
		if (playlistExpandable && !Audio492161_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stops the background cache check, since the cache service is released below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// disconnect
		if (serviceBound || serviceBinding) {
			// serviceBinding stays set from bindService until here, so a bind that has not
			// connected yet, or whose service disconnected, is released too.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// onStart binds the cache service on every start, so it is unbound whether or not it
		// has connected.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		cacheService = null;

		// Dropping the cached views makes the next updateServiceState look them up again and lets
		// it replace the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int titleTextColor) {
		// -1 means the swatch gave no accent color, so only the icon colors change.
		if (accentColor != -1) {
			toolbarColor = accentColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, then appends the URI for web
	 * items, and wraps the result in the listening_to string. For title "T", artist "A" and year
	 * "Y" the inner text is "T (A, Y)"; with no title the URI alone is used.
	 */
	private String buildTrackTitle(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.isWebUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then asks the user before opening the system write-settings screen for
	 * this package. Its return comes to onActivityResult with code 50; declining or cancelling
	 * drops the request.
	 */
	private void requestWriteSettingsAndSetAs(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
					startActivityForResult(writeSettingsIntent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}},
		               new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}});
	}

	/**
	 * Stores the request and checks storage permission. When missing it either explains first or
	 * asks at once, using the group number as request code so onRequestPermissionsResult can map
	 * it back; when already granted the sound is set immediately and the pending fields are
	 * cleared.
	 */
	private void requestStorageAndSetAs(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio492161.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}},
				               new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; 0 is
	 * passed when track info is pending. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.LOAD", null, this, Audio492161_PlaylistManager.class);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492161_playlist.json");
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// SEQUENTIAL is drawn with inactiveIconColor, which applyToolbarTheme derives as the
			// dimmed color, and SHUFFLE with defaultIconColor, so the icon stands out only while
			// shuffling. SHUFFLE keeps the current drawable.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;

			case SHUFFLE:
				color = defaultIconColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and then to the service's list, shuffling the
	 * service list only when isIdenticalTo does not report it as the activity's list. The mode is
	 * committed under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF draws the plain repeat icon dimmed, ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS uses the plain icon; both active modes end up with defaultIconColor through the
	 * filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = defaultIconColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = defaultIconColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first and then the activity's list, the icon and the stored REPEAT_MODE
	 * that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetTestCounter();
				// When the service list no longer matches, the new list is taken only if it is the
				// same playlist. The service's current item is then located in it by index if that
				// index still holds the item, else by item, else by URI; for example, if the item
				// moved from index 2 to 5, indexOf finds 5 and the new list is set to 5.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's player state, so rows keep showing playing
				// or paused after the swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int color) {
		// -1 means the icon color comes from the toolbar theme, and any other value is used as
		// given. inactiveIconColor then becomes the theme's dimmed form of it, or stays the same
		// color when no toolbar theme resolves.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
			}
		} else {
			defaultIconColor = color;
		}
		inactiveIconColor = defaultIconColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), defaultIconColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the dimmed color; updateModeIndicators recolors them for
		// the active modes later.
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Refuses, with a toast, when external storage is not mounted, no playlist exists, the index
	 * is invalid, the item is a live stream, or a ringtone is requested on a device with no phone.
	 * Otherwise SetRingtoneService does the work and reports through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (blinkLabel == null) {
			blinkLabel = (TextView)findViewById(R.id.time_current);
		}
		if (blinkLabel != null) {
			blinkLabel.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The current index is set before the item is looked up, and the item comes from the adapter.
	 * If the service is not bound yet, the same play intent also binds it and onServiceConnected
	 * redraws the controls, so updateServiceState is skipped here.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view lets updateServiceState replace the title with the service's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceState();
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Places a freshly built playlist in the manager and asks it to fill the list from the four
	 * resource arrays and save the result to the playlist file. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492161_PlaylistManager.class);
		// create the playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio492161/playlist_926550_532887_492161";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio492161_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492161_track_files);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492161_track_titles);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492161_track_descriptions);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492161_track_types);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492161_playlist.json");
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// The adapter is created once and later only given the new list, so the row layout and
		// listeners stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492161));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheTask();

		// Restores the first visible row saved by savePlaylistState under "listIndex".
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int firstVisiblePosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean audioCurrentPlaylist = playlist.isSameAs(serviceList);
				// Auto play starts only when the service is stopped or paused on another playlist,
				// so it never interrupts playback of this list; the requested track is reset in
				// either case.
				if (audioService.isStopped() || (audioService.isPaused() && !audioCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoRefresh) {
				Playlist serviceList = audioService.getPlaylist();
				boolean audioCurrentPlaylist = playlist.isSameAs(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !audioCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoRefresh = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored names are read with OFF as default; Enum.valueOf throws for a stored name that is not
	 * a constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void showRefreshAction() {
		boolean startAnimation = false;
		// When no refresh item exists yet, startProgressWhenReady records that progress should start
		// once onCreateOptionsMenu finds it; otherwise the flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// can't start the animation until the action is available
			startAnimation = true;
		}
		startProgressWhenReady = startAnimation;
	}

	/**
	 * Collapses the refresh action and cancels any spinner start that was waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateServiceState() {
		// The seek bar is looked up again on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise everything is
			// reset to zero and "no track" and the rows are redrawn.
			if (audioService != null && isServiceOnCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's now-playing text replaces the title only if no title view is
					// cached yet, no title was set, or the title is the no_track text, so an error
					// message shown earlier survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curPos = audioService.getCurrentPosition();
					String elapsedTime;
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						elapsedTime = TimeFormat.format(curPos);
					} else {
						seekBar.setProgress(0);
						elapsedTime = "0:00";
					}
					setCurrentTime(elapsedTime);

					duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					// keep the progress display updated while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

					@Override
					public void onProgressChanged (SeekBar sb, int progress, boolean fromUser) {
						// Only drags by the user seek the service, which avoids seeking again when
						// the code itself sets the progress.
						if (fromUser && audioService != null) {
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch (SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch (SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause shows only while playing this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean onCurrentPlaylist = (playing && isServiceOnCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible, together with
			// the player state and current index.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.action.SAVE", null, this, Audio492161_PlaylistManager.class);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492161_playlist.json");
		// The manager saves whatever current playlist it holds, so it is set just before the SAVE
		// intent.
		Audio492161_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isServiceOnCurrentPlaylist() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	private void stopBlink() {
		if (blinkController != null && blinkLabel != null) {
			blinkController.stop();

			blinkLabel.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Devices with no phone radio report PHONE_TYPE_NONE; a missing TelephonyManager counts as a
	 * phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * A null URL counts as already seen, so it never starts a stream status lookup.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** The track-info dialog shows no album art. */
	void loadTrackAlbumArt() {
	}

	/** The track-info dialog changes nothing in the action bar. */
	void updateActionBar() {
	}

	/**
	 * Called when a lookup ends. The dialog work is posted to the handler, which runs it on the
	 * thread the activity was built on: it removes the spinner, fills the fields and shows dialog
	 * 2, whose onPrepareDialog copies them in.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// set up dialog contents
					String shoutcast;
					// For a stream with song info, the title becomes the item title, two line
					// breaks and the song: "Radio" and "News" give "Radio", a blank line, then
					// "News". A non-zero status reads as online, and the listener counts and
					// bitrate follow, one per line.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String le = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
						                 ? (item.title + le + le + trackInfo.getSongTitle())
						                 : item.title;
						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						            + le
						            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
						            + le
						            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
						            + le
						            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
						            + le
						            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared because stream info has none, so their
					// sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}});
		}
	}

	/**
	 * Receives the outcome of SetRingtoneService; neither action does anything yet.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no code is needed here (so far)
			} else if ("com.dev.app.malham.barrakat.SetRingtoneService.ERROR".equals(action)) {
			}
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
				startCacheTask();
			} else if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cancels any running check before starting a new one, so only the latest result redraws the
	 * rows.
	 */
	private void startCacheTask() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new TrackCacheTask();
		cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore broadcasts if we aren't playing the podcast
			if (!isServiceOnCurrentPlaylist()) return;
			if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
				intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with Enum.valueOf and every state listed is handled;
				// each state then redraws the rows.
				switch (AudioService.PlayerState.valueOf(audioState)) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// On stop, a real title is blanked while the no_track text is left as it is.
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// updateServiceState reloads the duration and restarts the progress updater for
				// the new track.
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a new text is blanked
				// if a real title is already shown, so a stopped player does not show a stale
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {
				// display the alert that tells the user what happened
				String errorMessage = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// refreshPlayer is worked out before the list is replaced: it is true when the
				// service has no list or holds the same playlist the activity showed, and in that
				// case the service is given the new list.
				boolean refreshPlayer = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						refreshPlayer = true;
					} else {
						refreshPlayer = serviceList.isSameAs(playlist);
					}
				}
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The loaded list takes the stored modes, is synced into the service, drawn, and
				// saved again right away.
				Playlist trackList = Audio492161_PlaylistManager.getCurrentPlaylist();
				if (trackList != null) {
					playlist = trackList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(shuffleMode);
					updateRepeatIndicator(repeatMode);
					// might as well save the loaded playlist right away
					savePlaylist();
					if (refreshPlayer) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
					updateServiceState();
					// Blinking resumes if the service is paused on the new list.
					if (audioService != null && isServiceOnCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// queue an expansion
				expandPlaylist();
			} else if ("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, without saving here, since expandPlaylist
				// already asked the manager to save after expanding; the spinner is then hidden.
				boolean refreshPlayer = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						refreshPlayer = true;
					} else {
						refreshPlayer = serviceList.isSameAs(playlist);
					}
				}
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist trackList = Audio492161_PlaylistManager.getCurrentPlaylist();
				if (trackList != null) {
					playlist = trackList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(shuffleMode);
					updateRepeatIndicator(repeatMode);
					if (refreshPlayer) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
				}
				hideRefreshAction();
			} else if ("com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only expansion errors stop the spinner; load and save errors change nothing
					// on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks each playlist item's cache entry in the background against files on disk and the
	 * player state, and reports whether any entry changed so the rows are redrawn.
	 */
	final class TrackCacheTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... args) {
			boolean tracksChanged = false;

			if (playlist != null && cacheService != null) {
				boolean cachingAllowed = CacheSettings.isCachingEnabled();
				boolean downloadingAllowed = CacheSettings.isDownloadingEnabled();
				// if the audio service is running, we want to take the current audio item (if any) into account
				if (audioService != null) {
					boolean audioCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used instead of
					// the service's item, and the status update at the bottom of the loop also
					// needs audioCurrentPlaylist.
					AudioItem currentItem = audioCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.getCount();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String audioUrl = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (cacheService.isAvailable(audioUrl)) {
							CacheItem cacheItem = cacheService.getItem(audioUrl);
							// A pinned download whose file is missing, or any pinned download
							// while caching is disabled, is unpinned; an unpinned DOWNLOADED entry
							// is pinned if its file exists and reset to NONE otherwise.
							if (cacheItem.downloaded) {
								boolean fileExists = false;

								if (cachingAllowed) {
									if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
										fileExists = true;
									}
								}
								if (!fileExists) {
									cacheService.setPinned(audioUrl, false);
									tracksChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;

								if (cachingAllowed) {
									if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
										fileExists = true;
									}
								}
								if (fileExists) {
									cacheService.setPinned(audioUrl, true);
								} else {
									cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
								}
								tracksChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when downloads are allowed and
							// the item can be downloaded; entries still marked playing or
							// streaming that are not the service's current item are set to
							// STOPPED.
							if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.startDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!audioCurrentPlaylist || !isCurrentItem) {
									// stop the active playing file
									cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
									tracksChanged = true;
								}
							}
						}
						// The current item's entry mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped service changes nothing.
						if (audioCurrentPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
								}
								tracksChanged = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
								tracksChanged = true;
							}
						}
					}
				} else {
					// no audio service
					int count = playlist.getCount();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String audioUrl = item.uri;
						if (!cacheService.isAvailable(audioUrl)) {
							continue;
						}

						CacheItem cacheItem = cacheService.getItem(audioUrl);
						if (cacheItem.downloaded) {
							boolean fileExists = false;

							if (cachingAllowed) {
								if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
									fileExists = true;
								}
							}
							if (!fileExists) {
								cacheService.setPinned(audioUrl, false);
								tracksChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;

							if (cachingAllowed) {
								if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
									fileExists = true;
								}
							}
							if (fileExists) {
								cacheService.setPinned(audioUrl, true);
							} else {
								cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
							}
							tracksChanged = true;
						}
					}
				}
			}

			return new Boolean(tracksChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean tracksChanged = (Boolean) result;
			// Rows are redrawn only for a check that was not cancelled and changed something.
			if (!isCancelled() && tracksChanged.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
