/*
 * Both tests save a Playlist to an app file with Playlist.Serializer, then send the service
 * intents and check the resulting playlist id, current index, state and duration. The first goes
 * through a PendingIntent the service can run to load the file; the second sends the manager's
 * load intent directly.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;

/**
 * A play request for a playlist the service does not hold has the playlist manager load
 * it, then plays the track; a loaded copy of the playlist being played replaces it.
 */
public class PlaylistLoadTest extends PlayerScreen {
    @Test
    public void playRequestForAnotherPlaylistPlaysOnceItIsLoaded() throws Exception {
        launch(new Intent());
        Playlist other = list(item("http://127.0.0.1/other.mp3", AudioItem.Type.REMOTE));
        other.id = "other";
        // The service starts on a playlist whose id differs from the requested one, so the request
        // has to load the saved playlist first.
        service.setPlaylist(other);
        Playlist saved = list(item("track1.wav", AudioItem.Type.ASSET), item("track3.wav", AudioItem.Type.ASSET));
        saved.id = Audio480486.class.getName();
        saved.folder = FOLDER;
        // The load intent below names this file, and the PendingIntent wraps that intent so the
        // service can start the load itself.
        new Playlist.Serializer(saved).save(screen, "Audio480486_playlist.json");
        Intent load = Audio480486_PlaylistManager.buildLoadIntent(screen, "Audio480486_playlist.json");
        send(play(1).putExtra("com.cydevia.laguarmada.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.cydevia.laguarmada.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // Index 1 of the saved list is track3.wav, registered at 3 × 60000 = 180000 ms.
        assertEquals(180000, service.getDuration());
        assertEquals("track3.wav", text(R.id.track_title));
    }

    @Test
    public void loadedCopyOfThePlayingPlaylistKeepsItsTrackCurrent() throws Exception {
        Playlist playing = list(item("track1.wav", AudioItem.Type.ASSET), item("track2.wav", AudioItem.Type.ASSET));
        playing.id = "x";
        playing.folder = FOLDER;
        service.setPlaylist(playing);
        send(play(1));
        // Reversing moves the playing track2.wav from index 1 to index 0 in the saved copy; the
        // loaded playlist is a new object, and its current index must follow the item to 0 with
        // the Playing state carried over.
        java.util.Collections.reverse(playing.items);
        new Playlist.Serializer(playing).save(host.app, "x.json");
        send(Audio480486_PlaylistManager.buildLoadIntent(host.app, "x.json"));
        assertTrue(service.getPlaylist() != playing && service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
    }
}
