/*
 * Loads a saved cache map on an IntentService worker thread and reports the outcome by local
 * broadcast. onHandleIntent opens the private file named by the request and parses it with
 * AudioCacheMap.read. It registers the result with AudioCacheService and then sends one of three
 * broadcasts, each echoing the file name and the merge flag back to the receiver.
 */
package com.evrofen.jhn.oke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that reads the app's cache file FILENAME, registers the map with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_ACTION_LOADED = "com.evrofen.jhn.oke.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ACTION_FILE_NOT_FOUND =
            "com.evrofen.jhn.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ACTION_ERROR = "com.evrofen.jhn.oke.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evrofen.jhn.oke.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evrofen.jhn.oke.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // openFileInput looks in the app's private files folder, and try-with-resources closes the
        // stream on every path, the failing ones included.
        try (FileInputStream in = openFileInput(filename)) {
            // Registered before LOADED is sent, since the receiver looks the map up by name.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            action = BROADCAST_ACTION_LOADED;
        } catch (FileNotFoundException ex) {
            action = BROADCAST_ACTION_FILE_NOT_FOUND;
        } catch (IOException ex) {
            action = BROADCAST_ACTION_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is passed back unchanged, false when the request did not set it, so the
        // receiver can act on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
