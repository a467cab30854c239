/*
 * Holds the audio cache's per-key records in a bounded, access-ordered map and gives each key a
 * stable file path. Callers change entries through the setters, which make missing entries on
 * demand, and every lookup or change refreshes the key's recency. Going over capacity evicts the
 * least recently used key and deletes its file on a background thread. write and read turn a map
 * into a stream and back in one fixed field order, so the two must change together.
 */
package com.evrofen.jhn.oke;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps a CacheItem per key, least recently used first, and names the file that each key is
 * downloaded to. Past the capacity the least recently used entry is dropped and its file deleted.
 * The methods are synchronized because the saver, loader and updater use a map on their worker
 * threads while AudioCacheService uses it on the main thread.
 */
final class AudioCacheMap {

    // Told whether the file of a dropped entry was deleted.
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    // Stands for no map until AudioCacheService makes one.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told of every status that is set.
    AudioCacheApi.Listener listener;
    /**
     * May be null; the field is read only when the delete finishes, so a listener set after an
     * eviction still hears of it.
     */
    DeleteListener deleteListener;
    /**
     * A loaded map keeps the capacity it was saved with, since read takes it from the stream.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // In access order, so every get or put moves the entry to the end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // removeEldestEntry runs after each put, so the size is over capacity by one at
                // most; with capacity 2, adding a third key drops the least recently used one and
                // deletes its file.
                if (size() > capacity) {
                    deleteFile(eldest.getKey());
                    return true;
                }
                return false;
            }
        };
    }

    // Deletes the file of a dropped entry, if it has one, and reports the result.
    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        // An entry with no file, such as one never downloaded, is dropped without a delete task or
        // a listener call.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    // The key's item, made and added if there is none.
    private CacheItem item(String key) {
        // get also moves an existing entry to the most recent end, so every setter refreshes the
        // key's recency.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        // containsKey does not count as an access, so checking a key leaves the eviction order as
        // it is.
        return items.containsKey(key);
    }

    // The folder of the downloaded files. Android points java.io.tmpdir at the app's cache folder.
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // The name of the key's file in the directory, made from the key, which is usually a URL.
    String getEntryKey(String key) {
        // nameUUIDFromBytes hashes the bytes into a name-based UUID, so the same key always maps
        // to the same file name.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    String getFilePath(String key) {
        return new File(getDirectory(), getEntryKey(key)).getPath();
    }

    // FileDownloader writes a download to this file before moving it to getFilePath.
    String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    // The key's item, or an empty one when the key has no entry.
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changing it has no effect on the map; the setters are
        // the way to change an entry.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    // Ready means that the file has been downloaded and no download of it is under way.
    synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag
                && (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED);
    }

    // Copies the other map's entries into this one, replacing those with the same key.
    synchronized void merge(AudioCacheMap other) {
        // Holding both locks keeps the other map from changing while it is copied; adding its keys
        // through item() may evict entries of this map past its capacity.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = item(entry.getKey());
                item.index = entry.getValue().index;
                item.status = entry.getValue().status;
                item.flag = entry.getValue().flag;
                item.tempPath = entry.getValue().tempPath;
            }
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setIndex(String key, int index) {
        item(key).index = index;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener runs on the calling thread while this map's lock is held, and that thread
        // may be a worker thread.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        item(key).index = index;
        // Going through setStatus keeps the listener call in one place, and the index is already
        // set when the listener hears of the change.
        setStatus(key, status);
    }

    synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    // Writes the capacity, then each entry from the least recently used on.
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // The capacity goes first because read needs it to build the map before any entries are
        // added.
        out.writeInt(capacity);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.index);
            // Statuses are stored by enum name, so renaming a Status constant makes read's valueOf
            // throw for files written earlier.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flag);
            out.writeUTF(item.tempPath);
        }
        // The flush is needed because the buffering wrapper is never closed here: the caller
        // closes the underlying stream, and unflushed bytes would be lost.
        out.flush();
    }

    // Reads a map that write wrote. It has no listeners yet.
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        for (int count = in.readInt(); count > 0; count--) {
            // Entries are added back in the written order, least recently used first, which
            // restores the recency order.
            CacheItem item = map.item(in.readUTF());
            item.index = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.flag = in.readBoolean();
            item.tempPath = in.readUTF();
        }
        return map;
    }
}
