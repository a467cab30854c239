/*
 * Holds the fixed title and file path of one grid entry.
 */
package com.evrofen.jhn.oke;

/**
 * A track shown in the grid: its title and the path of its file.
 */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
