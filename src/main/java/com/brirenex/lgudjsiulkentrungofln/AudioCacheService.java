/*
 * Keeps an in-memory map of cached audio items for the currently selected cache file and
 * coordinates helper services that download files and save, load and update cache files. Requests
 * arrive as onStartCommand actions or as direct calls from bound clients; downloads go out as
 * FileDownloader intents, and results come back as local broadcasts that four inner receivers
 * apply to the current map and re-announce under AudioCache broadcast actions. A static registry
 * keyed by cache filename holds maps across cache switches and across service instances. A counter
 * of active downloads keeps the service in the foreground with one progress notification, and when
 * it falls to zero the map is saved if changed and the notification removed. savingFilename and
 * loadingFilename drop a second save or load of the name already in flight and make results for
 * any other name be ignored.
 */
package com.brirenex.lgudjsiulkentrungofln;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Bound clients reach this instance through onBind and call the AudioCacheApi methods directly;
 * the actions handled in onStartCommand end in the same methods, so both paths share one
 * currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity passed to every AudioCacheMap this class creates: in the field initializer, in
     * switchCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Registry of maps by cache filename, shared by all instances and created lazily on the first
     * put. Entries outlive onDestroy, so a later instance's switchCache can reuse a map registered
     * earlier under the same name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file that currentMap stands for; empty until setCurrentFilename first
     * runs. Downloader broadcasts carry the name that was current when the download was requested,
     * and the receiver compares it with this field.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver drops a request for this same name, and the
     * saver receiver ignores results for any other name. It stays null until onCreate sets it to
     * empty.
     */
    private String savingFilename;
    /**
     * Plays the same role as savingFilename for the loader; loads started by mergeAndDelete do not
     * set it.
     */
    private String loadingFilename;
    /**
     * A name waiting to be loaded once the current save ends; every saver outcome starts it, and
     * startLoader clears it when it is the name being loaded.
     */
    private String queuedFilename = "";
    /**
     * Stamped on every status change and after each load or merge. hasUnsavedChanges compares it
     * with lastSaveTime, which only a SAVED broadcast for savingFilename advances.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs with a download in flight. Each removal path sets the field back to null once the last
     * entry goes, so null and empty mean the same thing here.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of startForegroundNotification calls not yet matched by an outcome. Each handled
     * outcome lowers it, and at zero the service saves and leaves the foreground. It is clamped at
     * zero, so a decrement for a download this instance never counted leaves it at zero rather
     * than negative.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheListener listener;

    /**
     * Counts one more active download and posts the notification under the single id
     * R.id.audio_download_notification; a later call replaces it, so all downloads share one
     * notification.
     */
    private void startForegroundNotification(@NonNull Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null cacheMap removes the entry instead of storing null, which ConcurrentHashMap would
     * reject. A null or empty filename is ignored, so nothing is ever stored under an empty key.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (null == cacheMaps) {
            return;
        }

        if (null != cacheMap) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the first put has created the registry, or
     * when nothing is registered under the name.
     */
    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename)
                : null;
    }

    /**
     * Records in the private preferences file that filename has nothing left to merge, under the
     * key notfound_ followed by the name. mergeAndDelete reads this flag and returns early, so
     * such a name is not loaded again. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);

        if (null == sp) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();

        if (null == editor) {
            return;
        }

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Turns a deletion reported by a map into a DELETED broadcast, or into an error message naming
     * the path. It must be declared above currentMap, because field initializers run in order and
     * currentMap's initializer passes this callback.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every item read and write goes to this map. The initializer gives it no status listener;
     * onCreate attaches statusListener, so status changes made before onCreate produce no
     * broadcast.
     */
    @Nullable
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteCallback);

    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime so the map
     * counts as unsaved, then goes out locally as STATUS_CHANGE with the enum name, and is
     * forwarded to listener when one is set. It needs localBroadcastManager, which onCreate
     * assigns.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.STATUS", status.name());
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Announces a finished download with the source URI and local path; the downloader receiver
     * and the updater receiver both send it.
     */
    void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, used when a save or load fails or a
     * download error came without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a normal load or a merge has put the named cache in place.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the helper reports that a save or load of the named cache was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a change came after the last confirmed save; for example a change at 5000 ms and a
     * save at 4000 ms gives true. Both fields start at 0, so a fresh instance reports false until
     * something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set by one call stay on the builder for the next
     * build unless overwritten; requestDownload resets the text to empty. The channel id
     * audio_cache matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI already present still leaves one entry.
     */
    private void addPendingDownload(@NonNull String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Saves currentMap under the given name, which need not be currentFilename; the SAVE_CACHE
     * action passes whatever name it received.
     */
    private void saveCache(@Nullable String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Returns early for an empty name, a null map or the name already being saved. The intent
     * carries only the filename, so the map is put into the static registry under that name first.
     * startForegroundService is used, so on Android O and later the saver must enter the
     * foreground soon after it starts.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a load unless the name is empty or already loading. Results reach
     * AudioCacheLoaderReceiver, which clears loadingFilename; unlike saves, loads use a plain
     * startService.
     */
    void startLoader(@Nullable String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Makes filename's map current. With no registered map, a fresh empty one is registered and a
     * load is started to fill it, and the old map's entries are dropped whatever
     * copyMapFromCurrent says. With a registered map, the callbacks move to it and, when asked and
     * it is a different object, the current entries are copied into it first.
     */
    private void switchCache(@Nullable String filename, boolean copyMapFromCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteCallback);
            currentMap.listener = statusListener;
            putCacheMap(filename, currentMap);
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = mapDeleteCallback;
            cacheMap.listener = statusListener;
            if (copyMapFromCurrent && currentMap != null && cacheMap != currentMap) {
                cacheMap.copyFrom(currentMap);
            }
            currentMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Saves under the current name only when hasUnsavedChanges is true; called when the last
     * download ends and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * This and the other setItem overloads, getItem, hasItem, isDownloaded, getFilePath,
     * getFileName and getCacheDirectory delegate to currentMap; when it is null, as after
     * onDestroy, setters do nothing and getters return an empty value.
     */
    public void setItem(String file, int size, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItem(file, size, status);
        }
    }

    public void setItem(String file, int size) {
        if (currentMap != null) {
            currentMap.setItem(file, size);
        }
    }

    public void setItem(String file, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItem(file, status);
        }
    }

    public void setItem(String file, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setItem(file, downloaded);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, keeping the NonNull
     * contract.
     */
    public @NonNull CacheItem getItem(String file) {
        if (currentMap != null) {
            return currentMap.getItem(file);
        }

        return CacheItem.empty();
    }

    public boolean hasItem(String file) {
        if (currentMap != null) {
            return currentMap.hasItem(file);
        }

        return false;
    }

    public boolean isDownloaded(String file) {
        if (currentMap != null) {
            return currentMap.isDownloaded(file);
        }

        return false;
    }

    @NonNull
    public String getFilePath(@NonNull String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }

        return "";
    }

    @NonNull
    public String getFileName(@NonNull String uri) {
        if (currentMap != null) {
            return currentMap.getFilename(uri);
        }

        return "";
    }

    /**
     * A plain download: not smart, no autoplay and no PendingIntent.
     */
    public boolean download(String file) {
        return requestDownload(file, false, false, null);
    }

    /**
     * Returns true when a download is already pending for the URI, when the file is already on
     * disk, or when a new download was started; false for an empty URI, no map or no reachable
     * network. A repeat request for a pending URI starts nothing and still returns true.
     */
    public boolean requestDownload(@NonNull String file, boolean smart, boolean autoplay, @Nullable final PendingIntent pendingIntent) {

        if (isDownloadPending(file)) {
            return true;
        }

        if (currentMap == null || file == null || file.length() <= 0) {
            return false;
        }

        // When smart is false, a file the map reports as downloaded and that still exists is
        // reused: the status becomes READY and ALREADY_IN_CACHE is broadcast. onStartCommand takes
        // smart from the OVERWRITE extra; when it is true this shortcut is skipped and a download
        // is started.
        if (!smart && currentMap.isDownloaded(file)) {
            String path = currentMap.getPath(file);
            File f = new File(path);
            if (f.exists()) {
                currentMap.setItem(file, CacheItem.Status.READY);
                broadcastAlreadyInCache(file, path);
                return true;
            }
        }

        if (!NetworkUtils.isInternetReachable()) {
            return false;
        }

        // Counted before the download starts; the matching decrement comes with its DOWNLOADED,
        // CANCELLED or ERROR broadcast, or with the updater's result when the cache was switched
        // meanwhile.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        currentMap.setItem(file, CacheItem.Status.QUEUED);
        // The result of mkdirs is not checked; it returns false when the directory already exists.
        new File(currentMap.getCacheDirectory()).mkdirs();
        // The local name is created and stored first, so getPath returns the path under that name
        // for TO_PATH.
        String filename = currentMap.createFilename(file);
        currentMap.setFilename(file, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH", currentMap.getPath(file));
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache name current now, so the receiver can tell whether the
        // cache was switched before the result arrived.
        intent.putExtra(
                "com.brirenex.lgudjsiulkentrungofln.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.brirenex.lgudjsiulkentrungofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Once marked pending, later requests for the same URI return true without starting a
        // second download.
        addPendingDownload(file);
        return true;
    }

    @NonNull
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Ignores an empty or unchanged name. If no name was set yet, the current entries are kept by
     * switching with copy; otherwise the old map is registered and saved under its old name, then
     * the switch happens without copy. When currentMap is null, as after onDestroy, it switches
     * straight away.
     */
    public void setCurrentFilename(@NonNull String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (null != currentMap) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (null == currentFilename || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            putCacheMap(currentFilename, currentMap);
            saveCache(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED handler
     * then folds the current entries into it, makes it current, deletes the file and marks the
     * name not found. Skipped for an empty name, the current name, or a name already marked not
     * found.
     */
    public void mergeAndDelete(@NonNull String filename) {

        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }

        if (notFound) {
            return;
        }

        if (filename.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Assigned in onCreate; each broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled. The request goes to FileDownloader as a
     * CANCEL action, and the status change comes back later through its CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String file) {

        if (currentMap == null || file == null || file.length() <= 0) {
            return;
        }

        CacheItem.Status status = currentMap.getStatus(file);

        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.brirenex.lgudjsiulkentrungofln.FileDownloader.action.CANCEL", null,
                getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns false without a map, URI, reachable network or downloaded item. Otherwise it returns
     * true at once, before the background delete finishes, and reports the outcome by a DELETED or
     * error broadcast. If the file is already gone, the item is reset with no broadcast; an empty
     * path returns true with nothing changed.
     */
    @Override
    public boolean deleteItem(final String file) {
        if (currentMap == null || file == null || file.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isInternetReachable()) {
            return false;
        }
        if (!currentMap.isDownloaded(file)) {
            return false;
        }
        final String path = currentMap.getPath(file);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            // Clears the downloaded flag and sets READY, so the item can be
                            // requested again.
                            currentMap.setItem(file, false);
                            currentMap.setItem(file, CacheItem.Status.READY);
                            broadcastDeleted(file, path);
                            return;
                        }
                        broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleteTask.execute(path);
            } else {
                currentMap.setItem(file, false);
                currentMap.setItem(file, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Hands out a binder wrapping this instance, through which clients call the AudioCacheApi
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the shared state before any request is handled. Each receiver is registered once,
     * guarded by its field, and the save and load names start empty because this instance has none
     * running.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A static field, so this path is shared by every AudioCacheMap.
        AudioCacheMap.directory = getCacheDir().getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY_MAP instance, so this instance gets a map of its
        // own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(),
                    mapDeleteCallback);
        }

        currentMap.listener = statusListener;

        // Listens for the five FileDownloader outcomes; local broadcasts stay inside the app
        // process.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Save results; savingFilename is reset because no save of this instance is running yet.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        // Load results, including those of merge loads started by mergeAndDelete.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Results of AudioCacheUpdater, which is started for downloads that finished for a cache
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered and savingFilename cleared before saveCurrentCache, so the final
     * save is not blocked by an earlier save of the same name; its SAVED result is no longer
     * received. currentMap is detached and nulled last, while the static registry keeps its
     * entries.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (currentMap != null) {
            currentMap.listener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action, since action.equals is called directly. Every path
     * returns START_NOT_STICKY, so the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // A START command needs no work beyond bringing the service up.
        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        // Falls back to the current name when FILENAME is missing or empty. With ONLY_IF_CHANGED
        // set, the save runs only when hasUnsavedChanges is true.
        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.ONLY_IF_CHANGED", false);

            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        // Uses the same fallback to the current name; startLoader then drops an empty name or one
        // already loading.
        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);

            return START_NOT_STICKY;
        }

        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // OVERWRITE becomes the smart flag, which skips the already-in-cache shortcut in
        // requestDownload.
        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.DOWNLOAD")) {

            final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");
            final boolean smart = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY_INTENT");

            requestDownload(file, smart, autoplay, pendingIntent);

            return START_NOT_STICKY;
        }

        if (action.equals("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.DELETE")) {

            final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

            deleteItem(file);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Applies FileDownloader results to currentMap. An event is handled when its
     * AUDIO_CACHE_FILENAME matches currentFilename or the current map already holds the URI; other
     * events are dropped, except that DOWNLOADED is also handed to the updater when the names
     * differ. It only receives between onCreate and onDestroy, while currentMap is set.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not current.
            final boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (isCurrentCache || currentMap.hasItem(file)) {

                        final String path = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH");

                        currentMap.setItem(file, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending even if this instance did not request it, so the
                        // later outcome is counted for it.
                        addPendingDownload(file);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI", file);
                        downloadingIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (isCurrentCache || currentMap.hasItem(file)) {

                        final String path = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH");

                        // Sets the downloaded flag, then the status; the status change stamps
                        // lastChangeTime, so the next save includes it.
                        currentMap.setItem(file, true);
                        currentMap.setItem(file, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent travels with the download extras; a cancelled one is
                        // ignored so the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Decided before the URI is removed from pendingDownloads, since
                        // isDownloadPending would be false afterwards.
                        boolean decrement = isCurrentCache || isDownloadPending(file);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(file, path);

                        // Example: two downloads requested give a count of 2; the first DOWNLOADED
                        // lowers it to 1 and keeps the notification, the second reaches 0, saves
                        // the map if changed and removes the notification with
                        // stopForeground(true).
                        if (decrement) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Also runs when the block above already updated currentMap because it held
                    // the URI, so such a download is recorded in both caches.
                    if (!isCurrentCache) {

                        String path = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH");

                        // the download belongs to another cache file: let the updater record it there
                        if (audioCacheFilename != null
                                && !audioCacheFilename.isEmpty()
                                && file != null
                                && !file.isEmpty()
                                && path != null
                                && !path.isEmpty()) {
                            // The updater gets a copy of all original extras, AUTOPLAY and
                            // AUTOPLAY_INTENT included, plus the cache name, KEY and PATH; it is
                            // started with startForegroundService.
                            Intent updaterIntent = new Intent(
                                    "com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.KEY", file);
                            updaterIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (isCurrentCache || currentMap.hasItem(file)) {

                        // Missing byte counts read as 0.
                        long progress = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.TO_PATH");

                        // Shows only the last path segment: "/a/b/song.mp3" gives "song.mp3". With
                        // no '/' it tries '\\', and a path with neither is shown whole.
                        String filename = "";

                        if (path != null) {
                            filename = path;
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = path.substring(slash + 1);
                            }
                        }

                        // setProgress takes ints, so the long counts are narrowed by the cast.
                        // Posting under the foreground notification's id updates that notification
                        // instead of adding another.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            if ("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (isCurrentCache || currentMap.hasItem(file)) {

                        // Same bookkeeping as DOWNLOADED but no broadcast of its own; the status
                        // change still goes out as STATUS_CHANGE through statusListener.
                        currentMap.setItem(file, CacheItem.Status.CANCELLED);

                        if (isCurrentCache || isDownloadPending(file)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(file);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (isCurrentCache || currentMap.hasItem(file)) {

                        currentMap.setItem(file, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.ERROR_MESSAGE");

                        // A message from the downloader is passed on with the URI; without one,
                        // the generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILE", file);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isDownloadPending(file)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(file);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save. Only a result for savingFilename is acted on, so late results of an earlier
     * save are ignored. Each outcome clears savingFilename and then starts a queued load, so a
     * queued load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Only a confirmed save advances lastSaveTime; after a cancel or error
                    // hasUnsavedChanges stays true, so a later ONLY_IF_CHANGED save still runs.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal load is adopted only if its name is still current, and
     * cancel or error results only for the name in loadingFilename; results of merge loads,
     * flagged by MERGE_AND_DELETE, take separate paths.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.MERGE_AND_DELETE", false);

                // Nothing happens when the loaded name has become current or no map is registered
                // for it; otherwise the loaded map takes a copy of the current entries and becomes
                // current, the file is deleted and the name marked not found and unregistered.
                if (mergeAndDelete) {

                    boolean mergedAndDeleted = false;

                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        if (cacheMap != null) {
                            if (null != cacheMap) {
                                cacheMap.deleteCallback = mapDeleteCallback;
                                cacheMap.listener = statusListener;
                                if (cacheMap != currentMap && currentMap != null) {
                                    cacheMap.copyFrom(currentMap);
                                }
                                currentMap = cacheMap;
                                // Registered under the current name, not the loaded one, since the
                                // merged map now stands for the current cache.
                                putCacheMap(currentFilename, currentMap);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory; the delete runs in the background and its result is not
                            // used.
                            File loadedFile = getFileStreamPath(filename);
                            String path = loadedFile.getAbsolutePath();
                            if (loadedFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                        // the result is not used
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Marked so later mergeAndDelete calls for this name return early, and
                            // unregistered so getCacheMap no longer finds it.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            mergedAndDeleted = true;
                        }
                    }

                    if (mergedAndDeleted) {
                        // Stamping the change time marks the merged map unsaved, so the next save
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Ignored when the cache was switched since the load began. switchCache with
                    // copy adopts the map registered for the name and, when it is a different
                    // object, copies in the entries made while loading.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }

                return;
            }

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

                return;
            }

            // For a merge, the missing file is marked so later mergeAndDelete calls skip it;
            // otherwise only the load in flight raises a generic error.
            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.MERGE_AND_DELETE", false);

                // A failed merge is dropped without marking, so a later mergeAndDelete call tries
                // again.
                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file; KEY holds the
     * source URI. Only a URI still pending here lowers the counter, so the foreground state ends
     * as it does for downloads of the current cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String file = intent.getStringExtra(
                        "com.brirenex.lgudjsiulkentrungofln.extra.KEY");

                if (file == null || file.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.extra.PATH");

                if (intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.brirenex.lgudjsiulkentrungofln.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Only a download this instance still counts as pending changes the counter;
                // DOWNLOADED is broadcast either way.
                if (isDownloadPending(file)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(file, path);

                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(file, path);
                }

                return;
            }

            // Cancel and error results only release the pending entry and the counter; no
            // broadcast is sent for them here.
            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra(
                        "com.brirenex.lgudjsiulkentrungofln.extra.KEY");

                if (file == null || file.length() <= 0) {
                    return;
                }

                if (isDownloadPending(file)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra(
                        "com.brirenex.lgudjsiulkentrungofln.extra.KEY");

                if (file == null || file.length() <= 0) {
                    return;
                }

                if (isDownloadPending(file)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending, so callers need no null checks of
     * their own.
     */
    boolean isDownloadPending(String from) {
        return pendingDownloads != null
                && from != null
                && pendingDownloads.contains(from);
    }

}
