/*
 * Callback that takes the metadata read from one track's file.
 */
package com.evrofen.jhn.oke;

/**
 * Receives the track info read from a track's file.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
