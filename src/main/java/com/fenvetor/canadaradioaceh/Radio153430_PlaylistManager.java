/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, and reports each outcome through local broadcasts. LOAD stores its result in the
 * static lastPlaylist. EXPAND reads lastPlaylist and replaces it with the expanded playlist. SAVE
 * writes whatever lastPlaylist holds, so a load or expansion must come first. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving can answer from other components. A CANCEL intent is handled in onStartCommand,
 * outside the worker queue, and flags the running loader or expander.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio153430_PlaylistManager extends IntentService
{

	public static String getPrefix()
	{
		return "com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Used only as a prefix for the broadcast action names; the responses themselves carry
	 * Intent.CATEGORY_DEFAULT.
	 */
	public static final String CATEGORY_BROADCAST = getPrefix() + "broadcast";
	public static final String ACTION_PLAYLIST_LOADED =
		CATEGORY_BROADCAST + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		CATEGORY_BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_SAVE = 
		getPrefix() + "action.SAVE";
	public static final String ACTION_PLAYLIST_SAVED =
		CATEGORY_BROADCAST + ".PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		CATEGORY_BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";
	public static final String ACTION_ERROR =
		CATEGORY_BROADCAST + ".ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic. It applies only when a
	 * LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager
		broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED response send
	 * its name.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The same preferences file and "STATUS" key that setStatus writes.
		SharedPreferences prefs = ctx.getSharedPreferences(
			"com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager",
			MODE_PRIVATE);
		if( null != prefs )
		{
			if( prefs.contains("STATUS"))
			{
				// valueOf needs the stored text to be an exact constant name, which holds because
				// setStatus stores s.name().
				result = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()
						)
					);
			}
		}
		return result;
	}
	/**
	 * Only onStartCommand sets this, and nothing clears it, so it stays set for the remaining
	 * intents this instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives a single service instance and can be passed from LOAD to a
	 * later EXPAND or SAVE.
	 */
	private static Playlist lastPlaylist;
	
	static Playlist getLastPlaylist()
	{ return lastPlaylist; }
	
	static void setLastPlaylist( Playlist p)
	{ lastPlaylist = p; }

	static boolean isExpanding( ContextWrapper ctx )
	{
		return readStatus( ctx ) == PlaylistStatus.EXPANDING; 
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
	 * with a save.
	 */
	static boolean isLoading( ContextWrapper ctx )
	{
		boolean result = false;
		PlaylistStatus st = Radio153430_PlaylistManager.readStatus( ctx );
		if(( st == PlaylistStatus.LOADING ) ||
		   ( st == PlaylistStatus.EXPANDING ))
		{ result = true; }
		return result;
	}
	static boolean isSaving( ContextWrapper ctx )
	{
		boolean result = false;
		PlaylistStatus st = Radio153430_PlaylistManager.readStatus( ctx );
		if(( st == PlaylistStatus.SAVING ) ||
		   ( st == PlaylistStatus.EXPANDING ))
		{ result = true; }
		return result;
	}

	private void setStatus( PlaylistStatus s )
	{
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(
			"com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager",
			MODE_PRIVATE);
		if( null != prefs )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( null != editor )
			{
				editor.putString( "STATUS", s.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Every failure goes out as ACTION_ERROR; receivers tell the cases apart by EXTRA_STATUS,
	 * which holds the status set just before.
	 */
	private void broadcastError(
		String fileName, String playlistId )
	{
		Intent response = new Intent();
		response.setAction( ACTION_ERROR );
		response.addCategory( Intent.CATEGORY_DEFAULT );
		response.putExtra( 
			EXTRA_STATUS,	
			this.status.name());
		if( null != fileName )
		{
			response.putExtra(
				EXTRA_FILENAME,
				fileName );
		}
		if( null != playlistId )
		{
			response.putExtra( 
				EXTRA_PLAYLIST_ID,
				playlistId );
		}
		broadcastManager.sendBroadcast(response);
	}
	
	private void savePlaylist( Playlist target, String fileName )
	{
		// A null target happens when SAVE arrives before any playlist was loaded or expanded in
		// this process.
		if((target == null) || ( fileName == null ) ||
			"".equals(fileName))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// Stored in the field so CANCEL can reach it; onDestroy leaves the loader alone while
		// status is SAVING so the write can finish.
		this.loader = new Playlist.PlaylistLoader(target);
		
		if( null == this.loader )
		{
			return;
		}
		
		try
		{
			this.loader.save( this, fileName );
			setStatus( PlaylistStatus.SAVED );
			Intent response = new Intent();
			response.setAction( ACTION_PLAYLIST_SAVED );
			response.addCategory( Intent.CATEGORY_DEFAULT );
			response.putExtra( 
				EXTRA_FILENAME,	
				fileName );
			broadcastManager.sendBroadcast(response);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}
	
	/**
	 * Volatile for the same cross-thread reads as loader.
	 */
	private volatile Playlist.PlaylistExpander
		expander;

	public Radio153430_PlaylistManager()
	{ super(Radio153430_PlaylistManager.class.getSimpleName()); }
	
	static Intent createLoadIntent(
		Context ctx, String fileName )
	{
		Intent i = new Intent( 
			ACTION_LOAD,	
			null, 
			ctx, 
			Radio153430_PlaylistManager.class
			);
		i.putExtra( EXTRA_FILENAME, fileName );
		// 0L disables the age check in loadPlaylist, so a file of any age loads. Without this
		// extra, the one-day default would apply.
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return i;
	}

	private Playlist loadPlaylist(
		String fileName, long maxAgeMilliseconds )
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if( null == this.loader )
		{
			return result;
		}
		
		// FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
		// reports NOT_FOUND rather than ERROR_LOADING.
		try
		{
			long started = System.currentTimeMillis();
			this.loader.start( this, fileName );
			if( this.loader.isCancelled() ||
				this.loader.isFailed() )
			{
				// A cancelled load is reported as CANCELLED_LOADING by the caller.
				setStatus( PlaylistStatus.ERROR_LOADING );
				return result;
			}
			
			long lastModified = loader.lastModified;
			// Example: started 10,000, lastModified 4,000 gives difference 6,000. With a maximum
			// age of 5,000 the file is STALE and null is returned; with 0 the check is skipped.
			long difference = started - lastModified;	
			// a file dated in the future or older than the maximum age is stale
			if(( maxAgeMilliseconds > 0 ) && 
				(( difference < 0 ) || ( difference > maxAgeMilliseconds )))
			{
				setStatus( PlaylistStatus.STALE );
				return result;
			}
			
			// AudioService is told of the new playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			result = this.loader.finish( this );
			setStatus( PlaylistStatus.FRESH );
			AudioService.onPlaylistLoaded( result );
		} 
		catch ( FileNotFoundException e )
		{ setStatus( PlaylistStatus.NOT_FOUND ); }
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		// Null on every failure path; the status set above records which one.
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every handler path sends its response through it.
		this.broadcastManager =
			android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if(( this.status != PlaylistStatus.SAVING ) && 
			( null != this.loader ) &&
			( this.loader.isActive() || this.loader.isPaused()))
		{
			// Marks the loader cancelled directly, the same way a CANCEL intent does.
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if(( null != this.expander ) && 
			( this.expander.isRunning() || 
			  this.expander.isDone()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( null == intent )
		{ return; }

		String action = intent.getAction();
		if( ACTION_LOAD.equals(action))
		{
			// Set before validation, so isLoading reports true for the whole request, including
			// the rejection of an empty name.
			this.setStatus( PlaylistStatus.LOADING );
			String fileName = 
				intent.getStringExtra( EXTRA_FILENAME );
			long maxAgeMilliseconds = 
				intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECS);
			// An empty or missing file name is rejected before any loader is created.
			if((fileName == null) ||
				"".equals(fileName))
			{
				this.setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );
				return;
			}
			
			Playlist playlist = 
				loadPlaylist( fileName, maxAgeMilliseconds );
			// Checked after the load returns, so a cancelled load is reported as
			// CANCELLED_LOADING, overwriting whatever loadPlaylist set.
			if( this.cancelled ||
				( null != this.loader && this.loader.isCancelled()) ||  
				( null != this.expander && this.expander.isCancelled()))
			{
				this.setStatus(
					PlaylistStatus.CANCELLED_LOADING );
				broadcastError( fileName, null );
				return;
			}
			
			if( playlist != null )
			{
				Intent response = new Intent();
				response.setAction( ACTION_PLAYLIST_LOADED );
				response.addCategory( Intent.CATEGORY_DEFAULT );
				// Assigned before the broadcast so a receiver calling getLastPlaylist already sees
				// the new playlist.
				lastPlaylist = playlist;
				response.putExtra( 
					EXTRA_FILENAME, fileName );
				response.putExtra( 
					EXTRA_PLAYLIST_ID,
					playlist.id );
				broadcastManager.sendBroadcast(response);
			}
			else
			{
				Intent response = new Intent();
				response.setAction( ACTION_PLAYLIST_NOT_LOADED );
				response.addCategory( Intent.CATEGORY_DEFAULT );
				// Carries STALE, NOT_FOUND or ERROR_LOADING so the receiver knows why nothing was
				// loaded.
				response.putExtra( 
					EXTRA_STATUS,	
					this.status.name());
				response.putExtra( 
					EXTRA_FILENAME, fileName );
				broadcastManager.sendBroadcast(response);
			}
		}
		else if( ACTION_EXPAND.equals(action))
		{
			this.setStatus( PlaylistStatus.EXPANDING );
			Playlist source = lastPlaylist;
			String playlistId = null;
			if( null != source )
			{ playlistId = source.id; }
			else
			{
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			// Each id defaults to 0. All four arrays are read with getStringArray, so a caller
			// must supply every id.
			int filesRes = intent.getIntExtra( 
				EXTRA_FILES_RES_ID, 
				0 );
			
			int titlesRes = intent.getIntExtra( 
				EXTRA_TITLES_RES_ID, 
				0 );
			
			int descriptionsRes = intent.getIntExtra( 
				EXTRA_DESCRIPTIONS_RES_ID, 
				0 );
			
			int trackTypesRes = intent.getIntExtra( 
				EXTRA_TRACK_TYPES_RES_ID, 
				0 );
			
			String fileName = 
				intent.getStringExtra( EXTRA_FILENAME );
			// Only an empty string disables saving. A missing name with the save flag set gives
			// true, and savePlaylist then fails with ERROR_SAVING.
			boolean saveAfterExpanding = 
				( ! "".equals( fileName ))
				&&
			intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, 
				false );
			
			Playlist expanded = null;
			// A CANCEL that arrived before expansion starts ends the request without touching
			// resources.
			if( this.cancelled )
			{
				this.setStatus(
					PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, source.id );
				return;
			}
			else if( null != source )
			{
				Resources res = getResources();
				if( null != res )
				{
					// Stored in the field before expand runs, so a CANCEL arriving during
					// expansion can call cancel on it.
					this.expander = 
						new Playlist.PlaylistExpander(
							source.id, source.title );
					if( null != this.expander )
					{
						String[] files = res.getStringArray( filesRes );
						String[] titles = res.getStringArray( titlesRes );
						String[] descriptions = 
							res.getStringArray(  descriptionsRes );
						String[] trackTypes = 
							res.getStringArray( trackTypesRes );
						expander.filesRes = filesRes;
						expander.titlesRes = titlesRes;
						expander.trackTypesRes = trackTypesRes;
						expander.descriptionsRes = descriptionsRes;
						expander.ownerClass = source.ownerClass;
						expanded = expander.expand(
							files, titles, descriptions, trackTypes 
							).build();
					}
				}
			}

			// Checked even when expand returned a playlist, so a cancelled expansion is never
			// broadcast as EXPANDED.
			if(( null != this.expander ) && this.expander.isCancelled())
			{
				this.setStatus(
					PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}
			
			if( expanded != null )
			{
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService is notified first, then lastPlaylist is replaced and EXPANDED is
				// sent. The optional save runs last, so receivers see EXPANDED before SAVED or
				// ERROR.
				AudioService.onPlaylistExpanded( expanded );
				Intent response = new Intent();
				response.setAction( ACTION_PLAYLIST_EXPANDED );
				response.addCategory( Intent.CATEGORY_DEFAULT );
				lastPlaylist = expanded;
				response.putExtra( 
					EXTRA_PLAYLIST_ID,
					expanded.id );
				broadcastManager.sendBroadcast(response);
				if( saveAfterExpanding )
				{ savePlaylist( expanded, fileName ); }
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
		}
		else if( ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again or ERROR_SAVING, so this only covers the moment
			// before it runs.
			this.setStatus( PlaylistStatus.SAVING );
			
			Playlist target = lastPlaylist;
			String fileName = 
				intent.getStringExtra( EXTRA_FILENAME );
			this.savePlaylist( target, fileName );
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL act on work already
	 * running in onHandleIntent. The CANCEL intent is still passed to super and queued;
	 * onHandleIntent later ignores it because it matches no branch.
	 */
	@Override
	public int onStartCommand(
		Intent intent, int flags, int startId)
	{
		if( null != intent )
		{
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if( null != this.loader )
				{ this.loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
				if( null != this.expander )
				{ this.expander.cancel(); }
				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// the loader and expander.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand( 
			intent, flags, startId);
	}

}
