package com.cydevia.laguarmada;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files and live streams by URL, and remote files that the audio cache holds from their cached
 * file. Tells its clients of every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The audio cache file that all players share; the screen selects it in the cache service.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static volatile AudioService runningService;

    /**
     * Main-looper handler: playlist hand-overs from the manager's thread run here, on the thread
     * that drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Where to start the next prepared track, in milliseconds; 0 is the start.
     */
    int pendingSeekPosition;
    /**
     * When set, a cached track without a pending seek position starts where it was left.
     */
    private boolean continuePlayback;
    /**
     * Set by a pause while the track is being prepared: onPrepared leaves it paused.
     */
    private boolean pausePending;
    private MediaPlayer mediaPlayer;
    /**
     * The track being played, which stays known when the playlist is replaced.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * A play request waiting for the playlist manager to load its playlist: the playlist's id and
     * the track to play.
     */
    private String waitingPlaylistId;
    /**
     * -1 means the first track in play order, as in play().
     */
    private int waitingTrackIndex = -1;

    /**
     * The playlist manager loaded a playlist (on its own thread).
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager expanded a playlist (on its own thread).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Read once, so the posted task uses the service seen here. With no running service or a
        // null playlist, the hand-over is dropped and nothing is queued.
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Takes the manager's playlist when it is the one a play request waits for (and plays the
     * requested track), or the one being played (keeping the track being played current).
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A waiting request comes first: its playlist replaces the current one, and the remembered
        // index plays.
        if (newPlaylist.id != null && newPlaylist.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            playlist = newPlaylist;
            play(waitingTrackIndex);
        } else if (newPlaylist.isSameAs(playlist) && newPlaylist.size() > 0) {
            // There is no break, so when the current track appears more than once the last match
            // becomes current. With no match, the new playlist keeps its own index.
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.same(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                }
            }
            // The new playlist gets the player's state, because setState only updated the old one.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
        // Notification channels exist only from Android O; the playing notification needs
        // "audio_playback" there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if this instance is still the registered one, so a newer service is not
        // unset.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the last player type is kept.
            playerType = intent.getIntExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.cydevia.laguarmada.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.cydevia.laguarmada.extra.PLAYLIST_ID");
            // A null id, or the id of the loaded playlist, plays at once from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: the playlist manager loads it, and onPlaylistLoaded plays the
                // track once it is here.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.cydevia.laguarmada.extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent, the request waits until a playlist with that id is handed
                // over.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        // A cancelled load intent drops the request, and nothing plays.
                        waitingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // The position is -1 when the track is not prepared, and then nothing is saved.
            stop(getCurrentPosition());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startItem(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // Not sticky: after killing the service, the system does not restart it with a null
        // intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.cydevia.laguarmada.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.cydevia.laguarmada.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.cydevia.laguarmada.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.cydevia.laguarmada.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.cydevia.laguarmada.audio.action.NEXT";
    }

    /**
     * Plays the track at the index of the playlist; resumes it when it is the paused current
     * track, and leaves it alone when it is already starting or playing. -1 plays the first track
     * in play order; another invalid index does nothing.
     */
    private void play(int index) {
        if (playlist != null && index == -1) {
            // Reset so that moveToNext picks the first track in play order rather than the one
            // after the current track.
            playlist.setCurrentIndex(-1);
            playlist.moveToNext(Playlist.Trigger.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // All three conditions must hold. If the slot now holds a different track, that track
        // starts over.
        if (state != State.Stopped && playlist.isCurrentIndex(index) && AudioItem.same(item, currentItem)) {
            if (state == State.Paused) {
                // Paused implies prepared, so start is valid here. Preparing or Playing returns
                // untouched.
                mediaPlayer.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    /**
     * Prepares the item in a new player; onPrepared starts it.
     */
    private void startItem(AudioItem item) {
        // Each track gets a new player. Releasing the old one also clears pausePending and
        // streaming, so neither carries over.
        releasePlayer();
        currentItem = item;
        // The title, or the uri when there is none, is the text shown in the notification and in
        // error messages.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are relative to the playlist's folder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3". openFd works only for uncompressed assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player takes its own hold on the data, so the descriptor can be closed at
                // once.
                afd.close();
            } else {
                String path = getCachedPath(item.uri);
                // A remote or live item plays from its cached file when one exists and streams
                // only otherwise.
                streaming = path == null;
                mediaPlayer.setDataSource(streaming ? item.uri : path);
            }
            // Clients hear of the new track and its Preparing state before preparation starts.
            setState(State.Preparing);
            broadcast(new Intent("com.cydevia.laguarmada.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.cydevia.laguarmada.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.cydevia.laguarmada.extra.NOW_PLAYING_TEXT", nowPlayingText));
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            // Any setup failure, including an asset that cannot be opened, ends in fail().
            ex.printStackTrace();
            fail();
        }
    }

    /**
     * The cached file of a remote item, or null when the audio cache does not hold it.
     */
    private String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Both must hold: the item is kept and its file exists. A kept item whose file is gone
        // streams instead.
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Records where a cached item's playback stopped, in the audio cache.
     */
    private void savePosition(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Only kept items record a position.
        if (cacheMap != null && currentItem != null && cacheMap.isCached(currentItem.uri)) {
            cacheMap.setPosition(currentItem.uri, position);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            // Saved at pause, so a later start with continuePlayback resumes here.
            savePosition(mediaPlayer.getCurrentPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            pausePending = true;
        }
    }

    /**
     * Stops playback, recording the position reached (when known, not -1) for a cached item.
     */
    private void stop(int position) {
        // In Stopped this does nothing, not even stopSelf.
        if (state != State.Stopped) {
            if (position >= 0) {
                savePosition(position);
            }
            releasePlayer();
            nowPlayingText = "";
            setState(State.Stopped);
            // stopSelf only ends the started state; bound clients keep the service alive.
            stopSelf();
        }
    }

    /**
     * The current track cannot be played: tells the clients why, and stops.
     */
    private void fail() {
        // The name is captured before nowPlayingText is cleared, for the error message.
        String name = nowPlayingText;
        releasePlayer();
        nowPlayingText = "";
        setState(State.Stopped);
        broadcast(new Intent("com.cydevia.laguarmada.broadcast.ERROR")
                .putExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, name)));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        streaming = false;
        // A pause requested for one track never carries over to the next.
        pausePending = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player state, so a playlist handed over later can copy it.
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.cydevia.laguarmada.broadcast.STATE_CHANGED")
                .putExtra("com.cydevia.laguarmada.extra.STATE", newState.name())
                .putExtra("com.cydevia.laguarmada.extra.PLAYER_TYPE", playerType));
        // Foreground only while Playing. Preparing leaves the foreground state as it was, and
        // Paused or Stopped removes the notification. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one pending intent and refreshes its extras.
        if (newState == State.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, Audio480486.class).putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int position = pendingSeekPosition;
        // A pending seek wins. Only without one, and with continuePlayback set, does a cached
        // track resume from its saved position.
        if (position <= 0 && continuePlayback && currentItem != null && getCachedPath(currentItem.uri) != null) {
            position = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME).getItem(currentItem.uri).position;
        }
        // Cleared before use, so the next track starts at 0 unless a new seek arrives.
        pendingSeekPosition = 0;
        if (position > 0) {
            // seekTo is asynchronous; onSeekComplete broadcasts the position reached.
            mp.seekTo(position);
        }
        // A track paused while preparing ends up prepared and paused, never started.
        if (pausePending) {
            pausePending = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * At a track's end, moves on by the playlist's repeat and shuffle modes, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.Trigger.TRACK_END)) {
            startItem(playlist.getCurrentItem());
        } else {
            // Saves 0 for a cached track, so a finished track resumes from the start.
            stop(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent("com.cydevia.laguarmada.broadcast.POSITION_CHANGED")
                .putExtra("com.cydevia.laguarmada.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /**
     * The track being played or last played, null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * Whether it is playing from the network (not from an asset or a cached file).
     */
    public boolean isStreaming() {
        // False while paused or preparing, even for a network source.
        return streaming && isPlaying();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Seeks the prepared track; while the track is being prepared, it starts there.
     */
    public void seekTo(int position) {
        // In Stopped the request is dropped.
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        } else if (state == State.Preparing) {
            pendingSeekPosition = position;
        }
    }

    public int getCurrentPosition() {
        // -1 when the track is not prepared.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
