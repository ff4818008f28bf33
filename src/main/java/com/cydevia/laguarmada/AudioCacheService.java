/*
 * Runs the audio cache as an Android service that holds one current AudioCacheMap and hands the
 * real work to other services through intents: FileDownloader for downloads, AudioCacheSaver and
 * AudioCacheLoader for writing and reading a cache by filename, and AudioCacheUpdater for
 * downloads that belong to another cache. Their local broadcasts come back to four inner
 * receivers, which update item states, forward AudioCache broadcasts and release the foreground
 * download notification. Shared state links these steps: activeDownloads and pendingDownloads
 * track running downloads, pendingSaveFilename and pendingLoadFilename match replies to requests,
 * and lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run
 * before any other entry point, because it creates broadcastManager and registers the receivers.
 */
package com.cydevia.laguarmada;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the API through the binder from onBind, and started clients through the
 * actions in onStartCommand; both paths end in the same cacheMap.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Used as the capacity of every AudioCacheMap this service creates, and returned by
     * getCacheCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * A static registry of maps keyed by cache filename, shared by every instance in the process.
     * It stays null until the first registerCacheMap call with a non-empty name, and getCacheMap
     * returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * An empty value means no cache has been selected. SAVE_CACHE and LOAD_CACHE fall back to this
     * name when their extra is missing, and every download intent carries it so the receiver can
     * tell whether a reply belongs to the current cache.
     */
    String currentFileName = "";
    /**
     * Installed on every map the service adopts, so a deletion made by the map itself ends in a
     * DELETED broadcast, or in an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = (key, path, successful) -> {
        if (successful) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer gives the service a map before onCreate runs. onCreate keeps it unless
     * it is null or EMPTY, and only then attaches itemStateListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in flight, or empty when none is running. A second request for the same
     * name is dropped, and saver replies for any other name are ignored.
     */
    private String pendingSaveFilename;
    /**
     * Filename of the load in flight, or empty. It blocks duplicate loads and filters the
     * CANCELLED, FILE_NOT_FOUND and ERROR replies from the loader.
     */
    private String pendingLoadFilename;
    /**
     * Holds a load to be started once the save in flight ends with any reply. It is cleared as
     * soon as that load starts.
     */
    private String queuedLoadFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download requests that hold the foreground notification. It goes up once per download
     * call that is not already pending, comes down once for each ending, and is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Keys whose download has started. The set is reset to null whenever it becomes empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set only from pendingSaveTime when a SAVED reply matches, so it records when the confirmed
     * save began, not when it finished.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started; a confirmed save covers the changes made before it.
     */
    private long pendingSaveTime;
    /**
     * Updated on each item state change and after each load or merge; saveIfChanged compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * An extra observer, called after the broadcast when it is non-null.
     */
    private ItemStateListener listener;
    /**
     * Attached as stateListener to every adopted map. Every state change is timestamped before it
     * is broadcast, so any change is enough to make the next saveIfChanged save.
     */
    private ItemStateListener itemStateListener = (key, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastItemStateChange(key, state);
        if (listener != null) {
            listener.onItemStateChanged(key, state);
        }
    };
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration depends on it being
     * set.
     */
    LocalBroadcastManager broadcastManager;

    @SuppressWarnings("WeakerAccess")
    public AudioCacheService() {
        super();
    }

    /**
     * Lets other code size its maps the same way as this service.
     */
    static int getCacheCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * The count rises on every call. A download call that returns early, because the item is
     * already cached or there is no connection, lowers it again through endForegroundDownload.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Every download uses the same notification id, so repeated calls replace one notification
        // rather than stacking them. PROGRESS updates later reuse that id.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count; when the last download ends, the cache is saved if it changed and the
     * notification is removed.
     */
    private void endForegroundDownload() {
        --activeDownloads;
        // Example: with one download running, the count drops from 1 to 0, the cache is saved if
        // it changed, and the notification is dropped. A second ending at 0 would give -1, which
        // is reset to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null map removes the entry for the filename. A null or empty filename is ignored in both
     * cases, so no map is ever stored under "".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
            return audioCacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Reads a per-filename flag stored as "notfound_" plus the name in the "AudioCacheService"
     * preferences. It returns false when the flag was never written. The filename must be
     * non-null, because its length is read without a check.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Writes the flag that wasNotFound reads. apply() stores it asynchronously, so a read made
     * right after may still see the old value on disk, though the in-memory preferences already
     * hold it.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only saves when a state change has happened after the last confirmed save. lastSaveTime is
     * set only when the saver reports SAVED, to the time that save was started.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Example: a save starts at t=90 and is confirmed, so lastSaveTime becomes 90. A state
            // change at t=100 still counts as unsaved, because 100 > 90.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners that a download request was answered from the cache without fetching
     * anything.
     */
    private void broadcastAlreadyInCache(String key, String filepath) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Strictly greater, so a change at the exact moment a save began counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The state is sent as its enum name, so receivers must match on the name string.
     */
    private void broadcastItemStateChange(String key, CacheItem.State state) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.STATUS_CHANGE");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.STATUS", state.name());
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * The builder is created once and reused. A PROGRESS update leaves its text and progress on
     * the builder, which is why download resets the text to "" before it builds the starting
     * notification. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily. Adding a key that is already present changes nothing, and it does
     * not touch activeDownloads.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Sent both for downloads into the current cache and, through the updater reply, for downloads
     * into another cache.
     */
    final void broadcastDownloaded(String key, String filepath) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.DOWNLOADED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered under the filename before the saver starts, and pendingSaveTime is taken
     * before the start. A save for a different name replaces pendingSaveFilename, so the earlier
     * save's reply no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(pendingSaveFilename)) {
                Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                saveCacheIntent.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
                pendingSaveFilename = filename;
                pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveCacheIntent);
            }
        }
    }

    /**
     * With no registered map, it creates an empty one, registers it and starts the loader; the
     * load result arrives later through AudioCacheLoaderReceiver. With a registered map, it adopts
     * that map, rewires its listeners, and when mergeCurrent is set, calls merge on it with the
     * previous current map. currentFileName is set last in both paths.
     */
    final void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
            cacheMap.stateListener = itemStateListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.stateListener = itemStateListener;
            if (mergeCurrent) {
                if ((cacheMap != null) && (cache != cacheMap)) {
                    cache.merge(cacheMap);
                }
            }
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    final void startLoader(String filename) {
        // Ignores a null or empty name and a name that is already loading. It uses startService,
        // not a foreground start, unlike the saver and the updater.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(pendingLoadFilename))) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
            pendingLoadFilename = filename;
            startService(loadCacheIntent);
            // If this load was the one waiting behind a save, the queue entry is cleared so the
            // save reply does not start it a second time.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Sent after a successful asynchronous file delete, from deleteItem or from the map's own
     * delete listener.
     */
    final void broadcastDeleted(String key, String filepath) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.DELETED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FROM_URI", key);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Carries no message and an empty FILE extra, so receivers cannot tell which item or cache
     * failed.
     */
    final void broadcastError() {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * FILE holds whatever the caller passes: an item key for downloads and deletes.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE", error);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Sent after a plain load and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.LOADED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Used for cancelled saves and loads alike; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.CANCELLED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Null-safe in both the set and the argument; a null key is never pending.
     */
    final boolean isPendingDownload(String filename) {
        return (pendingDownloads != null) && (filename != null) && pendingDownloads.contains(filename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is low-importance, with
        // no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY placeholder before a listener is attached, so the listener is
        // never set on that shared object.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
        }
        cacheMap.stateListener = itemStateListener;
        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance would not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.laguarmada.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.laguarmada.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.laguarmada.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.laguarmada.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Any save that was in flight before registration cannot be matched, so the marker
                // starts out empty.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.laguarmada.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts loading with no load marked as in flight, so the first startLoader call
                // is accepted.
                pendingLoadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means replies from the saver and loader after this point reach no
        // one in this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save starts after saverReceiver has been unregistered, so its SAVED reply is not
        // seen here and lastSaveTime is not updated.
        saveIfChanged();
        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into a destroyed service. Afterwards the item methods do nothing, because cacheMap is
        // null.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry one. START and
        // SET_ITEM only bring the service up.
        String action = intent.getAction();
        if (action.equals("com.cydevia.laguarmada.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.cydevia.laguarmada.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache name. If both are
            // empty, saveCache does nothing, because startSaver rejects an empty name.
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only if
            // something changed since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.laguarmada.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cydevia.laguarmada.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.cydevia.laguarmada.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.cydevia.laguarmada.AudioCache.action.DOWNLOAD")) {
            // The extras map straight onto the parameters of download; a missing FROM_URI gives
            // null, which download turns away with a false result.
            download(intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI"), intent.getBooleanExtra("com.cydevia.laguarmada.extra.OVERWRITE", false), intent.getBooleanExtra("com.cydevia.laguarmada.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cydevia.laguarmada.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI"));
        }
        // The system is not asked to restart the service with a null intent after it is killed.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("unused")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final void setItemKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setCached(key, keep);
        }
    }

    @Override
    public final void setItemPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final void setItemSizeAndState(String key, int size, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(key, size, state);
        }
    }

    @Override
    public final boolean deleteItem(final String fromUri) {
        // Returns false unless a map exists, the key is non-empty, the device is connected and the
        // item is marked cached. Once these pass, it returns true even if the path is empty, and
        // even before the asynchronous delete has finished; the real outcome comes later as a
        // DELETED or ERROR broadcast.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)) {
            final String filepath = cacheMap.getPath(fromUri);
            if ((filepath != null) && (filepath.length() > 0)) {
                File file = new File(filepath);
                boolean exists = file.exists();
                if (exists) {
                    // Runs when the delete task finishes; only on success is the item marked
                    // uncached and READY.
                    FileDeleteTask.FileDeleteListener listener = successFlag -> {
                        if (successFlag) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.State.READY);
                            broadcastDeleted(fromUri, filepath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(listener);
                    // The delete runs in the background, so the item stays cached until the
                    // listener runs.
                    deleteTask.execute(new String[]{filepath});
                } else {
                    // A missing file is treated as already deleted: the item is reset with no
                    // DELETED broadcast.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already downloading returns true before the count goes up, so repeated
        // requests never hold extra counts.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // The count goes up here; every path below that returns without starting a download lowers
        // it again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cached entry whose file is gone falls through and is downloaded again; overwrite
            // skips this check entirely.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filepath = cacheMap.getPath(fromUri);
                if (new File(filepath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, filepath);
                    endForegroundDownload();
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Setting QUEUED fires itemStateListener, which marks the cache as changed.
                cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The generated name is stored before the path is read, so TO_PATH below points to
                // the new file.
                String filename = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY", autoplay);
                // The receiver compares this name with currentFileName to decide whether the reply
                // is handled directly or passed to AudioCacheUpdater.
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite parameter only decides whether the cached-file check above is
                // skipped; the downloader itself always receives false.
                downloadIntent.putExtra("com.cydevia.laguarmada.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Tells FileDownloader which content types it should not accept; text/html is the
                // only entry.
                downloadIntent.putStringArrayListExtra("com.cydevia.laguarmada.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The key is added only after the downloader has been started. The held count is
                // released by a matching DOWNLOADED, CANCELLED or ERROR broadcast, or by the
                // updater's reply.
                addPendingDownload(fromUri);
                return true;
            }
        }
        endForegroundDownload();
        // Reached for a missing map, an empty key, or no connection; the count taken above has
        // already been given back.
        return false;
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        // No overwrite, no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Uses the current map even when the filename names another cache; the map is then registered
     * under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The FileDownloaderReceiver catches the FileDownloader broadcasts and sends AudioCache broadcasts
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache name that was current when the download was requested, copied back from
            // the download intent.
            String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME");
            // Replies for another cache are still handled below when the current map happens to
            // hold the same key.
            boolean isCurrentCache = (filename != null) && filename.equals(currentFileName);

            if ("com.cydevia.laguarmada.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //A new download has begun, forward a new download message about it
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
                // Every qualifying DOWNLOADING broadcast adds the key to the pending set, but
                // activeDownloads is left unchanged.
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.contains(key))) {
                    String filepath = intent.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);

                    Intent downloadStartedMessage = new Intent();
                    downloadStartedMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.DOWNLOADING");
                    downloadStartedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadStartedMessage.putExtra("com.cydevia.laguarmada.extra.FROM_URI", key);
                    downloadStartedMessage.putExtra("com.cydevia.laguarmada.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(downloadStartedMessage);
                }
            }

            if ("com.cydevia.laguarmada.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //We completed the download

                //set the cached state to downloaded
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        String filepath = intent.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH");
                        // Marks the item cached before DOWNLOADED, so listeners that react to the
                        // state change already see it as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                        // A download handed to AudioCacheUpdater below plays and is announced on
                        // its reply instead, so only once.
                        boolean announce = isCurrentCache || (filename == null) || (filename.length() == 0) || (filepath == null) || (filepath.length() == 0);
                        // Autoplay runs here only for downloads that are not handed on to the
                        // updater; a cancelled PendingIntent is ignored.
                        if (announce && intent.getBooleanExtra("com.cydevia.laguarmada.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try{
                                    autoplay.send();
                                }
                                catch(PendingIntent.CanceledException cex) {
                                    //nothing to do
                                }
                            }
                        }

                        // Computed before the key is removed, because after removal
                        // isPendingDownload would return false.
                        boolean pendingOrCurrent = isCurrentCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //forward the completed download message
                        if (announce) {
                            broadcastDownloaded(key, filepath);
                        }
                        // Example: a download for the current cache with one count held lowers it
                        // to 0, which saves if needed and drops the notification.
                        if (pendingOrCurrent) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Example: a download tagged for cache "a" while "b" is current is forwarded
                    // to AudioCacheUpdater with every original extra. If "b" also holds the key,
                    // the count was already lowered above, so the updater reply only broadcasts;
                    // if not, the key is still pending and that reply lowers the count.
                    if (!isCurrentCache) {
                        String filepath = intent.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) && (filepath != null) && (filepath.length() > 0)) {
                            Intent setDownloadedIntent = new Intent("com.cydevia.laguarmada.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.cydevia.laguarmada.extra.KEY", key);
                            setDownloadedIntent.putExtra("com.cydevia.laguarmada.extra.PATH", filepath);
                            // Started as a foreground service, so the updater must enter the
                            // foreground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            if ("com.cydevia.laguarmada.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.contains(key))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.cydevia.laguarmada.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cydevia.laguarmada.extra.TOTAL_BYTES", 0);
                    String statusText = "";
                    String filepath = intent.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH");
                    if (filepath != null) {
                        // Shows only the last path segment, split at '/' or else at '\\'. Example:
                        // "/files/audio/a.mp3" gives "a.mp3". A path with no separator is shown
                        // whole.
                        int index = filepath.lastIndexOf('/');
                        if (index < 0) {
                            index = filepath.lastIndexOf('\\');
                        }
                        statusText = filepath;
                        if (index >= 0) {
                            ++index;
                            statusText = filepath.substring(index);
                        }
                    }

                    // The progress values are cast to int before being given to the notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(statusText)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Updates the notification posted by startForeground under the same id,
                    // without changing the count.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cydevia.laguarmada.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // The CANCELLED state is set only for a key the current map can hold.
                    if (isCurrentCache || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.State.CANCELLED);
                    }
                    // A download for another cache whose key left the current map still ends here.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cydevia.laguarmada.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A specific message is forwarded when present; otherwise the generic error
                    // broadcast goes out with no item key.
                    if (isCurrentCache || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // Released on the same terms as a cancellation, so an error for another
                    // cache's pending download still frees the notification.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.laguarmada.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                // Replies for a name that is not the one in flight are ignored, including replies
                // for saves started before onCreate reset the marker.
                if ((filename != null) && (filename.equals(pendingSaveFilename))) {
                    // Takes the start time of the save, not the reply time, so changes made while
                    // the save was running stay unsaved.
                    lastSaveTime = pendingSaveTime;
                    Intent savedMessage = new Intent();
                    savedMessage.setAction("com.cydevia.laguarmada.AudioCache.broadcast.SAVED");
                    savedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    savedMessage.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedMessage);
                    pendingSaveFilename = "";
                    // Each of the three saver outcomes clears the marker and then starts the
                    // queued load, so a load never waits on a save that has already ended.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveFilename))) {
                    // A cancelled save leaves lastSaveTime unchanged, so the same changes are
                    // saved again next time.
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveFilename))) {
                    // A failed save sends the generic error broadcast and leaves lastSaveTime
                    // unchanged.
                    broadcastError();
                    pendingSaveFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.laguarmada.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // MERGE_AND_DELETE asks for another cache to be folded into the current one,
                    // with its file removed afterwards.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Skipped when the loaded name is the current name; in that case nothing
                        // happens, because plain loading is handled by the else branch.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFileName))) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = cacheDeleteListener;
                                    cache.stateListener = itemStateListener;
                                    // merge is called on the loaded map with the current map, and
                                    // the loaded map is then re-registered under the current name,
                                    // so later saves write it under that name.
                                    if ((cache != cacheMap) && (cacheMap != null)) {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // The loaded cache's own file in app storage is deleted in the
                                // background; a failure is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String filepath = cacheFile.getAbsolutePath();
                                boolean exists = cacheFile.exists();
                                if (exists) {
                                    FileDeleteTask.FileDeleteListener listener = successFlag -> {
                                        //Do nothing
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(listener);
                                    deleteTask.execute(filepath);
                                }
                                // Marking the name as not found and removing its registry entry
                                // stops the merged cache from being treated as a live cache again.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
                                    audioCacheMaps.remove(filename);
                                }
                                // Counts as a change, so the next saveIfChanged writes the merged
                                // result under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // selectCache now finds the map registered under this name and merges the
                        // map used while loading into it.
                        selectCache(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingLoadFilename))) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            } else if ("com.cydevia.laguarmada.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(pendingLoadFilename))) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported, and pendingLoadFilename stays unchanged.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(pendingLoadFilename))) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This reply completes a download that FileDownloaderReceiver passed on for a
            // non-current cache.
            if ("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filepath = intent.getStringExtra("com.cydevia.laguarmada.extra.PATH");
                    // Autoplay for such downloads happens only here, after the updater has
                    // recorded the file.
                    if (intent.getBooleanExtra("com.cydevia.laguarmada.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try{
                                autoplay.send();
                            }
                            catch(PendingIntent.CanceledException cex) {
                                //nothing to do
                            }
                        }
                    }
                    // The count is lowered only if the key was still pending, so a download whose
                    // key was already removed in FileDownloaderReceiver is not counted twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //forward the completed download message
                        broadcastDownloaded(key, filepath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The DOWNLOADED broadcast goes out in both branches.
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.KEY");
                // Cancelled and failed updates send no broadcast; they only release the pending
                // key and its count.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cydevia.laguarmada.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.laguarmada.extra.KEY");
                // Same release as for a cancelled update: the key is dropped and the notification
                // ends when no downloads remain.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
