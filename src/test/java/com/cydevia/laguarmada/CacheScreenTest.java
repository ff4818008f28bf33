/*
 * Tests the cache side of the Audio480486 screen: its context actions in groups 11 to 19 and its
 * CacheSyncTask. The playlist has five remote tracks on a local HttpServer, and AudioService holds
 * it under the screen's class name. Actions go through onContextItemSelected or through a long
 * press on a row and a choice in the dialog that opens. The service intents they start are then
 * delivered through AppHost, and the results are read from AudioCacheService and AudioService.
 */
package com.cydevia.laguarmada;

import static com.cydevia.laguarmada.CacheDownloadTest.P;
import static com.cydevia.laguarmada.CacheItem.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The screen's cache side: its context actions 11 to 19 and its cache sync,
 * on a playlist of remote tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * The latch stays closed so /slow.mp3 stalls after its first 1000 bytes; tearDown opens it so
     * the server can stop.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    AppHost host;
    AudioCacheService cache;
    Playlist list = new Playlist();
    Audio480486 screen;
    List<String> heard;
    ListView menu;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a duration of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = CacheDownloadTest.serve(release);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // The screen adopts the service's playlist of the same id.
        list.id = Audio480486.class.getName();
        // The rows are a, b, slow, c and d, so row 2 is the stalling track.
        for (String name : new String[]{"a.mp3", "b.mp3", "slow.mp3", "c.mp3", "d.mp3"}) {
            list.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name,
                    name, "", null, null, null, AudioItem.Type.REMOTE));
        }
        host.service(AudioService.class).setPlaylist(list);
        heard = CacheDownloadTest.listen("AudioCache.broadcast.DELETED");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    void open() {
        screen = Robolectric.buildActivity(Audio480486.class).setup().get();
        host.pump();
    }

    /**
     * The group picks the action and the item id picks the row.
     */
    void act(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    String u(int row) {
        return list.getUri(row);
    }

    CacheItem.State state(int row) {
        return cache.getItem(u(row)).state;
    }

    Intent next() {
        return shadowOf(host.app).getNextStartedService();
    }

    /**
     * Marks the row's track cached in the map, with its file in the cache folder.
     */
    static File cached(AudioCacheMap map, String uri) throws Exception {
        // The file name is the URI's last path segment, so ".../a.mp3" becomes "a.mp3".
        map.setFileName(uri, uri.substring(uri.lastIndexOf('/') + 1));
        map.setCached(uri, true);
        File file = new File(map.getPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void downloadAndPlayHandsThePlayIntentToAudioService() {
        open();
        act(11, 1);
        Intent play = null;
        // Delivers each started service intent, idling the main looper when none is queued, until
        // both are empty, and keeps the PLAY intent.
        for (Intent i; (i = next()) != null || (i = pumpOnce()) != null; ) {
            if ((P + "audio.action.PLAY").equals(i.getAction())) {
                play = i;
            }
            host.deliver(i);
        }
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(DOWNLOADED, state(1));
        assertTrue(new File(cache.getItemPath(u(1))).exists());
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    Intent pumpOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    @Test
    public void cancelEndsQueuedAndRunningDownloads() throws Exception {
        open();
        act(12, 2);
        act(12, 0);
        // The downloader is built by hand, so each queued download intent is handed to it with its
        // own start id.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(next(), 0, 1);
        downloader.onStartCommand(next(), 0, 2);
        File part = new File(cache.getItemPath(u(2)));
        // Waits up to 5 seconds for the slow download to write its first bytes.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(part.length() > 0);
        act(13, 0);
        act(13, 2);
        // The two cancel intents go to the same downloader; the latch is then opened so the
        // stalled transfer can end.
        downloader.onStartCommand(next(), 0, 3);
        downloader.onStartCommand(next(), 0, 4);
        release.countDown();
        // Polls up to 5 seconds, idling the main looper so the cancel broadcasts reach the cache
        // service.
        for (int i = 0; i < 500 && state(0) != CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        downloader.onDestroy();
        assertEquals(CANCELLED, state(0));
        assertEquals(CANCELLED, state(2));
        // The cancelled download's partial file is removed.
        assertFalse(part.exists());
    }

    /** Long-presses the row, as a user does, and reads the titles of the menu Android opens. */
    List<String> menu(int row) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performLongClick();
        // The long press opens the context menu as an AlertDialog, whose list holds the titles.
        menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(menu.getItemAtPosition(i).toString());
        }
        return titles;
    }

    void choose(int row, String title) {
        // A title that is not offered gives index -1.
        int index = menu(row).indexOf(title);
        menu.performItemClick(null, index, 0);
    }

    @Test
    public void rowMenuOffersTheCacheActionsOfItsState() {
        open();
        // The menu offered for row 1, which is not cached and not playing.
        assertEquals("[Track info, Download and play, Download, Play, Set as ringtone, Set as notification sound, "
                + "Set as alarm sound, Share]", menu(1).toString());
        choose(1, "Download");
        // Cancel download is offered as soon as the download is queued, before pump runs it.
        assertTrue(menu(1).contains("Cancel download"));
        host.pump();
        assertTrue(cache.isItemCached(u(1)));
        assertFalse(menu(1).contains("Download"));
        choose(1, "Play");
        host.pump();
        assertFalse(host.service(AudioService.class).isStreaming());
        // Row 1 is now playing from its cached file, so the playback actions and Delete download
        // are offered.
        assertTrue(menu(1).containsAll(List.of("Pause", "Stop", "Rewind", "Delete download")));
        choose(1, "Delete download");
        host.pump();
        assertFalse(cache.isItemCached(u(1)));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        File file = cached(cache.cacheMap, u(1));
        act(19, 1);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(u(1)));
        assertEquals(READY, state(1));
        assertEquals("[AudioCache.DELETED]", heard.toString());
    }

    @Test
    public void syncResetsLostFilesDownloadsQueuedAndFollowsThePlayer() throws Exception {
        // The capacity of 100 keeps every row's entry from being dropped.
        AudioCacheMap map = new AudioCacheMap(100, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // Row 0 is queued; row 1 is cached with its file; rows 3 and 4 have lost their files; row
        // 2 claims PLAYING while nothing plays.
        map.setState(u(0), QUEUED);
        cached(map, u(1));
        cached(map, u(3)).delete();
        cached(map, u(4)).delete();
        map.setCached(u(4), false);
        map.setState(u(4), DOWNLOADED);
        map.setState(u(2), PLAYING);
        // A connected Wi-Fi network and mounted storage are in place before the screen opens and
        // syncs.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Opening the screen ran the queued download for row 0.
        assertEquals(DOWNLOADED, state(0));
        assertTrue(cache.isItemCached(u(1)));
        assertFalse(cache.isItemCached(u(3)));
        // Row 4 was DOWNLOADED with no file and no cached flag, and is reset to NONE.
        assertEquals(NONE, state(4));
        // Row 2 claimed PLAYING while nothing played, and is set to STOPPED.
        assertEquals(STOPPED, state(2));

        // With storage gone, a pinned item is reset and the list is redrawn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // The first row's view is kept, so the redraw can be seen as a new child view.
        View row = rows.getChildAt(0);
        sync();
        assertFalse(cache.isItemCached(u(1)));
        assertNotSame(row, rows.getChildAt(0));
    }

    /** Runs the screen's cache sync, as when the cache service connects. */
    void sync() {
        // The task is an inner class of the screen, and its activity field is set by hand before
        // running.
        Audio480486.CacheSyncTask task = screen.new CacheSyncTask();
        task.activity = screen;
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseStopAndRewindActOnTheRowTrack() {
        open();
        AudioService audio = host.service(AudioService.class);
        act(14, 1);
        Intent play = next();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        host.deliver(play);
        host.pump();
        sync();
        // Row 1 has no cached file, so after the sync it shows STREAMING.
        assertEquals(STREAMING, state(1));
        // Pause and stop on row 0, which is not playing, start no service.
        act(16, 0);
        act(17, 0);
        assertNull(next());
        act(16, 1);
        Intent pause = next();
        assertEquals(P + "audio.action.PAUSE", pause.getAction());
        host.deliver(pause);
        sync();
        assertEquals(PAUSED, state(1));
        // Both rows get a stored position of 5000 and the player sits at 500; rewinding row 0 and
        // row 1 sets all three to 0.
        audio.seekTo(500);
        cache.setItemPosition(u(0), 5000);
        cache.setItemPosition(u(1), 5000);
        act(18, 0);
        act(18, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getItem(u(0)).position);
        assertEquals(0, cache.getItem(u(1)).position);
        act(17, 1);
        assertEquals(P + "audio.action.STOP", next().getAction());
    }
}
