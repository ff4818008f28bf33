/*
 * Tests of what happens when a track ends. The first two launch the screen, choose modes from its
 * menu, tap a row and fire the player's completion listener to end tracks, then check where the
 * service moved. The last two call Playlist.moveToNext and moveToPrevious directly on a three-item
 * list placed at its last index, index 2.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

/**
 * At a track's end the service moves on by the repeat mode and the shuffle order; and the
 * playlist's moves that it rests on.
 */
public class TrackEndTest extends PlayerScreen {
    private void finishTrack() {
        // Firing the completion listener stands for the track ending; the pump lets the service
        // react before anything is checked.
        player().invokeCompletionListener();
        host.pump();
    }

    @Test
    public void trackEndMovesOnByTheRepeatModeChosenOnTheScreen() {
        launch(new Intent());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Row 2 is the last one, so with ALL_TRACKS its end wraps to index 0, "Track One".
        tapRow(2);
        finishTrack();
        assertEquals("Track One", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        finishTrack();
        // With repeat single, the end keeps index 0, and the player count reaches three.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(3, players.size());
        finishTrack();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of index 0 moves on to index 1, "Track Two".
        finishTrack();
        assertEquals("Track Two", service.getNowPlayingText());
        tapRow(2);
        finishTrack();
        // Row 2 ending with repeat off has nowhere to go, so the service stops and the playlist
        // state is Stopped.
        assertTrue(service.isStopped());
        assertEquals("Stopped", service.getPlaylist().playerState.name());
    }

    @Test
    public void trackEndFollowsTheShuffleOrder() {
        launch(new Intent());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // A fixed order: 2 is followed by 0 and then 1, and after 1, the last in the order, the
        // service stops.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        tapRow(2);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        finishTrack();
        finishTrack();
        assertTrue(service.isStopped());
    }

    private static Playlist three(Playlist.RepeatMode repeat) {
        Playlist playlist = list(item("a", AudioItem.Type.ASSET), item("b", AudioItem.Type.ASSET), item("c", AudioItem.Type.ASSET));
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void playlistMovesByRepeatModeAndTrigger() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        // At the last index with OFF, a track end does not move and returns false, while a manual
        // next wraps to 0.
        assertFalse(off.moveToNext(Playlist.Trigger.TRACK_END));
        assertTrue(off.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 2 on a track end but still returns true; a manual next moves on to
        // 0.
        assertTrue(one.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
        // An empty playlist has nothing to move to.
        assertFalse(new Playlist().moveToNext(Playlist.Trigger.MANUAL));
    }

    @Test
    public void playlistMovesInShuffleOrderBothWays() {
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        // Index 2 sits at position 1 of the order 1, 2, 0, so previous gives 1. From position 0,
        // previous wraps to the last position, index 0, and from there a track end with OFF does
        // not move.
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.Trigger.TRACK_END));
        playlist.setCurrentIndex(-1);
        // From no current index, a manual next starts at the first index in the shuffle order, 1.
        assertTrue(playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }
}
