package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists. Responsibilities include:
 * <ul>
 * <li>Load a playlist
 * <li>Expand a playlist
 * <li>Save a playlist
 * <li>Cancel the current loading or expanding
 * </ul>
 * 
 * 
 */
public class Audio480486_PlaylistManager extends IntentService {

   /**
    * Action strings must match on both sending and receiving sides; changing them breaks existing
    * callers and receivers.
    */
   private static final String ACTION_LOAD = "com.cydevia.laguarmada.Audio480486.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.cydevia.laguarmada.Audio480486.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.cydevia.laguarmada.Audio480486.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.cydevia.laguarmada.Audio480486.PlaylistManager.action.CANCEL";

   private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_ERROR = "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.ERROR";

   /**
    * Extras use a different prefix from the actions, so the two sets cannot be derived from one
    * another.
    */
   private static final String EXTRA_FILENAME = "com.cydevia.laguarmada.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.laguarmada.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.cydevia.laguarmada.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.cydevia.laguarmada.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.cydevia.laguarmada.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.cydevia.laguarmada.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.laguarmada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.laguarmada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.laguarmada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Status is kept in shared preferences so other components can read it through readStatus
    * without binding to the service.
    */
   private static final String SHARED_PREFERENCES_FILE_NAME = "com.cydevia.laguarmada.Audio480486.PlaylistManager";
   private static final String PREFERENCES_KEY_STATUS = "STATUS";

   /**
    * Shared prefix of the action and broadcast strings, for receivers that filter by prefix.
    */
   public static String getActionPrefix() {
      return "com.cydevia.laguarmada.Audio480486.PlaylistManager.";
   }

   /**
    * Builds an {@link Intent} for {@link Audio480486_PlaylistManager} to load a specific file.
    * 
    * @param context
    *           the invoking context
    * @param filename
    *           the full path to the file to load
    * @return the configured {@link Intent}
    */
   static Intent buildLoadIntent( final Context context, final String filename ) {
      // The intent targets this class explicitly, so only this service handles it.
      final Intent intent = new Intent( ACTION_LOAD, null, context, Audio480486_PlaylistManager.class );
      intent.putExtra( EXTRA_FILENAME, filename );
      // A maximum age of 0 disables the staleness check
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

      // Callers must start a service with this intent; building it alone triggers nothing.
      return intent;
   }

   /**
    * Reads the most recent invocation result from shared preferences.
    * 
    * @param context
    *           the context
    * @return the invocation status
    */
   static PlaylistManagerStatus readStatus( final ContextWrapper context ) {
      // Default result
      PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

      // Status is read from storage, not from a running instance, so it survives after the service
      // stops.
      final SharedPreferences sharedPreferences = context.getSharedPreferences( SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );

      // If shared preferences exist
      if ( sharedPreferences != null ) {
         // If status exists
         // Get the status
         if ( sharedPreferences.contains( PREFERENCES_KEY_STATUS ) ) {
            // Maps the stored enum name back to its status
            result = PlaylistManagerStatus.valueOf( sharedPreferences.getString( PREFERENCES_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name() ) );
         }
      }

      // valueOf throws if the stored name is no longer a constant of the enum.
      return result;
   }

   /**
    * The current playlist.
    */
   private static Playlist currentPlaylist;

   /**
    * The broadcast manager.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * The playlist loader of this service invocation.
    */
   private volatile Playlist.Serializer playlistLoader;

   /**
    * The playlist expander of this service invocation.
    */
   private volatile Playlist.Expander playlistExpander;

   /**
    * The user's most recent request to cancel a service invocation.
    */
   private volatile boolean cancelled;

   /**
    * The latest invocation status. Initially = UNKNOWN.
    */
   private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

   /**
    * Constructor.
    */
   public Audio480486_PlaylistManager() {
      // IntentService handles intents one at a time on a single worker thread under this name.
      super( "Audio480486_PlaylistManager" );
   }


