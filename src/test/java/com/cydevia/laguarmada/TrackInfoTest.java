/*
 * Robolectric tests open the track info dialog on rows of a seven-item playlist through each row's
 * group 6 context action, wait for screen.trackInfoTask, and read the dialog's fields. setUp
 * starts a local HttpServer whose /7.html answers with page (404 when page is null), counts hits
 * and can be held by gate. Live-stream rows lead to that request, as the hit count shows. The
 * shadow metadata retriever gives tags to chosen sources and an exception to none.mp3.
 * ManagedDialogs hands showDialog and removeDialog to the real Activity, so the dialog can come
 * back after recreate.
 */
package com.cydevia.laguarmada;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info through the screen's context action: live streams, files, cancel, recreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /** Leaves managed dialogs to the framework: Robolectric's own neither re-prepares, removes nor saves them. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject Activity real;

        @Implementation protected boolean showDialog(int id, Bundle args) {
            // The reflector's direct calls run the real Activity methods instead of
            // ShadowActivity's versions.
            return reflector(Direct.class, real).showDialog(id, args);
        }

        @Implementation protected void removeDialog(int id) {
            reflector(Direct.class, real).removeDialog(id);
        }
    }

    /**
     * Written with the full annotation name because this interface is itself named Direct, which
     * hides the annotation's simple name.
     */
    @ForType(Activity.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct boolean showDialog(int id, Bundle args);
        @org.robolectric.util.reflector.Direct void removeDialog(int id);
    }

    /**
     * The fields run current listeners, status, peak, max, unique listeners, bitrate, then the
     * song title; the title keeps its comma ("Song, A"), as statusLine shows.
     */
    static final String GOOD = "<html><body>12,1,30,100,9,128,Song, A</body></html>";
    HttpServer server;
    String base;
    /**
     * volatile because the server thread reads it while tests change it; null makes the page
     * answer 404 with no body.
     */
    volatile String page = GOOD;
    final AtomicInteger hits = new AtomicInteger();
    /**
     * With a count of 0 the handler answers at once; cancel sets it to 1 to hold the reply, and
     * await gives up after 5 seconds.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    AppHost host;
    ActivityController<Audio480486> controller;
    Audio480486 screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // A length of 0 tells HttpServer to send the body chunked, so the page length need not
            // be known.
            ex.sendResponseHeaders(page != null ? 200 : 404, 0);
            if (page != null) ex.getResponseBody().write(page.getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist list = new Playlist();
        list.id = "com.cydevia.laguarmada.Audio480486";
        list.folder = "Audio480486/playlist_911295_804629_480486";
        // Rows 0 and 1 are live streams, 2 an asset, 3 a tagged remote file with a 200-line
        // description so the dialog scrolls, 4 a missing asset, 5 a remote file whose retrieval
        // throws, and 6 a remote file with empty title and description.
        list.items = Arrays.asList(
                new AudioItem(base + "/a", "Radio A", "Live A", null, null, null, AudioItem.Type.LIVE_STREAM),
                new AudioItem(base + "/b", "Radio B", "Live B", null, null, null, AudioItem.Type.LIVE_STREAM),
                new AudioItem("track1.wav", "Track One", "Low", null, null, null, AudioItem.Type.ASSET),
                new AudioItem(base + "/tagged.mp3", "Tagged", "Long\n".repeat(200), null, null, null, AudioItem.Type.REMOTE),
                new AudioItem("missing.wav", "Missing", "Gone", null, null, null, AudioItem.Type.ASSET),
                new AudioItem(base + "/none.mp3", "None", "404", null, null, null, AudioItem.Type.REMOTE),
                new AudioItem(base + "/plain.mp3", "", "", null, null, null, AudioItem.Type.REMOTE));
        host = new AppHost();
        // Given to the service before the activity is built, so the screen shows this playlist at
        // launch.
        host.service(AudioService.class).setPlaylist(list);
        controller = Robolectric.buildActivity(Audio480486.class).setup();
        screen = controller.get();
        host.pump();
        tag(base + "/tagged.mp3");
        // Reading none.mp3 throws, which row 5 needs for its error toast.
        addException(DataSource.toDataSource(base + "/none.mp3"), new RuntimeException());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void tag(String source) {
        addMetadata(source, METADATA_KEY_TITLE, "Title T");
        addMetadata(source, METADATA_KEY_ARTIST, "Artist R");
        addMetadata(source, METADATA_KEY_ALBUM, "Album L");
    }

    void assertTags() {
        assertEquals("Title T", field(R.id.title_text));
        assertEquals("Artist R", field(R.id.artist_text));
        assertEquals("Album L", field(R.id.album_text));
    }

    /** Chooses "track info" in the row's context menu. */
    void trackInfo(int row) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Selects only the group 6 item, the track info action.
            if (menu.getItem(i).getGroupId() == 6) screen.onContextItemSelected(menu.getItem(i));
        }
    }

    /** Waits for the task to end and runs what it posted. */
    void finish() throws InterruptedException {
        finish(screen.trackInfoTask);
    }

    void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about five seconds, idling the main looper so the
        // task's results are delivered; a null task goes straight to the pump.
        for (int i = 0; task != null && i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        host.pump();
    }

    /** The text of a field in the track info dialog, null when it is hidden. */
    String field(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so tests can assert that it is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStream() throws Exception {
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
        finish();
        assertFalse(progress.isShowing());
        assertEquals(1, hits.get());
        String nl = System.lineSeparator();
        // A live stream's title is its row title, a blank line, then the song from the status
        // page; 12 current, 9 unique, 30 peak, 100 max and 128 kbps fill the other lines, and
        // status 1 reads online.
        assertEquals("Radio A" + nl + nl + "Song, A", field(R.id.title_text));
        assertEquals("Status: online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 30"
                + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps", field(R.id.shoutcast_text));
        assertEquals("Live A", field(R.id.description_text));
        assertNull(field(R.id.artist_text));
    }

    @Test
    public void unreadableStatusPage() throws Exception {
        // A 404 leaves only the playlist's title and description, and the stream URL is kept as
        // lastBadHtml.
        page = null;
        trackInfo(0);
        finish();
        assertEquals("Radio A", field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals("Live A", field(R.id.description_text));
        assertEquals(base + "/a", screen.lastBadHtml);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Asking again for the same bad URL starts no task and sends no request; the progress
        // closes once the looper idles and the info dialog shows.
        assertNull(screen.trackInfoTask);
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three fields are too few, so stream B becomes the bad URL.
        page = "12,1,30";
        trackInfo(1);
        finish();
        assertEquals(base + "/b", screen.lastBadHtml);
        page = GOOD.replace(",1,", ",0,");
        trackInfo(0);
        finish();
        // Row 0 is fetched again because the bad URL is now B's; status 0 reads offline and
        // lastBadHtml is cleared.
        assertEquals(3, hits.get());
        assertNull(screen.lastBadHtml);
        assertTrue(field(R.id.shoutcast_text).startsWith("Status: offline"));
    }

    @Test
    public void bundledAndRemoteFiles() throws Exception {
        trackInfo(2);
        finish();
        assertEquals("Track One", field(R.id.title_text));
        assertEquals("Low", field(R.id.description_text));
        // An asset's data source is keyed as "@" plus its start offset, so tagging that key gives
        // the bundled file tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        try (var afd = screen.getAssets().openFd(PlayerScreen.FOLDER + "/track1.wav")) {
            tag("@" + afd.getStartOffset());
        }
        trackInfo(2);
        finish();
        assertTags();
        // No year tag, so the year field is hidden; an asset has no stream status.
        assertNull(field(R.id.year_text));
        assertNull(field(R.id.shoutcast_text));
        trackInfo(4);
        Dialog progress = ShadowDialog.getLatestDialog();
        finish();
        assertFalse(progress.isShowing());
        // A missing asset still gets a dialog with the playlist's title.
        assertEquals("Missing", field(R.id.title_text));
        trackInfo(5);
        progress = ShadowDialog.getLatestDialog();
        finish();
        assertFalse(progress.isShowing());
        // When retrieval throws, the progress closes and only a toast shows.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancel() throws Exception {
        gate = new CountDownLatch(1);
        trackInfo(0);
        AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        // Cancelling the progress dialog cancels the task while the held server reply is still
        // pending.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        gate.countDown();
        finish(task);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the held reply ends, no dialog shows and the screen no longer marks track info as
        // showing.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void dialogSurvivesRecreate() throws Exception {
        trackInfo(6);
        finish();
        // An empty title is replaced by a fixed message, and an empty description is hidden.
        assertEquals("This track has no title", field(R.id.title_text));
        assertNull(field(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(3);
        finish();
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 150);
        assertEquals(150, scroll.getScrollY());
        // The dialog comes back after recreate with its tags and its scroll of 150.
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertTags();
        scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(150, scroll.getScrollY());
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(3);
        finish();
        // Reopening after dismiss leaves the scroll view back at 0.
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void statusLine() {
        StreamStatus status = StreamStatus.parse("<html><body>12,0,30,100,9,128,Song, A</body></html>");
        assertEquals(Arrays.asList(12, 0, 30, 100, 9, 128, "Song, A"), Arrays.asList(status.currentListeners,
                status.status, status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate,
                status.getSongTitle()));
        // A line without a song title, or with a field that is not a number, makes parse throw
        // NumberFormatException.
        for (String bad : new String[]{"12,1,30,100,9,128", "12,1,x,100,9,128,Song"}) {
            try {
                StreamStatus.parse(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
