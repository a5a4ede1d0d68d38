/*
 * Declares what a caller bound to the audio cache may do, every call keyed by a track's URI
 * string: set an item's status and progress, start or request a download, delete its cached file,
 * and look up the item, its name and path, and the cache directory. StatusListener is told of each
 * status change by key.
 */
package com.dranelix.LaguAdaBandMp3;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setProgressStatus(String key, int step, CacheItem.Status status);

    void setProgress2(String key, int step);

    void setStatus(String key, CacheItem.Status status);

    void setItemLocked(String key, boolean lock);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isItemTracked(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCacheDirectory();
}
