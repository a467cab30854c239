/*
 * Runs one File.delete per execute call on a new thread and passes its boolean result back through
 * a Handler bound to the main looper.
 */
package com.evrofen.jhn.oke;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a thread of its own and hands the result to its callback on the main thread.
 */
final class FileDeleteTask {

    interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // delete returns false when the file could not be removed, including when it is
            // already gone.
            final boolean result = new File(path).delete();
            mainHandler.post(() -> callback.onResult(result));
        }).start();
    }
}
