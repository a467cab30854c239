/*
 * Holds the latest playlist in one static field; both handlers simply replace it, so the newest
 * load or expansion wins.
 */
package com.evrofen.jhn.oke;

/**
 * Keeps the playlist that the PlaylistManagers hand over once it is loaded or expanded.
 */
final class AudioService {
    /** The playlist last handed over; written on a PlaylistManager's worker thread. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
