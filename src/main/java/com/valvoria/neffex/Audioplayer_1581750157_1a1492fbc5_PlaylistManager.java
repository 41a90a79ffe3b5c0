/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. In onHandleIntent, LOAD reads a file through Playlist.PlaylistFile and
 * checks its age, EXPAND builds a playlist from the static shared playlist plus four string-array
 * resources, and SAVE writes the shared playlist to a file. Every status change goes through
 * setStatus, which keeps it in a field and commits it to private SharedPreferences so the static
 * query helpers can read it from any context. Each loaded or expanded playlist that is broadcast
 * replaces the shared playlist. CANCEL arrives on the main thread and sets flags that the worker
 * checks after loading or expanding.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581750157_1a1492fbc5_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance; sendPlaylistBroadcast and setSharedPlaylist
   * write it, and the EXPAND and SAVE actions read it.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile; no
   * shown code resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker assigns these while onStartCommand and onDestroy read them on the
   * main thread to cancel.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1581750157_1a1492fbc5_PlaylistManager()
  {
    super("Audioplayer_1581750157_1a1492fbc5_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
   * extra gets a default of 86400000 ms (one day) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.LOAD", null, context, Audioplayer_1581750157_1a1492fbc5_PlaylistManager.class);
    intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistFile();
    if (this.playlistLoader != null) {
      try
      {
        // Captured before loading, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        long age;
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age
          // 90000000, which is too old, so status becomes STALE and null is returned; a timestamp
          // in the future gives a negative age and is treated the same way.
          age = now - this.playlistLoader.timestamp;
          // a maximum age of zero or less accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // Reading happens only after the age check, so a stale file is never parsed.
          playlist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // Must be caught before IOException because it is a subclass; a missing file reports
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Also reached after an IOException; a cancelled load returns null from inside the try with
    // status still LOADING, and the caller detects the cancel.
    return null;
  }
  
  /**
   * Reads the persisted status rather than the field, so it can be called from another component,
   * and returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
    }
    return result;
  }
  /**
   * Matches the start of the preferences name and of every action and broadcast string here; the
   * extras use a shorter prefix.
   */
  public static String getPrefix() {
	    return "com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.";
	  }
  
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null filename still reaches broadcastError, which then leaves the FILENAME extra out.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // Setting SAVING before the write makes onDestroy leave this loader alone, so a save in
      // progress is not cancelled.
      setStatus(PlaylistStatus.SAVING);
      
      this.playlistLoader = new Playlist.PlaylistFile(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field feeds broadcastError; the persisted copy feeds readStatus and the static helpers.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is current by the time the broadcast
        // that follows is sent.
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status as the error kind, so setStatus must be called before this; filename
   * and playlistId are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    // Because the status is persisted, these helpers report the last status written by any
    // instance, even after the service has stopped.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Loads that are pending or running get a cancel reason, and saves are skipped.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent has nothing to act on.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
      // createLoadIntent sends 0 here, meaning any age; the one-day default applies only when the
      // extra is absent.
      long maxAgeMillis = intent.getLongExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist loaded = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load because the cancel flags may be set on the main thread while the
        // load runs.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loaded != null)
        {
          sendPlaylistBroadcast(loaded, "com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.broadcast.PLAYLIST_LOADED", filename);
          return;
        }
      	// Reports why no playlist came back through the status that loadPlaylist set, such as
      	// STALE, NOT_FOUND or ERROR_LOADING.
      	Intent notLoaded = new Intent();
      	notLoaded.setAction("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
      	notLoaded.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", this.status.name());
      	notLoaded.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME"));
      	
      	this.broadcastManager.sendBroadcast(notLoaded);
        return;
      }
    }
    Playlist expanded;
    if ("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist source = sharedPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String playlistId = source.id;
        // The ids default to 0, so callers of EXPAND must supply all four for the getStringArray
        // calls below to find arrays.
        int filesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
        // A filename of null passes this test; savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else
        {
          Resources resources;
          if ((source != null) && ((resources = getResources()) != null))
          {
            // The expander takes the source's id and name, and the metadata below is copied from
            // the source before expanding.
            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.author = source.author;
              expander.artwork = source.artwork;
              expander.description = source.description;
              expander.genre = source.genre;
              expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // a cancel that arrived while expanding wins over the result
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // Order matters: AudioService is told first, then sendPlaylistBroadcast makes the
          // expanded playlist the shared one, and only then is it saved.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          sendPlaylistBroadcast(expanded, "com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null);
          if (saveAfterExpanding) {
            savePlaylist(expanded, saveFilename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        
      }
    }
    else
    {
      if ("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is currently shared; if none has been set, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  /**
   * The shared playlist is replaced before sending, so a receiver that calls getSharedPlaylist
   * gets this playlist; a null playlist sends nothing.
   */
  private void sendPlaylistBroadcast(Playlist playlist, String action, String filename)
  {
	  if (playlist != null)
	  {
	Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    sharedPlaylist = playlist;
    
    if (filename != null) {
      broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
    }
    broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    this.broadcastManager.sendBroadcast(broadcastIntent);
	  }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches work already
    // running on the worker; super then queues the CANCEL intent, which onHandleIntent ignores.
    if ((intent != null) && ("com.valvoria.neffex.Audioplayer_1581750157_1a1492fbc5.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf leads to onDestroy, which repeats the cancel for any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
