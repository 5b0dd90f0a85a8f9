/*
 * Runs playlist load, expand, save and cancel requests on one background worker thread and reports
 * each outcome to the rest of the app as a local broadcast. Each request's progress goes into the
 * status field and, through setStatus, into a private shared-preferences file, so that readStatus
 * and the isLoading, isSaving and isExpanding checks can read it from other components. A load
 * reads a stored playlist file, checks its age, registers the result with AudioService and keeps
 * it in the static loadedPlaylist. An expand builds a new playlist from that loaded one using
 * string-array resources and may then save it. A cancel is caught in onStartCommand, which sets a
 * flag and marks the in-flight file or expander so that the handler reports CANCELLED_* instead of
 * a result.
 */
package com.zenmevik.yehrishtakehlatahai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist management actions
 * (loading, expanding, saving and cancelling).
 */
public class Audio568680_PlaylistManager extends IntentService {

  /**
   * Contains the currently loaded playlist (if any).
   */
  private static Playlist loadedPlaylist;

  /**
   * The current status of this class. Every change is also stored in the shared preferences.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  /**
   * A file used for reading/writing the playlist to {@link #savePlaylist(Playlist, String) device's
   * internal storage}.
   */
  private volatile Playlist.PlaylistFile playlistFile;

  /**
   * A task used for expanding an existing playlist.
   */
  private volatile Playlist.Expander playlistExpander;

