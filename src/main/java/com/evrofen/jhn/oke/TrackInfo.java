/*
 * Reads artist, album and genre from a media file through Android's MediaMetadataRetriever and
 * keeps them as three strings that are never null.
 */
package com.evrofen.jhn.oke;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre of a track, read from its file. A value the file lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the metadata of the file at path. Throws a RuntimeException (from setDataSource) when
     * the file cannot be read as media.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(
                    value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // release runs on every path, including when setDataSource throws, so the retriever's
            // native resources are always freed.
            retriever.release();
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing key; mapping that to an empty string lets
        // callers use the fields without null checks.
        return value == null ? "" : value;
    }
}
