/*
 * Writes a registered cache map to disk from a foreground IntentService and reports the outcome by
 * local broadcast. For each start, onStartCommand puts the service in the foreground on the main
 * thread. The queued intent then reaches onHandleIntent on the worker thread, which looks the map
 * up in AudioCacheService, serializes it with AudioCacheMap.write and sends SAVED or ERROR with
 * the file name.
 */
package com.evrofen.jhn.oke;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An IntentService that writes the map registered with AudioCacheService under FILENAME to the
 * app's file of that name, then broadcasts SAVED, or ERROR when there is no such map or the file
 * cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_ACTION_SAVED = "com.evrofen.jhn.oke.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.evrofen.jhn.oke.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evrofen.jhn.oke.extra.FILENAME";

    // Id of this service's foreground notification.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, which needs a
     * startForeground call for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the notification is up before the intent is queued for the
        // worker thread.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    // Puts the service in the foreground, on the channel that AudioCacheService creates.
    static void showForegroundNotification(Service service, int id) {
        // A later startForeground with the same id replaces the notification rather than adding
        // another, so repeated starts leave only one.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write both end in it.
        String action = BROADCAST_ACTION_ERROR;
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier content of the file; write holds the map's lock,
            // so main-thread changes wait until the map is written.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                action = BROADCAST_ACTION_SAVED;
            } catch (IOException ex) {
                // Reported by the ERROR broadcast.
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
