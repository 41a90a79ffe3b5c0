/*
 * Callers set these public fields directly; a new item starts READY, not cached, with an empty
 * path and zero bytes.
 */
package com.valvoria.neffex;

/**
 * One entry of the audio cache: the download status of a URI, whether its file is cached, the
 * file's path and a number the service sets with setItemInt.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public boolean cached;
    public String path = "";
    public int bytes;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
