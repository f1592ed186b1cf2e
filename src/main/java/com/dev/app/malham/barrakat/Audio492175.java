/*
 * Shows one playlist in a RecyclerView under a bar of playback controls, and drives two bound
 * services: AudioService for playback and AudioCacheService for downloads and cached files. The
 * playlist is built directly from resource arrays in onCreate, or, when it is expandable, it is
 * loaded, expanded and saved by Audio492175_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop undoes each of those steps. Service callbacks and broadcasts write
 * shared fields such as playlist, audioService, cacheService and statusText, and refreshPlayerUi
 * reads them again to redraw the seek bar, times, title and play/pause buttons. Row context menus
 * and option items lead to ringtone setting (behind storage and write-settings permission steps),
 * sharing, track-info dialogs and cache actions, while CacheSyncTask brings each item's cache
 * state in line with the files on disk and the player.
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

public class Audio492175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * One checker for every instance, created once in the static block below and queried by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Background colour from onToolbarSwatchReady; it is applied only when that callback passes
	 * something other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether refreshPlayerUi
	 * and the receivers may overwrite the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every control path checks it for
	 * null, because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards the cache bind in onStart; set on connection and cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * At most one sync is tracked here: startCacheTask cancels the previous task before replacing
	 * it, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, read from the dialog in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of the info dialog. They are filled when a lookup
	 * finishes, saved in onSaveInstanceState and restored in onCreate, so a recreated dialog shows
	 * the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null a lookup counts as pending; it is
	 * saved as a parcelable, and on recreation its presence forces onCreate to reload the playlist
	 * with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when its callback or showTrackInfoDialog runs.
	 */
	TrackInfoTask infoTask;
	/**
	 * A URL that isNewHtml rejects. A live item whose uri equals it skips the network lookup, and
	 * onPrepareDialog posts Audio492175ShowInfoTask instead. It is volatile because it may be
	 * written off the main thread, and it survives recreation through the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager instead of the resource arrays
	 * directly; it decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0 and then clears
	 * the flag.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the menu has created refreshItem;
	 * onCreateOptionsMenu starts the spin once the item exists.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog should be shown; both of its dismiss paths clear it, and it is
	 * saved so the dialog's content and scroll offset survive rotation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader lastLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTitles.getDefaultIndex, and the share
	 * paths use it for the fallback app title.
	 */
	int accentColorIndex = -1;
	/**
	 * Pending sound request carried across the storage-permission prompt and the write-settings
	 * screen: 1 is ringtone, 2 notification, 3 alarm, and -1 means none. It is paired with
	 * pendingTrackIndex, and both are cleared together.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused Toast, so a quick run of messages replaces the shown text instead of queuing a
	 * toast per message.
	 */
	private Toast toast = null;
	/**
	 * Both colours are only starting values; applyToolbarTint overwrites them at the end of
	 * onCreate and again when the toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound on connection.
	 * onStop unbinds when either is set, so a bind still in flight at stop time is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	/**
	 * Flipped on each blink tick; the value decides whether that tick shows or hides the current
	 * time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Tied to the thread that creates the activity, so the runnables posted from dialog and task
	 * callbacks touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. The first of
	 * onServiceConnected or refreshPlaylistView that has both a service and a playlist consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service returns a LocalBinder, and its serviceReference supplies the in-process
			// AudioService instance that the activity calls directly.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Redraw first so the controls reflect the service's current track before the
			// playlists are reconciled below.
			Audio492175.this.refreshPlayerUi();

			if (audioService != null) {
				// A service that is paused on this playlist is shown by a blinking current time,
				// the same way the Paused broadcast shows it.
				if (isPlayingOurPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Use the playlist from the service, if it has not changed
			if (playlist != null && audioService != null) {
				// Three cases: a service with no tracks takes this playlist; a service holding the
				// same playlist becomes the owner of the shared instance, so the adapter is
				// rebound to the service's object and index and state stay in one place; a service
				// busy with another playlist is left alone.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A launch-intent track takes precedence over a pending refresh. Both flags are
				// cleared here, so refreshPlaylistView does not start the same playback a second
				// time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Icons follow the saved modes, not the service's, since the preferences are what the
			// shuffle and repeat clicks toggle from.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cache service becomes usable only from this point; until then the download paths
			// in onContextItemSelected fall back to sending intents.
			cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and this screen's own cache file is merged
			// into it, so the sync task started next sees both sets of entries.
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeCache("Audio492175_cache.dat");
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// lastLoader is dropped along with the service it came from.
			lastLoader = null;
		}
	};

	// Toggles the current time view to make it blink.
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility, so a steady tick rate gives an even on/off blink;
				// stopBlinking forces VISIBLE afterwards.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time moving during playback. It reschedules itself on the
	 * seek bar every 1000 ms only while isPlaying is true, so it lapses on its own after pause or
	 * stop; refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, and the time is shown
					// as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title, any of artist, album and year follow in
	 * brackets, comma-separated and in that order, and a web uri is added after a space. For
	 * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, the
	 * uri alone is used. The result is then formatted into the listening_to string, so a null item
	 * still yields that string around empty text.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// Only web URLs are appended; other uris name local or packaged files that mean
				// nothing to a share recipient.
				if (audioItem.isWebUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Entry point for setting a row as ringtone, notification or alarm sound once write-settings
	 * access exists. The request is stored in the pending fields first, because a permission
	 * prompt returns later through onRequestPermissionsResult, which reads the track index from
	 * there. If storage access is already granted, the sound is set at once and the pending fields
	 * are cleared.
	 */
	private void setSoundWithPermission(final int soundType, int position) {
		pendingPermissionType = soundType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog explains the request first; OK goes
			// on to the system prompt, while Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The request code is the sound type (1 to 3), which is
										// how onRequestPermissionsResult knows which kind of sound
										// to set.
										ActivityCompat.requestPermissions(
												Audio492175.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType
										);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// User said "Cancel" or dialog was canceled, do nothing
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType
				);
			}
		} else {
			// The sound types match the context-menu group ids: 1 ringtone, 2 notification, 3
			// alarm; any other value sets nothing.
			switch (soundType) {
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist file, passing the allowed age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second of these leads PlaylistManagerReceiver to expand the playlist afresh.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent loadIntent = new Intent("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.action.LOAD", null, this, Audio492175_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492175_playlist.json");
		loadIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Turns a finished lookup into the info dialog. The task state is cleared at once, and the
	 * dialog work is posted to the handler so it runs on the activity's thread even when called
	 * from a task callback. The progress dialog is removed, the fields are rebuilt and the info
	 * dialog is shown.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio492175.this.removeDialog(3);
					String shoutcastInfo = "";
					// TrackInfo.empty() is compared by identity as the result meaning nothing was
					// found; only real results add the status, listener and bitrate lines.
					if (info != null && info != TrackInfo.empty()) {
						// System-specific newline character
						String newline = System.getProperty("line.separator");
						// With a song title from the lookup, the dialog title becomes the item
						// title, a blank line, then the song title.
						trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied so that onPrepareDialog hides those
					// sections for this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio492175.this.showDialog(2);
					Audio492175.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and tints it active, SEQUENTIAL resets the plain
	 * shuffle drawable and tints it inactive, and any other mode is treated like SEQUENTIAL.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;

				case SHUFFLE:
					color = this.activeColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's playlist, redraws
	 * the icon, and stores the mode under PLAYLIST_MODE, where getSavedShuffleMode and the click
	 * toggle read it back. commit writes synchronously, so a read right after sees the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service's playlist is found identical to the one just shuffled, it
					// is not shuffled a second time; a different service playlist gets its own
					// shuffle.
					if (!servicePlaylist.isIdenticalTo(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences appPreferences = getAudioPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
	 * drawable in the active colour, and ALL_TRACKS the plain drawable in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes a repeat mode to the service and the playlist, redraws the icon and stores the mode
	 * under REPEAT_MODE. Because onClick cycles from the stored value, this write is what advances
	 * the cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences appPreferences = getAudioPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers the back key and touches outside, where no button fires.
	 */
	private void showPermissionDialog(String requestString, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(requestString).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * the playlist it plays is this one, so playback started from another screen still offers play
	 * here. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		final boolean show = isPlaying && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the resolved file
	 * exists on disk. CacheSyncTask calls this from its background thread.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null URL and for the URL recorded in lastBadHtml; everything else is worth
	 * fetching.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** The track-info dialog shows no album art. */
	void loadTrackAlbumArt() {
	}

	/** The track-info dialog changes nothing in the action bar. */
	void updateActionBar() {
	}

	/**
	 * Needed on systems where changing system sounds requires the write-settings grant. OK opens
	 * the system screen for this package with request code 50, and onActivityResult checks the
	 * grant again and resumes the stored request. Cancel or dismissal drops it.
	 */
	private void requestWriteSettings(final int soundType, int soundIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = soundIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// User said "OK", show settings dialog
								Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// User said "Cancel" or dialog was canceled, do nothing
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. When the service was
	 * playing a playlist equal to the new one, the index of the track it is playing is found in
	 * the new list and copied over, along with the player state. A service busy with an unrelated
	 * playlist is left untouched by the early return.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetTestCounter();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if its item is still the one
					// playing. Otherwise the playing item is searched for in the new list, first
					// by item and then by uri. For example, a track that moved from row 3 to row 5
					// is found at 5 and set as current. An index of -1 is not applied.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Colours the control bar. A tint of -1 means taking the icon colour from the toolbar theme;
	 * if that theme cannot be resolved, the active colour keeps its previous value. The inactive
	 * colour is a dimmed form of the active one when the theme resolves, and otherwise equals it.
	 */
	private void applyToolbarTint(int tintColor) {
		if (tintColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, resId));
			}
		} else {
			activeColor = tintColor;
		}
		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and Repeat
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * names an item, that the item is not a live stream, and, for ringtones only, that the device
	 * has telephony. Each failure ends with a long toast. Passing all checks starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Plays the row at an index. The item is read from the adapter, so the index is an adapter
	 * position. The service is given this playlist, started with a play intent carrying the index,
	 * and bound with that same intent if it is not bound yet. The cached title view is dropped so
	 * the next setTrackTitle looks it up again. With no item or no service, only the playlist's
	 * current index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * statusText is recorded before the view lookup, so the saved state and the title checks see
	 * the new text even when no title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492175_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
	 * the grant now holds and a request is pending, setSoundWithPermission runs again and may go
	 * on to ask for storage access; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			// Any stored mode other than SEQUENTIAL switches to SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getSavedRepeatMode();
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

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the playlist position as item id and the action as group id, as
		// added in onCreateItemContextMenu; an id of -1 goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// these are stored in the groupId
		int action = item.getGroupId();
		switch (action) {
			case 1:
				// Groups 1 to 3 go straight to the storage-permission step when write-settings
				// access already exists, and ask for that access first otherwise.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					int errorMessageId = 0;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							// Falls back to the app title when the built text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							errorMessageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMessageId = R.string.error_no_playlist;
					}
					if (errorMessageId != 0) {
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				// Show "Track Info" dialog
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting the item and then showing dialog 3 is the trigger:
						// onPrepareDialog for that dialog picks the item up and starts the lookup.
						trackInfoItem = audioItem;
						// Show progress dialog and start loading the track info
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download then play: a play intent for this row, carrying the playlist id,
				// manager prefix, title and a PendingIntent that reloads the playlist file, is
				// wrapped in a PendingIntent and sent with the download request. This goes to the
				// bound cache service, or as a DOWNLOAD intent with AUTOPLAY set when the service
				// is not bound.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Start download then play
						int requestCode = IdGenerator.nextId();
						Playlist audioPlaylist = playlist;
						String audioTitle = audioItem.title;
						Intent playIntent = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX", Audio492175_PlaylistManager.getPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.dev.app.malham.barrakat.extra.TITLE", audioTitle);
						}
						Intent loadIntent = Audio492175_PlaylistManager.createLoadIntent(this, "Audio492175_playlist.json");
						playIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download only; live streams and items that are not downloadable are skipped, and
				// the intent fallback covers an unbound cache service.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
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
				break;

			case 13:
				// Cancelling needs the bound cache service; without it the row is left as it is.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing, so they cannot affect another screen's playback.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Resetting a row's position: for the playing row the service seeks to 0 and the
			// stored progress is zeroed; for other rows only the stored progress is zeroed, which
			// needs the cache service. Rows are redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean serviceResetToStart = false;
					// Reset the playback position of the track
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(position), 0);
						}
						serviceResetToStart = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(position), 0);
						serviceResetToStart = true;
					}
					if (serviceResetToStart) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete goes through the bound cache service, or a DELETE intent when it is not
				// bound.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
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
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492175_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColorIndex == -1) {
			accentColorIndex = AppTitles.getDefaultIndex(this);
		}

		boolean trackInfoPending = false;

		// These keys must match the ones written in onSaveInstanceState; a restored
		// "GettingTrackInfo" item means a lookup was running when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// If the manager is not already loading, an expandable playlist is requested from it, and
		// a plain one is built from the resource arrays with the stored modes and the class name
		// as id. If a load is already running, for example after a rotation, its broadcast
		// delivers the result, and only the spinner is restored here.
		if (!Audio492175_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492175_track_types, R.array.Audio492175_track_files);
			if (playlistExpandable) {
				// Expandable playlists are loaded or generated by the playlist manager.
				needRefresh = true;

				// A forced reload (age 0) happens when track info was open or being fetched.
				long maxAge = showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;

				loadPlaylistService(maxAge);
			} else {
				// Simple resource-based playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio492175/playlist_926550_532887_492175";
				Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this, R.array.Audio492175_track_files, R.array.Audio492175_track_titles, R.array.Audio492175_track_descriptions, R.array.Audio492175_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// On recreation these flags come from the saved state above, so they are recomputed
			// only on a first start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492175_track_types, R.array.Audio492175_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio492175_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Make the volume buttons adjust the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.addAdView(this, adFrame);

		// The rotation is read from the default display through the window manager.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		// Dialog 2 is the track-info dialog and dialog 3 the progress shown while a lookup runs;
		// each is filled in or started in onPrepareDialog.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) builds a new one, and onPrepareDialog starts a fresh
						// lookup for it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem menuItem;

		if (shareOnActionBar) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.addAdView(this, adFrame);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			// Share text is taken, in order, from the service's now-playing text and web uri when
			// a track is loaded, then from the current playlist row, then from the app title.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a real title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColorIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				isHandled = true;
				break;

			// The scroll position and state are saved before the playlist is rebuilt, so
			// refreshPlaylistView can scroll back to the same row.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				isHandled = true;
				break;

			default:
				break;
		}

		// We have to pass this along in case the activity handles
		// other menu item IDs.
		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		// Runs every time a managed dialog is shown. For the info dialog (2), each section's
		// heading, rule line and text are shown only when that field is non-empty. For the
		// progress dialog (3), the info task is chosen by item kind: live items use ShoutcastInfoTask,
		// assets use AssetTrackInfoTask and other items use StreamInfoLoader.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Text comes from the trackInfo* fields, not from a task result, so a dialog rebuilt
			// after rotation shows the restored values.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would have no height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live items are looked up with ShoutcastInfoTask. When the result is null or
					// TrackInfo.empty(), the file listener gets an error with code -1 after
					// onLoaded. Either way the task fields are cleared when it finishes.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						final Audio492175FileListener fileListener = new Audio492175FileListener(this, audioItem);

						TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
							@Override
							public void onPostExecute(TrackInfo info) {
								fileListener.onLoaded(info);
								if (info == null || info == TrackInfo.empty()) {
									fileListener.onError(audioItem.uri, -1);
								}
								trackInfoItem = null;
								infoTask = null;
							}
						};

						ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(callback);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{audioItem.uri});
					} else {
						// A rejected URL skips the fetch and goes straight to the info display,
						// posted so it runs after dialog preparation.
						handler.post(new Audio492175ShowInfoTask(this, audioItem));
					}
				} else {
					trackInfoItem = audioItem;

					TrackInfoTaskCallback callback = new Audio492175TrackInfoCallback(this, audioItem);

					// Asset paths are relative to the playlist folder, so folder "f" and uri
					// "a.mp3" open "f/a.mp3"; an empty or null folder leaves the uri as it is.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						infoTask = assetTask;
						try {
							String url = audioItem.uri;
							// Until the playlist has loaded, for example just after a rotation,
							// its folder is unknown, so the asset is not found.
							if (playlist == null) {
								throw new IOException("playlist not loaded");
							}
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and the
							// progress dialog is removed through the handler, with a toast, so it
							// does not stay spinning.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio492175ErrorTask(this));
							}
						}
					} else {
						// Any item that is neither live nor an asset is fetched from its uri.
						StreamInfoLoader streamTask = new StreamInfoLoader(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch, and the error task is posted so the
				// progress dialog does not stay open.
				if (handler != null) {
					handler.post(new Audio492175ErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatModeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio492175_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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
		// Set while the activity is being recreated for a configuration change; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.dev.app.malham.barrakat.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
			filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcaster.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws the controls from the service reference currently held; onServiceConnected
		// redraws them again once the bind completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio492175_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcaster.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// onStart binds the cache service on every start, so it is unbound whether or not it
		// has connected.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the check compares the
				// service with the old playlist: the service follows along only if it had none or
				// was playing the one being replaced.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio492175_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored file means building the playlist again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio492175_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner started by expandPlaylist stops here whether or not a playlist came
				// back.
				stopRefreshSpin();
			} else if ("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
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

	private void startCacheTask() {
		// Cancelling first keeps a single sync running. The activity reference is set before
		// execute, because doInBackground reads its fields.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}
			if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
				intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				// Preparing shows the new title and pause button and resets the time; Playing
				// redraws fully, which also restarts the progress updater; Paused starts the
				// blink; Stopped resets the bar and blanks a real title.
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change, since each row shows its own play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while stopped becomes blank once a
				// real title had been shown, so a stopped player does not bring a stale title
				// back.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio492175 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadingEnabled();
				// With a player bound, pinning is reconciled with the files, queued items are
				// downloaded, and play states are set from the service. Without one, only the
				// pinning is reconciled.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row here is taken for the playing one.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// An item flagged as downloaded loses its pin once caching is
									// off or its file has gone; an item in the DOWNLOADED state
									// without the flag is pinned if the file is there and reset to
									// NONE if it is not.
									if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded item whose file is still present needs no change,
								// and the loop goes on to the next item.
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result goes to onPostExecute, which redraws the list only when it is true.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is, together with the playlist's
		// player state and current track, in the activity's own private preferences;
		// refreshPlaylistView scrolls back to that row.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle modes live in this named file, separate from the activity's own
		// preferences used for the scroll row.
		return this.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key reads as OFF; the playlist, service and OFF fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences appPreferences = getAudioPreferences();
		if (appPreferences != null) {
			String modeName = appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A missing key reads as SEQUENTIAL, with the same fallbacks as getSavedRepeatMode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPreferences = getAudioPreferences();
		if (appPreferences != null) {
			String modeName = appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The gate for most controls: true only when the service exists and its playlist is the same
	 * as this screen's.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE rules
		// it out.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpin() {
		// Expanding the refresh item's action view is how the spinner is shown.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			// The refresh item has not been added to the option menu yet.. save for later
			progressPending = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call. Controls are active only when the service plays
		// this playlist; otherwise everything resets to 0:00, the no_track title, disabled seeking
		// and the play button.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unset or shows no_track, so a blank
					// title after a stop or an error message from the receivers is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					position = audioService.getDuration();
					if (position != -1) {
						text = TimeFormat.format(position);
					} else {
						text = "0:00";
					}
					setTotalTime(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this playlist is the one playing;
				// progress set by code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Bind to our new adapter.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492175));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheTask();

		// Restore list index if available
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!refreshPending) {
						return;
					}
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				}
				refreshPending = false;
			}
		}
	}

	private void expandPlaylist() {
		// Asks the manager to build the playlist again from the resource arrays. The manager is
		// first given a playlist built from the expander settings alone (path, stored modes, class
		// name as id), then the resource ids and a request to save once done. The spinner runs
		// until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		Intent expandIntent = new Intent("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492175_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio492175/playlist_926550_532887_492175";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio492175_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492175_track_files);
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492175_track_titles);
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492175_track_descriptions);
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492175_track_types);
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492175_playlist.json");
		expandIntent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpin();
	}

	private void savePlaylist() {
		// Hand the playlist to the PlaylistManager and let it write it to disk.
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492175.PlaylistManager.action.SAVE", null, this, Audio492175_PlaylistManager.class);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", "Audio492175_playlist.json");
		// The playlist goes to the manager through its static setter, which must happen before the
		// SAVE intent runs.
		Audio492175_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// With no current time view cached, the blink is left running, since there is nothing to
		// restore.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();

			// Show the text view.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
