/*
 * Drives AudioService through intents, using a helper base class, over a two-item playlist. The
 * first item's URI has a cached file in a registered AudioCacheMap, so it plays locally. The
 * second item has no cached file and is played over the network. The single test checks repeated
 * play requests, paused and stopped states, positions recorded into the cache map, and whether the
 * service reports streaming.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

/**
 * The service's rules: its states, the audio cache's record of a cached item's position, and
 * streaming only while it plays from the network.
 */
public class AudioServiceTest extends PlayerScreen {
    /**
     * Addresses the action to AudioService in the host's application.
     */
    private void send(String action) {
        send(new Intent(action, null, host.app, AudioService.class));
    }

    @Test
    public void statesPositionsAndStreamingFollowPlayback() throws Exception {
        String kept = "http://127.0.0.1/kept.mp3", net = "http://127.0.0.1/net.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // The map is registered under this file name, and the test later reads playback positions
        // back from it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        cache.setFileName(kept, "kept.mp3");
        cache.setCached(kept, true);
        File path = new File(cache.getPath(kept));
        path.getParentFile().mkdirs();
        path.createNewFile();
        media(path.getPath(), 60000);
        media(net, 60000);
        Playlist playlist = list(item(kept, AudioItem.Type.REMOTE), item(net, AudioItem.Type.REMOTE));
        service.setPlaylist(playlist);
        // Before any track plays, the duration is -1.
        assertEquals(-1, service.getDuration());
        send(play(0));
        // A second play of the same track must not create another player.
        send(play(0));
        assertEquals(1, players.size());
        // The kept item plays from its cached file, so the service is not streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
        service.seekTo(5000);
        send(service.getPauseAction());
        assertEquals(AudioService.State.Paused, playlist.playerState);
        // The map stores the position in milliseconds; 5000 / 1000 gives 5.
        assertEquals(5, cache.getItem(kept).position / 1000);
        send(play(0));
        service.seekTo(7000);
        send(service.getStopAction());
        assertEquals(7, cache.getItem(kept).position / 1000);
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        // After stop, the current position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        send(play(1));
        // The second item has no cached file, so playing it streams.
        assertTrue(service.isStreaming());
        send(service.getPauseAction());
        assertFalse(service.isStreaming());
        assertEquals(0, cache.getItem(net).position);
    }
}
