/*
 * Tests the audio cache's files. It covers deleting a track's file through DELETE intents, saving
 * and loading the cache map with SAVE_CACHE and LOAD_CACHE, and the screen's move to the shared
 * audio_cache.dat. It also covers the CANCELLED and ERROR reports of AudioCacheLoader and
 * AudioCacheSaver. Each request goes through the start helper with ONLY_IF_CHANGED set. AsyncTasks
 * run inline and host.pump delivers the follow-up service intents, so a request's broadcasts are
 * recorded before its assertions.
 */
package com.cydevia.laguarmada;

import static com.cydevia.laguarmada.CacheDownloadTest.P;
import static com.cydevia.laguarmada.CacheItem.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The cache's files: deleting a track's file, saving and loading the cache, and the shared cache
 * file the screen selects, with the savers' and loaders' error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    /**
     * A URI used only as a cache key; nothing is fetched from it.
     */
    static final String U = "http://127.0.0.1/u.mp3";
    AppHost host;
    AudioCacheService cache;
    List<String> heard;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every cache file name these tests touch has a null map registered before the service is
        // created.
        for (String name : new String[]{"audio_cache.dat", "Audio480486_cache.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        heard = CacheDownloadTest.listen("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADED");
    }

    /**
     * Each request carries ONLY_IF_CHANGED, and pump runs the work it starts.
     */
    void start(String action, String extra, String value) {
        host.deliver(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.pump();
    }

    @Test
    public void deleteRemovesTheFileOrReportsItCannot() throws Exception {
        File file = CacheScreenTest.cached(cache.cacheMap, U);
        start("DELETE", "FROM_URI", U);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(U));
        // Deleting the file keeps the entry and sets its state to READY.
        assertEquals(READY, cache.getItem(U).state);
        // A folder that holds a file cannot be deleted.
        CacheScreenTest.cached(cache.cacheMap, U).delete();
        // A folder holding a child now sits at the file's path, so the second delete fails and
        // reports ERROR with the path in the message.
        new File(file, "x").mkdirs();
        start("DELETE", "FROM_URI", U);
        assertEquals("[AudioCache.DELETED, AudioCache.ERROR "
                + host.app.getString(R.string.unable_to_delete_file, file.getPath()) + "]", heard.toString());
    }

    @Test
    public void theCacheSurvivesANewServiceThroughItsFile() {
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        cache.setItemPosition(U, 1234);
        cache.setItemState(U, PAUSED);
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Nothing changed between these two saves, and the second one is sent with
        // ONLY_IF_CHANGED.
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("[AudioCache.ERROR, AudioCache.SAVED]", heard.toString());

        cache.onDestroy();
        // With the service destroyed and the registered map cleared, the fresh service has only
        // the saved file to read from.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("audio_cache.dat", false);
        host.pump();
        assertEquals(PAUSED, fresh.getItem(U).state);
        assertEquals(1234, fresh.getItem(U).position);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        cache.setItemState(U, PAUSED);
        cache.saveCache("audio_cache.dat");
        host.deliver(shadowOf(host.app).getNextStartedService());
        // The save is already started, so the change on the next line comes while it is under way;
        // the later save must then write STOPPED.
        Thread.sleep(5);
        cache.setItemState(U, STOPPED);
        host.pump();
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Reads the file back from disk, independent of the service's map.
        assertEquals(STOPPED, AudioCacheLoader.read(host.app, "audio_cache.dat").getItemState(U));
    }

    @Test
    public void theScreenSelectsTheSharedFileMergesTheOldOneAndUpdatesAnother() throws Exception {
        CountDownLatch none = new CountDownLatch(0);
        HttpServer server = CacheDownloadTest.serve(none);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState(U, PAUSED);
        // The old screen-specific file is written first; once the screen opens, its PAUSED item
        // turns up in audio_cache.dat and the old file is deleted and marked not found.
        AudioCacheSaver.write(host.app, "Audio480486_cache.dat", old);
        cache.selectCache("other.dat", false);
        host.pump();
        // This download starts while other.dat is selected, and its result lands in other.dat even
        // after the screen switches the service to audio_cache.dat.
        host.deliver(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        Robolectric.buildActivity(Audio480486.class).setup();
        host.pump();
        server.stop(0);
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(PAUSED, cache.getItem(U).state);
        assertFalse(host.app.getFileStreamPath("Audio480486_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio480486_cache.dat"));
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(DOWNLOADED, other.getItemState(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        assertTrue(heard.contains("AudioCache.DOWNLOADED"));
    }

    @Test
    public void stoppedUnreadableAndUnwritableAreReported() throws Exception {
        AudioCacheSaver.write(host.app, "audio_cache.dat", cache.cacheMap);
        host.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        AudioCacheLoader stopped = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
        // A loader destroyed before it handles the intent reports CANCELLED.
        stopped.onDestroy();
        stopped.onHandleIntent(shadowOf(host.app).getNextStartedService());
        host.pump();
        // A file holding only an opening brace cannot be loaded and gives ERROR.
        Files.write(host.app.getFileStreamPath("audio_cache.dat").toPath(), "{".getBytes());
        // A folder at other.dat's path makes the save fail with ERROR.
        host.app.getFileStreamPath("other.dat").mkdirs();
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // A change to the map before the save, which is sent with ONLY_IF_CHANGED.
        cache.setItemState(U, NONE);
        start("SAVE_CACHE", "FILENAME", "other.dat");
        assertEquals("[AudioCache.CANCELLED, AudioCache.ERROR, AudioCache.ERROR]", heard.toString());
    }
}
