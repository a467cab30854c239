/*
 * Marks one key as downloaded in a cache file and stores the file again, from a foreground
 * IntentService. onStartCommand goes to the foreground for each start. onHandleIntent then uses
 * the map already registered with AudioCacheService, and otherwise reads the file or makes a new
 * map. It sets the key's flag and status and writes the whole map back before broadcasting the
 * result.
 */
package com.evrofen.jhn.oke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An IntentService that records a finished download in a cache file that is not the current one:
 * it takes the map registered under AUDIO_CACHE_FILENAME, or else reads that file (a new map when
 * there is none), marks KEY as DOWNLOADED with its flag set, writes the file back and broadcasts
 * SAVED, or ERROR. Both carry the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.evrofen.jhn.oke.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_ACTION_SAVED = "com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.evrofen.jhn.oke.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evrofen.jhn.oke.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evrofen.jhn.oke.extra.KEY";

    // Id of this service's foreground notification.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, which needs a
     * startForeground call for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification code and channel; its own id keeps the two notifications
        // apart.
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // SAVED is assumed and is replaced by ERROR only when reading or writing throws.
        String action = BROADCAST_ACTION_SAVED;
        try {
            // A registered map is changed in place, so its listener, if it has one, is called on
            // this worker thread by setStatus.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (FileInputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException ex) {
                    // A missing file is not an error: the key goes into a new map of the default
                    // size, which is then written out.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The flag is set before the status, so a listener told of DOWNLOADED already sees
            // isReady return true.
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException ex) {
            action = BROADCAST_ACTION_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets the receiver match the reply to its download and
        // read the autoplay extras.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
