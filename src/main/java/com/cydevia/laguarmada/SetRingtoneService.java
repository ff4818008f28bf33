package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder, adds it to the MediaStore as a sound of that
 * kind and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR when the track
 * cannot be copied or set.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cydevia.laguarmada.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cydevia.laguarmada.SetRingtoneService.AUDIO_FOLDER");
        // RingtoneManager's types: 1 ringtone, 2 notification, 4 alarm.
        int type = intent.getIntExtra("com.cydevia.laguarmada.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.cydevia.laguarmada.SetRingtoneService.RINGTONE_SET";
        try {
            // Any IOException or RuntimeException while copying, storing or setting the sound ends
            // in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
        } catch (IOException | RuntimeException ex) {
            action = "com.cydevia.laguarmada.SetRingtoneService.ERROR";
        }
        // The request's extras go back with the result, so receivers can tell which item and type
        // it concerns.
        Intent result = new Intent(action).putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its kind and adds it to the MediaStore.
     *
     * @return the track's MediaStore uri
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type but notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file keeps the uri's last segment as its name, e.g. "tracks/song.mp3" gives
        // "song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three sound flags is set, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Stored as a sound, not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The track is opened before any MediaStore row or file is made, so a track that cannot be
        // opened leaves nothing behind.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    Streams.copy(in, out);
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, the FileOutputStream below throws.
            dir.mkdirs();
            // A file of the same name in the folder is overwritten.
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                Streams.copy(in, out);
            }
            // Before Q the MediaStore row points at the file through its path.
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        }
    }

    /**
     * The track's bytes: a bundled asset, the audio cache's copy of a remote file, or the file
     * itself over HTTP.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder prefixes the asset path, e.g. folder "sounds" and uri "a.mp3"
            // give "sounds/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cache map may be null, in which case the file is fetched over HTTP.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        return connection.getInputStream();
    }
}
