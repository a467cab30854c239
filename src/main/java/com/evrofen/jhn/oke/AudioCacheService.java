/*
 * Keeps an in-memory map of cached audio entries for one cache filename at a time, downloads
 * entries into it and keeps it saved. Work is handed to other services by intent: a downloader
 * fetches files, a saver is given a filename after its map is registered, a loader reads a file
 * back or merges it, and an updater records downloads tagged with a cache file other than the
 * current one. Their results come back as local broadcasts to four inner receivers, which update
 * entry statuses, the pending set and the task count, then rebroadcast AudioCache actions. Saving
 * a changed map and leaving the foreground wait until the count of active downloads reaches zero.
 */
package com.evrofen.jhn.oke;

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
 * Holds one current AudioCacheMap and routes the AudioCacheApi calls to it; while that map is null
 * the getters return empty values (false, an empty string or CacheItem.empty()) and the setters do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Prefix of the shared preference keys that mark cache files which need not be merged again.
    private static final String PREF_PREFIX = "notfound_";
    /**
     * The same id names the channel created in onCreate and the channel of the progress
     * notification builder, so the two must match.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Static registry of maps by cache filename, created on the first registration and null until
     * then; it outlives any single service instance.
     */
    private static Map<String,AudioCacheMap> caches;
    // Broadcasts the outcome of deleting an entry's file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            // Only the failure branch builds a message, formatting the file path into a string
            // resource.
            if (success) {
                broadcastDeleted(key,path);
            }
            else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    // Optional listener that also receives every status change.
    private AudioCacheApi.Listener listener;
    /**
     * A non-null receiver field means that receiver is registered; onCreate registers only null
     * ones and onDestroy nulls each one it unregisters.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename the current map belongs to; an empty value means none has been chosen yet, which
     * switchFile treats as a cue to keep the current map instead of saving it.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded; the saver receiver starts it once a save ends, and
     * startLoader or a LOADED for it clears it.
     */
    private String queuedFilename = "";
    // The ones that are currently active.
    private String loadingFilename;
    /**
     * Name of the file the saver is writing, or empty when no save runs; a second save of the same
     * name is refused, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheMap cache;
    /**
     * Keys whose downloads are counted in activeDownloads; the field goes back to null whenever a
     * removal empties the set.
     */
    private Set<String> pendingDownloads;
    /**
     * This counts foreground tasks. startForegroundWith adds one, as does the DOWNLOADING broadcast
     * of a download started elsewhere, and each finished, cancelled or failed download takes one
     * away. It is clamped at 0, and reaching 0 saves if dirty and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * The cache counts as dirty while lastChangeTime is newer than lastSaveTime. For example, a
     * change at 1000 and a save started at 1500 and confirmed make it clean, and a further change
     * at 1600 makes it dirty again, even if it came before SAVED. lastSaveTime is set only when
     * the saver broadcasts SAVED, to the saveStartTime of that save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save is launched, so that SAVED can mark the map clean only up to that moment.
     */
    private long saveStartTime;
    /**
     * Null until onCreate, so cacheListener and every broadcast helper need onCreate to have run
     * first.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every download, so text and progress set for one download remain
     * until the next call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    // This is used to make sure that we know when the cache has changed so we can save it
    // automatically if needed.
    private AudioCacheApi.Listener cacheListener = new AudioCacheApi.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the change time makes isDirty true until a save that started after this
            // moment is confirmed.
            lastChangeTime = System.currentTimeMillis();
            // Mechanism for external classes to know when the cache has changed or otherwise
            // get information about cache activity.
            Intent intent = new Intent();
            intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // FILE carries the entry key rather than a path, and STATUS the enum constant's name.
            intent.putExtra("com.evrofen.jhn.oke.extra.STATUS",status.name());
            intent.putExtra("com.evrofen.jhn.oke.extra.FILE",key);
            localBroadcast.sendBroadcast(intent);
            // Propagate the status change to our owner listener as well.
            if (listener != null) {
                listener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * The map made here has no status listener yet; onCreate attaches cacheListener to it.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
    }

    // Capacity of a newly created cache.
    static int defaultCacheSize() {
        // Capacity passed to every map this class creates.
        return 1024;
    }

    // Counts another active task and keeps the service in the foreground.
    private void startForegroundWith(Notification notification) {
        activeDownloads++;
        // Every call uses one notification id, and PROGRESS updates notify under the same id, so
        // they replace this notification instead of adding another.
        startForeground(R.id.audio_download_notification,notification);
    }

    // Registers a filename for a cache. There can be only one cache per filename.
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored; passing a null map removes the filename, so
        // registerCache("a", null) drops the map for "a" while leaving others.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    // A later registration under the same filename replaces the earlier map.
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Gets a cache for a filename or returns null.
    public static AudioCacheMap getCache(String filename) {
        // Null comes back when nothing was ever registered, when the filename is null or empty, or
        // when no map is held for it.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    // Remembers that a cache file need not be looked for again, so later merges skip it.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag lives in the private preference file "AudioCacheService" under PREF_PREFIX
            // plus the filename; for "old.cache" the key is "notfound_old.cache", the one
            // queueMerge reads.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX + filename, true);
                    // apply writes the change to disk in the background and does not report
                    // failure.
                    editor.apply();
                }
            }
        }
    }

    // Start the saving process in the saver service. Track the filename being saved
    // and don't start saving the same one twice.
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A second save of the same file is dropped while savingFilename still names it; the
            // saver receiver clears that name on SAVED, CANCELLED or ERROR.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the intent, which carries only
                // that filename, is sent.
                registerCache(filename, cache);
                intent.putExtra("com.evrofen.jhn.oke.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped before the saver starts, so a change made while the save runs has a
                // later time and keeps the cache dirty after SAVED.
                saveStartTime = System.currentTimeMillis();
                // On Android O and later a service started this way has to call startForeground
                // promptly.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void switchCache(String filename, boolean copyCurrentCache) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // With copyCurrentCache the current map stands in until LOADED merges it into the
            // loaded map. Otherwise a new one does, and the previous map survives only if it is
            // registered under some filename.
            this.cache = copyCurrentCache && this.cache != null ? this.cache
                    : new AudioCacheMap(defaultCacheSize(),deleteListener);
            // The listener is attached before registration and loading, so status changes made
            // while the file loads still mark the cache dirty.
            this.cache.listener = cacheListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        } else {
            // A map taken from the registry may have been registered elsewhere without listeners,
            // so both are set before it becomes current.
            cache.deleteListener = deleteListener;
            cache.listener = cacheListener;
            if (copyCurrentCache && this.cache != null && cache != this.cache) {
                // The current map is passed to merge on the found map, which then replaces it as
                // current; merge is skipped when both are the same object.
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // The filename is changed last; the loader receiver compares incoming filenames with it to
        // decide whether a LOADED applies.
        currentFilename = filename;
    }

    /**
     * This setter and the three that follow forward to the current map and do nothing when there
     * is none, as after onDestroy.
     */
    public final void setEntryIndex(String key, int index) {
        if (cache != null) {
            cache.setIndex(key, index);
        }
    }

    public final void setEntryStatusAt(String key, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(key, index, status);
        }
    }

    public final void setEntryStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setEntryFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    // Start downloading a file, if necessary, in the file downloader service.
    public final boolean download(String src, boolean repeat, boolean autoplay, PendingIntent autoplayPending) {
        // A key already pending returns true at once, whatever repeat says, so no second download
        // or task count starts for it.
        if (isPending(src)) {
            return true;
        }
        if (cache != null && src != null && src.length() > 0) {
            // Without repeat, a ready entry whose file still exists is reported as already cached;
            // a ready entry whose file is gone falls through and is downloaded again.
            if (!repeat && cache.isReady(src)) {
                String toPath = cache.getFilePath(src);
                if (new File(toPath).exists()) {
                    cache.setStatus(src, CacheItem.Status.READY);
                    broadcastAlreadyInCache(src, toPath);
                    return true;
                }
            }
            // When offline, the method falls through and returns false with the entry's status
            // unchanged.
            if (NetworkUtil.isOnline()) {
                // QUEUED is set before the downloader starts, which lets cancelDownload act on the
                // entry right away.
                cache.setStatus(src, CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The temporary path is stored on the entry, while the downloader is given the
                // final file path as TO_PATH.
                String destPath = cache.getTempPath(src);
                cache.setTempPath(src, destPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI", src);
                intent.putExtra("com.evrofen.jhn.oke.extra.TO_PATH", cache.getFilePath(src));
                intent.putExtra("com.evrofen.jhn.oke.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evrofen.jhn.oke.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file; the receivers compare this tag
                // with currentFilename when results arrive, and a tag naming another file sends a
                // finished download to the updater.
                intent.putExtra("com.evrofen.jhn.oke.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.evrofen.jhn.oke.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPending != null) {
                    intent.putExtra("com.evrofen.jhn.oke.extra.AUTOPLAY_INTENT", autoplayPending);
                }
                // This method always asks the downloader not to overwrite.
                intent.putExtra("com.evrofen.jhn.oke.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // HTML is listed as unacceptable, since the request accepts audio types only.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.evrofen.jhn.oke.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a download that starts counts a task, so the early returns leave none.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marking the key pending lets the DOWNLOADING handler see that this download is
                // already counted, so it adds no second task.
                markPending(src);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadDefault(String src) {
        // Defaults: no forced repeat, no autoplay and no pending intent to fire.
        return download(src,false,false,null);
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    // Lazily creates the builder for the download progress notification.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel this builder names is created in onCreate on Android O and later; the
            // title stays fixed while the text and progress change per download.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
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

    // Cancel a download while we're waiting for it.
    public final void cancelDownload(String src) {
        if (cache != null && src != null && src.length() > 0) {
            // Only QUEUED or DOWNLOADING entries are cancelled; the status is left alone here and
            // changes when the downloader's CANCELLED broadcast arrives.
            CacheItem.Status status = cache.getStatus(src);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.evrofen.jhn.oke.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI", src);
                intent.putExtra("com.evrofen.jhn.oke.extra.TIMESTAMP",System.currentTimeMillis());
                // The tag lets the CANCELLED broadcast be matched back to this cache file.
                intent.putExtra("com.evrofen.jhn.oke.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // Start deleting a file in the file deletion task.
    public final boolean deleteCachedFile(final String src) {
        // Returns false unless the map exists, src is non-empty, the device is online and the
        // entry is ready; an entry in any other state is left untouched.
        if (cache != null && src != null && src.length() > 0 && NetworkUtil.isOnline() && cache.isReady(src)) {
            final String path = cache.getFilePath(src);
            // An empty path returns true without deleting or changing anything.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs as a task and the callback applies its result later; on
                    // success the entry stays in the map with its flag cleared and status READY.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result == true) {
                                cache.setFlag(src, false);
                                cache.setStatus(src, CacheItem.Status.READY);
                                broadcastDeleted(src, path);
                            } else {
                                broadcastErrorMessage(src,getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setFlag(src, false);
                    cache.setStatus(src, CacheItem.Status.READY);
                }
            }
        } else {
            return false;
        }
        // True means a deletion was started or the entry was reset, not that a file is already
        // gone.
        return true;
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isReady(String key) {
        return cache != null ? cache.isReady(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getEntryKey(String key) {
        return cache != null ? cache.getEntryKey(key) : "";
    }

    // Clients bind directly to this service.
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Let the local broadcast manager know where it's being used from */
        localBroadcast = LocalBroadcastManager.getInstance(this);

        /* Get the notification manager in case we want to generate notifications. */
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance lets the progress notification appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // VISIBILITY_SECRET keeps these notifications off the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh one before the
        // listener is attached, so the listener is never set on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
        }
        // The map built in the constructor had no status listener; from here on its changes mark
        // the cache dirty and are rebroadcast.
        cache.listener = cacheListener;

        // If the downloader receiver isn't in place already, put it there now.
        if (downloaderReceiver == null) {
            // Listens on the local broadcast manager for five downloader actions, each also
            // carrying the default category.
            IntentFilter downloadIntentFilter = new IntentFilter("com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.evrofen.jhn.oke.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.evrofen.jhn.oke.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.evrofen.jhn.oke.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }

        // If the saver receiver isn't already in place, put it there now.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver,saverFilter);
                // A new receiver starts with no save in progress.
                savingFilename = "";
            }
        }

        // If the loader receiver isn't already in place, put it there now.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver,loaderFilter);
                // A new receiver starts with no load in progress.
                loadingFilename = "";
            }
        }

        // If the updater receiver isn't already in place, put it there now.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver,updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast can reach a map that is about to be
        // detached.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the map is detached and nulled, because startSaver needs the map and
        // registers it under currentFilename; with the saver receiver already gone, this instance
        // never sees that save's SAVED.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners keeps a registered map from calling into this service after
            // it is destroyed.
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // This service handles multiple kinds of intents by either calling another service
    // or handling them directly.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START needs nothing beyond the service being created; an action matching no branch is
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.evrofen.jhn.oke.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.evrofen.jhn.oke.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a clean cache is skipped: a change at 1000 and a confirmed
            // save started at 1500 make isDirty false, so no save starts.
            if (!intent.getBooleanExtra("com.evrofen.jhn.oke.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evrofen.jhn.oke.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.evrofen.jhn.oke.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here.
        } else if (action.equals("com.evrofen.jhn.oke.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evrofen.jhn.oke.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evrofen.jhn.oke.extra.AUTOPLAY", false);
            PendingIntent autoplayPending = intent.getParcelableExtra("com.evrofen.jhn.oke.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra is passed as download's repeat argument, which decides whether a
            // ready file is fetched again.
            download(from, overwrite, autoplay, autoplayPending);
        } else if (action.equals("com.evrofen.jhn.oke.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
            deleteCachedFile(from);
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    private boolean isDirty() {
        // The test is strict, so a change stamped in the same millisecond as the save start counts
        // as saved: a change at 1500 with lastSaveTime 1500 is clean.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (isDirty()) {
            // Saves under the current filename; with none chosen, startSaver ignores the request.
            startSaver(currentFilename,cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // Start loading a cache file unless it is already being loaded.
        if (filename != null && filename.length() > 0) {
            // A load of the same file already running is not started again; loadingFilename is
            // cleared on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrofen.jhn.oke.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // The queued cache file no longer needs loading.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    // Adds a key to the set of downloads that are in progress.
    private void markPending(String src) {
        if (pendingDownloads == null) {
            // Created on first use; an ArraySet keeps a small set compact.
            pendingDownloads = new ArraySet<String>();
        }
        // Being a set, repeated calls for one key leave a single entry.
        pendingDownloads.add(src);
    }

    // Is the specified key for a file pending download? Return true if so and false
    // if not. This will match the key in the stored set.
    final boolean isPending(String key) {
        boolean status = false;
        // A null key, or no pending set at all, counts as not pending.
        if (pendingDownloads != null && key != null) {
            status = pendingDownloads.contains(key);
        }

        return status;
    }

    /**
     * Saves the current file's map, then makes the named file current. For example, going from
     * "a.cache" to "b.cache" registers the map under "a.cache", starts its save, then switches to
     * the map registered for "b.cache" or loads it into a fresh map.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file, the existing map is kept and registered under the new name
                // instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename,true);
                    return;
                }
                // Keep the current cache registered and save it before switching.
                registerCache(currentFilename,cache);
                saveCache(currentFilename);
            }
            // Also reached when the map is null, in which case a fresh map is made for the file
            // with nothing saved.
            switchCache(filename,false);
        }
    }

    public final void queueMerge(String filename) {
        // Starts a merge of another cache file unless it is the current file or is already marked
        // in preferences as merged or not found.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX + filename,false);
                }
            }

            // loadingFilename is not touched, so a merge can run alongside a plain load; the
            // loader receiver picks out merges by the MERGE_AND_DELETE extra.
            if (notFound == false && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrofen.jhn.oke.extra.FILENAME", filename);
                intent.putExtra("com.evrofen.jhn.oke.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Broadcast that a cache has been loaded.
    final void broadcastLoaded(String filename) {
        // Listeners get the filename whose contents are now in the current map, whether loaded or
        // merged.
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrofen.jhn.oke.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that a file has been downloaded.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI",fromUri);
        intent.putExtra("com.evrofen.jhn.oke.extra.TO_PATH",toPath);
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that the specified file is already in the cache.
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI",fromUri);
        intent.putExtra("com.evrofen.jhn.oke.extra.TO_PATH",toPath);
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that loading or saving a cache was cancelled.
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrofen.jhn.oke.extra.FILENAME",filename);
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that there was an error in executing an operation.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE tells listeners this error is not tied to a key; broadcastErrorMessage
        // uses the same action with a key and message.
        intent.putExtra("com.evrofen.jhn.oke.extra.FILE","");
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that there was an error on a specific file.
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this variant carries ERROR_MESSAGE.
        intent.putExtra("com.evrofen.jhn.oke.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.evrofen.jhn.oke.extra.FILE",key);
        localBroadcast.sendBroadcast(intent);
    }

    // Broadcast that an entry has been deleted.
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI",fromUri);
        intent.putExtra("com.evrofen.jhn.oke.extra.TO_PATH",toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each branch accepts a downloader broadcast when it is tagged with the current filename or
     * the current map contains its key; broadcasts matching neither are ignored, except that
     * DOWNLOADED for another file is still handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFilename =
                    intent.getStringExtra("com.evrofen.jhn.oke.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another cache file, as happens after
            // switchFile while a download runs.
            final boolean filenameMatch = audioCacheFilename != null
                    && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (filenameMatch || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.evrofen.jhn.oke.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Downloads started by download() are already counted and pending, so only
                    // ones started elsewhere add a task here: a count of 0 for an unknown key
                    // becomes 1, while a key from download() stays at 1.
                    if (!isPending(fromUri)) {
                        activeDownloads++;
                    }
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evrofen.jhn.oke.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evrofen.jhn.oke.extra.TO_PATH", toPath);
                    // Rebroadcast as an AudioCache action so listeners need not know the
                    // downloader's actions.
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatch ||
                            AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.evrofen.jhn.oke.extra.TO_PATH");
                        // The flag marks that the entry's file came from a download, and
                        // DOWNLOADED records that it finished.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evrofen.jhn.oke.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPendingIntent =
                                    intent.getParcelableExtra("com.evrofen.jhn.oke.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    // A CanceledException means the pending intent can no longer
                                    // be sent, and autoplay is simply skipped.
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Decided before the key leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean decrementTasks = filenameMatch || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementTasks) {
                            // When the count reaches zero a changed map is saved and
                            // stopForeground(true) removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag names another file, even if the current map contains
                    // the key and was updated above.
                    if (!filenameMatch) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String toPath = intent.getStringExtra("com.evrofen.jhn.oke.extra.TO_PATH");
                        // The updater is started only with a tag, a key and a path, all non-empty.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.evrofen.jhn.oke.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including any autoplay ones, are copied
                                // before three keys are set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evrofen.jhn.oke.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.evrofen.jhn.oke.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evrofen.jhn.oke.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }

            if ("com.evrofen.jhn.oke.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (filenameMatch || (AudioCacheService.this.cache.contains(fromUri)))) {
                    // Both default to 0, and the int casts below keep only the low 32 bits, so
                    // sizes above Integer.MAX_VALUE wrap.
                    long progress = intent.getLongExtra("com.evrofen.jhn.oke.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.evrofen.jhn.oke.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evrofen.jhn.oke.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The notification shows only the last path part: "dir/song.mp3" gives
                        // "song.mp3", "dir\\song.mp3" gives "song.mp3" when there is no slash, and
                        // a path with neither separator is shown whole.
                        int filenameIndex = toPath.lastIndexOf('/');
                        if (filenameIndex < 0) {
                            filenameIndex = toPath.lastIndexOf('\\');
                        }
                        if (filenameIndex >= 0) {
                            filename = toPath.substring(filenameIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    Notification notification =
                            getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes,(int)progress,false)
                            .build();
                    // Notifying under the foreground id updates the existing notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }

            if ("com.evrofen.jhn.oke.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (filenameMatch ||
                                AudioCacheService.this.cache.contains(fromUri))) {
                    // The status changes for every accepted broadcast, but the task count only
                    // drops for a matching tag or a pending key.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (filenameMatch || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The clamp holds the count at zero: a tagged download never counted here
                        // takes 0 to -1, which resets to 0 and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.evrofen.jhn.oke.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrofen.jhn.oke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (filenameMatch ||
                                AudioCacheService.this.cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.evrofen.jhn.oke.extra.ERROR_MESSAGE");
                    // Without a message the generic error with an empty FILE is sent, otherwise
                    // the key and message are sent.
                    if (errorMessage == null || errorMessage.length() == 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    if (filenameMatch || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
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

    /**
     * Acts only on broadcasts for savingFilename; results for any other name, such as a save
     * started by an earlier service instance, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the save's start time, not now: with a save started at 1500 and a
                    // change at 1600 before SAVED, lastSaveTime becomes 1500 and the cache stays
                    // dirty.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evrofen.jhn.oke.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evrofen.jhn.oke.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load queued behind the save starts only once the save has ended, whatever
                    // the outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so the cache stays dirty.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save leaves lastSaveTime alone, so the cache stays dirty.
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
     * Plain loads apply only to the current file; MERGE_AND_DELETE loads fold another file's map
     * into the current one and remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For example, with "a.cache" current and a merge of "b.cache", the map
                    // registered for "b.cache" gets the current entries, becomes current under
                    // "a.cache", and "b.cache" is deleted, marked in preferences and dropped from
                    // the registry.
                    if (intent.getBooleanExtra("com.evrofen.jhn.oke.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteOldCache = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            // If no map is registered for the merged file, nothing changes and no
                            // LOADED is broadcast.
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.listener = cacheListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The merged map is registered under the current filename, so a
                                // later save writes it there.
                                registerCache(currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File oldCacheFile = getFileStreamPath(filename);
                                final String path = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Nothing to do once the merged file is gone.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the file keeps queueMerge from loading it again.
                                AudioCacheService.markNotFound(AudioCacheService.this,filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                deleteOldCache = true;
                            }
                        }

                        if (deleteOldCache) {
                            // Stamping a change makes the combined map dirty, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The registry now holds the map for this file, so the current map is
                        // merged into it when it is a different object, and it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                // A merge source that does not exist is marked so that queueMerge does not try it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.evrofen.jhn.oke.extra.MERGE_AND_DELETE",false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this,filename);
                } else {
                    // For a plain load, only the file being loaded reports an error and clears the
                    // loading state.
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrofen.jhn.oke.extra.FILENAME");
                // Merge failures and errors for files not being loaded are dropped without a
                // broadcast.
                if (intent.getBooleanExtra("com.evrofen.jhn.oke.extra.MERGE_AND_DELETE",false) ||
                        filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles results of the updater, which records finished downloads in cache files other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evrofen.jhn.oke.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.evrofen.jhn.oke.extra.PATH");
                    // Autoplay fires here as well, from the extras the downloader receiver copied
                    // into the updater intent.
                    if (intent.getBooleanExtra("com.evrofen.jhn.oke.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayPendingIntent =
                                intent.getParcelableExtra("com.evrofen.jhn.oke.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A key still pending is counted down here; one already removed by the
                    // downloader receiver only gets the DOWNLOADED broadcast.
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evrofen.jhn.oke.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a pending key changes state here; no broadcast is sent for a cancelled
                    // update.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evrofen.jhn.oke.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a pending key changes state here; an update error sends no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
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

}
