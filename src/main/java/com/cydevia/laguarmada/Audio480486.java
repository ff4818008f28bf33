/*
 * An audio player screen that shows one playlist in a list, drives an AudioService for playback
 * and an AudioCacheService for downloads, and keeps its controls in step with both. The playlist
 * is either built at once from four resource arrays in onCreate or, when expandable, requested
 * from Audio480486_PlaylistManager, which answers through local broadcasts and hands the playlist
 * over through its static current-playlist slot. onStart binds both services and registers three
 * broadcast receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters, so the receivers only act between those two calls. Shuffle and repeat modes are
 * saved in shared preferences and pushed to both the activity's playlist and the service's
 * playlist. Context menu entries carry the track position as item id and the action as group id.
 * The permission flow keeps a pending type and position across dialogs, the system settings screen
 * and the permission result.
 */
package com.cydevia.laguarmada;

import android.Manifest;
import android.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener, item click listener and context menu listener;
 * updatePlaylistView passes this for all three roles when it creates the PlaylistAdapter.
 */
public class Audio480486 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Applies playback broadcasts from the audio service to the seek bar, time labels, title and
     * play/pause buttons. It is created and registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intentReceived) {
            String action = intentReceived.getAction();
            // Every action, errors included, is dropped unless the service exists, this activity
            // has a playlist and the service's playlist isSameAs it, so broadcasts about another
            // playlist leave this screen alone.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.cydevia.laguarmada.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intentReceived.getStringExtra("com.cydevia.laguarmada.extra.STATE");
                // The player type extra is read, but its value is not used.
                intentReceived.getIntExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not an
                // AudioService.State constant and NullPointerException when the state extra is
                // missing.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: show the service's now-playing text, show the
                    // pause button and reset the position display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, because isPlayingThisPlaylist was
                        // already checked at the top of onReceive.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the seekbar
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so the Stopped branch looks the view up
                            // again before resetting it.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder stays on screen after a stop.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration, position and title from the service
                        // and schedules progressUpdater while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current time label blinks while paused; the Preparing, Stopped and
                        // Playing branches call stopBlinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn, so rows that show per-track state
                // pick up the new state; playlistView is set in onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cydevia.laguarmada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and is applied to the seek
                    // bar, whose maximum refreshPlaybackUi sets from the service's duration.
                    int position = intentReceived.getIntExtra("com.cydevia.laguarmada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cydevia.laguarmada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intentReceived.getStringExtra("com.cydevia.laguarmada.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string. While the service is stopped,
                // any other text is replaced by an empty title unless the current title is the
                // no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Show the 'no track' string
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show 'now playing' text if we're stopped and the main title is not the 'no track' text.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cydevia.laguarmada.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cydevia.laguarmada.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String errorMessage = intentReceived.getStringExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intentReceived) {

        }
    }

    /**
     * Created and registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intentReceived) {
            String action = intentReceived.getAction();
            if ("com.cydevia.laguarmada.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cydevia.laguarmada.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylistFromCache,
     * expandPlaylist and savePlaylistToFile. The playlist itself comes from
     * Audio480486_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intentReceived) {
            String action = intentReceived.getAction();
            if ("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced below. With && binding
                // tighter than ||, it becomes false when there is no service, or when the service
                // holds a playlist that is not the same as the old one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Get the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null manager playlist leaves the screen unchanged.
                Playlist mgrPlaylist = Audio480486_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    // The modes read above come first from the saved preferences, so the loaded
                    // playlist takes the user's current shuffle and repeat modes rather than those
                    // stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist before the list view is updated, because
                    // updatePlaylistView may start a pending autoplay track.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the updated playlist.
                    savePlaylistToFile();
                    // The file is saved again with the modes just applied; the service is then
                    // given the playlist directly only when updateService held.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the time label blinking, so a paused
                    // service gets its blinking restarted here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The cached load failed, so the playlist is expanded from its sources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the file is not saved here, because
                // expandPlaylist asks the manager to save after expanding. The spinner is stopped
                // even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Get the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Audio480486_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // Stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra key uses the shorter PlaylistManager prefix, unlike the action
                // names.
                String statusName = intentReceived.getStringExtra("com.cydevia.laguarmada.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the manager sends a name that is not a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus ps = PlaylistManagerStatus.valueOf(statusName);
                    switch (ps) {
                        // Only an expand error stops the spinner; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable passes it this activity and the name of the
     * parent style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Reconciles the cache service's record of each playlist item with the files on storage and
     * with the audio service's playback. doInBackground walks the items off the main thread and
     * returns whether any record changed, and onPostExecute then redraws the list. The activity
     * field must be set before execute; cacheConnection starts the task and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio480486 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or no cache service, so nothing is redrawn.
            boolean listNeedsUpdating = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageMounted = false;
                // A read-only mount counts as mounted, so files already on storage are still
                // checked instead of being dropped from the cache record.
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                    storageMounted = true;
                // Wi-Fi only decides whether queued items start downloading below.
                boolean wifiConnected = ConnectivityChecker.isWifiConnected();
                boolean playingThisPlaylist = false;
                if (activity.audioService != null) {
                    AudioItem current = null;
                    // The current item comes from the service only while it plays this playlist;
                    // otherwise AudioItem.empty() is used, so isCurrent can only match through
                    // that item's uri.
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThisPlaylist)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // cancel(true) from onStop makes this loop stop at the next item; the
                        // partial result is not shown, since onPostExecute is not called for a
                        // cancelled AsyncTask.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The item's uri is the key for every cache call on it.
                            String key = item.uri;
                            boolean isCurrent = false;
                            // Items match when their normalized paths are equal ignoring case, so
                            // paths that differ only in letter case count as the current item.
                            if (current != null && item.uri != null && current.uri != null) {
                                String ipath = AudioItem.normalizePath(item.uri);
                                String cpath = AudioItem.normalizePath(current.uri);
                                isCurrent = ipath.equalsIgnoreCase(cpath);
                            }
                            // Items unknown to the cache skip the storage checks but can still get
                            // a playback state below.
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                // A pinned item stays pinned only while storage is mounted and its
                                // file exists at the cache path; otherwise the pin is removed.
                                if (ci.keep) { // Check if item is pinned (always downloaded).
                                    if (!storageMounted) { // if external storage is not mounted
                                        activity.audioCacheService.setItemKeep(key, false);
                                        listNeedsUpdating = true;
                                    } else {
                                        boolean pinnedItemExists = false;
                                        // An item with no file name has nothing to look for, so it
                                        // counts as missing.
                                        if (activity.audioCacheService != null &&
                                                ci.fileName != null && ci.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(key);
                                            if (new File(path).exists())
                                                pinnedItemExists = true;
                                        }
                                        if (!pinnedItemExists) { // if item is not in cache directory
                                            activity.audioCacheService.setItemKeep(key, false);
                                            listNeedsUpdating = true;
                                        }
                                    }
                                } else if (ci.state == CacheItem.State.DOWNLOADED) { // Is item in DOWNLOADED state?
                                    if (!storageMounted) { // if external storage is not mounted
                                        activity.audioCacheService.setItemState(key, CacheItem.State.NONE);
                                        listNeedsUpdating = true;
                                    } else {
                                        boolean downloadedItemExists = false;
                                        if (activity.audioCacheService != null &&
                                                ci.fileName != null && ci.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(key);
                                            if (new File(path).exists())
                                                downloadedItemExists = true;
                                        }
                                        if (downloadedItemExists) { // if downloaded item exists in cache directory
                                            activity.audioCacheService.setItemKeep(key, true);
                                        } else { // if downloaded item does not exist in cache directory
                                            activity.audioCacheService.setItemState(key, CacheItem.State.NONE);
                                        }
                                        listNeedsUpdating = true;
                                    }
                                }
                                // The state is read from ci as it was fetched above, after the
                                // storage checks.
                                CacheItem.State itemState = ci.state;
                                // Queued remote items that are not live streams start downloading
                                // only on Wi-Fi; on other networks they stay queued.
                                if (wifiConnected && (itemState == CacheItem.State.QUEUED)) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING) ||
                                        (itemState == CacheItem.State.STREAMING)) {
                                    // A PLAYING or STREAMING mark on an item the service is no
                                    // longer playing from this playlist is reset to STOPPED.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemState(key, CacheItem.State.STOPPED);
                                        listNeedsUpdating = true;
                                    }
                                }
                            }
                            // The current item's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise. This runs even for items the cache does not contain.
                            if (playingThisPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming())
                                            activity.audioCacheService.setItemState(key, CacheItem.State.STREAMING);
                                        else
                                            activity.audioCacheService.setItemState(key, CacheItem.State.PLAYING);
                                        listNeedsUpdating = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.State.PAUSED);
                                        listNeedsUpdating = true;
                                    }
                                }
                            }
                        }
                    }
                } else { // If activity.audioService == null
                    // Without an audio service only the storage and file checks run; downloads are
                    // not started and no playback states are set.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                if (ci.keep) { // Check if item is pinned (always downloaded).
                                    if (!storageMounted) { // if external storage is not mounted
                                        activity.audioCacheService.setItemKeep(key, false);
                                        listNeedsUpdating = true;
                                    } else {
                                        boolean pinnedItemExists = false;
                                        if (activity.audioCacheService != null &&
                                                ci.fileName != null && ci.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(key);
                                            if (new File(path).exists())
                                                pinnedItemExists = true;
                                        }
                                        if (!pinnedItemExists) { // if item is not in cache directory
                                            activity.audioCacheService.setItemKeep(key, false);
                                            listNeedsUpdating = true;
                                        }
                                    }
                                } else if (ci.state == CacheItem.State.DOWNLOADED) { // Is item in DOWNLOADED state?
                                    if (!storageMounted) { // if external storage is not mounted
                                        activity.audioCacheService.setItemState(key, CacheItem.State.NONE);
                                        listNeedsUpdating = true;
                                    } else {
                                        boolean downloadedItemExists = false;
                                        if (activity.audioCacheService != null &&
                                                ci.fileName != null && ci.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(key);
                                            if (new File(path).exists())
                                                downloadedItemExists = true;
                                        }
                                        if (downloadedItemExists) { // if downloaded item exists in cache directory
                                            activity.audioCacheService.setItemKeep(key, true);
                                        } else { // if downloaded item does not exist in cache directory
                                            activity.audioCacheService.setItemState(key, CacheItem.State.NONE);
                                        }
                                        listNeedsUpdating = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result and cast back in onPostExecute.
            return listNeedsUpdating;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A redraw is needed only when doInBackground changed at least one record and the task
            // was not cancelled.
            Boolean listNeedsUpdating = (Boolean) result;
            if (!isCancelled()) {
                if (listNeedsUpdating) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /*
    ** TRACK INFO
    */
    String trackInfoTitle;
    /**
     * Together with the other track info strings, these fields are filled by showTrackInfoDialog
     * or the track info listeners, read by onPrepareDialog, and saved and restored across
     * recreation under the keys used in onSaveInstanceState.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, saved while the dialog shows and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK button and cancel clear it, and onCreate uses it to
     * choose the cache age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; a non-null value is saved, so a recreated screen
     * counts as still fetching.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Callbacks compare their task with this field, so the result of a
     * cancelled or replaced task is dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this value makes onPrepareDialog skip the remote stream lookup and show only
     * the item's title; a lookup that returns a non-empty status clears it.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate asks SourceNames for a default; its name goes into the share text when no
     * track text is available.
     */
    int fallbackSourceId = -1;

    /**
     * Builds the share line as "title (album, artist, year)", leaving out empty parts and the
     * brackets when all three are empty. For example title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". Without a title the uri alone is used, and a null item
     * gives an empty base.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String base = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (album != null && album.length() > 0)
                hasAlbum = true;
            if (artist != null && artist.length() > 0)
                hasArtist = true;
            if (year != null && year.length() > 0)
                hasYear = true;
            base = audioItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                base += " (";
                if (hasAlbum) {
                    base += album;
                    if (hasArtist)
                        base += ", " + artist;
                    if (hasYear)
                        base += ", " + year;
                } else if (hasArtist) {
                    base += artist;
                    if (hasYear)
                        base += ", " + year;
                } else if (hasYear) {
                    base += year;
                }
                base += ")";
            }
            // Web links get their uri after the title so the shared text carries the address.
            if (audioItem.isWebLink()) {
                if (base.length() > 0)
                    base += " ";
                base += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            base = audioItem.uri;
        }

        // The base text is the format argument of the listening_to string resource.
        base = getString(R.string.listening_to, base);
        return base;
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification sound and alarm, the same values as the context
     * menu groups and the onRequestPermissionsResult cases. The pending type and position are
     * stored first because a permission result arrives later, and onRequestPermissionsResult takes
     * the track from pendingItemPosition.
     */
    private final void ensureStoragePermissionThenSet(int type, int itemPosition) {
        pendingPermissionRequest = type;
        pendingItemPosition = itemPosition;
        // The type is also the permission request code, which is how onRequestPermissionsResult
        // picks the ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, OK requests the permission with the pending type as
                // request code, while Cancel or dismissing clears the pending values so a later
                // result cannot act on them.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio480486.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so no callback follows and the pending values are
            // cleared here once the service has been started.
            switch (type) {
                case 1:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * onCreate passes 0 while track info is shown or being fetched and one day otherwise;
     * onRestart passes one day.
     */
    private final void loadPlaylistFromCache(long maxAgeMillis) {
        // Ask the playlist manager to load the playlist from its disk cache. If that fails, it replies with a
        // "not loaded" broadcast and the playlist is expanded instead.
        Intent intent = new Intent("com.cydevia.laguarmada.Audio480486.PlaylistManager.action.LOAD",
                null, this, Audio480486_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistToFile, so load, expand and
        // save work on one file.
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.FILENAME", "Audio480486_playlist.json");
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the track-info request: its task and item are let go.
     */
    static void stopTrackInfoRequest(Audio480486 audio) {
        // Only lets go of the task and item; the task itself is not cancelled.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Called from task callbacks and fallback paths. The request state is cleared at once, and the
     * dialog work is posted to the main-thread handler, where the progress dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamStatus icyStatus) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String text = "";
                    // Compared by reference with StreamStatus.empty(), as everywhere else in this
                    // class; only a non-empty status fills the stream section.
                    if (icyStatus != null && icyStatus != StreamStatus.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the item title after a blank
                        // line, using the platform line separator.
                        if (icyStatus.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + nl + nl + icyStatus.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // A nonzero status selects the online text; the lines that follow add
                        // listener counts, peak, maximum and bitrate.
                        text = Audio480486.this.getString(icyStatus.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        text += nl;
                        text += Audio480486.this.getString(R.string.metadata_current_listeners,
                                icyStatus.currentListeners, icyStatus.uniqueListeners);
                        text += nl;
                        text += Audio480486.this.getString(R.string.metadata_peak_listeners,
                                icyStatus.peakListeners);
                        text += nl;
                        text += Audio480486.this.getString(R.string.metadata_max_listeners,
                                icyStatus.maxListeners);
                        text += nl;
                        text += Audio480486.this.getString(R.string.metadata_bitrate,
                                icyStatus.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // For an empty status this stays empty, so onPrepareDialog hides the stream
                    // section.
                    trackInfoShoutcast = text;

                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // show; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    Audio480486.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist shuffle mode.
     *
     * @param mode    The new playlist mode to set.
     * @param message An optional message to display in a Toast.
     *                If this is null then no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist and the service's playlist both get the mode; the service copy
        // takes the activity's shuffle order when possible, so both walk the tracks in the same
        // order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist splist = null;
        if (audioService != null) {
            splist = audioService.getPlaylist();
        }
        if (splist != null) {
            splist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newShuffleSet = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The order is copied when the service playlist has no items or the same item
                    // count. For example, a local order of 10 entries is copied to a service list
                    // of 10 items, but a list of 12 shuffles itself instead.
                    if (splist.items == null ||
                            splist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == splist.items.size()) {
                        // The order is copied into a new list, so a later shuffle of one playlist
                        // does not change the other's order.
                        splist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        newShuffleSet = true;
                    }
                }
                if (!newShuffleSet)
                    splist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist, so the choice
        // outlasts this screen.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * SHUFFLE only recolors the button with the primary color and keeps the current drawable; the
     * other modes reset the drawable and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Choose the correct playlist mode indicator image.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service, the activity's playlist, the indicator and the REPEAT_MODE preference are
     * updated; getRepeatMode reads that preference first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ALL_TRACKS the plain icon in the
     * primary color, and ONE_TRACK the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Choose the correct repeat mode indicator image.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, onClickListener).
                        setNegativeButton(android.R.string.cancel, onClickListener).
                        setOnCancelListener(onCancelListener).
                        create();
        dialog.show();
    }

    /*
    ** PERMISSIONS
    */
    private int pendingPermissionRequest = -1; // Permission request type
    /**
     * -1 means nothing is pending; otherwise it is the playlist position waiting for a permission.
     */
    private int pendingItemPosition = -1;

    /**
     * The pause button shows only when playback is requested and the service holds this playlist;
     * in every other case the play button shows. Both buttons are looked up again when null.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean fullyStarted = startPlaying;
        if (fullyStarted) {
            if (isPlayingThisPlaylist()) {
                fullyStarted = true;
            } else {
                fullyStarted = false;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (fullyStarted)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (fullyStarted)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri gives false, so no remote lookup runs; any other uri is checked only against
     * lastBadHtml, which is null on a fresh screen.
     */
    private boolean differsFromLastBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system screen for writing settings for this app's package; its result reaches
     * onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS, which continues to the storage
     * permission step with the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingPermissionRequest = type;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cydevia.laguarmada"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /*
    ** USER INTERFACE
    */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set in onCreate and used without null checks by most methods that redraw the list.
     */
    protected RecyclerView playlistView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * then starts it, and it is kept in the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created with the activity on the main thread, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * UI colors.
     */
    private int primaryColor = 0xdfffffff; // primary text and icons.
    /**
     * Starting colors only; applyToolbarColors replaces both from the toolbar theme or from the
     * swatch.
     */
    private int secondaryColor = 0xdfffffff; // shuffle and repeat indicators.

    /**
     * The label is looked up on first use; when the layout lacks it, the text is dropped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means the primary color is taken from the toolbar theme's text color; if the
     * theme attribute is missing, the previous primary color stays.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int textColor = ThemeAttributes.getTextColor(this, toolbarThemeResId);
                primaryColor = ThemeAttributes.primaryTextColor(textColor);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color equals the primary color unless the toolbar theme is found, in which
        // case it is derived from the theme's text color and the primary color.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int textColor = ThemeAttributes.getTextColor(this, toolbarThemeResId);
            this.secondaryColor = ThemeAttributes.secondaryTextColor(textColor, this.primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and phone
     * hardware for the ringtone type only. Each failure shows a toast and stops; otherwise the
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int itemPosition, int ringtoneType) {
        // Create an intent to set the given track as the current ringtone.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            boolean inRange = playlist.isValidIndex(itemPosition);
            AudioItem item = null;
            if (inRange)
                item = playlist.getItem(itemPosition);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds may be set on devices without telephony; only the
                // ringtone type is refused.
                boolean canSetAsRingtone = hasPhoneHardware();
                if (!canSetAsRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cydevia.laguarmada.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cydevia.laguarmada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cydevia.laguarmada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /*
    ** AUDIO SERVICE
    */
    private AudioService audioService;
    /**
     * Is the service bound?
     */
    private boolean serviceBound = false;
    /**
     * Is the service in the process of binding?
     */
    private boolean serviceBindingInProgress = false;
    /**
     * The playlist used by this activity.
     */
    private Playlist playlist;
    /**
     * BroadCastReceiver for messages from Audio Service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Instance of the AudioCacheService, used for caching tracks.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache connection comes up and cleared on disconnect or unbind; onStart binds
     * only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * BroadCastReceiver for messages from SetRingtone Service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * BroadCastReceiver for messages from Playlist Manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Used to register the broadcast receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Service connection for Audio Service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, read through serviceRef.get().
            ServiceBinder binder = (ServiceBinder) service;
            // Get a reference to AudioService (so we can call methods on it).
            audioService = (AudioService) binder.serviceRef.get();
            // We will unbind when the Activity is stopped.
            serviceBound = true;

            // Refresh the UI to reflect current service state.
            refreshPlaybackUi();

            // Start blinking the time label if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity takes the service's object so both share current index and state. A service
            // with no playlist or an empty one is given this playlist, and a different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist splist = audioService.getPlaylist();
                if (splist != null && splist.size() != 0) {
                    // If the playlist used by the service is the same as the playlist being displayed
                    // by the activity, use the service's one.
                    if (playlist.isSameAs(splist)) {
                        playlist = splist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(splist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // A track from the launch intent wins over a pending autoplay of the first track;
                // both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing the first track in the playlist.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle mode indicator.
            updateShuffleIndicator(getShuffleMode());
            // Update the repeat mode indicator.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * service connection for AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection, here for the cache service.
            ServiceBinder binder = (ServiceBinder) service;
            // Get a reference to AudioCacheService (so we can call methods on it).
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // We will unbind when the Activity is stopped.
            cacheServiceBound = true;

            // Select the shared cache file, saving the currently selected one first.
            // All players share one cache file. The file in use is registered and saved before
            // switching, so its entries are not lost.
            String fname = "audio_cache.dat";
            if (fname.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    // When another file is current it is registered and saved before the shared
                    // file is selected; with no current file, or no map loaded yet, the shared
                    // file is selected directly, with different flags.
                    if (!fname.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() > 0) {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFileName, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.selectCache(fname, false);
                        } else {
                            audioCacheService.selectCache(fname, true);
                        }
                    }
                } else {
                    audioCacheService.selectCache(fname, false);
                }
            }

            // Merge the old per-player cache file into the selected one and delete it.
            // An older per-player cache file, if present, is merged into the shared one and
            // deleted by the loader service.
            String fname_old = "Audio480486_cache.dat";
            // The old per-player file is handed to AudioCacheLoader only when it is not known to
            // be missing and is not already the current file.
            if (fname_old.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, fname_old)
                    && !fname_old.equals(audioCacheService.currentFileName)) {
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cydevia.laguarmada.extra.FILENAME", "Audio480486_cache.dat");
                loaderIntent.putExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }

            // Bring the cache's record of this playlist in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // A new sync task is started on every connection; it must get the activity before
            // execute.
            cacheTask.activity = Audio480486.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference itself is kept after disconnect.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    private CacheSyncTask cacheTask;
    /**
     * If this is >= 0, the track to start playing once the service is bound.
     */
    private int autoPlayTrack = -1;
    /**
     * Do we have a pending start play request?
     */
    private boolean autoPlayPending;
    /**
     * Is the playlist expandable?
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during recreation and reset in onPause.
     */
    private boolean configChanging;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480486_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is checked by name for the material style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and starts it at the current index; pause and
        // stop send the service's actions. Previous and next go to the service only while it plays
        // this playlist, otherwise they move the local cursor.
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the service to play the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    // Start the service.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Track 0 is used when there is no playlist.
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.cydevia.laguarmada.extra.TRACK_INDEX", currentTrack);
                    // Player type 0 matches the one sent when binding in onStart.
                    intent.putExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio480486");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                RecyclerView.Adapter adapter;
                // isPlayingThisPlaylist already ensures audioService is not null here.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback of this playlist, only the cursor moves and the rows are
                    // redrawn; nothing starts playing.
                    playlist.moveToPrevious();
                    adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Cannot go to the previous track because there is no playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.Trigger.MANUAL);
                    adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Cannot go to the next track because there is no playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so the toggle switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items added with id -1 go to the base class untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item id is the playlist position given in onCreateItemContextMenu; opening the
        // progress dialog makes onPrepareDialog start the fetch for trackInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first and the storage permission
                    // second; without the first, the settings screen is opened and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An empty text falls back to the listening_to string with the default
                            // source name.
                            String currentItem = buildNowPlayingText(audioItem);
                            if (currentItem.length() == 0)
                                currentItem = getString(R.string.listening_to,
                                        SourceNames.getSourceName(this, fallbackSourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a play intent for this track is wrapped in a PendingIntent and
            // given to the cache service, which fires it when it autoplays after the download. A
            // PendingIntent for reloading the playlist from its file goes along inside it.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two are not matched as one by the system.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cydevia.laguarmada.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cydevia.laguarmada.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cydevia.laguarmada.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cydevia.laguarmada.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio480486_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cydevia.laguarmada.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio480486_PlaylistManager.buildLoadIntent(this,
                                "Audio480486_playlist.json");
                        playIntent.putExtra("com.cydevia.laguarmada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Without a bound cache service, the download is started by
                                // intent, with the same autoplay PendingIntent as an extra.
                                Intent downloadIntent = new Intent("com.cydevia.laguarmada.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydevia.laguarmada.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio480486");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.cydevia.laguarmada.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cydevia.laguarmada.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // A cancel is sent only while the item is queued or downloading; the request
                    // carries the uri, the current time and the current cache file name.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.State state = audioCacheService.cacheMap.getItemState(uri);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.cydevia.laguarmada.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cydevia.laguarmada.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.cydevia.laguarmada.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Playing a cached copy and playing the stream both start the item through
            // playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio480486");
                break;
            // Pause and stop act only when this item is the current track of the playlist the
            // service holds.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current item, the playback seeks to 0 and the stored position is
            // zeroed; for any other item only the stored cache position is zeroed. Rows are
            // redrawn when either happened.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service, the delete is started by intent instead.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.cydevia.laguarmada.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cydevia.laguarmada.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores track info and title from saved state, takes the
     * autoplay track from a fresh launch intent, and then either requests the playlist from the
     * manager or builds it from resources. When the manager is already busy, only the spinner
     * reflects it and the playlist arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Broadcast registration waits for onStart; only the manager instance is taken here.
        setToolbarTitle(R.string.Audio480486_activity_title);

        // The music controls are inflated from a ViewStub.
        // The controls are inflated from a stub. If inflation returns nothing, the stub is hidden.
        ViewStub vstub = findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as inflated id, the inflated controls keep the id from their own
            // layout.
            vstub.setInflatedId(View.NO_ID);
            View mainView = vstub.inflate();

            if (mainView == null)
                vstub.setVisibility(View.GONE);
        }

        // Set the click listeners.
        if (playButton == null) {
            // Buttons are looked up once here and given this activity as click listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Set up the RecyclerView
        playlistView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Kept when already set, so the default source is looked up only once.
        if (fallbackSourceId == -1)
            fallbackSourceId = SourceNames.getDefaultSourceId(this);

        // Are we showing or fetching track info?
        boolean getTrackInfo;
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info is being shown or fetched if the dialog was showing or an item was still
            // being fetched.
            showingTrackInfo = getTrackInfo;
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before any service is bound.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null)
                setTrackTitle(currentTitle);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        Intent actIntent = getIntent();
        // A recreated screen has already acted on its launch intent's track.
        if (actIntent != null && savedInstanceState == null) {
            // A recreated screen has already acted on its launch intent, so the autoplay track is
            // read only on a fresh launch; -1 means none.
            autoPlayTrack = actIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            actIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the playlist kind is decided now.
        if (!Audio480486_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh action. While track info is shown or
                // fetched, 0 is passed as maximum age.
                needRefreshAction = true;
                // Don't let the cached playlist expire while track info is shown or fetched.
                loadPlaylistFromCache(!showingTrackInfo && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            // Else, build the playlist from the resource arrays.
            else {
                // The resource playlist path matches the one expandPlaylist builds.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio480486/playlist_911295_804629_480486";
                builder.state = Playlist.Builder.State.BUILDING;

                // Get the app resources.
                Resources res = getResources();
                // Load the arrays from XML.
                String[] paths = res.getStringArray(R.array.Audio480486_track_files);
                String[] titles = res.getStringArray(R.array.Audio480486_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio480486_track_descriptions);
                String[] typeStrings = res.getStringArray(R.array.Audio480486_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.BUILDING;
                boolean cancelled = false;
                // The arrays must be non-null and must be the same length!
                if (paths != null && titles != null && descriptions != null && typeStrings != null
                        && paths.length == titles.length
                        && paths.length == descriptions.length
                        && paths.length == typeStrings.length) {
                    // Items are built only when all four arrays exist and have the same length;
                    // otherwise items stay null and an empty playlist is still marked built. For
                    // example, 5 files with 4 titles give no items.
                    builder.items = new ArrayList<>(paths.length);
                    int cnt = paths.length;
                    // Create and add the items.
                    for (int i = 0; i < cnt; ++i) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String path = paths[i];
                        // Enum.valueOf throws IllegalArgumentException for a type string that is
                        // not an AudioItem.Type constant.
                        AudioItem.Type type = AudioItem.Type.valueOf(typeStrings[i]);
                        AudioItem.Builder audioBuilder = new AudioItem.Builder();
                        audioBuilder.uri = path;
                        audioBuilder.title = titles[i];
                        audioBuilder.description = descriptions[i];
                        audioBuilder.type = type;
                        AudioItem audioItem = audioBuilder.build();
                        builder.items.add(audioItem);
                    }
                }
                // The creation time and BUILT state are set only if the loop was not cancelled.
                if (!cancelled) {
                    builder.creationTime = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.BUILT;
                }

                // Set the playlist type.
                builder.type = Playlist.Type.AUTOMATIC;
                // Restore shuffle and repeat from SharedPreferences.
                builder.shuffleMode = getShuffleMode();
                // Modes come from the saved preferences; the id is the activity class name, the
                // same id expandPlaylist gives its rules.
                builder.repeatMode = getRepeatMode();
                // Get the name of the activity to use as the ID.
                builder.id = getClass().getName();
                // Build the playlist!
                playlist = builder.build();

                // Display the playlist in the view.
                updatePlaylistView();
            }
        } else {
            // The manager is busy: a fresh launch recomputes the expandable flag, while a
            // recreated screen keeps its restored flags. The playlist comes later through the
            // receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio480486_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBannerLayout = this.findViewById(R.id.contentAdLayout);
        AdBanner.show(this, adBannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored rotation of the default display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize colors.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share action is always shown with its icon when enabled, and removed from the menu
        // otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.show(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once and reused; onPrepareDialog fills them each time they
        // are shown, and removeDialog makes the next show create them anew.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and discards the dialog;
                // with no task running, cancel only dismisses it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so a recreated screen does not reopen
                // the dialog.
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each of the five sections is shown with its heading and divider only when its
                // text is non-empty, and hidden entirely otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = "";
                        // A missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section holds the status lines built in showTrackInfoDialog.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // showTrackInfoDialog resets the offset to 0 for a new dialog, and
                                // a restored screen uses its saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams get a remote status lookup unless their uri equals lastBadHtml,
                // assets are read from the opened file descriptor, and all other items are fetched
                // over HTTP. Each callback acts only if its task is still trackInfoTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, skips the lookup and shows
                        // the dialog with the title only.
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.TrackInfoTaskRunnable onRemoteInfo = new TrackInfoTask.TrackInfoTaskRunnable() {
                                @Override
                                public final void run(TrackInfoTask task) {
                                    // A task that was cancelled or replaced reaches this callback
                                    // with task unequal to trackInfoTask, and its result is
                                    // dropped.
                                    if (task == trackInfoTask) {
                                        showTrackInfoDialog(item, task.getStreamStatus());
                                        // A non-empty status clears lastBadHtml.
                                        if (task.getStreamStatus() != StreamStatus.empty())
                                            lastBadHtml = null;
                                    }
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                }
                            };
                            // Stream status async task
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(onRemoteInfo, new Audio480486_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // fall back to reporting the current item title
                            showTrackInfoDialog(item, StreamStatus.empty());
                        }
                        break;
                    }
                    trackInfoItem = item;
                    TrackInfoTask.TrackInfoTaskRunnable onInfo = new TrackInfoTask.TrackInfoTaskRunnable() {
                        @Override
                        public final void run(TrackInfoTask task) {
                            if (task == trackInfoTask) {
                                // Three outcomes: parsed info goes to the track info listener, a
                                // failure is reported, and a task with neither shows the item's
                                // own details.
                                if (task.getTrackInfo() != null)
                                    new Audio480486_TrackInfoListener(Audio480486.this, item).onTrackInfo(task.getTrackInfo());
                                else if (task.hasFailed())
                                    new Audio480486_ReportTrackInfoFailure(Audio480486.this).run();
                                else
                                    new Audio480486_ShowItemInfo(Audio480486.this, item).run();
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };
                    if (item.isAsset()) {
                        // Asset track info async task
                        AssetTrackInfoTask task = new AssetTrackInfoTask(onInfo);
                        // The field is set before execute, so the callback's identity check
                        // matches this task.
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String path = playlist.folder;
                            // The asset path is the playlist folder, a slash and the uri, or the
                            // uri alone when the folder is empty; for example folder "music" and
                            // uri "a.mp3" give "music/a.mp3".
                            String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // HTTP track info async task
                    HttpTrackInfoTask task = new HttpTrackInfoTask(onInfo);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Without an item the progress dialog is removed in a posted task, so the
                    // removal happens after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio480486.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked shuffle and repeat entries are set from the
        // current modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type from ensureStoragePermissionThenSet; a grant starts
        // the ringtone service for the stored position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after any result, including a denial or a code handled by the
        // base class.
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                // Coming back from the write-settings screen, the flow goes on to the storage step
                // only if writing is now allowed and both pending values are set; otherwise they
                // are cleared.
                if (canWriteSettings()) {
                    // User granted permission to write settings
                    if (pendingPermissionRequest != -1 &&
                            pendingItemPosition != -1) {
                        // ensureStoragePermissionThenSet stores the same pending values again
                        // before it asks.
                        ensureStoragePermissionThenSet(pendingPermissionRequest, pendingItemPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
            default: {

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries count as handled only when there is a playlist; shuffle entries leave
        // handled false, so the base class also gets them.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so restoreListScroll can return to it
            // when the new playlist is shown.
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio480486");
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.share) {
            String currentItem = "";
            // While the service is prepared, the share text comes from its now-playing text, with
            // a web link's uri appended; otherwise it is built from this playlist's current item.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    currentItem = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isWebLink()) {
                        if (currentItem.length() > 0)
                            currentItem += " ";
                        currentItem += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentItem = buildNowPlayingText(audioItem);
                }
            }
            // With no track text, the default source name is shared instead.
            if (currentItem.length() == 0)
                currentItem = getString(R.string.listening_to, SourceNames.getSourceName(this, fallbackSourceId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentItem);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Ignore/return on invalid position
        if (position < 0)
            return;

        // Negative positions return before this point; the position goes straight to playTrackAt.
        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio480486");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. Each entry's group id is the action handled in
        // onContextItemSelected, and its item id is the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for every valid item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions, each where its handler in onContextItemSelected acts. Without
                // a bound cache service only the downloads, which start it, are offered.
                AudioCacheMap map = audioCacheService != null ? audioCacheService.cacheMap : null;
                // Without a bound cache service the map is null, so only the two download entries
                // can appear among the cache actions.
                boolean cached = map != null && map.isCached(item.uri);
                // Download entries appear for remote items that are not live streams and not yet
                // cached.
                if (item.isRemote() && !item.type.isLiveStream() && !cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (map != null) {
                    CacheItem.State state = map.getItemState(item.uri);
                    // The item is current when the service holds this playlist and this position
                    // is its current index.
                    boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    if (cached)
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    if (item.isRemote() && !current)
                        menu.add(cached ? 15 : 14, position, 0,
                                cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play_stream);
                    // Group 15 plays a cached copy and group 14 the stream; both appear only for
                    // remote items that are not current. Pause needs the current item playing, and
                    // stop needs it prepared.
                    if (current && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (current && audioService.isPrepared())
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (current || (audioService != null && map.getItem(item.uri).position > 0))
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded here. The manager's stored status picks the step:
        // EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and other
        // statuses keep the current list.
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistManagerStatus status = Audio480486_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved each time the screen leaves
        // the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An item still being fetched is saved so onCreate counts as fetching.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView is only valid if showingTrackInfo is true
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it shows; otherwise the
            // last stored value is not written.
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
        // The title is saved under StatusText and shown again in onCreate.
        savedInstanceState.putString("StatusText", currentTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The streaming mode is re-read on each start, so a change made elsewhere applies when the
        // screen returns.
        streamingPreference = PodcastPreferences.getStreamingMode(this);
        // Bind to the AudioService
        if (!serviceBound && !serviceBindingInProgress) {
            // The in-progress flag keeps a second start from binding again before
            // onServiceConnected arrives.
            serviceBindingInProgress = true;
            // The bind intent carries player type 0, like the play requests.
            Intent serviceIntent = new Intent("com.cydevia.laguarmada.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Bind to the AudioCacheService
        if (!cacheServiceBound) {
            // The cache service is bound whenever its flag is false.
            bindService(new Intent("com.cydevia.laguarmada.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // Set up the broadcast receiver for AudioService.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when null, and onStop unregisters it
            // and sets it to null, so each is registered at most once between start and stop.
            IntentFilter audioIntentFilter = new IntentFilter("com.cydevia.laguarmada.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.cydevia.laguarmada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.cydevia.laguarmada.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.cydevia.laguarmada.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.cydevia.laguarmada.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the broadcast receiver
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        // Set up the broadcast receiver for the SetRingtone Service.
        if (setRingtoneReceiver == null) {
            // Ringtone service results arrive through the same local broadcast manager.
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguarmada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cydevia.laguarmada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Set up the broadcast receiver for Playlist Manager.
        if (playlistManagerReceiver == null) {
            // The manager's five reply actions share this one receiver.
            IntentFilter episodeIntentFilter = new IntentFilter("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            episodeIntentFilter.addAction("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            episodeIntentFilter.addAction("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            episodeIntentFilter.addAction("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            episodeIntentFilter.addAction("com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.ERROR");
            episodeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, episodeIntentFilter);
            }
        }
        // Refresh the UI.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Binding and connecting happen after onStart returns, so onServiceConnected refreshes the
        // UI again once the service is there.
        super.onStop();
        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio480486_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved unless the manager is saving or expanding it.
            savePlaylistToFile();
        }
        // Stop cache sync just in case it was pending
        if (cacheTask != null) {
            // Cancelling stops the sync loop at the next item and skips its redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the service, also while its binding is still pending.
        if (serviceBound || serviceBindingInProgress) {
            // Unbinding also when binding is only in progress releases a connection that has not
            // reported yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingInProgress = false;
        }
        // Unbinding the cache service clears its flag, so the next onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView lets the next refreshPlaybackUi rewrite the title from the
        // service; seekBar is looked up again where used.
        trackTitleView = null;
        seekBar = null;
        // The spinner is stopped and the pending-start flag cleared, so a restart does not show a
        // stale spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled, so its callback cannot show a dialog after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped only here, after the connection callbacks.
        audioService = null;
        super.onDestroy();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and then reused with each new message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int chosenSwatchBodyTextColor, int chosenSwatchTitleTextColor) {
        // A body color of -1 leaves the controls background as it is; a title color of -1 makes
        // applyToolbarColors use the theme.
        if (chosenSwatchBodyTextColor != -1) {
            this.controlsBackgroundColor = chosenSwatchBodyTextColor;
            LinearLayout lLayout = this.findViewById(R.id.music_controls);
            if (lLayout != null)
                lLayout.setBackgroundColor(controlsBackgroundColor);
        }

        applyToolbarColors(chosenSwatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the write-settings request uses this code, and only onActivityResult checks it.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50; // The request code used to launch the permission settings UI

    private int displayRotation = -1;

    /**
     * Unlike CacheSyncTask, a read-only mount does not count here, since a ringtone has to be
     * written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background color of the music controls, set from the toolbar swatch.
     */
    private int controlsBackgroundColor;

    /**
     * Keys of the launch intent extras read in onCreate.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /*
    ** Time label blinking while paused.
     */
    private boolean timeLabelBlinkOn;
    /**
     * Each run flips the current time label between visible and invisible; INVISIBLE keeps its
     * layout space, so the controls do not shift.
     */
    private Blinker timeLabelBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeLabelBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag is flipped only when the label exists.
                timeLabelBlinkOn = !timeLabelBlinkOn;
            }
        }
    });
    /**
     * The label is made visible after stopping, so a stop during an off phase does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (timeLabelBlinker != null) {
            if (currentTimeView != null) {
                timeLabelBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void startBlinking() {
        if (timeLabelBlinker != null) {
            // The running flag keeps repeated pause broadcasts from posting more than one first
            // tick; the first flip comes after one interval.
            if (!timeLabelBlinker.running) {
                timeLabelBlinker.handler.postDelayed(timeLabelBlinker.task, timeLabelBlinker.intervalMillis);
                timeLabelBlinker.running = true;
            }
        }
    }
    /*
    ** Updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position once a second and reposts itself only while the service is
        // playing, so it ends on its own after a pause or stop. A position of -1 shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Which streaming preference to use?
     * This is loaded from user preferences accessed using the PodcastPreferences helper class.
     */
    private StreamingMode streamingPreference = StreamingMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheLoadTask;

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference comes first; it is null only when the preferences are unavailable,
        // and then the playlist, the service and finally OFF are tried in that order. With nothing
        // saved, the preference default gives OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL; with
     * nothing saved, the preference default gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Return the audio preferences.
     */
    private SharedPreferences getAudioPreferences() {
        // Preferences shared by audio screens under one name; the mode keys live here.
        return this.getSharedPreferences("com.cydevia.laguarmada.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode preference, null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Enum.valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
        // constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the saved repeat mode preference, null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Same pattern for repeat mode; an unknown stored name throws IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scroll to the same position in the list that was saved since last onPause.
     */
    private void restoreListScroll() {
        // Activity-private preferences, the same store that saveListPosition writes.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Index 0 is used when nothing was saved.
            int itemIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Saves the current scroll position and playlist information for use on restart.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 for no fully visible row stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this screen has a playlist and the service's
        // playlist isSameAs it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE means
        // none.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return
                tm == null ||
                        tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Kept so the receiver and refreshPlaybackUi can tell whether the no-track text is showing;
     * saved as StatusText.
     */
    private String currentTitle;

    /**
     * Set the track title.
     *
     * @param title The track's title.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        this.currentTitle = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Plays the track at the given index of this activity's playlist.
     */
    private void playTrackAt(int index) {
        // The cursor moves first, so the list shows the choice even when no service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service reference
        // exists; otherwise only the cursor moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cydevia.laguarmada.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view lets refreshPlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind it, and
            // onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                serviceBindingInProgress = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Expand the playlist in the playlist manager, which then saves it to its disk cache.
     */
    private void expandPlaylist() {
        // The manager gets a rules playlist and the ids of the four resource arrays, expands it,
        // saves it to the shared file and replies with PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING; both replies stop the spinner.
        Intent intent = new Intent("com.cydevia.laguarmada.Audio480486.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio480486_PlaylistManager.class);
        // Create the playlist rules.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The path joins to the same value onCreate uses for a resource-built playlist.
        builder.path =
                "Audio480486" + "/" +
                "playlist_" + "911295_804629_480486";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The rules are passed through the manager's static slot, which savePlaylistToFile also
        // writes.
        Playlist prules = builder.build();

        // The playlist is handed over directly instead of as an intent extra.
        Audio480486_PlaylistManager.setCurrentPlaylist(prules);

        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480486_track_files);
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480486_track_titles);
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480486_track_descriptions);
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480486_track_types);
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.FILENAME", "Audio480486_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch does not save.
        intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Set the refresh action's progress spinner
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // The adapter is created once and later only given the new playlist; the scroll position
        // saved in onPause is then restored.
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // A pending autoplay waits while there is no playlist or no service; onServiceConnected
        // handles it later.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist; a
            // service paused on this playlist keeps its place and the request is dropped.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistEquals)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // The first track is played under the same conditions as a launch track.
            boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistEquals)) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending, the method returns without clearing anything.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service. If the service has one and it differs from the
        // activity's playlist, the new one must be the same playlist as the service's, and the
        // service's current item is then found in it so playback keeps its place.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean same = true;
                // The same object counts as the same without comparing fields.
                if (current != servicePlaylist) {
                    // The type check fails only when current is null, which counts as different.
                    if (current instanceof Playlist) {
                        // Any difference in these ten fields, with nulls compared by
                        // EqualsHelper.equal, counts as a different playlist.
                        if (!EqualsHelper.equal(servicePlaylist.name, current.name)
                                || !EqualsHelper.equal(servicePlaylist.id, current.id)
                                || !EqualsHelper.equal(servicePlaylist.type, current.type)
                                || !EqualsHelper.equal(servicePlaylist.folder, current.folder)
                                || !EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.equal(servicePlaylist.createdTime, current.createdTime)
                                || !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsHelper.equal(servicePlaylist.sourceUri, current.sourceUri)
                                || !EqualsHelper.equal(servicePlaylist.items, current.items)
                                || !EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A different playlist in the service is left as it is, and the method returns
                    // without giving the service the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when its item matches what the service
                    // is playing; otherwise it is searched for in the new playlist. For example,
                    // if the playing item now sits at position 5, the new playlist's index becomes
                    // 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the same item first, then for an item with the same uri.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // An equal item is looked for first, and only then an item
                                    // whose uri matches ignoring case.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When the item is not found, index stays -1 and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The manager saves whatever sits in its static slot, so the slot is set to this playlist
        // just before the start request.
        Intent managerIntent = new Intent("com.cydevia.laguarmada.Audio480486.PlaylistManager.action.SAVE",
                null, Audio480486.this, Audio480486_PlaylistManager.class);
        managerIntent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.FILENAME", "Audio480486_playlist.json");
        Audio480486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Starts the refresh action's progress animation, or remembers to start it once the menu exists.
     */
    private void startRefreshAnimation() {
        // Expanding the action view shows the spinner; without the menu item the start is deferred
        // to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // Started in onCreateOptionsMenu once the refresh item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the progress animation on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // The pending-start flag is cleared even when there is no menu item, so a deferred spinner
        // is not started later.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, times, title and play/pause buttons from the service state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up anew on each refresh; without one, nothing on screen is
        // changed.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // When no service is bound or it plays another playlist, everything is reset: disabled
        // seek bar, zero times, the no-track title, play button shown and blinking stopped.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // The seek bar maximum follows the service's duration only once the service is
            // prepared; before that the bar is only reset to zero.
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // Only update the title text if we don't have anything set yet.
                if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                    // The title is replaced only when the title view was cleared, nothing is set
                    // yet or the no-track text shows, so a title set by a broadcast, such as an
                    // error, stays.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position or duration of -1 shows 0:00.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // The updater is started only while playing; it reposts itself each second from
                // then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // When the seekbar's progress is changed by the user, seek and update the current time display.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by the code passes fromUser false. The
                    // time label follows the drag even when the service plays another playlist.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play and pause button's appearance.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
