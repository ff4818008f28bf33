/*
 * Tests downloads into the audio cache. A download intent goes to AudioCacheService, which starts
 * FileDownloader against a local HttpServer. LocalBroadcastManager receivers record the status
 * changes and the downloader's broadcasts in order. AsyncTasks run inline and AppHost delivers
 * service intents, so each test steps through the whole exchange. Failures covered are HTML
 * responses, 404 replies and no active network, plus cases that must leave no foreground
 * notification.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the audio cache through AudioCacheService and FileDownloader.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    /**
     * The package prefix shared by the app's action and extra names; listen strips it from what it
     * records.
     */
    static final String P = "com.cydevia.laguarmada.";
    HttpServer server;
    String base;
    AppHost host;
    AudioCacheService cache;
    List<String> heard;

    /**
     * Serves 20000 bytes as audio/mpeg, as text/html for *.html, 404 for /missing*; /slow* sends
     * 1000 bytes, then waits for the latch.
     */
    static HttpServer serve(CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Every reply declares a length of 20000 bytes; paths beginning with /missing get
            // status 404.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 1000 bytes are flushed on their own, so a /slow client already has
                // part of the file while the handler waits.
                out.write(new byte[1000]);
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 seconds; a latch whose count is already 0 returns at once.
                    release.await(10, TimeUnit.SECONDS);
                }
                // Writing after the client has closed throws, and the catch ends the exchange
                // quietly.
                out.write(new byte[19000]);
            } catch (Exception closed) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    /**
     * Records the broadcasts of the actions: a STATUS_CHANGE as its state, others as their sender
     * and action, with any ERROR_MESSAGE.
     */
    static List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // Adding DEFAULT lets intents that carry that category match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "com.cydevia.laguarmada.FileDownloader.broadcast.PROGRESS" is
                // recorded as "FileDownloader.PROGRESS"; a STATUS_CHANGE is recorded as its STATUS
                // extra, such as "QUEUED".
                String a = intent.getAction().substring(P.length()).replace(".broadcast", "");
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                heard.add(a.endsWith("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS")
                        : message != null ? a + " " + message : a);
            }
        }, filter);
        return heard;
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so their work finishes inside the call that starts
        // them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A latch of 0 means /slow requests never block in these tests.
        server = serve(new CountDownLatch(0));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        heard = listen("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadsIntoTheCacheFolder() {
        String uri = base + "a.mp3";
        host.deliver(download(uri));
        // The cache service started the downloader; that started intent is delivered by hand.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // up to the downloader's PROGRESS reaching the service
        for (int i = 0; i < 9 && !heard.contains("FileDownloader.PROGRESS"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The progress maximum is the server's declared length.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.pump();
        // The service's QUEUED status comes first, then the downloader's own broadcasts, then the
        // service's DOWNLOADING and DOWNLOADED statuses as it handles them.
        assertEquals(Arrays.asList("QUEUED", "FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), heard);
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(20000, file.length());
        assertTrue(cache.isItemCached(uri));

        // Asking again for a cached URI is answered with ALREADY_IN_CACHE and leaves the item
        // READY.
        host.deliver(download(uri));
        host.pump();
        assertEquals("AudioCache.ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
    }

    @Test
    public void refusesHtmlFailedRequestsAndNoConnection() {
        // A text/html reply and a 404 reply each end in ERROR with no file left behind.
        for (String uri : new String[]{base + "page.html", base + "missing.mp3"}) {
            host.deliver(download(uri));
            host.pump();
            assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        assertEquals(2, heard.stream().filter(h -> h.startsWith("FileDownloader.ERROR")).count());

        // With no active network, no service is started and the URI never enters the cache.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.deliver(download(base + "b.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(cache.containsItem(base + "b.mp3"));
    }

    @Test
    public void earlyAnswersAndFailuresForASwitchedCacheLeaveNoForegroundNotification() throws Exception {
        // The URI is already cached, so the request is answered at once without a foreground
        // notification.
        CacheScreenTest.cached(cache.cacheMap, base + "a.mp3");
        host.deliver(download(base + "a.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        host.deliver(download(base + "missing.mp3"));
        // The cache is switched while the failing download is pending; once pumped, the download
        // is no longer pending and no foreground notification remains.
        cache.selectCache("switched.dat", false);
        host.pump();
        assertFalse(cache.isPendingDownload(base + "missing.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.deliver(download(base + "b.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