   /**
    * Loads the specified playlist.
    * 
    * @param filename
    *           the full path where the parent playlist is found
    * @param maxAge
    *           the playlist's maximum age
    * @return the playlist
    */
   private Playlist loadPlaylist( final String filename, final long maxAge ) {

      // Initially nothing is loaded
      Playlist result = null;

      // Builds a file loader
      this.playlistLoader = new Playlist.Serializer();

      // The preceding line always assigns a new object, so this check is always true.
      if ( this.playlistLoader != null ) {
         // Loading happens on the worker thread, while cancellation can set the loader state from
         // another thread.
         try {
            // Time to now
            final long now = System.currentTimeMillis();
            // Loads the playlist
            this.playlistLoader.load( this, filename );

            // If neither cancelled nor failed
            if ( !( this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.Serializer.State.FAILED ) ) {
               // Millisecs between now and the playlist's timestamp
               final long elapsedMilliSecs = now - playlistLoader.timestamp;

               // Records stale playlist
               if ( maxAge > 0 && ( elapsedMilliSecs < 0 || elapsedMilliSecs > maxAge ) ) {
                  // A negative elapsed time, meaning a timestamp in the future, also counts as
                  // stale.
                  setStatus( PlaylistManagerStatus.STALE );

                  // Returns no playlist
               }
               else {
                  // FRESH is recorded and the service notified only for a playlist that passed the
                  // age check.
                  result = new Playlist( playlistLoader, this );
                  setStatus( PlaylistManagerStatus.FRESH );

                  AudioService.onPlaylistLoaded( result );
               }
            }

            // Error: file not found
         }
         catch ( final FileNotFoundException invalidFilenameException ) {
            // FileNotFoundException must be caught before IOException, which it extends, or it
            // would be reported as a generic loading error.
            setStatus( PlaylistManagerStatus.NOT_FOUND );

            // Error: IO error
         }
         catch ( final IOException ioException ) {
            ioException.printStackTrace();
            setStatus( PlaylistManagerStatus.ERROR_LOADING );
         }
      }

      // Null on staleness, failure, cancellation or an exception; the status tells which.
      return result;
   }

   /**
    * Saves the specified playlist.
    * 
    * @param savePlaylist
    *           the playlist to save
    * @param filename
    *           the full path to wherein the playlist is to be saved
    */
   private void savePlaylist( final Playlist savePlaylist, final String filename ) {

      // Inclusively examines the input for problems
      if ( savePlaylist == null || filename == null || "".equals( filename ) ) {
         // Null or empty input fails at once without creating a serializer.
         setStatus( PlaylistManagerStatus.ERROR_SAVING );
         broadcastError( filename, null );

      }
      else {

         // SAVING is recorded before the serializer exists so onDestroy leaves the loader alone
         // during a save.
         setStatus( PlaylistManagerStatus.SAVING );
         // Replaces any loader from an earlier load in this instance.
         playlistLoader = new Playlist.Serializer( savePlaylist );

         // Checks if the playlist loader was not instantiated
         if ( playlistLoader == null ) {
            // Nothing is broadcast

         }
         else {
            try {
               // Any IOException ends in ERROR_SAVING plus an error broadcast with the filename.
               playlistLoader.save( this, filename );
               setStatus( PlaylistManagerStatus.SAVED );
               broadcastSaved( filename );

            }
            catch ( final IOException e ) {
               e.printStackTrace();
               setStatus( PlaylistManagerStatus.ERROR_SAVING );
               broadcastError( filename, null );
            }
         }
      }
   }

   /**
    * Set the status into the state.
    * 
    * @param status
    *           the status
    */
   private void setStatus( final PlaylistManagerStatus status ) {
      // Keeps the in-memory copy and the stored copy in step; every state change goes through
      // here.
      this.status = status;
      // Stores the enum name
      saveStatus( PREFERENCES_KEY_STATUS, status );
   }

   /**
    * Returns the current playlist.
    * 
    * @return the current playlist
    */
   static Playlist getCurrentPlaylist() {
      // Static, so the playlist outlives any one service instance but is lost when the process
      // ends.
      return currentPlaylist;
   }

