/*
 * Downloads files over HTTP one request at a time on an IntentService worker thread and reports
 * each stage by local broadcast. Cancellation goes around the queue: onStartCommand records a
 * cancel time per source on the main thread, and the worker checks it before starting and after
 * every chunk it reads. Data goes to a temporary file that is renamed to the target only once
 * complete, and every outcome either deletes that file or renames it.
 */
package com.evrofen.jhn.oke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IntentService that downloads FROM_URI over HTTP into TO_PATH, one request at a time, through
 * the temporary file TO_PATH + ".tmp". It broadcasts DOWNLOADING, PROGRESS, and then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with FROM_URI and an optional TIMESTAMP to stop queued or running downloads of that
     * source.
     */
    private static final String ACTION_CANCEL = "com.evrofen.jhn.oke.FileDownloader.action.CANCEL";

    private static final String BROADCAST_ACTION_DOWNLOADING =
            "com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_PROGRESS =
            "com.evrofen.jhn.oke.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_DOWNLOADED =
            "com.evrofen.jhn.oke.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_CANCELLED =
            "com.evrofen.jhn.oke.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.evrofen.jhn.oke.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.evrofen.jhn.oke.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evrofen.jhn.oke.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.evrofen.jhn.oke.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.evrofen.jhn.oke.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.evrofen.jhn.oke.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * When the request was made; isCancelled compares it with cancelTimes.
     */
    private static final String EXTRA_TIMESTAMP = "com.evrofen.jhn.oke.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.evrofen.jhn.oke.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.evrofen.jhn.oke.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.evrofen.jhn.oke.extra.ERROR_MESSAGE";

    // Least time between two PROGRESS broadcasts of one download.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the latest cancel for each source. onStartCommand writes it on the main
     * thread; a download whose own TIMESTAMP is not later is stopped on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Fetched once in onCreate and then used from the worker thread for every broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // IntentService uses this as the name of its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches the download under way, which onHandleIntent
     * would only see once that download has ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops every request for that
            // source stamped up to now; entries are only replaced, never removed.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this point after onStartCommand has recorded them, so there is
        // nothing left to do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File tempFile = new File(toFile.getPath() + ".tmp");
        // A request cancelled while it waited in the queue ends here, before any connection is
        // opened.
        if (isCancelled(intent)) {
            broadcast(BROADCAST_ACTION_CANCELLED, intent);
            return;
        }
        // Without OVERWRITE a file that is already there is kept and counts as downloaded.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
            broadcast(BROADCAST_ACTION_DOWNLOADED, intent);
            return;
        }
        broadcast(BROADCAST_ACTION_DOWNLOADING, intent);
        // Declared outside the try so that finally can disconnect it on every path, the early
        // returns included.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code other than 200, partial content included, ends as ERROR with no file
            // written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " from " + fromUri);
                return;
            }
            // The MIME type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Both the header and the list are optional, and list entries must be lowercase to
            // match; for example, "Text/HTML; charset=utf-8" is compared as "text/html".
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable MIME type " + contentType + " from " + fromUri);
                return;
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the download within one chunk,
                    // and the chunk just read is not written.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progressIntent = newBroadcast(BROADCAST_ACTION_PROGRESS, intent);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // The streams are closed by this point, so the temporary file can be deleted or
            // renamed.
            if (cancelled) {
                tempFile.delete();
                broadcast(BROADCAST_ACTION_CANCELLED, intent);
            } else if (tempFile.renameTo(toFile)) {
                broadcast(BROADCAST_ACTION_DOWNLOADED, intent);
            } else {
                tempFile.delete();
                broadcastError(intent, "Unable to move " + tempFile + " to " + toFile);
            }
        } catch (IOException ex) {
            // Any connection, read or write failure removes the partial temporary file before
            // ERROR is sent.
            tempFile.delete();
            broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Whether a cancel for the request's source came at or after the request's TIMESTAMP.
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A missing TIMESTAMP counts as 0; for example, a request stamped 1000 with a cancel at
        // 1500 is stopped, while a request stamped 2000 runs.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    // A broadcast carrying all the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
    // AUTOPLAY, AUTOPLAY_INTENT and the rest.
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        localBroadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = newBroadcast(BROADCAST_ACTION_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
}
