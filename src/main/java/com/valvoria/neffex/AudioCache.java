/*
 * Declares the callback through which a cache reports an item's new status.
 */
package com.valvoria.neffex;

/**
 * The audio download cache. Clients that follow item status changes implement StatusListener.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
