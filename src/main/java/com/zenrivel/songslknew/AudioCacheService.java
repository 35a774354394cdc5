/*
 * Runs an Android service that keeps an in-memory map of cached audio entries keyed by source URI
 * and relays the work of separate downloader, saver, loader and updater services as its own
 * AudioCache local broadcasts. Requests arrive as start intents handled in onStartCommand or as
 * direct calls through the binder, and results come back to four inner receivers registered in
 * onCreate. Those receivers update entry states, the pending-download set and the active download
 * count. The current map belongs to currentFileName and is published with other maps in the static
 * cacheMaps registry, which is how maps are handed to the saver and swapped or merged when another
 * file is selected. Each status change stamps changedTime and each completed save stamps
 * savedTime, and comparing the two decides whether a save is needed, for example when the last
 * download ends or the service is destroyed.
 */
package com.zenrivel.songslknew;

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

public class AudioCacheService extends Service implements CacheIndex {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * URIs whose downloads this instance is tracking. Created lazily and reset to null when it
     * empties, so every reader has to allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by this instance. It rises in showForegroundNotification, falls in
     * decrementActiveDownloads and never drops below zero.
     */
    private int activeDownloads;
    /**
     * Name of the file the current map belongs to. Empty means no file has been selected yet, and
     * selectFile then merges instead of saving.
     */
    private String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    private CacheIndex.StatusListener statusListener;
    /**
     * Time of the latest status change or load. needsSave compares it with savedTime.
     */
    private long changedTime;
    private long savedTime;
    /**
     * File whose save is in flight, or empty. startSave skips a second save of the same file until
     * the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * File whose load is in flight, or empty. It plays the same guarding role for loadCache as
     * savingFileName does for saves.
     */
    private String loadingFileName;
    /**
     * A load to run once the current save finishes. It is consumed by the saver receiver and
     * cleared when that load starts.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by all instances in the process and created on first putCache. A map stays registered
     * after this service is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Declared before cache on purpose, because the field initializer of cache reads
     * deleteCallback, and Java runs field initializers in declaration order. Failed deletes become
     * ERROR broadcasts carrying a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key,
                                      getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * broadcastListener is declared further down and is still null at this point, so onCreate
     * attaches it to the map afterwards.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Turns each map status change into a STATUS_CHANGE broadcast with the state name and key. It
     * also forwards the change to statusListener when one is set.
     */
    private CacheIndex.StatusListener broadcastListener = new CacheIndex.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            // Stamping before broadcasting means any status change, even one that only marks a
            // download as QUEUED, makes needsSave true until the next SAVED.
            changedTime = System.currentTimeMillis();
            Intent intent;
            intent = new Intent();
            intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenrivel.songslknew.extra.STATUS", state.name());
            intent.putExtra("com.zenrivel.songslknew.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.
                                                                     NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            channel = new NotificationChannel("audio_cache",
                                              getString(R.string.audio_manager_notification_channel),
                                              NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // onDestroy sets cache to null, so the map is rebuilt here when the service object is
        // created again. The EMPTY check covers a map that was never really built.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Wired here rather than at field initialization because broadcastListener did not exist
        // yet when the field initializer ran.
        cache.statusListener = broadcastListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it again exactly once.
        if(downloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zenrivel.songslknew.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zenrivel.songslknew.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenrivel.songslknew.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction;
        String fileName;

        // START and SET_ITEM do nothing here beyond the service being started. Every action
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        intentAction = intent.getAction();
        if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.START")) {
        }
        else if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSave does nothing.
            fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) &&
               currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED is what requestSaveIfChanged sends when no bound service is at hand.
            // Without it the save is forced.
            if(intent.getBooleanExtra("com.zenrivel.songslknew.extra.ONLY_IF_CHANGED", false)) {
                if(needsSave()) {
                    saveCache(fileName);
                }
            }
            else {
                saveCache(fileName);
            }
        }
        else if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving, so a bare LOAD_CACHE reloads the current file.
            // loadCache ignores an empty name and a file already loading.
            fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) &&
               currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.SET_ITEM")) {
        }
        else if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD")) {
            String fromUri;
            boolean autoPlay;
            boolean overwrite;
            PendingIntent autoPlayIntent;

            // The AUTOPLAY_INTENT extra is a PendingIntent that is passed along and fired only
            // after the download completes.
            fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.zenrivel.songslknew.extra.OVERWRITE", false);
            autoPlay = intent.getBooleanExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
            autoPlayIntent = intent.getParcelableExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if(intentAction.equals("com.zenrivel.songslknew.AudioCache.action.DELETE")) {
            String fromUri;

            fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Called once for each started download, always with the same notification id. Repeated calls
     * therefore update one foreground notification, while the counter records how many downloads
     * must end before stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save.
     */
    private void saveIfChanged() {
        if(needsSave()) {
            startSave(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * The intent carries only the file name, and the map itself is published in the static
     * cacheMaps under that name. If the same file is already saving, the request is dropped and
     * not queued.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        Intent intent;

        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(savingFileName)) {
                intent = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cache);
                intent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader for fileName unless that same file is already loading. The result comes
     * back to AudioCacheLoaderReceiver, which switches to the loaded map only if fileName is still
     * currentFileName.
     */
    final void loadCache(String fileName) {
        Intent intent;

        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load that was waiting for a save is satisfied by this one, so it is cleared and
            // does not run twice.
            if(fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * A null cache removes the entry instead, which is also required because ConcurrentHashMap
     * rejects null values. Null or empty names are ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under fileName.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap map;

        map = null;
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Asks the loader to read fileName in merge mode. The LOADED broadcast then goes to
     * mergeAndDelete, and FILE_NOT_FOUND goes to markNotFound.
     */
    public final void requestMerge(String fileName) {
        boolean notFound;
        Intent intent;

        if(fileName.length() > 0) {
            notFound = false;

            if(fileName.length() > 0) {
                SharedPreferences prefs;

                // Files previously marked under the notfound_ prefix by markNotFound are skipped.
                // For example, merging "old" is not attempted again once notfound_old is true.
                prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if(!notFound) {
                // Merging the current file into itself is skipped, just as mergeAndDelete refuses
                // it.
                if(!fileName.equals(currentFileName)) {
                    intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
                    intent.putExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes the map registered under fileName current and sets currentFileName. If none is
     * registered, a fresh empty map is registered and a load is started. The loader's LOADED
     * broadcast then calls back here with merge true.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache;

        newCache = getCache(fileName);
        if(newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = broadcastListener;
            putCache(fileName, cache);
            loadCache(fileName);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = broadcastListener;
            // The current entries are merged only on request and never into the same object. This
            // matters when the fresh map registered above comes back from the loader unchanged.
            if(merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Switching from "a" to "b" first registers and saves the map of "a", then makes the map of
     * "b" current without merging. Selecting the current file again does nothing, and an empty
     * name is ignored.
     */
    public final void selectFile(String fileName) {
        if(fileName.length() > 0) {
            if(cache != null) {
                if(fileName.equals(currentFileName)) {
                    return;
                }
                // no file selected yet: keep the current entries by merging them
                if(currentFileName == null || currentFileName.length() <= 0) {
                    // switchCache with merge true carries the entries made before any file was
                    // chosen into the selected file's map.
                    switchCache(fileName, true);
                    return;
                }
                // Registering before saving gives the saver the map under "a", and it also lets a
                // later selectFile("a") find that same map through getCache.
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null, in which case nothing is saved first.
            switchCache(fileName, false);
        }
    }

    /**
     * Example: a change at 1000 and a save at 900 gives true. After a SAVED at 1200 it gives false
     * until the next status change.
     */
    private boolean needsSave() {
        return changedTime > savedTime;
    }

    /**
     * ArraySet keeps duplicates out, so adding a URI twice (from download and again on
     * DOWNLOADING) still needs only one removal.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe on both the set and the key, so it can be called before any download or after the
     * set was reset.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean download(String fromUri, boolean autoPlay) {
        return download(fromUri, false, autoPlay, null);
    }

    /**
     * Built once and reused, so progress updates only change the text and bar of the same channel
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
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
     * Returns true when the URI is already pending, when its file is already cached and present,
     * or when a download was started. Returns false when there is no cache, the URI is null or
     * empty, or external storage is not available for writing.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoPlay,
                                  PendingIntent autoPlayIntent) {
        Intent intent;
        File file;
        String toPath;
        String path;

        // A second request for a URI already in flight reports success without starting another
        // download.
        if(isPendingDownload(fromUri)) {
            return true;
        }
        if(cache != null) {
            if(fromUri != null && fromUri.length() > 0) {
                // overwrite skips only this shortcut. When the map has a file whose path still
                // exists, the entry is marked READY and ALREADY_IN_CACHE is sent in place of a
                // download.
                if(!overwrite && cache.hasFile(fromUri)) {
                    path = cache.getFilePath(fromUri);
                    file = new File(path);
                    if(file.exists()) {
                        cache.setState(fromUri, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                // Reached when overwrite is set, when the map has no file for the URI, or when the
                // recorded file is gone.
                if(StorageState.isExternalStorageAvailable()) {
                    ArrayList<String> unacceptableTypes;

                    cache.setState(fromUri, CacheItem.State.QUEUED);
                    file = new File(cache.getDirectory());
                    file.mkdirs();
                    // The entry is pointed at a new temporary path before the intent is built, so
                    // TO_PATH read back from getFilePath is where the downloader writes.
                    toPath = cache.newTempPath(fromUri);
                    cache.setPath(fromUri, toPath);

                    intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zenrivel.songslknew.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.zenrivel.songslknew.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", autoPlay);
                    // The current file name is stamped on the request so replies can be matched by
                    // the receiver's isCurrent check. A download that finishes after the file was
                    // switched goes to startUpdater.
                    intent.putExtra("com.zenrivel.songslknew.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.zenrivel.songslknew.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoPlayIntent != null) {
                        intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite argument acts only through the cached-file check above, and
                    // the downloader itself is always sent false.
                    intent.putExtra("com.zenrivel.songslknew.extra.OVERWRITE", false);

                    unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.zenrivel.songslknew.extra.UNACCEPTABLE_MIME_TYPES",
                                                   unacceptableTypes);
                    startService(intent);
                    // The notification is shown and the URI is marked pending only after the
                    // downloader service was started.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The outcome arrives later as a CANCELLED
     * broadcast, which sets the state and releases the pending entry.
     */
    public final void cancelDownload(String fromUri) {
        CacheItem.State state;
        Intent intent;

        if(cache != null) {
            if(fromUri != null && fromUri.length() > 0) {
                state = cache.getState(fromUri);
                if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    intent = new Intent("com.zenrivel.songslknew.FileDownloader.action.CANCEL",
                                        null,
                                        getApplicationContext(),
                                        FileDownloader.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zenrivel.songslknew.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.zenrivel.songslknew.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Works only while external storage is available. Returns true whenever the entry has a
     * file, even if its path is empty; the actual delete runs asynchronously and reports DELETED
     * or ERROR. If the file is already gone, the flag and state are reset at once and nothing is
     * broadcast.
     */
    public final boolean deleteCached(String fromUri) {
        File file;
        String path;

        // The map entry itself stays. Only its file flag and state change, both here and in the
        // asynchronous result.
        if(cache != null) {
            if(fromUri != null && fromUri.length() > 0) {
                if(StorageState.isExternalStorageAvailable()) {
                    if(cache.hasFile(fromUri)) {
                        path = cache.getFilePath(fromUri);
                        if(path != null && path.length() > 0) {
                            file = new File(path);
                            if(file.exists()) {
                                // On success the entry loses its file flag, goes back to READY and
                                // DELETED is broadcast with the removed path. On failure an ERROR
                                // with a formatted message is broadcast.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if(success) {
                                            cache.setFlag(fromUri, false);
                                            cache.setState(fromUri, CacheItem.State.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastErrorMessage(fromUri,
                                                                  getString(R.string.
                                                                                    unable_to_delete_file,
                                                                            path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else {
                                cache.setFlag(fromUri, false);
                                cache.setState(fromUri, CacheItem.State.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The accessors below forward to the current map and fall back when it is null, that is after
     * onDestroy: an empty string for paths, CacheItem.empty(), false, -1 for progress and NONE for
     * state.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean hasFile(String key) {
        return cache != null ? cache.hasFile(key) : false;
    }

    public final void setFlag(String key, boolean flag) {
        if(cache != null) {
            cache.setFlag(key, flag);
        }
    }

    @Override
    public final int getProgress(String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress) {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final CacheItem.State getState(String key) {
        return cache != null ? cache.getState(key) : CacheItem.State.NONE;
    }

    public final void setState(String key, CacheItem.State state) {
        if(cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.State state) {
        if(cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * The receivers go first, so results still in flight are no longer handled by this instance.
     * That includes the SAVED for the save started just below, so savedTime is not updated for it.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged still needs the map, so it runs before cache is cleared.
        saveIfChanged();
        // The map may still be held in the static cacheMaps, for example through startSave.
        // Detaching the listener and callback keeps it from calling back into this destroyed
        // service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Callers get this instance through ServiceBinder and can then use the public methods
        // directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromURI);
        intent.putExtra("com.zenrivel.songslknew.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromURI);
        intent.putExtra("com.zenrivel.songslknew.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromURI);
        intent.putExtra("com.zenrivel.songslknew.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which
     * names the key and gives a message.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenrivel.songslknew.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    // saves through a bound service, or asks the service to save only if its cache has changed
    static void requestSaveIfChanged(Context context, AudioCacheService cacheService) {
        Intent intent;

        // The direct path uses the service's own currentFileName. Over intents, onStartCommand
        // gets no FILENAME and falls back to the same name.
        if(cacheService != null) {
            cacheService.saveIfChanged();
            return;
        }
        intent = new Intent("com.zenrivel.songslknew.AudioCache.action.SAVE_CACHE",
                            null,
                            context.getApplicationContext(),
                            AudioCacheService.class);
        intent.putExtra("com.zenrivel.songslknew.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Relays the downloader's broadcasts for entries of the current map. Each terminal event
     * (DOWNLOADED, CANCELLED, ERROR) releases the pending entry and the active count only for
     * downloads this instance counted, or for ones stamped with the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fromUri;
            String path;
            String error;
            String fileName;
            boolean isCurrent;
            PendingIntent autoPlayIntent;
            boolean wasPending;

            action = intent.getAction();
            fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME stamped by download and cancelDownload ties each reply to a
            // map. A null name is never current.
            isCurrent = fileName != null && fileName.equals(currentFileName);
            // This test starts a separate if chain from the one below. The actions differ, so at
            // most one branch runs.
            if("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        Intent downloadingIntent;

                        path = intent.getStringExtra("com.zenrivel.songslknew.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Marking the URI pending here also covers downloads that this instance
                        // did not start itself.
                        addPendingDownload(fromUri);

                        downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.zenrivel.songslknew.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Events for URIs that are neither from the current file nor in the current map are
            // not applied to the map. A DOWNLOADED event is still passed to startUpdater below
            // when it comes from another file.
            if("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        path = intent.getStringExtra("com.zenrivel.songslknew.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if(intent.getBooleanExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false)) {
                            autoPlayIntent = intent.
                                    getParcelableExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // does not stop the bookkeeping below.
                                try {
                                    autoPlayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would otherwise make the check
                        // false and skip the decrement.
                        wasPending = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if(wasPending) {
                            decrementActiveDownloads();
                        }
                    }

                    // downloaded file does not target the current cache file
                    if(!isCurrent) {
                        // Runs even when the current map also holds the URI. When the stamped name
                        // is null or empty, startUpdater does nothing.
                        path = intent.getStringExtra("com.zenrivel.songslknew.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, fileName, fromUri, path, intent);
                    }
                }
            }
            else if("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        long progressBytes;
                        long totalBytes;

                        // Only the notification changes on progress. Neither the map nor a
                        // broadcast is updated.
                        progressBytes = intent.getLongExtra("com.zenrivel.songslknew.extra.PROGRESS_BYTES",
                                                            0);
                        totalBytes = intent.getLongExtra("com.zenrivel.songslknew.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra("com.zenrivel.songslknew.extra.TO_PATH");
                        // Shows only the last path segment, for example "song.mp3" from
                        // "/dir/song.mp3".
                        path = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder().setContentText(path)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                                   notification);
                    }
                }
            }
            else if("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.CANCELLED);
                        // The decrement happens only for a counted download, so activeDownloads
                        // stays in step with showForegroundNotification.
                        if(isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            else if("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.ERROR);
                        error = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URI, and otherwise the
                        // generic broadcastError is sent.
                        if(error != null && error.length() > 0) {
                            Intent errorIntent;

                            errorIntent = new Intent();
                            errorIntent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.zenrivel.songslknew.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if(isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Relays the saver's results for the file in savingFileName only. Replies naming any other
     * file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fileName;

            action = intent.getAction();
            if("com.zenrivel.songslknew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                // savedTime is stamped only on a confirmed save, so needsSave stays true after
                // CANCELLED or ERROR.
                if(fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent;

                    savedTime = System.currentTimeMillis();
                    savedIntent = new Intent();
                    savedIntent.setAction("com.zenrivel.songslknew.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Every outcome clears savingFileName and then starts any load that was
                    // waiting for this save, so a save is not overlapped by a load.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Merge-and-delete results come from requestMerge, and
     * plain loads come from loadCache for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fileName;
            boolean mergeAndDelete;
            boolean merged;

            action = intent.getAction();
            if("com.zenrivel.songslknew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    mergeAndDelete =
                            intent.getBooleanExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE",
                                                   false);
                    // The LOADED broadcast is forwarded only when a registered map was actually
                    // merged, and changedTime is bumped so the next save writes the merged result.
                    if(mergeAndDelete) {
                        merged = mergeAndDelete(AudioCacheService.this, fileName);
                        if(merged) {
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentFileName)) {
                        // A plain load counts only if its file is still current, and then the
                        // loaded map replaces the current one with the current entries merged in.
                        switchCache(fileName, true);
                        if(fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE",
                                                        false);
                // In merge mode a missing file is only recorded, so requestMerge will not ask for
                // it again, and no error is broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE",
                                                        false);
                // Errors from merge loads are silent. Only a failing plain load of the file in
                // loadingFileName is reported.
                if(!mergeAndDelete) {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records under notfound_ plus the file name the flag that requestMerge checks. apply writes
     * asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences prefs;

        if(fileName != null && fileName.length() > 0) {
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example with current "main" and merged "old": the map under "old" takes the current entries
     * via mergeFrom and becomes current, and it is registered under "main". The file "old" is then
     * deleted, notfound_old is set and "old" is removed from cacheMaps.
     */
    private static boolean mergeAndDelete(AudioCacheService cacheService, String fileName) {
        AudioCacheMap source;

        if(fileName != null && fileName.length() > 0) {
            if(!fileName.equals(cacheService.currentFileName)) {
                source = getCache(fileName);
                if(source != null) {
                    if(source != null) {
                        source.deleteCallback = cacheService.deleteCallback;
                        source.statusListener = cacheService.broadcastListener;
                        // If the loaded map is already the current one, nothing is merged, but the
                        // rest of the steps still run.
                        if(source != cacheService.cache) {
                            if(cacheService.cache != null) {
                                source.mergeFrom(cacheService.cache);
                            }
                        }
                        cacheService.cache = source;
                        putCache(cacheService.currentFileName, cacheService.cache);
                    }

                    File file;
                    String path;

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete result is ignored.
                    file = cacheService.getFileStreamPath(fileName);
                    path = file.getAbsolutePath();
                    if(file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                            }
                        }).execute(path);
                    }
                    // Marking the file not found stops requestMerge from retrying a merge that
                    // already happened.
                    markNotFound(cacheService, fileName);
                    if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }

                    return true;
                }
            }
        }
        // Reached for the current file or when no map is registered under fileName. The caller
        // then skips the LOADED broadcast.
        return false;
    }

    /**
     * Resetting the set to null when it empties matches the null checks in isPendingDownload and
     * addPendingDownload.
     */
    private void removePendingDownload(String key) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with one active download, the counter goes from 1 to 0, the map is saved if changed
     * and the foreground notification is removed.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;
        // Clamping at zero keeps an extra decrement from leaving the counter negative, which would
        // delay the next stopForeground.
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Handles results from the updater, which records downloads completed for another file. SAVED
     * behaves like DOWNLOADED for listeners, while CANCELLED and ERROR only release the pending
     * entry.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String key;
            String path;
            PendingIntent autoPlayIntent;

            action = intent.getAction();
            if("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.zenrivel.songslknew.extra.KEY");
                if(key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.zenrivel.songslknew.extra.PATH");
                    if(intent.getBooleanExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false)) {
                        autoPlayIntent = intent.
                                getParcelableExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, and only a pending download also
                    // releases its active count.
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // No broadcast is sent for a cancelled or failed update. Only the pending set and
                // the active count change.
                key = intent.getStringExtra("com.zenrivel.songslknew.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
            else if("com.zenrivel.songslknew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.zenrivel.songslknew.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Hands a finished download to the updater service for a file other than the current one. All
     * three of the file name, URI and path must be non-empty, or nothing starts.
     */
    static void startUpdater(AudioCacheService cacheService,
                             String audioCacheFileName,
                             String fromUri,
                             String path,
                             Intent intent) {
        if(audioCacheFileName != null &&
           !audioCacheFileName.isEmpty() &&
           fromUri != null &&
           !fromUri.isEmpty() &&
           path != null &&
           !path.isEmpty()) {
            Intent updaterIntent;

            updaterIntent = new Intent("com.zenrivel.songslknew.AudioCacheUpdater.action.SET_DOWNLOADED",
                                       null,
                                       cacheService.getApplicationContext(),
                                       AudioCacheUpdater.class);
            // All extras of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are
            // copied first. The three explicit extras set afterwards override any of the same
            // name.
            if(intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.zenrivel.songslknew.extra.AUDIO_CACHE_FILENAME",
                                   audioCacheFileName);
            updaterIntent.putExtra("com.zenrivel.songslknew.extra.KEY",
                                   fromUri);
            updaterIntent.putExtra("com.zenrivel.songslknew.extra.PATH", path);
            ContextCompat.startForegroundService(cacheService, updaterIntent);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' when there is no '/'.
     * "C:\\music\\x.mp3" gives "x.mp3", a name without separators comes back unchanged, and a
     * trailing separator gives an empty string.
     */
    static String getFileName(String toPath) {
        if(toPath == null) return "";

        int slashIndex = toPath.lastIndexOf('/');
        if(slashIndex < 0) {
            slashIndex = toPath.lastIndexOf('\\');
        }

        return slashIndex >= 0 ? toPath.substring(slashIndex + 1) : toPath;
    }

    /**
     * Static so the field initializer and switchCache can call it without depending on instance
     * state.
     */
    static int getDefaultCacheSize() {
        return AudioCacheService.DEFAULT_CACHE_SIZE;
    }
}
