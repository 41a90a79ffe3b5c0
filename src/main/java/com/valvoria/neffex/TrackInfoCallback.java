/*
 * Gets the filled TrackInfo; load posts noSource or onError instead when it has no metadata to
 * report.
 */
package com.valvoria.neffex;

/**
 * Receives the metadata that TrackInfo.load read, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
