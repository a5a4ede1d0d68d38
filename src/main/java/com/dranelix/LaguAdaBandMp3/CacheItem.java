/*
 * Holds the mutable state of one cached track. AudioCacheMap writes the package-private fields
 * directly under its own lock, while outside code reads them through the getters.
 */
package com.dranelix.LaguAdaBandMp3;

/**
 * What an AudioCacheMap keeps for one key: the cached file's name, whether it is downloaded, its
 * status and its progress step.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /**
     * No file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
