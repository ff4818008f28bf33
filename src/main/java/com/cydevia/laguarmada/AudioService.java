package com.cydevia.laguarmada;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. (Being written.)
 */
public class AudioService extends Service {
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private Playlist playlist;
    private State state = State.Stopped;
    int pendingSeekPosition;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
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

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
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

    public boolean isStreaming() {
        return false;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void seekTo(int position) {
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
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
