/*
 * Holds the decoded comment text of one track; it never changes once built.
 */
package com.evrofen.jhn.oke;

/**
 * The comment of a track, as kept in the COMM frame of its file's ID3v2 tag.
 */
final class TrackComment {
    final String text;

    TrackComment(String text) {
        this.text = text;
    }
}
