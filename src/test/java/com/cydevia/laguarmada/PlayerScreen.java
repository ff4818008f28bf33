/*
 * Base class for the screen tests: each test gets a fresh AppHost, the AudioService it provides,
 * media info for the three bundled WAV assets, and a record of every MediaPlayer created. Tests
 * call launch to build the screen, then use the helpers to give it a playlist, tap rows or views,
 * or send play intents. Each of these helpers pumps the host afterwards, so the next assertion
 * sees the result.
 */
package com.cydevia.laguarmada;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup of the playback tests: the services, the bundled tracks known to the media player
 * (track n lasts n minutes), and the player screen bound to them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreen {
    /**
     * Asset folder that holds track1.wav to track3.wav.
     */
    static final String FOLDER = "Audio480486/playlist_911295_804629_480486";
    /**
     * Filled by the create listener, in creation order; player() reads the last entry, and an
     * empty list means no playback was attempted.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    AppHost host;
    AudioService service;
    Audio480486 screen;
    ActivityController<Audio480486> controller;

    @Before
    public void startServices() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so it is done before the call that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        // Maps each file-descriptor data source to "asset@" plus its offset. The loop registers
        // media info under that same key for each asset, so an asset opened by descriptor matches
        // it: track n gets 60000 × n ms, for example track3 gets 180000.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int n = 1; n <= 3; n++) {
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/track" + n + ".wav")) {
                media("asset@" + afd.getStartOffset(), 60000 * n);
            }
        }
        // Registered before the service is created, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = host.service(AudioService.class);
    }

    Audio480486 launch(Intent intent) {
        // setup moves the activity through create, start and resume; the pump that follows lets
        // pending work settle before the test continues.
        controller = Robolectric.buildActivity(Audio480486.class, intent).setup();
        screen = controller.get();
        host.pump();
        return screen;
    }

    static void media(String source, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(duration, 0));
    }

    /**
     * Hands the screen a playlist of its own id through the playlist manager's broadcast.
     */
    void showPlaylist(Playlist playlist) {
        playlist.id = Audio480486.class.getName();
        Audio480486_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.cydevia.laguarmada.Audio480486.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
    }

    static AudioItem item(String uri, AudioItem.Type type) {
        return new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), null, null, null, null, type);
    }

    static Playlist list(AudioItem... items) {
        Playlist playlist = new Playlist();
        playlist.items.addAll(java.util.Arrays.asList(items));
        return playlist;
    }

    Intent play(int index) {
        // Explicit intent to AudioService that uses the service's own play action and carries the
        // track index extra.
        return new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.cydevia.laguarmada.extra.TRACK_INDEX", index);
    }

    void send(Intent intent) {
        host.app.startService(intent);
        host.pump();
    }

    View row(int index) {
        // The recycler's first child is the group that holds the rows, so the index counts its
        // child views.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    void tapRow(int index) {
        row(index).performClick();
        host.pump();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    ShadowMediaPlayer player() {
        // Shadow of the most recently created player; throws if none exists.
        return shadowOf(players.get(players.size() - 1));
    }
}
