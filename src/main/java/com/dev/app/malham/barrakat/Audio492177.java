/*
 * Shows one playlist of audio tracks in a RecyclerView under a strip of play, pause, previous,
 * next, shuffle, repeat and seek controls, and sends playback to a bound AudioService and
 * downloads to a bound AudioCacheService. The playlist is either built at once from four parallel
 * resource arrays or, when expandable, loaded or expanded by the playlist-manager service, which
 * answers through local broadcasts that replace the playlist field and pass it to the audio
 * service. Playback changes arrive as broadcasts handled by AudioServiceReceiver, and a runnable
 * polls the position once a second while audio plays. Both services are bound and the receivers
 * registered in onStart, and all are released in onStop. The context menu fetches track info in a
 * background task, sets a track as ringtone, notification or alarm after a two-stage permission
 * flow, shares it or works on the cache, and shuffle and repeat modes persist in shared
 * preferences.
 */
package com.dev.app.malham.barrakat;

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

public class Audio492177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * The ringtone, notification and alarm group ids are reused as the pendingPermissionType value
	 * and as the requestCode passed to requestPermissions, so saveToStorage and
	 * onRequestPermissionsResult both switch on the same numbers 1, 2 and 3.
	 */
	private static final int CONTEXT_RINGTONE_MENU = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND_MENU = 2;
	private static final int CONTEXT_ALARM_SOUND_MENU = 3;
	private static final int CONTEXT_SHARE_MENU = 4;

	/**
	 * A context-menu group id, so onContextItemSelected treats a selection in this group as a
	 * request to open the track-info dialog.
	 */
	private static final int TRACK_INFO_MENU = 6;

	/**
	 * Group ids handled in onContextItemSelected; for every group the menu item id carries the
	 * playlist position of the row, not an action.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int CONTEXT_DOWNLOAD_MENU = 12;
	private static final int CONTEXT_REMOVE_FROM_CACHE_MENU = 13;
	private static final int CONTEXT_PLAY_MENU = 14;
	private static final int CONTEXT_PLAY_CACHED_MENU = 15;
	private static final int CONTEXT_PAUSE_MENU = 16;
	private static final int CONTEXT_STOP_MENU = 17;
	private static final int CONTEXT_RESTART_MENU = 18;
	private static final int CONTEXT_DELETE_FROM_CACHE_MENU = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: 2 is the
	 * track-info alert, 3 the progress dialog shown while a lookup runs. They share values with
	 * menu groups but live in a separate id space.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sent as the PLAYER_TYPE extra in the start and play intents given to AudioService.
	 */
	private static final int PLAYER_GINGERBREAD = 0;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_RQ = 50;

	/**
	 * Holds the default display's rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Instance state keys
	private static final String INSTANCE_STATE_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * These keys are written in onSaveInstanceState and read back in onCreate, where the playlist
	 * load depends on them, not in onRestoreInstanceState.
	 */
	private static final String INSTANCE_STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION =  "TrackInfoDescription";
	private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

	/**
	 * -1 marks the theme index as unset; onCreate replaces it with AppTitles' default index, and
	 * the share fallbacks pass it to AppTitles.getTitle.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Both are -1 when no permission flow is in progress. They are set before any prompt so the
	 * result callbacks know which action and track to resume, and every decline, cancel or
	 * completed path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * PLAYLIST_DISPLAY is the path given to each playlist builder; PLAYLIST_DATA is the file name
	 * the playlist manager loads, expands and saves.
	 */
	private static final String PLAYLIST_DISPLAY = "Audio492177/playlist_926550_532887_492177";
	private static final String PLAYLIST_DATA = "Audio492177_playlist.json";

	/**
	 * The trackInfo fields are filled by showTrackInfo, rendered into the dialog by
	 * onPrepareDialog and saved across recreation; showingTrackInfo stays true until the dialog is
	 * dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Non-null while a lookup is wanted or running; onPrepareDialog for dialog 3 reads it to start
	 * the task, and onSaveInstanceState keeps it so a recreated activity can start again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The lookup task in flight; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The uri whose status page could not be read; isNewHtml compares against it. It is volatile,
	 * so a write on any thread is visible to the UI-thread reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view exists; several
	 * handlers compare it with the no_track string before overwriting.
	 */
	private String statusText;

	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra, -1 when absent; it is consumed by
	 * refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and a bound
	 * service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private   View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private   Toast toast;
	private   LocalBroadcastManager
			broadcastManager;
	private   AudioServiceReceiver audioServiceReceiver;
	private   SetRingtoneReceiver setRingtoneReceiver;
	private   PlaylistManagerReceiver playlistManagerReceiver;
	private   AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Each run flips blinkVisible and shows or hides the current-time label, so while playback is
	 * paused the time flashes; started on the Paused state and stopped through stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// toggles the current time between visible and invisible
			if (currentTimeView != null) {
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
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
	private ImageButton pauseButton;
    private AudioService audioService;
	/**
	 * serviceBound turns true only when the connection arrives; bindRequested is set as soon as
	 * bindService is called, so onStop also unbinds a bind that has not yet connected.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * These flags decide which context-menu entries are added, and the selection handlers check
	 * them again before acting.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records that the refresh animation was asked for before the refresh menu
	 * item existed; refreshNeeded decides whether that item is kept in the menu at all.
	 */
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private boolean retainingConfig;
	/**
	 * Both start as white with alpha 0xDF and are replaced in applyToolbarTheme; activeColor tints
	 * enabled controls, inactiveColor the dimmed shuffle and repeat indicators.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Asks the playlist-manager service to load the saved playlist file, accepting a copy no older
	 * than maxAgeMillis; onCreate passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, or 0 to refuse
	 * any saved copy. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.action.LOAD", null, this,
				Audio492177_PlaylistManager.class);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the playlist-manager service and
	 * asks it to save the result; the refresh animation started here stops on PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio492177_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = PLAYLIST_DISPLAY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The starting playlist travels through a static setter rather than the intent; the
		// broadcast handlers read it back with getCurrentPlaylist.
		Audio492177_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492177_track_files);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492177_track_titles);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492177_track_descriptions);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492177_track_types);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Called when a lookup finishes; pending state is cleared at once, and the dialog work is
	 * posted to the main-thread handler. With a song title, item title Morning and song title Live
	 * set give Morning, two line separators, then Live set.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		pendingTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null or empty TrackInfo yields only the item title and an empty status
					// text, which makes onPrepareDialog hide the status section.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
								item.title + newLine + newLine + trackInfo.getSongTitle() :
								item.title;
						// A non-zero status selects the online string; listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top; only a value restored from saved state
					// scrolls it elsewhere.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle gets the active tint; any other mode reloads the plain icon and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the per-activity file
	 * that savePlaybackState and refreshPlaylistView use.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored value wins whenever preferences exist, because getString falls back to SEQUENTIAL
	 * and valueOf never returns null; the chain below runs only if getPrefs returns null. A stored
	 * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, updates the
	 * icon, stores the mode with a synchronous commit and shows toastText when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
				toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, and the
	 * fallbacks run only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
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

	/**
	 * The service is updated through its setter and the local playlist through its field, so both
	 * agree before the icon and stored value change.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
				toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds the share text. A title, artist and year with no album, say Song, A and 2001, give
	 * Song (A, 2001); a web item gets a space and its uri appended, and an item with no title
	 * falls back to its uri. The result is wrapped in the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title+= ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;

				if (item.isWebUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String desc = item.uri;
				if (desc != null && desc.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press or outside-touch dismissal.
	 */
	private void showConfirmDialog(String prompt,
	                                      DialogInterface.OnClickListener onClickListener,
	                                      DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service holds the same
	 * playlist by isSameAs; it does not check whether audio is sounding.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A null uri counts as not new; any other uri is new unless it equals the last uri whose
	 * status page failed.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** Clears the lookup that ran, so a later showDialog(3) starts a fresh one. */
	void clearPendingTrack() {
		pendingTask = null;
		gettingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** The track-info views are filled by onPrepareDialog when dialog 2 shows. */
	void refreshTrackInfoViews() {
	}

	/**
	 * playing is forced false unless the service holds this playlist, so the bar offers play for
	 * this list while another list plays. The buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, in the per-activity
	 * preferences; refreshPlaylistView scrolls back to it. Player state and current index are
	 * stored only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	/**
	 * Always returns audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() +
				"_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492177_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so only newer versions
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * First stage of the ringtone flow: remembers the request and, after confirmation, opens the
	 * system write-settings screen for this package; onActivityResult resumes with saveToStorage.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.malham.barrakat"));
								startActivityForResult(intent, WRITE_SETTINGS_RQ);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Returns true when no TelephonyManager is available as well; only a device reporting
	 * PHONE_TYPE_NONE counts as having no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_RQ:
				// The settings screen gives no useful result code, so the permission is checked
				// again; with it granted and a request pending, the flow goes on to the storage
				// stage.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 &&
							pendingPermissionTrack != -1) {
						saveToStorage(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		// super is always called, so request codes not handled here still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second stage: needs WRITE_EXTERNAL_STORAGE. The pending type itself is the request code, so
	 * onRequestPermissionsResult maps the answer back to the ringtone, notification or alarm
	 * action. With the permission already held it acts at once and clears the pending pair.
	 */
	private void saveToStorage(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio492177.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});

				// Once the user acknowledges the request above, we will receive callback
				// on onRequestPermissionsResult(int, String[], int[]) with the result
				// of the request.

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
				// We will receive callback on onRequestPermissionsResult(int, String[], int[])
				// with the result of the request.
			}
		} else {
			// Context has the permission WRITE_EXTERNAL_STORAGE.
			switch (type) {
				// default comes first, but Java matches by value, so any type other than 1, 2 or 3
				// does nothing.
				default:
					break;
				case CONTEXT_RINGTONE_MENU:
					startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_NOTIFICATION_SOUND_MENU:
					startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_ALARM_SOUND_MENU:
					startSetRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, the device has telephony; each failure shows
	 * a long toast and returns. On success SetRingtoneService receives the item, the playlist
	 * folder and the ringtone type.
	 */
	private void startSetRingtone(int track, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_RINGTONE_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file write permission was granted
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_NOTIFICATION_SOUND_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file write permission was granted
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_ALARM_SOUND_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file write permission was granted
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared only after the switch because the cases above still read pendingPermissionTrack;
		// this also runs for codes passed to super.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return; // no action
		}

		playTrack(position);

		// analytics event name and label are computed but not logged
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// context menu related
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu,
			final int position) {
		// The menu item id is set to the row position and the group id to the action, which
		// onContextItemSelected decodes; the ringtone entry appears only on devices with
		// telephony.
		if (playlist == null ||
		    !playlist.isValidIndex(position)) {
			return; // no action
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone) {
			if (hasTelephony()) {
				menu.add(CONTEXT_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (allowNotificationSound) {
			menu.add(CONTEXT_NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(CONTEXT_ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(CONTEXT_SHARE_MENU, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id holds the playlist position; -1 marks an item not built by
		// onCreateItemContextMenu, so it goes to super.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			case TRACK_INFO_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog, because onPrepareDialog for dialog
						// 3 reads gettingTrackInfoItem to start the lookup.
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case CONTEXT_PLAY_MENU:
			case CONTEXT_PLAY_CACHED_MENU:
				playTrack(position);
				break;
			case CONTEXT_PAUSE_MENU:
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track; the start position is reset and resume turned off before the
				// intent is sent.
				if (audioService != null &&
				    playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_STOP_MENU:
				if (audioService != null &&
				    playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				}
				return true;
			// For the current track, playback seeks to 0 and the cached progress is reset; for
			// another track only the cached progress is reset, which needs the cache service. The
			// rows redraw only if something was reset.
			case CONTEXT_RESTART_MENU:
				boolean doRestart = false;
				if (audioService != null &&
			        playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
					    playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
						}
						doRestart = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(position), 0);
						doRestart = true;
					}
					if (doRestart) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case CONTEXT_REMOVE_FROM_CACHE_MENU:
				if (playlist != null &&
					audioCacheService != null) {
					// Only works while the cache service is bound; it cancels any download for the
					// item's uri.
					AudioItem removeItem = playlist.getItem(position);
					if (removeItem != null) {
						String fromUri = removeItem.uri;
						audioCacheService.cancelDownload(fromUri);
					}
				}
				return true;
			case CONTEXT_DOWNLOAD_MENU:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					// Non-downloadable items and live streams are skipped; a bound cache service
					// is called directly, otherwise the cache service is started with the uri and
					// AUTOPLAY false.
					if (downloadItem != null &&
					    downloadItem.isDownloadable() &&
					    !downloadItem.type.isLiveStream()) {
						String fromUri = downloadItem.uri;
						if (audioCacheService != null) {
							audioCacheService.startDownload(fromUri);
						} else {
							Intent svc = new Intent(
									"com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							svc.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
							svc.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false);
							startService(svc);
						}
					}
				}
				return true;
			case CONTEXT_DOWNLOAD_AND_PLAY_MENU:
				if (playlist != null) {
					AudioItem downloadAndPlayItem = playlist.getItem(position);
					if (downloadAndPlayItem != null &&
					    downloadAndPlayItem.isDownloadable() &&
					    !downloadAndPlayItem.type.isLiveStream()) {
						// Builds a PLAY intent for AudioService to fire once the download ends,
						// plus a PendingIntent that reloads the playlist file. Each PendingIntent
						// takes a fresh IdGenerator request code, since extras are not part of
						// PendingIntent identity and an equal intent with the same code would
						// return an existing PendingIntent.
						int playRq = IdGenerator.nextId();
						Playlist pl = playlist;
						String title = downloadAndPlayItem.title;

						Intent playAction = new Intent("com.dev.app.malham.barrakat.audio.action.PLAY",
								null, this, AudioService.class);
						playAction.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
						playAction.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", PLAYER_GINGERBREAD);
						if (pl != null) {
							playAction.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID", pl.id);
						}
						playAction.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_MANAGER_PREFIX",
								Audio492177_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							playAction.putExtra("com.dev.app.malham.barrakat.extra.TITLE", title);
						}

						Intent loadIntent = Audio492177_PlaylistManager.createLoadIntent(
								this, PLAYLIST_DATA);
						playAction.putExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.nextId(),
										loadIntent, 0));

						final PendingIntent autoPlayIntent = PendingIntent.getService(
								this, playRq, playAction, 0);

						if (autoPlayIntent != null) {
							String fromUri = downloadAndPlayItem.uri;
							if (audioCacheService != null) {
								audioCacheService.download(fromUri, false,
										true, autoPlayIntent);
							} else {
								Intent svc = new Intent(
										"com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								svc.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
								svc.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", true);
								svc.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(svc);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// Leaves the switch and reaches the shared return true below.
						break;
					}
				}
				return true;
			case CONTEXT_DELETE_FROM_CACHE_MENU:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						String fromUri = deleteItem.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(fromUri);
						} else {
							Intent svc = new Intent(
									"com.dev.app.malham.barrakat.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							svc.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
							startService(svc);
						}
					}
				}
				return true;
			case CONTEXT_RINGTONE_MENU:
				// Each set-as-sound entry checks its allow flag again, then takes the
				// write-settings stage first when that permission is missing and the storage stage
				// otherwise.
				if (! allowRingtone) {
					return true;
				}
				if (canWriteSettings()) {
					saveToStorage(CONTEXT_RINGTONE_MENU, position);
				} else {
					requestWriteSettingsPermission(CONTEXT_RINGTONE_MENU, position);
				}
				return true;
			case CONTEXT_NOTIFICATION_SOUND_MENU:
				if (! allowNotificationSound) {
					return true;
				}
				if (canWriteSettings()) {
					saveToStorage(CONTEXT_NOTIFICATION_SOUND_MENU, position);
				} else {
					requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND_MENU, position);
				}
				return true;
			case CONTEXT_ALARM_SOUND_MENU:
				if (! allowAlarmSound) {
					return true;
				}
				if (canWriteSettings()) {
					saveToStorage(CONTEXT_ALARM_SOUND_MENU, position);
				} else {
					requestWriteSettingsPermission(CONTEXT_ALARM_SOUND_MENU, position);
				}
				return true;
			case CONTEXT_SHARE_MENU:
				if (! allowShare) {
					return true;
				}
				String shareText = "";
				Intent intent = null;
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null) {
						shareText = getNowPlayingText(selItem);
						// Falls back to the app title when the built text is empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppTitles.getTitle(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);

						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;
		}

		// analytics event name and label are computed but not logged
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater supportMenuInflater = getMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu= shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem currentShuffleItem = shuffleSubMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentShuffleItem != null) {
					currentShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				// OFF's entry is the default, so any mode other than ONE_TRACK and ALL_TRACKS
				// shows as off.
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentRepeatItem = repeatSubMenu.findItem(menuItemId);
				if (currentRepeatItem != null) {
					currentRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistView can restore
				// it when the new playlist arrives.
				savePlaybackState();
				expandPlaylist();

				// analytics event name and label are computed but not logged
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat entries count as handled only with a playlist; the shuffle entries leave
				// handled false, so after changing mode the item is also passed to
				// super.onOptionsItemSelected.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is preferred while a track is loaded, skipping
				// the no_track placeholder, and a web item's uri is appended; otherwise the text
				// comes from this playlist's current item.
				if (audioService != null &&
						audioService.isTrackLoaded()) {
					// currently playing
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isWebUrl()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppTitles.getTitle(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				{
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492177_activity_title);

		// The control strip comes from a ViewStub; an inflated id of NO_ID lets the inflated root
		// keep the id from its own layout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(LinearLayout.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is assumed to exist; later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppTitles.getDefaultIndex(this);
		}

		boolean startProgress = false;
		// State is restored here rather than in onRestoreInstanceState because the playlist-load
		// decision below depends on showingTrackInfo and on whether a lookup was running.
		if (savedInstanceState != null) {
			// restore any instance state
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD7_HTML);
			gettingTrackInfoItem =
					savedInstanceState.getParcelable
							(INSTANCE_STATE_GETTING_TRACK_INFO);
			startProgress = (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded through the service, while a
		// plain one is built now from the arrays and shown at once. When it is busy, no second
		// request is sent and the animation shows if it is expanding.
		if (!Audio492177_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio492177_track_types,
					R.array.Audio492177_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// When track info or its progress dialog is being restored, 0 is passed, so any saved
				// copy counts as too old.
				loadPlaylist(showingTrackInfo || startProgress ?
						0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// The static path needs no service: tracks come from the four parallel resource
				// arrays, and the stored shuffle and repeat modes are applied before build.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = PLAYLIST_DISPLAY;
				builder = builder.loadTracks(this,
						R.array.Audio492177_track_files,
						R.array.Audio492177_track_titles,
						R.array.Audio492177_track_descriptions,
						R.array.Audio492177_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are derived from the arrays; after recreation the
				// restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio492177_track_types,
						R.array.Audio492177_track_files);
			}
			if (Audio492177_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume Control Stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ad
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.addAdView(this, adLayout);

		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
						getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the icon color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only when set; on restore getParcelable then returns null, which
		// onCreate reads as no lookup running.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(
					INSTANCE_STATE_GETTING_TRACK_INFO,
					gettingTrackInfoItem);
		}
		outState.putString(INSTANCE_STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(INSTANCE_STATE_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// if track info is currently visible, save current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE,
				trackInfoTitle);
		outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM,
				trackInfoAlbum);
		outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST,
				trackInfoArtist);
		outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR,
				trackInfoYear);
		outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY,
				progressWhenReady);
		outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION,
				refreshNeeded);
		outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		outState.putString(
				INSTANCE_STATE_STATUS_TEXT,
				statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound only if not already bound or pending; the cache service is
		// bound on each start because onStop clears cacheBound. Each receiver is registered only
		// when its field is null, mirroring the unregister and null-out in onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dev.app.malham.barrakat.audio.action.START",
					null, Audio492177.this, AudioService.class);
			intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", PLAYER_GINGERBREAD);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dev.app.malham.barrakat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.dev.app.malham.barrakat.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dev.app.malham.barrakat.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Called before the service connects, this shows the disabled no-track state;
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding; expandPlaylist asks for a save
		// after expanding anyway.
		if (playlistExpandable &&
		    !Audio492177_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding covers a bind still pending, since bindRequested is set as soon as bindService
		// is called.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// onStart binds the cache service on every start, so it is unbound whether or not it
		// has connected.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		// Dropping these view references makes setTrackTitle and refreshPlayerUi look them up
		// again, and a null seekBar ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so its callback does not open dialogs on a destroyed
		// activity.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio492177_PlaylistManager.getStatus(this);
			// On return, an EXPANDED status triggers a fresh expand, and a SAVED one reloads the
			// file if it is under a day old. Other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// reload content ad layout to load the ad
		AdManager.addAdView(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// -1 means no swatch color; otherwise the control strip takes the toolbar color, and text
		// and icon colors follow titleTextColor.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	/**
	 * titleTextColor of -1 takes the icon color from the toolbar theme; the dimmed inactive color
	 * is derived from that theme and activeColor. Shuffle and repeat get the inactive tint until
	 * updateShuffleIcon and updateRepeatIcon re-tint them.
	 */
	private void applyToolbarTheme(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			activeColor = titleTextColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * At most one sync task is kept; startCacheTask cancels the previous one before replacing it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Runs in the background to match cache entries against files on disk and the service's live
	 * playback state; activity must be set before execute. It returns whether any entry changed,
	 * and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio492177 activity;

		protected @Override Object doInBackground(Object[] parms) {
			boolean dataSetUpdated = false;
			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					// File checks run only while the network is available; without it prepared
					// stays false, so downloaded entries are unpinned and DOWNLOADED entries reset
					// to NONE.
					boolean networkAllowed = NetworkState.isAvailable();
					boolean canDownload = CacheSettings.isDownloadingEnabled();
					// dataSetUpdated is still false at this point, so the branch depends only on
					// whether the audio service is bound.
					if (dataSetUpdated == false &&
					    activity.audioService != null) {
						boolean isCurrentPlaylist = activity.playlist.isSameAs(
								activity.audioService.getPlaylist());
						// When the service plays another playlist, an empty item stands in so no
						// track of this list matches as current.
						AudioItem currentTrack = isCurrentPlaylist ?
								activity.audioService.getCurrentItem() :
								AudioItem.empty();
						int count = activity.playlist.getCount();
						for (int index = 0;
						     index < count && !isCancelled();
						     ++index) {
							AudioItem pTrack = activity.playlist.getItem(index);
							if (pTrack != null) {
								String fromUri = pTrack.uri;
								boolean isCurrent = pTrack.isSameAs(currentTrack);
								if (activity.audioCacheService.isAvailable(fromUri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
									// A downloaded entry stays pinned only when its file exists
									// under the cache service's path.
									if (cacheItem.downloaded) {
										boolean prepared = false;
										if (networkAllowed &&
											activity.audioCacheService != null &&
								   			cacheItem.fileName != null &&
									   			cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(
													cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												prepared = true;
											}
										}
										if (!prepared) {
											activity.audioCacheService.setPinned(fromUri, false);
											dataSetUpdated = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean prepared = false;
										if (networkAllowed &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(
													cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												prepared = true;
											}
										}
										if (prepared) {
											activity.audioCacheService.setPinned(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(
													fromUri, CacheItem.CacheState.NONE);
										}
										dataSetUpdated = true;
									}

									CacheItem.CacheState state = cacheItem.state;
									// Queued entries restart downloading when downloading is
									// enabled, skipping non-downloadable items and live streams.
									if (canDownload &&
											state == CacheItem.CacheState.QUEUED) {
										if (pTrack.isDownloadable()) {
											if (!pTrack.type.isLiveStream()) {
												activity.audioCacheService.startDownload(pTrack.uri);
											}
										}
									} else if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!isCurrentPlaylist ||
													!isCurrent)) {
										// showing playing, but not playing => STOPPED
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.STOPPED);
										dataSetUpdated = true;
									}
								}
								// The current track takes its state from the live service:
								// STREAMING or PLAYING while playing, PAUSED while paused; a
								// stopped service leaves it unchanged.
								if (isCurrentPlaylist && isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(fromUri,
													CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(fromUri,
													CacheItem.CacheState.PLAYING);
										}
										dataSetUpdated = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.PAUSED);
										dataSetUpdated = true;
									}
								}
							}
						}
					} else {
						// Without a bound audio service only the file checks run; no playback
						// states are touched.
						int count = activity.playlist.getCount();
						for (int index = 0;
						     index < count && !isCancelled();
						     ++index) {
							AudioItem pTrack = activity.playlist.getItem(index);
							if (pTrack != null) {
								String fromUri = pTrack.uri;
								if (activity.audioCacheService.isAvailable(fromUri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
									if (cacheItem.downloaded) {
										boolean prepared = false;
										if (networkAllowed &&
										    activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(
													cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												prepared = true;
											}
										}
										if (!prepared) {
											activity.audioCacheService.setPinned(fromUri, false);
											dataSetUpdated = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean prepared = false;
										if (networkAllowed &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(
													cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												prepared = true;
											}
										}
										if (prepared) {
											activity.audioCacheService.setPinned(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(
													fromUri, CacheItem.CacheState.NONE);
										}
										dataSetUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it back from the untyped result.
			return new Boolean(dataSetUpdated);
		}
		protected @Override void onCancelled() {
			// ignore cancellations
		}
		protected @Override void onPostExecute(Object result) {
			Boolean dataSetUpdated = (Boolean)result;
			// A cancelled task does not redraw the rows even if it had changed entries.
			if (!isCancelled() && dataSetUpdated.booleanValue()
					) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the track-info dialog each section is shown only when its
		// field is non-empty, and the title falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			default:
				break;
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the dialog is laid out;
							// trackInfoScrollY is read when the runnable runs.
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem pItem = gettingTrackInfoItem;
				if (pItem != null) {
					// For live streams, a new fetch starts only when the uri differs from
					// lastBadHtml. Otherwise the dialog opens with empty info at once.
					if (pItem.type.isLiveStream()) {
						if (isNewHtml(pItem.uri)) {
							gettingTrackInfoItem = pItem;
							final Audio492177FileListener fileListener = new Audio492177FileListener(this, pItem);
							TrackInfoTaskCallback callback =
									new TrackInfoTaskCallback() {
										@Override
										public void onPostExecute(TrackInfo info) {
											// An unreadable status page is remembered, so it is not asked again.
											if (info == null) {
												fileListener.onError(pItem.uri, -1);
											}
											fileListener.onLoaded(info);
										}
									};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{pItem.uri});
						} else {
							handler.post(new Audio492177ShowInfoTask(this, pItem));
						}
					} else {
						// Items that are not live streams use an asset reader when bundled and a
						// stream reader for any other uri; both report to the same callback.
						gettingTrackInfoItem = pItem;
						TrackInfoTaskCallback callback = new Audio492177TrackInfoCallback(this, pItem);
						if (pItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							pendingTask = assetTask;
							try {
								String fromUri = pItem.uri;
								// Until the playlist has loaded, for example just after a rotation,
								// its folder is unknown, so the asset is not found.
								if (playlist == null) {
									throw new IOException("playlist not loaded");
								}
								String sourcePath = playlist.folder;
								if (sourcePath != null &&
								    !"".equals(sourcePath)) {
									// The playlist folder is prefixed when present: folder audio
									// and uri track1.mp3 open audio/track1.mp3. openFd throws an
									// IOException for a missing asset and for one stored
									// compressed; both end in the error task below.
									fromUri = sourcePath + "/" + fromUri;
								}
								AssetFileDescriptor afd =
										getAssets().openFd(fromUri);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio492177ErrorTask(this));
								}
							}
						} else {
							StreamInfoLoader trackInfoTask = new StreamInfoLoader(callback);
							pendingTask = trackInfoTask;
							trackInfoTask.execute(new String[]{pItem.uri});
						}
					}
				} else {
					// With no item to query, the progress dialog is removed, and the failure told, on
					// the next loop pass rather than inside onPrepareDialog.
					if (handler != null) {
						handler.post(new Audio492177ErrorTask(this));
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;

		switch(id) {
			default:
				return super.onCreateDialog(id);
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater= LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled here; removeDialog discards the
						// progress dialog so the next showDialog builds and prepares a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch(v.getId()) {
			default:
				break;
			case R.id.play:
				// Play hands this playlist to the service and starts its current index, or index 0
				// with no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio492177.this, audioService.getClass());
					int index = (playlist != null ?
							playlist.getCurrentIndex() :
								0);
					intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", index);
					intent.putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", PLAYER_GINGERBREAD);
					startService(intent);

					// analytics event name and label are computed but not logged
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the rows redraw.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio492177.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toast text names the new mode, and setShuffleMode shows it.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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
				}
				break;
		}
	}

	// BroadcastReceiver subclasses
	//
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
	 * cancel(true) may interrupt the old task; its loops also stop at the next isCancelled check,
	 * and a cancelled task skips its redraw.
	 */
	private void startCacheTask() {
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

			// Every broadcast is ignored while the service plays another playlist, so this
			// screen's controls stay in their idle state.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue =
						intent.getStringExtra("com.dev.app.malham.barrakat.extra.STATE");
				intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlayerState name; Playing calls refreshPlayerUi, which
				// also restarts the once-a-second position polling.
				switch (AudioService.PlayerState.valueOf(stateValue)) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Preparing shows the pause button and resets seek position and time to zero
					// before the new track reports its position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
						    !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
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
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
						intent.getStringExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped and a
				// real status is showing, the title is cleared instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
				  	audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.malham.barrakat.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title, and refreshPlayerUi leaves it in
				// place until the placeholder returns.
				String msg = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.malham.barrakat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both swap in the manager's playlist and reapply the stored modes;
		 * LOADED also saves it and refreshes the player, NOT_LOADED falls back to expanding, and
		 * only an ERROR_EXPANDING status stops the animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so the service's list is compared with
				// the previous playlist.
				boolean replaceAudioServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio492177_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateAudioServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (replaceAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceAudioServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio492177_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateAudioServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (replaceAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// not used
			} else if ("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its current track where possible, and
	 * copies the service's player state into the list. Both callers pass the playlist field
	 * itself, so playlist and newPlaylist are one object here.
	 */
	private void updateAudioServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.resetTestCounter();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index is -1 or points at a different item than it is
					// playing, the playing item is searched in the new list, first as an item,
					// then by uri; an item whose uri sits at position 4 gives index 4.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(
									audioServicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							trackIndex = newPlaylist.indexOf(audioServiceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState(); // current state
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, syncs the cache, restores the
	 * saved scroll row, then handles a pending autoplay. Autoplay fires only when the service is
	 * stopped, or paused on another playlist, and AutoPlayTrack takes precedence over
	 * autoPlayPending.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio492177));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheTask();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null &&
				audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			} else {
				// With nothing pending it returns early; autoPlayPending is already false then.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The playlist to save travels through the manager's static setter, and the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.malham.barrakat.Audio492177.PlaylistManager.action.SAVE", null, this,
				Audio492177_PlaylistManager.class);
		intent.putExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
		Audio492177_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the seek bar up again on each call. It is enabled only when the service holds this
	 * playlist; its max becomes the track duration, polling starts while audio plays, and user
	 * drags seek only in that case.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none has been shown or the placeholder is
					// showing, so an error message set by the ERROR broadcast stays.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String currentTimeString;
					// A position of -1 from the service shows as 0:00 with the bar at zero.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeString = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);
					String totalTimeString;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTimeString = TimeFormat.format(duration);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTimeText(totalTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser &&
								audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without the service or with another playlist playing, the bar is disabled and
				// every text returns to its placeholder.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Forces the time label visible, so stopping mid-blink does not leave it hidden; does nothing
	 * until the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null &&
		    currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Collapsing the action view ends the animation, and the pending flag is cleared either way.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(
					refreshMenuItem
			);
		}
		progressWhenReady = false;
	}

	/**
	 * If the menu is not built yet, the flag makes onCreateOptionsMenu start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing; it stops when playback
	 * stops or seekBar is null, which onStop arranges.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					String currentTimeString;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeString = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(seekPosition);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);
				} else {
					return;
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(
							progressUpdater, 1000);
				}
			}
		}
	};

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so later comparisons with no_track
	 * still see the latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null &&
				message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The binder exposes the service through a reference. After connecting, the UI refreshes, a
	 * paused track of this list starts blinking, playlists are reconciled and any pending autoplay
	 * is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			//get service
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// update current state
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null &&
				audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist receives this one with playback not
				// resuming.
				if (audioServicePlaylist == null ||
					audioServicePlaylist.getCount() == 0) {
					// initially set AudioService playlist to current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// When the service already holds the same playlist, its object is adopted, so
					// the rows reflect the service's current index and state.
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder =
					(LocalBinder) service;
			//get service
			audioCacheService =
					(AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it, before the sync task runs.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio492177_cache.dat");
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Sets the current index, then starts the service's play action for that position if both the
	 * adapter item and the service exist. If the service is not bound, the same play intent is
	 * used to bind it.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item =
				adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null &&
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio492177.this, audioService.getClass());
			intent.putExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so setTrackTitle looks the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

}
