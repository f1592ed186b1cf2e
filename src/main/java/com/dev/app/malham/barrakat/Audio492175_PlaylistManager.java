/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a saved playlist through
 * PlaylistLoader, rejects it if its file is older than a maximum age, and publishes it in the
 * static sharedPlaylist. Expand builds a new playlist from that shared one plus string-array
 * resources, publishes it, and can save it; save writes the shared playlist to a file. Progress
 * lives both in the status field and in private SharedPreferences, so other components can read it
 * through getStatus without binding. A cancel intent is handled on the main thread in
 * onStartCommand, setting flags the worker checks after each long step.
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
import com.dev.app.malham.barrakat.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492175_PlaylistManager extends IntentService
{
	/**
	 * Common prefix of the action and broadcast names; getPrefix hands it to other classes.
	 */
	static final String				PREFIX	= "com.dev.app.malham.barrakat.Audio492175.PlaylistManager.";

	/**
	 * Name of the preferences file that setStatus writes and getStatus reads.
	 */
	private static final String		PREFS_NAME			= "com.dev.app.malham.barrakat.Audio492175.PlaylistManager";
	private static final String		EXTRA_PREFIX		= "com.dev.app.malham.barrakat.PlaylistManager.extra.";

	private static final String		PREF_STATUS			= "STATUS";
	private static final String		ACTION_LOAD			= PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND		= PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE			= PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL		= PREFIX + "action.CANCEL";

	static final String				EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	static final String				EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String				EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	static final String				EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	static final String				EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String				EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String				EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String				EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in not-loaded and error broadcasts, so receivers can map it back with
	 * PlaylistStatus.valueOf.
	 */
	static final String				EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	
	static final String				BROADCAST_PLAYLIST_LOADED		= PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String				BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String				BROADCAST_PLAYLIST_SAVED		= PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String				BROADCAST_PLAYLIST_EXPANDED		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String				BROADCAST_PLAYLIST_ERROR		= PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader	loader;
	private volatile PlaylistExpander	expander;
	/**
	 * Once set by a cancel intent it stays true for the rest of this service instance.
	 */
	private volatile boolean		cancelled				= false;
	private LocalBroadcastManager	broadcastManager;

	/**
	 * Static so the playlist outlives the service instance; other classes reach it through
	 * getPlaylist and setPlaylist.
	 */
	private static Playlist			sharedPlaylist			= null;


	/**
	 * A max age of 0 makes loadPlaylist skip the age check because it tests maxAgeMillis > 0; an
	 * intent without this extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492175_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public Audio492175_PlaylistManager()
	{
		super(Audio492175_PlaylistManager.class.getSimpleName());
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    	

	/**
	 * The loader is left alone while status is SAVING so a file write can finish, but a pending or
	 * active expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any long-running tasks if they're not currently writing to disk.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isActive() || loader.isPending())
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isActive())
			{
				// Stop the expansion.
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent after another in arrival
	 * order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The one-day default applies only when the extra is absent, so an explicit 0
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					// Can't load playlist if the filename is missing.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading because a cancel can arrive while loadPlaylist runs; an
				// expander here is left over from an earlier expand job in this instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so receivers
						// calling getPlaylist already see the new one.
						Audio492175_PlaylistManager.sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status shows why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so a setPlaylist call from another thread cannot swap the
				// source mid-expansion.
				Playlist origPlaylist = sharedPlaylist;
				if (origPlaylist != null)
				{
					final String id = origPlaylist.id;
					// Callers must supply all four ids: 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String basename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only with the flag set and a non-empty name; a missing name
					// is null, which passes this test, so savePlaylist later reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(basename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						// Operation was cancelled before it started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else
					{
						if (origPlaylist != null)
						{
							final Resources res = this.getResources();
							if (res != null)
							{
								expander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if (expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);
	
									// The expander constructor takes only id and name, so the
									// remaining metadata is copied across before expanding.
									expander.author = origPlaylist.author;
									expander.description = origPlaylist.description;
									expander.artworkUrl = origPlaylist.artworkUrl;
									expander.baseUrl = origPlaylist.baseUrl;
									playlist = expander.expand(files, titles, descriptions,
											trackTypes).toPlaylist();
								}
							}
						}
					}
					// Catches a cancel that reached the expander through onStartCommand or
					// onDestroy while expand was running.
					if ((expander != null) && expander.isCancelled())
					{
						// Operation was stopped before it completed.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the new playlist before any broadcast
						// receiver hears of it.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio492175_PlaylistManager.sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the broadcast, moving
						// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, basename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist origPlaylist = Audio492175_PlaylistManager.sharedPlaylist;
				String basename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(origPlaylist, basename);
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel reaches the running job at once instead of waiting
	 * behind it in the queue; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status, so it works from any component holding a Context, even when this
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, so callers treat expansion as a kind of loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, since an expand job may end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; only setStatus writes the key, always
	 * with an enum name, so valueOf gets a matching constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, which
	 * is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static void setPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Returns null when the loader was cancelled or stopped, when the file is stale, or when
	 * reading fails; the status tells which. A cancelled load leaves status at LOADING and the
	 * caller's cancel check turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String basename, long maxAgeMillis)
	{
		loader = new PlaylistLoader();
		if (loader != null)
		{
			Playlist playlist = null;
			try
			{
				// Captured before reading, so the age counts from the start of the load.
				final long now = System.currentTimeMillis();
				loader.load(this, basename);
				if (loader.isCancelled() || loader.isStopped())
				{
					if (loader.isStopped())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example with the one-day default of 86,400,000 ms: a file modified 25 hours
				// earlier gives 90,000,000 ms, which is larger, so the result is STALE. A negative
				// age means a future timestamp and is also STALE.
				final long fileAge = now - loader.lastModified;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears only of fresh loads, not stale or failed ones.
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Replaces any loader from an earlier load with one wrapping the playlist to save; while
	 * status is SAVING, onDestroy will not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String basename)
	{
		if (playlist == null || basename == null || "".equals(basename))
		{
			// Can't save playlist if it's missing or the filename is missing.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(basename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, basename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, basename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(basename, null);
			}
		}
	}

	/**
	 * The status extra always comes from the current field, while filename and id are added only
	 * when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