  /**
   * A flag indicating whether asynchronous loading/expanding was cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Local broadcast manager.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an intent which loads the given playlist file regardless of its age.
   */
  static Intent createLoadIntent(Context context, String filename){
    final Intent intent = new Intent("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.LOAD", null,
        context, Audio568680_PlaylistManager.class);
    intent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME", filename);
    // Stored as a long so that getLongExtra in onHandleIntent reads it rather than falling back to
    // its 24-hour default; the 0 then reaches loadPlaylist, whose maxAgeMillisecs <= 0 test
    // accepts any age.
    intent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Creates the service with a named worker thread.
   */
  public Audio568680_PlaylistManager() {
    super("Audio568680_PlaylistManager");
  }

  /**
   * Keeps the PlaylistFile in a field so that onStartCommand and onDestroy can mark it cancelled
   * mid-load. Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at
   * LOADING when the file ends busy or INVALID.
   */
  private Playlist loadPlaylist(String filename, final long maxAgeMillisecs){
    playlistFile = new Playlist.PlaylistFile();
    if(playlistFile != null){
      try{
        // Taken before the read, so age runs from the file's timestamp to the start of loading.
        final long loadStartedAt = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if(!playlistFile.isBusy() && playlistFile.state != Playlist.PlaylistFile.State.INVALID){
          final long age = loadStartedAt - playlistFile.timestamp;
          // Example: with the default limit of 86,400,000 ms and a file stamped 90,000,000 ms
          // before loadStartedAt, age exceeds the limit and status becomes STALE. A negative age,
          // from a timestamp later than the start, is also rejected.
          if(maxAgeMillisecs <= 0 || (0 <= age && age <= maxAgeMillisecs)){
            final Playlist playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistManagerStatus.FRESH);
            // Registration happens here, before onHandleIntent checks for cancellation, and
            // loadedPlaylist is only set by the caller after that check.
            AudioService.register(playlist);
            return playlist;
          }
          else {
            setStatus(PlaylistManagerStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException fnfe){
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch(IOException ioe){
        ioe.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Both isLoading and isSaving also return true during EXPANDING. All three read the last
   * committed status from preferences rather than the instance field.
   */
  static boolean isLoading(ContextWrapper context){
    final PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context){
    final PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context){
    final PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * @param context the application context
   * @return the status of this playlist manager as stored in the shared preferences
   */
  static PlaylistManagerStatus readStatus(ContextWrapper context){
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    final SharedPreferences sharedPreferences =
        context.getSharedPreferences("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager", Context.MODE_PRIVATE);
    if(sharedPreferences != null && sharedPreferences.contains("STATUS")){
      // Values are written only by setStatus using name(), so valueOf round-trips them; a string
      // that is not a constant name would make valueOf throw IllegalArgumentException.
      status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * @return the common prefix of all actions that can be sent to this service
   */
  public static String getActionPrefix(){
    // Every action and broadcast string in this class starts with this prefix; the extra keys use
    // a different prefix and do not.
    return "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.";
  }

  /**
   * Sets the currently loaded playlist.
   * @param playlist the playlist that is to be loaded
   */
  static void setLoadedPlaylist(Playlist playlist){
    // The field is static, so it is shared by every instance and caller in the process;
    // onHandleIntent overwrites it after each successful load or expand.
    loadedPlaylist = playlist;
  }

  /**
   * @return the currently loaded playlist, if any, otherwise null.
   */
  static Playlist getLoadedPlaylist(){
    return loadedPlaylist;
  }

  /**
   * Writes to app-private internal storage, replacing any existing file of that name. Success ends
   * in SAVED plus a PLAYLIST_SAVED broadcast; a null playlist, null or empty filename, or any
   * IOException ends in ERROR_SAVING plus an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null &&  !"".equals(filename)){
      setStatus(PlaylistManagerStatus.SAVING);
      // Replaces the load's PlaylistFile in the field, so a cancel now marks this one; onDestroy
      // leaves it alone while status is SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if(playlistFile == null){
        return;
      }
      try{
        playlistFile.state = Playlist.PlaylistFile.State.SAVING;
        DataOutputStream stream = null;
        try {
          // The finally block flushes and closes the stream on both success and failure, and closes
          // it even when the flush fails. If flush or close throws, that IOException replaces any
          // earlier one and ends in ERROR_SAVING.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          playlistFile.write(stream);
          playlistFile.state = Playlist.PlaylistFile.State.SAVED;
        }
        catch(IOException ioe){
          // Marks the file unusable before rethrowing, which skips the success steps and lands in
          // the outer catch.
          playlistFile.state = Playlist.PlaylistFile.State.INVALID;
          throw ioe;
        }
        finally {
          if(stream != null){
            try {
              stream.flush();
            }
            finally {
              stream.close();
            }
          }
        }
        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistManagerStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch(IOException ioe){
        // Falls through to the ERROR_SAVING step below; the success path returns before it.
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Uses commit(), which writes synchronously, so readStatus elsewhere sees the new value once
   * this returns. The file name and "STATUS" key must stay identical to those in readStatus.
   */
  private void setStatus(PlaylistManagerStatus status){
    this.status = status;
    final SharedPreferences sharedPreferences =
        getSharedPreferences("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager", Context.MODE_PRIVATE);
    if(sharedPreferences != null) {
      final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
      if(preferencesEditor != null) {
        preferencesEditor.putString("STATUS", status.name());
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred, so callers set
   * the status first. Filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
      errorIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME", filename);
    if(playlistId != null)
      errorIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate(){
    super.onCreate();
    // Every broadcast in this class goes through this manager, which the framework sets up here
    // before any start command is delivered.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    // Marks an unfinished file CANCELLED unless a save is in progress, and cancels an expander
    // that has not finished.
    if(status != PlaylistManagerStatus.SAVING &&  playlistFile != null &&
        (playlistFile.state == Playlist.PlaylistFile.State.INITIALIZED ||
            playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if(playlistExpander != null &&
        (playlistExpander.state == Playlist.Expander.State.INITIALIZED ||
            playlistExpander.state == Playlist.Expander.State.EXPANDING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one queued intent at a time; each action first records its
    // in-progress status.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        final String filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        if(filename == null || "".equals(filename)){
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel overrides even a successful load. Since cancelled is only ever set to true,
        // every later LOAD or EXPAND handled by the same instance is also reported as cancelled.
        if(cancelled || (playlistFile != null && playlistFile.isBusy()) || (playlistExpander != null && playlistExpander.isRunning())) {
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if(playlist != null){
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        else {
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the file ended INVALID
          // without an exception.
          notLoadedIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.STATUS", status.name());
          notLoadedIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      else if("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.EXPAND".equals(action)){
        setStatus(PlaylistManagerStatus.EXPANDING);
        // A local copy, so a concurrent setLoadedPlaylist cannot change the source during
        // expansion.
        final Playlist playlistToExpand = loadedPlaylist;
        if(playlistToExpand != null){
          final String playlistId = playlistToExpand.id;
          // The intent must supply all four ids; 0 names no resource, and getStringArray then
          // throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId =
              intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId =
              intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) &&
                  intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          if(cancelled){
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          }
          else if(playlistToExpand != null){
            final Resources resources = getResources();
            if(resources != null){
              // Kept in a field so that onStartCommand and onDestroy can cancel it; the source's
              // creation time, directory, base path and fallback locale are copied over so the
              // result keeps them.
              playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.locale);
              if(playlistExpander != null){
                final String[] fileNames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.createdAt = playlistToExpand.createdAt;
                playlistExpander.directory = playlistToExpand.directory;
                playlistExpander.basePath = playlistToExpand.basePath;
                playlistExpander.fallbackLocale = playlistToExpand.fallbackLocale;
                playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // An expander still running after expand returned is taken as cancelled, even if a
          // playlist was built.
          if(playlistExpander != null && playlistExpander.isRunning()){
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(playlist != null){
            setStatus(PlaylistManagerStatus.EXPANDED);
            // The expanded playlist takes the place of the pre-expansion one in AudioService, and
            // loadedPlaylist then points at it as well.
            AudioService.register(playlist);
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
            if(saveAfterExpanding){
              savePlaylist(playlist, filename);
            }
          }
          // A cancel before the start was reported above as CANCELLED_EXPANDING and is no error.
          else if(!cancelled){
            // Reached when getResources returned null or build produced null.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No playlist has been loaded, so the error carries neither filename nor id.
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.SAVE".equals(action)){
        // savePlaylist sets SAVING again itself; this saves whatever loadedPlaylist holds at this
        // moment.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is still busy with an earlier intent. The CANCEL intent is still passed to
    // super and later reaches onHandleIntent, which does nothing with it. stopSelf then asks the
    // service to stop, which leads to onDestroy.
    if(intent != null && "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if(playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if(playlistExpander != null){
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
