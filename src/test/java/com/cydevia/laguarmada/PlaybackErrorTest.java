/*
 * Makes playback fail in two ways, at setDataSource and during playback, and checks that the
 * service stops and the title names the failed item. It also sends play intents whose track index
 * has no item, and checks that the service stays stopped and creates no player.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * A track that cannot be played, and play requests that name no playable track.
 */
public class PlaybackErrorTest extends PlayerScreen {
    @Test
    public void aTrackThatCannotPlayShowsWhyAsTheTitle() {
        launch(new Intent());
        String refused = "http://127.0.0.1/refused.mp3", cut = "http://127.0.0.1/cut.mp3";
        showPlaylist(list(item(refused, AudioItem.Type.REMOTE), item(cut, AudioItem.Type.REMOTE)));
        // addException makes setDataSource throw for this source, so playback stops before it
        // starts; the title shown is "Unable to play " followed by the item's title, here
        // "refused.mp3".
        ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException("refused"));
        MediaInfo info = new MediaInfo(60000, 0);
        // The player reports error 1 once playback reaches 1000 ms, so the track starts playing,
        // and idling one second makes it stop.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut), info);
        tapRow(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play refused.mp3", text(R.id.track_title));
        tapRow(1);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals("Unable to play cut.mp3", text(R.id.track_title));
    }

    @Test
    public void playRequestsWithoutAPlayableTrackDoNothing() {
        // Index 0 is sent before the service has a playlist, then indexes 1 and -2 against a
        // one-item list; neither names an item, so the service stays stopped and no MediaPlayer is
        // created.
        send(play(0));
        service.setPlaylist(list(item("track1.wav", AudioItem.Type.ASSET)));
        send(play(1));
        send(play(-2));
        assertTrue(service.isStopped());
        assertTrue(players.isEmpty());
    }
}
