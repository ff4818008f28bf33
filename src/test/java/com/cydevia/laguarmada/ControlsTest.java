/*
 * Drives the player screen's transport controls and seek bar through clicks, menu items and
 * listener calls, then checks both the AudioService state and what the screen shows. JUnit runs
 * the inherited startServices before launchScreen, so the media info and the service already exist
 * when the screen launches. The click, tapRow and menu steps are followed by a host pump, so each
 * assertion sees the service's reaction and the screen's update to it.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The play, pause, stop, previous and next controls and the seek bar.
 */
public class ControlsTest extends PlayerScreen {
    @Before
    public void launchScreen() {
        launch(new Intent());
    }

    /**
     * Returns one of View.VISIBLE, View.INVISIBLE or View.GONE for the view with this id.
     */
    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void pausePausesAndPlayResumes() {
        // Row 0 is the first bundled track, which the base setup registers at 60000 ms.
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Idling the main looper runs work posted with a delay of up to 500 ms; after that, while
        // paused, the current-time view is expected to be INVISIBLE rather than GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying() && player().isReallyPlaying());
        // A size of one shows that resuming reuses the player created by the first tap instead of
        // creating a second one.
        assertEquals(1, players.size());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void pauseWhilePreparingEndsPausedAndPlayStartsIt() {
        String slow = "http://127.0.0.1/slow.mp3";
        showPlaylist(list(item(slow, AudioItem.Type.REMOTE)));
        // MediaInfo(60000, 1000) is a 60 s track that needs 1000 ms to prepare, so the pause click
        // arrives before preparation ends; idling one second lets it finish and the state must
        // still be Paused.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        tapRow(0);
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying() && player().isReallyPlaying());
    }

    @Test
    public void playingPostsTheNotificationAndPauseRemovesIt() {
        tapRow(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track One", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio480486.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        click(R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        tapRow(0);
        // Seeking to 30000 ms first makes the reset visible: the seek bar must drop back to 0 and
        // the time to "0:00".
        service.seekTo(30000);
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextPlayTheNeighbouringTrackInPlayOrder() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Track Two", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Track One", service.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The shuffle order is overwritten after shuffle is turned on so the order is known.
        // Current track index 0 sits at position 1 of [1, 0, 2]; next moves to position 2 (index
        // 2); prev twice moves to position 1 (index 0), then position 0 (index 1).
        service.getPlaylist().shuffleOrder = Arrays.asList(1, 0, 2);
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void withTheServiceOnAnotherPlaylistOnlyTheRowMoves() {
        // The service holds a playlist whose id differs from the screen's, so next only moves the
        // screen's row selection.
        Playlist other = list(item("http://127.0.0.1/x.mp3", AudioItem.Type.REMOTE));
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // After two next clicks row 1 is marked "Stopped"; the service keeps the other playlist
        // and no MediaPlayer has been created.
        assertEquals("Stopped", ((android.widget.TextView) row(1).findViewById(R.id.item_state)).getText().toString());
        assertEquals(other, service.getPlaylist());
        assertTrue(players.isEmpty());
    }

    @Test
    public void seekBarDragSeeksAndPositionChangesMoveIt() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 45000 ms formats as "0:45"
        // on the screen at once, and after the pump the service position and the bar progress
        // match it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        assertEquals("0:45", text(R.id.time_current));
        host.pump();
        assertEquals("0:45", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals(45000, bar.getProgress());
    }
}
