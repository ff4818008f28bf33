/*
 * Picks a playlist row's context-menu entry to set its track as ringtone, notification or alarm
 * sound, then checks the MediaStore inserts, the bytes written, the system default set and the
 * service's local broadcasts. Robolectric shadows provide the permission, app-op, storage-state
 * and phone-type changes, and the tests follow the dialogs these lead to. The tests cover each
 * kind of sound and each source (asset, downloaded, cached), the write-settings and storage
 * permission flows, and the refusals shown as toasts.
 */
package com.cydevia.laguarmada;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound through the screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    HttpServer server;
    String base;
    AppHost host;
    Audio480486 screen;
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Slot 0 is unused; slots 1 to 5 catch writes to media ids 1 to 5.
     */
    final ByteArrayOutputStream[] outs = new ByteArrayOutputStream[6];

    @Before
    public void setUp() throws Exception {
        // Only /r.mp3 is served, with the five bytes "abcde"; "/c.mp3" and "/live" are never
        // requested in these tests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r.mp3", ex -> {
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("abcde".getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist list = new Playlist();
        list.id = "com.cydevia.laguarmada.Audio480486";
        list.folder = "Audio480486/playlist_911295_804629_480486";
        // Rows 0 to 4: a bundled asset, an uncached remote file, a remote file that
        // setsDefaultOfEachKind caches, a live stream, and an asset that does not exist.
        list.items = Arrays.asList(
                new AudioItem("track1.wav", "One", "", null, null, null, AudioItem.Type.ASSET),
                new AudioItem(base + "/r.mp3", "Remote", "", null, null, null, AudioItem.Type.REMOTE),
                new AudioItem(base + "/c.mp3", "Cached", "", null, null, null, AudioItem.Type.REMOTE),
                new AudioItem(base + "/live", "Radio", "", null, null, null, AudioItem.Type.LIVE_STREAM),
                new AudioItem("missing.wav", "Missing", "", null, null, null, AudioItem.Type.ASSET));
        host = new AppHost();
        // The service holds this playlist before the screen is built, so the screen shows these
        // five rows.
        host.service(AudioService.class).setPlaylist(list);
        screen = Robolectric.buildActivity(Audio480486.class).setup().get();
        host.pump();
        IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.cydevia.laguarmada.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts the 42-character prefix "com.cydevia.laguarmada.SetRingtoneService.",
                // leaving "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(42));
            }
        }, filter);
        for (int i = 1; i < outs.length; i++) {
            outs[i] = new ByteArrayOutputStream();
            // The inserts made in a test are expected to get ids 1, 2, 3 … in order, and each
            // write to that URI lands in the matching stream.
            shadowOf(screen.getContentResolver()).registerOutputStream(
                    Uri.parse("content://media/external/audio/media/" + i), outs[i]);
        }
        // Storage is mounted by default; refusals removes it for one case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets the cache map registered under "audio_cache.dat", which setsDefaultOfEachKind
        // fills.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** The row's context menu entry of the group, null when there is none. */
    MenuItem action(int row, int group) {
        // Builds the row's context menu and returns the first entry of the group; the tests use
        // group 1 for ringtone, 2 for notification and 3 for alarm.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    void choose(int row, int group) {
        // action returns null when the row has no entry for the group.
        screen.onContextItemSelected(action(row, group));
        host.pump();
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app; MODE_ERRORED makes the screen ask for that
        // permission first.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** A return from the write-settings screen goes on only with a pending request. */
    void assertNothingPending() {
        int shown = ShadowDialog.getShownDialogs().size();
        // Request code 50 with result -1 (RESULT_OK) stands for a return from the settings screen;
        // with nothing pending, no new dialog may appear.
        screen.onActivityResult(50, -1, null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void setsDefaultOfEachKind() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setCached(base + "/c.mp3", true);
        cache.setFileName(base + "/c.mp3", "c.mp3");
        new File(cache.getDirectory()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(cache.getPath(base + "/c.mp3"))) {
            out.write("cached".getBytes());
        }
        InputStream asset = screen.getAssets().open("Audio480486/playlist_911295_804629_480486/track1.wav");
        // The RingtoneManager types: 1 is ringtone, 2 is notification and 4 is alarm, in the same
        // order as the groups and folders.
        int[] types = {1, 2, 4};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int g = 1; g <= 3; g++) {
            choose(0, g);
            // The g-th insert belongs to group g, and its id g is the URI set as the default.
            ShadowContentResolver.InsertStatement insert = shadowOf(screen.getContentResolver()).getInsertStatements().get(g - 1);
            assertEquals(folders[g - 1], insert.getContentValues().getAsString("relative_path"));
            assertEquals(Arrays.asList(g == 1, g == 2, g == 3), Arrays.asList(insert.getContentValues().getAsBoolean("is_ringtone"),
                    insert.getContentValues().getAsBoolean("is_notification"), insert.getContentValues().getAsBoolean("is_alarm")));
            assertEquals(Uri.parse("content://media/external/audio/media/" + g),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[g - 1]));
            // 24044 is the byte length of track1.wav; the next check compares the bytes
            // themselves.
            assertEquals(24044, outs[g].size());
        }
        assertArrayEquals(asset.readAllBytes(), outs[1].toByteArray());
        // The remote row, set as notification, becomes id 4 with the five downloaded bytes; the
        // cached row, set as alarm, becomes id 5 with its cache file's contents.
        choose(1, 2);
        assertEquals("abcde", outs[4].toString());
        choose(2, 3);
        assertEquals("cached", outs[5].toString());
        // Five successful sets give five RINGTONE_SET broadcasts and no ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void permissions() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app needs permission to change system settings to set a sound.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The positive button opens the write-settings screen for this package, waiting for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.cydevia.laguarmada", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the app-op is allowed, the return resumes the pending request and asks for storage
        // with request code 2, the chosen group.
        shadowOf(screen).receiveResult(settings, -1, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 (PERMISSION_GRANTED) completes the notification sound request.
        screen.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.pump();
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, 2));
    }

    @Test
    public void denialOrCancelClearsPendingRequest() {
        // With a rationale to show, the storage dialog comes first; its request code 3 matches the
        // alarm group.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app needs permission to save files to storage.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, so the pending request is dropped.
        screen.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertNothingPending();
        choose(0, 3);
        // Cancelling the rationale dialog also drops the request.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertNothingPending();
        // The negative button of the write-settings dialog drops the request, so a later return
        // with settings allowed must not go on.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        assertNothingPending();
        host.pump();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void refusals() {
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage removed, the request stops with a toast before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which cannot be set as a sound.
        choose(3, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The entry is fetched while the device still has a phone; with phone type NONE the menu
        // no longer has a ringtone entry, and selecting the entry fetched earlier is still
        // refused.
        MenuItem ringtone = action(0, 1);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(action(0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A menu item that no row's context menu created is refused with a toast.
        screen.onContextItemSelected(menu.add(2, 9, 0, "x"));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        // The missing asset reaches the ringtone service, whose failure arrives as an ERROR
        // broadcast.
        choose(4, 2);
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }
}