   /**
    * Lets other components replace the playlist without going through the service.
    */
   static void setCurrentPlaylist(final Playlist playlist){
      currentPlaylist = playlist;         
   }
   
   /**
    * Indicates whether the playlist is expanding.
    * 
    * @param context
    *           the calling context
    * @return {@code true} if the current playlist is expanding; {@code false} otherwise
    */
   static boolean isExpanding( final ContextWrapper context ) {
      // Reads stored status, so a process killed mid-expansion can leave EXPANDING recorded.
      return readStatus( context ) == PlaylistManagerStatus.EXPANDING;
   }

   /**
    * Indicates whether the playlist is being loaded or expanding.
    * 
    * @param context
    *           the calling context
    * @return {@code true} if the current playlist is being loaded or expanding; {@code false}
    *         otherwise
    */
   static boolean isLoadingOrExpanding( final ContextWrapper context ) {
      // Reads status
      final PlaylistManagerStatus storedStatus = readStatus( context );

      // Reads the status once so both comparisons see the same value.
      return storedStatus == PlaylistManagerStatus.LOADING || storedStatus == PlaylistManagerStatus.EXPANDING;
   }

   /**
    * Indicates whether the playlist is being saved or expanding.
    * 
    * @param context
    *           the calling context
    * @return {@code true} if the current playlist is being saved or expanding; {@code false}
    *         otherwise
    */
   static boolean isSavingOrExpanding( final ContextWrapper context ) {
      // Reads status
      final PlaylistManagerStatus storedStatus = readStatus( context );

      // Reads the status once so both comparisons see the same value.
      return storedStatus == PlaylistManagerStatus.SAVING || storedStatus == PlaylistManagerStatus.EXPANDING;
   }

