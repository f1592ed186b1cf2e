/*
 * Runs playlist load, expand and save jobs one Intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * Intent action. A load reads a file through a PlaylistLoader and checks its age. An expand builds
 * a new playlist from the current one plus four string-array resources. A save writes the current
 * playlist. Each step records a PlaylistStatus in a volatile field and in shared preferences, so
 * other components can poll it through the static helpers. The static currentPlaylist is the
 * shared state: a successful load or expand replaces it, while expand and save read it, so they
 * need a prior load or setCurrentPlaylist.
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

public class Audio492179_PlaylistManager extends IntentService
{
	// Actions for startService Intent
	public static final String ACTION_LOAD   = "com.dev.app.malham.barrakat.Audio492179.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dev.app.malham.barrakat.Audio492179.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.dev.app.malham.barrakat.Audio492179.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dev.app.malham.barrakat.Audio492179.PlaylistManager.action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME                 = "com.dev.app.malham.barrakat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.dev.app.malham.barrakat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = "com.dev.app.malham.barrakat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.dev.app.malham.barrakat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.dev.app.malham.barrakat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.dev.app.malham.barrakat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.dev.app.malham.barrakat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   = "com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.dev.app.malham.barrakat.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the load age limit when the Intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long   MILLISECONDS_IN_DAY            = (24L * 60L * 60L * 1000L);

	public static final String ACTION_PREFIX                  = "com.dev.app.malham.barrakat.Audio492179.PlaylistManager.";

	public static final String BROADCAST_PLAYLIST_LOADED      = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED    = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_PLAYLIST_SAVED       = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	public static final String BROADCAST_ERROR                = (ACTION_PREFIX + "broadcast.ERROR");

	/**
	 * The last dot in ACTION_PREFIX is its final character, so this is the prefix without its
	 * trailing dot.
	 */
	public static final String SHARED_PREFS_TAG               = (ACTION_PREFIX.substring( 0, ACTION_PREFIX.lastIndexOf( "." ) ));
	private static final String SHARED_PREFS_KEY_STATUS       = "STATUS";

	// Holds the most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the loader for a load and is replaced by a saving loader in savePlaylist, so a cancel
	 * targets whichever job ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Mirrors the last value given to setStatus; broadcastPlaylistNotLoaded and broadcastError
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel action in onStartCommand and read by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;


	public Audio492179_PlaylistManager() 
	{
		super( "Audio492179_PlaylistManager" );
	}
	
	// Helpers to build Intents for use with this service.
	static Intent buildLoadIntent( Context packageContext, String filename )
	{
		Intent intent = new Intent( Audio492179_PlaylistManager.ACTION_LOAD, null, packageContext, Audio492179_PlaylistManager.class );
		intent.putExtra( Audio492179_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Audio492179_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L ); // 0L => load any age
		return intent;
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled or stopped, and passes the age
	 * check; every other path returns null with a status explaining why. For example, with a limit
	 * of 86,400,000 and a file modified 90,000,000 ms ago, the age exceeds the limit, so the
	 * status becomes STALE and the result is null; a limit of 0 skips the check.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if ( null != playlistStore )
		{
			try
			{
				long fileTimestamp, nowTimestamp;
				// The clock is read before load, so time spent reading the file does not count
				// toward the file's age.
				nowTimestamp = System.currentTimeMillis();
				playlistStore.load( this, filename );
				// A cancel returns null without changing status, so the caller decides between
				// cancelled and not-loaded. A stopped read is ERROR_LOADING.
				if ( playlistStore.isCancelled() ) return playlist; // cancelled
				if ( playlistStore.isStopped() ) { setStatus( PlaylistStatus.ERROR_LOADING ); return playlist; } // stopped

				fileTimestamp = playlistStore.lastModified;
				if ( maxAgeMilliSecs > 0L )
				{
					long fileAgeMilliSecs;
					fileAgeMilliSecs = nowTimestamp - fileTimestamp;
					if ( fileAgeMilliSecs < 0L ||
							 fileAgeMilliSecs > maxAgeMilliSecs ) // Is the file stale?
					{
						// Playlist file is too old or has a timestamp in the future.
						setStatus( PlaylistStatus.STALE );

						return playlist;
					}
				}

				// Getting here means the local file is fresh enough to use.

				playlist = playlistStore.createPlaylist( this );
				setStatus( PlaylistStatus.FRESH );

				// AudioService hears of the playlist here, before the caller broadcasts it.
				AudioService.onPlaylistLoaded( playlist );
			}
			catch ( FileNotFoundException e )
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass; the reverse order would not compile.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever committed. The stored value outlives the service
	 * instance, so it shows whatever setStatus last committed. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( Audio492179_PlaylistManager.SHARED_PREFS_TAG, MODE_PRIVATE );
		if ( null != prefs )
		{
			if ( prefs.contains( SHARED_PREFS_KEY_STATUS ) )
			{
				result = PlaylistStatus.valueOf( prefs.getString( SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return result;
	}
	
	/**
	 * True only while a load or an expand is recorded as in progress.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		boolean result = false;
		PlaylistStatus storedStatus = Audio492179_PlaylistManager.readStatus( context );
		if ( storedStatus == PlaylistStatus.LOADING || 
				 storedStatus == PlaylistStatus.EXPANDING )
		{
			result = true;
		}
		return result;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		boolean result = false;
		PlaylistStatus storedStatus = Audio492179_PlaylistManager.readStatus( context );
		if ( storedStatus == PlaylistStatus.EXPANDING )
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * True while a save or an expand is recorded as in progress; an expand counts because it may
	 * end in a save.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		boolean result = false;
		PlaylistStatus storedStatus = Audio492179_PlaylistManager.readStatus( context );
		if ( storedStatus == PlaylistStatus.SAVING || 
				 storedStatus == PlaylistStatus.EXPANDING )
		{
			result = true;
		}
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist newPlaylist )
	{
		currentPlaylist = newPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast helper runs, since each sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks unfinished work as cancelled when the service goes away. It skips the loader during
	 * SAVING so a partly written file is not abandoned, but it always cancels the expander.
	 */
	@Override
	public void onDestroy()
	{
		// Don't stop the file store while saving.
		if ( status != PlaylistStatus.SAVING )
		{
			// Stop the loader if it's working.
			if ( null != playlistStore )
			{
				if ( playlistStore.isActive() || playlistStore.isPending() )
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Stop the expander if it's working.
		if ( null != playlistExpander )
		{
			if ( playlistExpander.isActive() || playlistExpander.isPending() )
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, so jobs run in the order their Intents arrived and a cancel can
	 * only be seen through the flags.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		String filename, actionName;

		if ( intent != null )
		{
			actionName = intent.getAction();
			if ( ACTION_LOAD.equals( actionName ) )
			{
				setStatus( PlaylistStatus.LOADING );

				filename = intent.getStringExtra( EXTRA_FILENAME );
				// The 24-hour default applies only when the extra is absent; buildLoadIntent sends
				// 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY ); // default to 24 hours
				if ( null != filename && ! "".equals( filename ) )
				{
					// Load the playlist from the local file and check if it's too old to use.
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );

					// Cancellation is tested before the result, so a cancel from any of the three
					// sources reports CANCELLED_LOADING even when a playlist came back.
					boolean loadCancelled = cancelled
							|| ( null != playlistStore && playlistStore.isCancelled() )
							|| ( null != playlistExpander && playlistExpander.isCancelled() );

					if ( loadCancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						// Broadcast that a new playlist has been loaded.
						broadcastPlaylistLoaded( playlist, filename );
					}
					else
					{
						// EXTRA_STATUS tells receivers why, for example STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded( filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( actionName ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				Playlist outPlaylist = null;

				Playlist inPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if ( null != inPlaylist )
				{
					playlistId = inPlaylist.id;

					// Each extra must name a string-array resource; the default id 0 names none,
					// so getStringArray would throw Resources.NotFoundException.
					int resId_files = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int resId_titles = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int resId_descriptions = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int resId_trackTypes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the empty-string test, so a save can still be
					// requested; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					else if ( inPlaylist != null )
					{
						Resources resources = getResources();
						if ( null != resources )
						{
							// The constructor takes only the id and name; the remaining fields are
							// copied just below, before expand runs.
							playlistExpander = new Playlist.PlaylistExpander( inPlaylist.id, inPlaylist.name );
							if ( null != playlistExpander )
							{
								files = resources.getStringArray( resId_files );
								titles = resources.getStringArray( resId_titles );
								descriptions = resources.getStringArray( resId_descriptions );
								trackTypes = resources.getStringArray( resId_trackTypes );

								// Copies the playlist's own data, and the base url its remote
								// lists are read from.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = inPlaylist.description;
								expander.baseUrl = inPlaylist.baseUrl;
								expander.author = inPlaylist.author;
								expander.artworkUrl = inPlaylist.artworkUrl;
								// expand consumes the four arrays, and toPlaylist turns the
								// expander's result into the new playlist.
								outPlaylist = expander.expand( files, titles, descriptions, trackTypes ).toPlaylist();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result instead of publishing it.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					if ( outPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told first; broadcastPlaylistExpanded then replaces
						// currentPlaylist, so a later ACTION_SAVE writes the expanded list.
						AudioService.onPlaylistExpanded( outPlaylist );

						// Broadcast that a new playlist has been expanded.
						broadcastPlaylistExpanded( outPlaylist );

						if ( saveAfterExpanding )
						{
							// Runs in the same worker call, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist( outPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( actionName ) )
			{
				// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				setStatus( PlaylistStatus.SAVING );
				Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( actionName ) )
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each Intent arrives, so a cancel reaches a job already running on
	 * the worker. super still queues the cancel Intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		if ( intent != null )
		{
			String actionName = intent.getAction();

			if ( ACTION_CANCEL.equals( actionName ) )
			{
				cancelled = true;
				if ( null != playlistStore )
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( null != playlistExpander )
				{
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again under
				// its own SAVING rule.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A missing playlist, a null filename or an empty filename fails at once, without touching
		// any file.
		if ( null == playlist || null == filename || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// Replacing playlistStore lets onStartCommand cancel the save, while onDestroy leaves it
		// alone because the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader( playlist );
		if ( null != playlistStore )
		{
			try
			{
				playlistStore.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			}
			catch ( IOException ioe)
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is current before any
	 * broadcast that follows it.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( Audio492179_PlaylistManager.SHARED_PREFS_TAG, MODE_PRIVATE );
		if ( null != prefs )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor )
			{
				editor.putString( SHARED_PREFS_KEY_STATUS, newStatus.name() );
				editor.commit();
			}
		}
	}

	// Helpers to handle the broadcasting of Intents
	private void broadcastPlaylistLoaded( Playlist playlist, String filename )
	{
		if ( null != playlist )
		{
			Intent intent = new Intent();
			intent.setAction( BROADCAST_PLAYLIST_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			
			// Store the playlist and broadcast its filename and playlist id
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_FILENAME, filename );
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			
			broadcastManager.sendBroadcast( intent );
		}
	}
	
	private void broadcastPlaylistNotLoaded( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistExpanded( Playlist playlist )
	{
		if ( null != playlist )
		{
			Intent intent = new Intent();
			intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			
			// Replace the old playlist with the new and broadcast its playlist id
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			
			broadcastManager.sendBroadcast( intent );
		}
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow either to
	 * be missing.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( null != filename )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( null != playlistId )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
}
