/*
 * Keeps per-track cache state in insertion order with a size cap. The setters create an item on
 * first use of a key, and put evicts the oldest entries past maxSize, deleting their files through
 * FileDeleteTask. read and write move the whole map to and from an app-private file in a fixed
 * binary layout. Every public access is synchronized on the map, status changes are pushed to
 * statusListener, and merge copies another map's entries without holding both locks at once.
 */
package com.dranelix.LaguAdaBandMp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one list, keyed by the track's URI and kept in the order they were added.
 * It is used from the main thread and from the helper services' worker threads, so every access
 * holds its lock.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onFileDeleteResult(String key, String path, boolean success);
    }

    /**
     * With size 0, any item added to EMPTY is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Both listeners are read once into a local before use, so a change to null from another
     * thread between the check and the call cannot reach the call.
     */
    volatile MapCallback callback;
    volatile AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int maxSize, MapCallback callback) {
        this.maxSize = maxSize;
        this.callback = callback;
    }

    /**
     * Returns the item of the key, adding it when the key is new.
     */
    private CacheItem item(String key) {
        // Callers hold the map lock, so the check and the add happen as one step. Lookups such as
        // getItem never call this and so never add keys.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past maxSize items the oldest is dropped, and a file of its that exists is deleted.
     */
    private void put(String key, CacheItem item) {
        // For a key already present, LinkedHashMap keeps its old position, so replacing an item
        // does not make it newer; only new keys are appended. Example with maxSize 2: adding a, b,
        // c drops a; re-adding b then drops nothing, and a new d drops b.
        items.put(key, item);
        while (items.size() > maxSize) {
            // The first entry of a fresh iterator is the oldest key, which remove then drops.
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // The file is checked and deleted only when the dropped item had a name. Deletion runs
            // off the main thread, and its result goes, on the main thread, to whatever callback
            // is set when it finishes.
            final String path = pathOf(entry.getValue());
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean success) {
                        MapCallback mapCallback = callback;
                        if (mapCallback != null)
                            mapCallback.onFileDeleteResult(entry.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }

    private String pathOf(CacheItem item) {
        // A missing item, or one with no file name, gives an empty path, so put skips deletion for
        // it; otherwise the name is joined to the public Music directory.
        if (item == null || item.fileName.length() == 0)
            return "";
        return getDirectory() + "/" + item.fileName;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener is called while the map lock is still held, so no other thread can change
        // the map before it runs.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int step) {
        // Only the number changes; unlike setStatus, no listener is told.
        item(key).progress = step;
    }

    public synchronized void setProgressAndStatus(String key, int step, CacheItem.Status status) {
        item(key).progress = step;
        // setStatus takes the same lock again, which Java allows, and the listener runs with the
        // new progress already stored.
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh default item that is not added, so changing it does not
        // touch the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means the item exists and is flagged downloaded; the file on disk is not checked.
        return item != null && item.downloaded;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    /**
     * Not synchronized, since it reads no map state. Every path of every map lies in this one
     * directory.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The last segment of the URI's path, with "-1", "-2"... before its extension while an item
     * of this map has that name, so that no file of the map is written over.
     */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 counts as no extension, so a taken ".mp3" becomes ".mp3-1". "a.b.mp3"
        // splits at its last dot into "a.b" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; isNameTaken(fileName); i++)
            fileName = base + "-" + i + extension;
        return fileName;
    }

    private boolean isNameTaken(String fileName) {
        // Linear scan over all items under the caller's lock. Only names held by this map count,
        // not files already in the directory.
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName))
                return true;
        }
        return false;
    }

    /**
     * Adds the other map's items. Under the same key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and then added under this map's lock,
        // so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // The same CacheItem objects are put, so afterwards both maps share them. Re-added
            // keys keep their old position, new keys go at the end, and the oldest are evicted
            // past maxSize.
            for (Map.Entry<String, CacheItem> entry : entries)
                put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A new map of the largest size, without callback, filled from the app-private file that
     * write made.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // Layout: an int count, then for each item its key, file name, downloaded flag, status
        // name and progress, in write's order. A short file ends in an EOFException, which is an
        // IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown status name throws IllegalArgumentException, which the catch below
                // turns into an IOException so callers treat it like any read failure.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Going through put means a file with more items than the cap keeps only the
                // newest ones, as any overflow does.
                map.put(key, item);
            }
        }
        catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    /**
     * Writes every item, oldest first, to the app-private file of that name.
     */
    synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name. Holding the map lock during the
        // write keeps the count and the items written in step.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