   /**
    * Broadcasts a saved event.
    * 
    * @param savedFilename
    *           the saved file name
    */
   private void broadcastSaved( final String savedFilename ) {
      // Sent through LocalBroadcastManager, so only receivers in this process see it.
      final Intent intent = new Intent();
      intent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( Audio480486_PlaylistManager.EXTRA_FILENAME, savedFilename );
      
      // Broadcasts the intent
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Saves the status into the preferences storage.
    * 
    * @param key
    *           the key to the sought value
    * @param status
    *           value associated with the sought value
    */
   private void saveStatus( final String key, final PlaylistManagerStatus status ) {
      // MODE_PRIVATE keeps the status file limited to this app.
      final SharedPreferences sharedPreferences = getSharedPreferences( SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );

      // If preferences exist
      if ( sharedPreferences != null ) {
         // Get its saver
         final SharedPreferences.Editor sharedSaver = sharedPreferences.edit();

         // If the preferences saver exists
         if ( sharedSaver != null ) {
            // Stores the enum name
            sharedSaver.putString( key, status.name() );
            // commit writes synchronously so a status read right after sees the new value.
            sharedSaver.commit();
         }
      }
   }

   /**
    * Broadcasts an error event.
    * 
    * @param failedFilename
    *           the failed file name
    * @param invalidPlaylistId
    *           the invalid playlist ID
    */
   private void broadcastError( final String failedFilename, final String invalidPlaylistId ) {
      // Error broadcasts always carry the current status name so receivers can tell which failure
      // occurred.
      final Intent intent = new Intent();
      intent.setAction( ACTION_BROADCAST_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Include the status name
      intent.putExtra( EXTRA_STATUS, status.name() );

      // Optionally add the failed file name
      if ( failedFilename != null ) {
         // Filename and playlist ID are optional; receivers must handle either being absent.
         intent.putExtra( EXTRA_FILENAME, failedFilename );
      }

      // Optionally add the invalid playlist ID
      if ( invalidPlaylistId != null ) {
         // Set only for expansion errors, which pass the parent playlist's ID.
         intent.putExtra( EXTRA_PLAYLIST_ID, invalidPlaylistId );
      }

      // Broadcasts the intent
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onCreate() {
      // The broadcast manager is created here, so no broadcast may be sent before onCreate.
      super.onCreate();

      /**
       * Service broadcast manager for sending internal broadcasts (e.g. the user interface).
       */
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }

   /**
    * Overrides the callback to cancel the current loading or expanding.
    * 
    * @param intent
    *           the request intent
    * @param flags
    *           additional information about the request
    * @param startId
    *           the request ID
    * @return the result of the superclass
    */
   @Override
   public int onStartCommand( final Intent intent, final int flags, final int startId ) {

      // Cancellation is handled on the calling thread here because onHandleIntent runs queued
      // intents one at a time and would reach it only after the current work.
      if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
         // The flag is volatile so the worker thread sees it without locking.
         this.cancelled = true;

         // Marking the loader CANCELLED lets an in-progress load notice and stop.
         if ( this.playlistLoader != null ) {
            this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
         }
         if ( this.playlistExpander != null ) {
            this.playlistExpander.cancel();
         }

         // Stops service and save resources
         stopSelf();

      }
      // The cancel intent is still queued; onHandleIntent then ignores it.
      return super.onStartCommand( intent, flags, startId );
   }

   /**
    * Cleans up ongoing processes.
    */
   @Override
   public void onDestroy() {

      // If not saving the playlist and a playlist loader exists
      if ( this.status != PlaylistManagerStatus.SAVING && playlistLoader != null ) {
         // If loading (or to be loaded) then mark the loader for cancellation
         if ( playlistLoader.state == Playlist.Serializer.State.PENDING || playlistLoader.state == Playlist.Serializer.State.RUNNING ) {
            // A save in progress is left running so the file is not abandoned partway.
            playlistLoader.state = Playlist.Serializer.State.CANCELLED;
         }
      }

      // The expander is cancelled only while pending or running.
      if ( this.playlistExpander != null ) {
         // If expanding (or to be expanded) then cancel the expander
         if ( this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING ) {
            // Stop current expanding
            this.playlistExpander.cancel();
         }
      }

      // The superclass stops the worker thread after cleanup.
      super.onDestroy();
   }

   /**
    * Handles this service's intent.
    * 
    * @param intent
    *           the request intent
    */
   @Override
   protected void onHandleIntent( final Intent intent ) {
      // If intent exists
      if ( intent != null ) {

         // Parses the intent
         final String action = intent.getAction();

         // Load a playlist
         if ( ACTION_LOAD.equals( action ) ) {
            // LOADING is recorded before validation so status readers see the request as soon as
            // work starts.
            setStatus( PlaylistManagerStatus.LOADING );

            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Without the extra, the maximum age defaults to one day (24 h x 60 min x 60 s x 1000
            // ms).
            final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L );

            // An empty or absent filename fails with ERROR_LOADING before any file access.
            if ( filename == null || "".equals( filename ) ) {
               setStatus( PlaylistManagerStatus.ERROR_LOADING );
               broadcastError( filename, null );

               // Attempt to load the playlist
            }
            else {
               // Runs synchronously on the worker thread and sets the status itself.
               final Playlist playlist = loadPlaylist( filename, maxAge );

               // If cancelation requested
               // Cancel the loading and provides the feedback
               if ( this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled() ) {
                  // Cancellation overrides any result, even a playlist that finished loading.
                  setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );

                  // Nothing was loaded
               }
               else if ( playlist == null ) {
                  // NOT_LOADED carries the status, such as STALE or NOT_FOUND, set during loading.
                  final Intent errorIntent = new Intent();
                  errorIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
                  errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  errorIntent.putExtra( EXTRA_STATUS, status.name() );
                  errorIntent.putExtra( EXTRA_FILENAME, filename );

                  broadcastManager.sendBroadcast(errorIntent);
                  
               }
               else {
                  // The playlist is known non-null here, so these checks always pass.
                  if(playlist != null){
                     // Indicate completion of loading
                     if ( playlist != null ) {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The current playlist changes only once loading succeeds and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                     }
                  }
               }
            }

            // Expand a playlist
         }
         else if ( ACTION_EXPAND.equals( action ) ) {
            // EXPANDING is recorded first so isExpanding reports true while the checks below run.
            setStatus( PlaylistManagerStatus.EXPANDING );

            // Gets the current playlist
            final Playlist playlist = currentPlaylist;
            // Expansion needs a previously loaded playlist; without one it fails without reading
            // resources.
            if ( playlist == null ) {
               setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
               broadcastError( null, null );
               return;
            }
            // Kept so error broadcasts can name the parent even if the current playlist changes.
            final String parentPlaylistId = playlist.id;

            // Missing resource IDs default to 0, which is not a valid resource ID.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

            final String playlistFilename = intent.getStringExtra( Audio480486_PlaylistManager.EXTRA_FILENAME );
            // An absent filename is null, not empty, so it passes this test when the save flag is
            // set.
            final boolean saveAfterExpanding = !"".equals( playlistFilename ) && intent.getBooleanExtra( Audio480486_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
            // Stays null when cancelled or resources are unavailable, which leads to a cancel or
            // error status below.
            Playlist result = null;
            
            // If cancelation requested
            if ( this.cancelled ) {
               setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
               broadcastError( null, parentPlaylistId );
            }
            else{
               // All four arrays come from app resources, not from the intent.
               final Resources resources = getResources();
               if (resources != null){                  
                  // Prepare the playlist expander for expansion
                  this.playlistExpander = new Playlist.Expander( playlist.id, playlist.title );

                  if ( this.playlistExpander != null ) {

                     // Expand the playlist
                     final String[] files = resources.getStringArray( filesResId );
                     // The four arrays are passed in the same order to addTracks.
                     final String[] titles = resources.getStringArray( titlesResId );
                     final String[] descriptions = resources.getStringArray( descriptionsResId );
                     final String[] types = resources.getStringArray( trackTypesResId );
                     // Copies the playlist's properties to the expander
                     this.playlistExpander.description = playlist.description;
                     this.playlistExpander.category = playlist.category;
                     this.playlistExpander.source = playlist.source;
                     this.playlistExpander.tags = playlist.tags;                     
                     this.playlistExpander.folder = playlist.folder;
                     // Expands the playlist
                     result = this.playlistExpander.addTracks( files, titles, descriptions, types ).build();
                  }
               }               
            }
            
            // A cancellation during expansion wins over a result that was built.
            if ( this.playlistExpander != null && this.playlistExpander.isCancelled() ) {
               setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
               broadcastError( null, parentPlaylistId );
            }
            else if ( result != null ) {
               // The service is notified with the parent playlist, not the expanded result.
               setStatus( PlaylistManagerStatus.EXPANDED );
               // Passes the expanded playlist's parent to AudioService
               AudioService.onPlaylistExpanded(playlist);
               // Optionally send a complete event
               if ( result != null ) {
                  // Indicate completion of expanding
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  // The expanded playlist replaces the parent as the current one.
                  currentPlaylist = result;
                  broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
               
                  // Broadcasts the expanded event
                  broadcastManager.sendBroadcast(broadcastIntent );
               
               }

               // Saving runs after the expanded broadcast and changes the status to SAVED or
               // ERROR_SAVING.
               if ( saveAfterExpanding ) {
                  savePlaylist( result, playlistFilename );
               }
               
            }
            else if ( !this.cancelled ) {
               // A null result without cancellation is reported as an expansion error.
               setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
               broadcastError( null, parentPlaylistId );
            }
           
            // Save current playlist
         }
         else if ( ACTION_SAVE.equals( action ) ) {
            // SAVING is recorded before savePlaylist, which records it again when input is valid.
            setStatus( PlaylistManagerStatus.SAVING );

            // Saves whichever playlist is current, loaded or expanded.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
               // A null playlist or empty filename ends in ERROR_SAVING inside savePlaylist.
               savePlaylist( playlist, filename );
            

            // Cancelling is handled in onStartCommand()
         }
         else if ( ACTION_CANCEL.equals( action ) ) {

         // Unknown action
         }
         else {
            // Ignore
         }
      }
   }
}
