/*
 * Sends the playlist manager LOAD, SAVE, EXPAND and CANCEL intents and checks two results of each:
 * the status stored in its shared preferences and the local broadcasts it sends. The current
 * playlist is static, so each test sets it as needed. The status checks read stored values back
 * through the manager's query methods. Last comes Playlist.Expander, which reads RSS feeds served
 * by a local HttpServer.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's own jobs, from their intents, and the Expander's feed expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix for the manager's requests and broadcasts; the extra prefix below differs and
     * has no "Audio480486." part.
     */
    private static final String PREFIX = "com.cydevia.laguarmada.Audio480486.PlaylistManager.";
    private static final String EXTRA = "com.cydevia.laguarmada.PlaylistManager.extra.";
    /**
     * Every matching broadcast received; send clears the list before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static and would otherwise carry over from a previous test.
        Audio480486_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio480486_PlaylistManager.class);
        // A null filename leaves the extra out, which covers requests with no file.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** Delivers the request and returns the one broadcast it made, with the status it stored. */
    private Intent send(Intent intent, PlaylistManagerStatus status) {
        broadcasts.clear();
        host.deliver(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, Audio480486_PlaylistManager.readStatus(host.app));
        // The last broadcast is the one returned; an EXPAND with saving sends one before it.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // Strips the prefix and "broadcast.", so "…PlaylistManager.broadcast.PLAYLIST_LOADED"
        // becomes "PLAYLIST_LOADED".
        return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    private Playlist twoTracks() {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        playlist.folder = "folder";
        playlist.items.add(new AudioItem("a.wav", "A", "first", "Artist", "Album", "1999", AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("http://example.invalid/b.mp3", "B", null, null, null, null, AudioItem.Type.REMOTE));
        // Index 1 is set so the load below can check that the current index survives the save and
        // load.
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void savesAndLoadsFreshStaleMissingAndUnreadableFiles() throws Exception {
        Audio480486_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals("PLAYLIST_SAVED", action(send(request("SAVE", "p.json"), PlaylistManagerStatus.SAVED)));

        Audio480486_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments earlier, so it is younger than the 60000 ms limit and loads
        // as FRESH.
        Intent loaded = send(request("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), PlaylistManagerStatus.FRESH);
        assertEquals("PLAYLIST_LOADED", action(loaded));
        Playlist playlist = Audio480486_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", playlist.id);
        assertEquals("folder", playlist.folder);
        assertEquals(twoTracks().items, playlist.items);
        assertEquals(1, playlist.getCurrentIndex());

        // Sleeping 5 ms makes the file older than the 1 ms limit, so the next load reports STALE
        // and does not load it.
        Thread.sleep(5);
        Intent stale = send(request("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), PlaylistManagerStatus.STALE);
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist gives NOT_FOUND, still with a PLAYLIST_NOT_LOADED broadcast.
        assertEquals("PLAYLIST_NOT_LOADED", action(send(request("LOAD", "none.json"), PlaylistManagerStatus.NOT_FOUND)));

        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.json"))) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        // Unparseable JSON gives ERROR_LOADING with PLAYLIST_NOT_LOADED, while a LOAD with no
        // filename gives the same status but an ERROR broadcast.
        assertEquals("PLAYLIST_NOT_LOADED", action(send(request("LOAD", "bad.json"), PlaylistManagerStatus.ERROR_LOADING)));
        assertEquals("ERROR", action(send(request("LOAD", null), PlaylistManagerStatus.ERROR_LOADING)));
    }

    @Test
    public void savingWithoutPlaylistOrFilenameFails() {
        // No current playlist is set here, so the save fails; an empty filename fails too, even
        // once a playlist is set.
        Intent error = send(request("SAVE", "p.json"), PlaylistManagerStatus.ERROR_SAVING);
        assertEquals("ERROR", action(error));
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        Audio480486_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals("ERROR", action(send(request("SAVE", ""), PlaylistManagerStatus.ERROR_SAVING)));
    }

    @Test
    public void expandsTheActivityArraysAndSavesTheResult() {
        // EXPAND with no current playlist fails with ERROR_EXPANDING.
        Intent noPlaylist = send(request("EXPAND", "e.json"), PlaylistManagerStatus.ERROR_EXPANDING);
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        Playlist rules = new Playlist();
        rules.id = "rules";
        rules.folder = "Audio480486/playlist_911295_804629_480486";
        Audio480486_PlaylistManager.setCurrentPlaylist(rules);
        // The four resource arrays supply parallel track files, titles, descriptions and types;
        // the save flag makes the manager write the result to e.json.
        Intent expand = request("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio480486_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio480486_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio480486_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio480486_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", action(send(expand, PlaylistManagerStatus.SAVED)));
        // The first broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED.
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        Playlist expanded = Audio480486_PlaylistManager.getCurrentPlaylist();
        assertEquals("rules", expanded.id);
        // The id and folder come from the current playlist, and the item count equals the length
        // of the titles array.
        assertEquals(rules.folder, expanded.folder);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio480486_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[0], expanded.getItem(0).title);
        assertTrue(host.app.getFileStreamPath("e.json").exists());
    }

    @Test
    public void cancelStopsTheNextLoad() {
        Audio480486_PlaylistManager manager = Robolectric.buildIntentService(Audio480486_PlaylistManager.class).create().get();
        // The manager is driven directly: onStartCommand with CANCEL, then onHandleIntent with
        // LOAD on the same instance. The load ends CANCELLED_LOADING with an ERROR broadcast, not
        // the NOT_FOUND a missing file gives otherwise.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(request("LOAD", "none.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio480486_PlaylistManager.readStatus(host.app));
        assertEquals("ERROR", action(broadcasts.get(0)));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio480486_PlaylistManager.readStatus(host.app));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for one status:
        // LOADING counts only as loading, EXPANDING counts for all three, SAVING only for saving,
        // and SAVED for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the preferences file the manager reads, under
            // "STATUS"; commit is synchronous, so the queries see it.
            host.app.getSharedPreferences("com.cydevia.laguarmada.Audio480486.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i]).commit();
            // The status name is the assertion message, so a failure names its row.
            assertEquals(statuses[i], expected[i][0], Audio480486_PlaylistManager.isExpanding(host.app));
            assertEquals(statuses[i], expected[i][1], Audio480486_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(statuses[i], expected[i][2], Audio480486_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void expanderReplacesAFeedEntryByItsEpisodes() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items; the middle one has no enclosure and the second episode has
            // no description.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>Ep 1</title><description>One</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.Expander("id", "title").addTracks(
                    new String[]{base + "/feed.xml", "a.wav", base + "/missing.xml"},
                    new String[]{"Feed", "A", "Gone"}, new String[]{"", "first", ""},
                    new String[]{"PODCAST", "ASSET", "PODCAST"}).build();
            // The feed entry turns into its two episodes with enclosures, "a.wav" stays as an
            // asset, and the unserved feed adds nothing, for three items in all. An episode
            // becomes a REMOTE item with its enclosure URL, title and description.
            assertEquals(3, playlist.size());
            assertEquals(new AudioItem("http://127.0.0.1/1.mp3", "Ep 1", "One", null, null, null, AudioItem.Type.REMOTE), playlist.getItem(0));
            assertEquals("Ep 2", playlist.getItem(1).title);
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
        } finally {
            server.stop(0);
        }
        Playlist.Expander cancelled = new Playlist.Expander("id", "title");
        // After cancel, build returns null.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build());
        // Playlist.isExpandable is false for this app.
        assertFalse(Playlist.isExpandable(host.app));
    }
}
