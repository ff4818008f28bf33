/*
 * Checks what starting a track does: the local broadcasts the service sends, the screen's title,
 * controls, seek bar and row states, and which data source the player gets for asset, remote, live
 * and cached items. It also covers the play button on a fresh screen and the AutoPlayTrack launch
 * extra, including a screen recreated after the user picks another track. Timing values come from
 * the base setup, where bundled track n lasts n minutes.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tapping a row plays its track from where it is, and the AutoPlayTrack extra.
 */
public class PlayTrackTest extends PlayerScreen {
    @Test
    public void tappingARowPlaysItsTrackAndShowsIt() {
        launch(new Intent());
        final List<String> heard = new ArrayList<>();
        // Each broadcast carries only one of the two extras, so the other reads as null and
        // entries look like "Preparingnull" or "nullTrack Two".
        IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.broadcast.STATE_CHANGED");
        filter.addAction("com.cydevia.laguarmada.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("com.cydevia.laguarmada.extra.STATE")
                        + intent.getStringExtra("com.cydevia.laguarmada.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        tapRow(1);
        // The expected order is Preparing, then the now-playing text, then Playing.
        assertEquals(Arrays.asList("Preparingnull", "nullTrack Two", "Playingnull"), heard);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // Track Two is the second bundled track, registered at 2 × 60000 = 120000 ms, so the bar's
        // maximum is 120000 and the total time reads "2:00".
        assertEquals(120000, bar.getMax());
        assertEquals("0:00 2:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.item_state)).getText().toString());
        // Only the playing row shows a state; the other rows stay empty.
        assertEquals("", ((TextView) row(0).findViewById(R.id.item_state)).getText().toString());
    }

    @Test
    public void remoteItemsPlayByUrlOrFromTheirCachedFile() throws Exception {
        launch(new Intent());
        String file = "http://127.0.0.1/file.mp3", live = "http://127.0.0.1/live", saved = "http://127.0.0.1/saved.mp3";
        showPlaylist(list(item(file, AudioItem.Type.REMOTE), item(live, AudioItem.Type.LIVE_STREAM),
                item(saved, AudioItem.Type.REMOTE)));
        // The saved URL is marked cached under "saved.mp3", and an empty file is created at its
        // cache path so the file exists when the service looks for it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setFileName(saved, "saved.mp3");
        cache.setCached(saved, true);
        File path = new File(cache.getPath(saved));
        path.getParentFile().mkdirs();
        path.createNewFile();
        // The live stream gets an hour (3600000 ms) and the cached file 3000 ms, which the screen
        // shows as "0:03".
        media(file, 1000);
        media(live, 3600000);
        media(path.getPath(), 3000);
        tapRow(0);
        assertEquals(DataSource.toDataSource(file), player().getDataSource());
        // An uncached remote item and a live stream both play straight from their URL and count as
        // streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        tapRow(1);
        assertEquals(DataSource.toDataSource(live), player().getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        tapRow(2);
        assertEquals(DataSource.toDataSource(path.getPath()), player().getDataSource());
        // The cached item plays from its local file and does not count as streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void playOnANewScreenPlaysTheFirstTrack() {
        launch(new Intent());
        // With no track chosen yet, play starts the first track of the screen's playlist.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // The extra is a track index: 2 selects the third track, "Track Three".
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Track Three", text(R.id.track_title));
        // A recreated screen leaves the track the user chose since.
        tapRow(0);
        // recreate builds a new screen with the same launch intent, so the AutoPlayTrack extra is
        // present again; the current index must stay at the row the user tapped.
        screen = controller.recreate().get();
        host.pump();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }
}
