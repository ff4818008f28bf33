/*
 * Robolectric tests drive the player activity Audio480486 through a fresh AppHost. Each test
 * launches it with launch(), or with launchWith(), which first gives the AudioService a playlist.
 * The tests then read its views, menus, toasts and started intents, the preferences file it keeps
 * modes in, and the service's Playlist. The TrackArrays shadow lets a test replace the string
 * arrays the screen builds its tracks from, and setUp empties those overrides. Playlist-manager
 * events arrive as local broadcasts from broadcast(). The last test serves a feed from a local
 * HttpServer and follows load, expand, refresh, error and save through pause, stop, recreate and
 * restart.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The player screen with its playlist: opening, shuffle and repeat, share, the list position, and
 * the playlist manager's side of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.TrackArrays.class)
public class ScreenTest {
    /**
     * Playlist id given to every playlist built here, so the screen takes it as its own when the
     * service or the manager hands it over.
     */
    private static final String ID = "com.cydevia.laguarmada.Audio480486";
    /**
     * Broadcast actions are this prefix, then "broadcast.", then the event name, e.g.
     * ...PlaylistManager.broadcast.PLAYLIST_LOADED.
     */
    private static final String MANAGER_PREFIX = "com.cydevia.laguarmada.Audio480486.PlaylistManager.";
    private AppHost host;
    /**
     * Kept from launch() so a test can pause, resume, stop, restart or recreate the same activity.
     */
    private ActivityController<Audio480486> controller;

    /** Lets a test put other entries in the track arrays, as an app with a podcast feed has. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        /**
         * Keyed by array resource id and static, so every shadow instance sees the same overrides;
         * setUp clears it so one test's arrays never reach the next.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject
        Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = arrays.get(id);
            // An id with no override goes to the real Resources; the @Direct reflector call skips
            // this shadow, so the lookup does not come back here and recurse.
            return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    @Before
    public void setUp() {
        // Clearing first means a test that sets no arrays reads the shipped resource arrays.
        TrackArrays.arrays.clear();
        host = new AppHost();
    }

    private Audio480486 launch() {
        // setup() takes the activity through create, start and resume; the pump after it lets the
        // work started at launch run before a test reads the screen.
        controller = Robolectric.buildActivity(Audio480486.class).setup();
        host.pump();
        return controller.get();
    }

    private SharedPreferences prefs() {
        // The mode keys REPEAT_MODE and PLAYLIST_MODE are read from and written to this file,
        // whose name is not the activity's class name.
        return host.app.getSharedPreferences("com.cydevia.laguarmada.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(Audio480486 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Audio480486 screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The menu is prepared on each call so its checked items show the current modes; a test
        // must call this again after changing a mode, as the second menu read does.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static RecyclerView list(Audio480486 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensWithTheShippedTracksAndSavedModes() {
        // Written with commit, which is synchronous, before launch, so the screen starts with
        // repeat-one and shuffle already on.
        prefs().edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio480486 screen = launch();
        assertEquals(screen.getString(R.string.Audio480486_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        String[] titles = screen.getResources().getStringArray(R.array.Audio480486_track_titles);
        // All rows sit in one LinearLayout that is the recycler's first child, one row per entry
        // of the title array, in the same order.
        LinearLayout rows = (LinearLayout) list(screen).getChildAt(0);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        // Nothing has been played yet, so the title shows no_track and both times read 0:00.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton play = (ImageButton) screen.findViewById(R.id.play);
        // With shuffle on, the shuffle indicator gets the same color filter as the play button;
        // once shuffle is off the filters differ.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void shuffleAndRepeatSwitchFromTheIndicatorsAndTheMenu() {
        Audio480486 screen = launch();
        // The service's Playlist is read directly so the modes and the shuffle order can be
        // checked next to the preferences.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(playlist.size(), playlist.shuffleOrder.size());
        // The shuffle order is a permutation of the three shipped track indexes: its size equals
        // the playlist size and it holds 0, 1 and 2.
        assertTrue(playlist.shuffleOrder.containsAll(java.util.Arrays.asList(0, 1, 2)));
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertNotEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());

        // Three clicks on the repeat indicator step through ONE_TRACK, ALL_TRACKS and OFF; after
        // each click the toast, the saved value and Playlist.repeatMode all show the same mode.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(modes[i], playlist.repeatMode.name());
        }
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Choosing from the menu saves the mode just as the indicators do, and the re-prepared
        // menu then checks the chosen items.
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** A playlist of this screen with tagged items, which the screen adopts from the service. */
    private Audio480486 launchWith(int count) {
        // Item 0 is remote with album, artist and year, and item 1 is an asset with only a year.
        // Items 2 up to count-1 are plain assets, so a count below 2 still gives two items.
        Playlist playlist = new Playlist();
        playlist.id = ID;
        playlist.items.add(new AudioItem("http://127.0.0.1/a.mp3", "Song", null, "Band", "Album", "1999", AudioItem.Type.REMOTE));
        playlist.items.add(new AudioItem("b.wav", "Tune", null, null, null, "2001", AudioItem.Type.ASSET));
        for (int i = 2; i < count; i++) {
            playlist.items.add(new AudioItem(i + ".wav", "Track " + i, null, null, null, null, AudioItem.Type.ASSET));
        }
        host.service(AudioService.class).setPlaylist(playlist);
        return launch();
    }

    /**
     * The item id stands for the row position and the group for the action; group 4 shares the
     * row.
     */
    static MenuItem rowItem(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private String shared(Audio480486 screen) {
        // Each call takes the next started activity, so two shares in a row need two calls.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheTrackFromTheMenuAndARow() {
        Audio480486 screen = launchWith(2);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        // With no current track, sharing from the options menu names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared(screen));
        screen.onContextItemSelected(rowItem(0, 4));
        // A shared row is "title (album, artist, year) url"; fields that are null are left out,
        // and for the asset row only "Tune (2001)" remains, without its file name.
        assertEquals(screen.getString(R.string.listening_to, "Song (Album, Band, 1999) http://127.0.0.1/a.mp3"), shared(screen));
        screen.onContextItemSelected(rowItem(1, 4));
        assertEquals(screen.getString(R.string.listening_to, "Tune (2001)"), shared(screen));
        // Row 5 is past the two items, so the screen shows an error toast instead of sharing.
        screen.onContextItemSelected(rowItem(5, 4));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsLongPressMenuOffersItsActions() {
        Audio480486 screen = launch();
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((LinearLayout) list(screen).getChildAt(0)).getChildAt(1).createContextMenu(menu);
        assertEquals(screen.getResources().getStringArray(R.array.Audio480486_track_titles)[1],
                ((ContextMenuBuilder) menu).getHeaderTitle());
        // Five actions in this order, each with item id 1, the row's position. Group 6 opens track
        // info and group 4 shares.
        int[] groups = {6, 1, 2, 3, 4};
        assertEquals(groups.length, menu.size());
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], menu.getItem(i).getGroupId());
            assertEquals(1, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void keepsTheListPositionAndCurrentTrackMessage() {
        Audio480486 screen = launchWith(40);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
        // Nothing is playing yet, so asking for the current track gives the no_current_track
        // toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        LinearLayout rows = (LinearLayout) list(screen).getChildAt(0);
        // Scrolling until row 10's top is at the top of the view makes pause save 10 under
        // "listIndex" in the activity's own preferences.
        list(screen).scrollTo(0, rows.getChildAt(10).getTop());
        controller.pause();
        assertEquals(10, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        controller.resume();
        // Back at the top, so the restore after the broadcast is shown by a change in the scroll.
        list(screen).scrollTo(0, 0);
        // A new playlist from the manager is shown at the saved position.
        Audio480486_PlaylistManager.setCurrentPlaylist(host.service(AudioService.class).getPlaylist());
        broadcast("PLAYLIST_LOADED", null);
        // After PLAYLIST_LOADED the list is scrolled back to the saved row 10.
        assertEquals(rows.getChildAt(10).getTop(), list(screen).getScrollY());
    }

    private void broadcast(String action, String status) {
        // The action is built from MANAGER_PREFIX and the event name, with the default category;
        // the status extra is added only when a status is given.
        Intent intent = new Intent(MANAGER_PREFIX + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            intent.putExtra("com.cydevia.laguarmada.PlaylistManager.extra.STATUS", status);
        }
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
        // Sent through LocalBroadcastManager on the app context, then pumped so the screen's
        // receiver has handled it when the test checks.
        host.pump();
    }

    @Test
    public void showsTheManagersPlaylistWithItsOwnModes() {
        // Only the repeat mode is saved; the loaded playlist must take it on.
        prefs().edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio480486 screen = launch();
        Playlist loaded = new Playlist();
        loaded.id = ID;
        loaded.items.add(new AudioItem("x.wav", "Loaded", null, null, null, null, AudioItem.Type.ASSET));
        Audio480486_PlaylistManager.setCurrentPlaylist(loaded);
        broadcast("PLAYLIST_LOADED", null);
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Loaded", ((PlaylistAdapter) list(screen).getAdapter()).getItem(0).title);
        // A playlist from the manager gets the screen's saved repeat mode, and the service adopts
        // that same object.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(loaded, host.service(AudioService.class).getPlaylist());

        Playlist expanded = new Playlist();
        expanded.id = ID;
        Audio480486_PlaylistManager.setCurrentPlaylist(expanded);
        broadcast("PLAYLIST_EXPANDED", null);
        // An expanded playlist with no items empties the list, and it too gets the saved repeat
        // mode.
        assertEquals(0, list(screen).getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
    }

    @Test
    public void expandsAFeedPlaylistRefreshesSavesAndReloads() throws Exception {
        // Port 0 lets the system pick a free port; the URL in the track array is built from the
        // port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, so the handler lambda can increase the count of feed requests.
        final int[] fetches = {0};
        server.createContext("/feed.xml", exchange -> {
            fetches[0]++;
            // A feed with one item whose enclosure is the episode URL.
            byte[] body = "<rss><channel><item><title>Episode</title><enclosure url=\"http://127.0.0.1/e.mp3\"/></item></channel></rss>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Four parallel arrays with two entries each: a bundled asset and a PODCAST entry
            // pointing at the local feed.
            TrackArrays.arrays.put(R.array.Audio480486_track_files, new String[]{"track1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"});
            TrackArrays.arrays.put(R.array.Audio480486_track_titles, new String[]{"Bundled", "Feed"});
            TrackArrays.arrays.put(R.array.Audio480486_track_descriptions, new String[]{"", ""});
            TrackArrays.arrays.put(R.array.Audio480486_track_types, new String[]{"ASSET", "PODCAST"});

            Audio480486 screen = launch();
            // No saved file: the load fails, the playlist is expanded from the feed and saved.
            assertEquals(PlaylistManagerStatus.SAVED, Audio480486_PlaylistManager.readStatus(screen));
            // With no saved file at first launch, the feed is fetched once and its one episode
            // takes the place of the feed entry, giving two rows: Bundled and Episode.
            assertEquals(1, fetches[0]);
            PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
            assertEquals(2, adapter.getItemCount());
            assertEquals("Episode", adapter.getItem(1).title);
            assertEquals("Audio480486/playlist_911295_804629_480486", host.service(AudioService.class).getPlaylist().folder);

            Menu menu = optionsMenu(screen);
            MenuItem refresh = menu.findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            // The refresh item's action view stays expanded while the feed is fetched again, and
            // collapses once the pump has let the fetch finish.
            assertTrue(refresh.isActionViewExpanded());
            host.pump();
            assertEquals(2, fetches[0]);
            assertFalse(refresh.isActionViewExpanded());

            broadcast("PLAYLIST_NOT_LOADED", null);
            // PLAYLIST_NOT_LOADED makes the screen expand the playlist from the feed again, the
            // third request.
            assertEquals(3, fetches[0]);
            screen.onOptionsItemSelected(refresh);
            broadcast("ERROR", "ERROR_EXPANDING");
            // An ERROR broadcast with ERROR_EXPANDING collapses the refresh view that the second
            // refresh expanded.
            assertFalse(refresh.isActionViewExpanded());
            host.pump();

            // After recreate the screen must be read from the controller again, and its menu still
            // has refresh.
            controller.recreate();
            host.pump();
            screen = controller.get();
            assertTrue(optionsMenu(screen).findItem(R.id.refresh) != null);

            // Stopping saves the playlist; restarting after a save loads it, without the feed.
            controller.pause().stop();
            host.pump();
            assertEquals(PlaylistManagerStatus.SAVED, Audio480486_PlaylistManager.readStatus(screen));
            int before = fetches[0];
            Playlist shown = host.service(AudioService.class).getPlaylist();
            controller.restart().start().resume();
            host.pump();
            assertEquals(before, fetches[0]);
            // Restarting loads the saved file: the feed count stays the same, the service holds a
            // new Playlist object, and the episode is still row 1.
            assertNotSame(shown, host.service(AudioService.class).getPlaylist());
            assertEquals("Episode", ((PlaylistAdapter) list(screen).getAdapter()).getItem(1).title);
        } finally {
            // In finally, so the server closes even when an assertion fails.
            server.stop(0);
        }
    }
}
