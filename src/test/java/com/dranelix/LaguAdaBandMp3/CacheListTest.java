/*
 * Drives list files between AudioCacheService and its helper services. SAVE_CACHE writes through
 * the saver, and switching or merging reads lists through the loader and combines them with the
 * in-memory map. A missing or unchanged list is reported without work, and a finished download for
 * another list is written to that list by the updater, which also sends the autoplay intent.
 */
package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lists saved by AudioCacheSaver, loaded by AudioCacheLoader and updated by AudioCacheUpdater.
 * The registry of maps is static, so each test has lists of its own names.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheListTest extends CacheTestBase {

    /**
     * Writes a one-item list file straight through AudioCacheMap, bypassing the services, so a
     * test starts with a known list on disk. The item is named old.mp3 and flagged as the caller
     * says.
     */
    private void writeList(String filename, String key, boolean downloaded) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        map.setFileName(key, "old.mp3");
        map.setDownloaded(key, downloaded);
        map.write(app, filename);
    }

    @Test
    public void savesList() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.SAVED");
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        service.cacheMap.setFileName("http://127.0.0.1/a.mp3", "a.mp3");
        service.setItemLocked("http://127.0.0.1/a.mp3", true);
        service.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.ERROR);
        // SAVE_CACHE only hands off to AudioCacheSaver; the file exists once that service has run
        // and SAVED is heard.
        service.onStartCommand(new Intent("com.dranelix.LaguAdaBandMp3.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", "saved"), 0, 2);
        runStarted(AudioCacheSaver.class);

        assertEquals("saved", await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.SAVED")
                .getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME"));
        // Reading the file back with AudioCacheMap.read checks what reached disk, not the
        // in-memory map.
        AudioCacheMap saved = AudioCacheMap.read(app, "saved");
        // a, named and locked, reads back as cached; b, created by setStatus alone, keeps its
        // ERROR status.
        assertTrue(saved.isCached("http://127.0.0.1/a.mp3"));
        assertEquals("a.mp3", saved.getName("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.Status.ERROR, saved.getItem("http://127.0.0.1/b.mp3").getStatus());
    }

    @Test
    public void switchLoadsListMergedWithMemory() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.LOADED");
        writeList("loaded", "http://127.0.0.1/old.mp3", true);
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        // new.mp3 is set after the switch but before the loader runs, so the test shows the load
        // merging into memory rather than replacing it.
        service.switchToFile("loaded", false);
        service.setStatus("http://127.0.0.1/new.mp3", CacheItem.Status.QUEUED);
        runStarted(AudioCacheLoader.class);

        await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        // The loaded item's path is rebuilt from its stored name and the cache directory.
        assertEquals(service.getCacheDirectory() + "/old.mp3", service.getItemPath("http://127.0.0.1/old.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://127.0.0.1/new.mp3").getStatus());
    }

    @Test
    public void olderListMergesAndIsDeleted() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.LOADED");
        writeList("older", "http://127.0.0.1/old.mp3", true);
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        // The switch names "current" as the list in use; the merge request for "older" is queued
        // separately, with MERGE_AND_DELETE set.
        service.switchToFile("current", false);
        service.setStatus("http://127.0.0.1/new.mp3", CacheItem.Status.READY);
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", "older")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", true);
        app.startService(merge);
        // The loader runs once for each queued request.
        runStarted(AudioCacheLoader.class);
        runStarted(AudioCacheLoader.class);

        await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(service.isItemTracked("http://127.0.0.1/new.mp3"));
        // The merged item also appears in the map registered as "current".
        assertTrue(AudioCacheService.getCacheMap("current").isCached("http://127.0.0.1/old.mp3"));
        // After the merge "older" is flagged, so a repeat merge of it would answer FILE_NOT_FOUND
        // without reading the file.
        assertTrue(AudioCacheService.hasNotFoundFlag(app, "older"));
        // The file is removed asynchronously, so the test idles until it is gone.
        idleUntil(() -> !app.getFileStreamPath("older").exists());
        assertFalse(app.getFileStreamPath("older").exists());
    }

    @Test
    public void missingListOrUnchangedListIsReported() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        // On a fresh service, a save with ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(new Intent("com.dranelix.LaguAdaBandMp3.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", "unchanged")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());

        // A missing list file, which the loader reports as FILE_NOT_FOUND, surfaces as the
        // service's ERROR broadcast.
        service.onStartCommand(new Intent("com.dranelix.LaguAdaBandMp3.AudioCache.action.LOAD_CACHE")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", "missing"), 0, 3);
        runStarted(AudioCacheLoader.class);
        assertNotNull(await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR"));
    }

    /**
     * Fakes FileDownloader's DOWNLOADED reply for a list, idles the main looper so the service's
     * receiver handles it, then runs the AudioCacheUpdater that was started.
     */
    private void downloadedFor(String list, String key, PendingIntent play) {
        startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", "/sdcard/Music/song.mp3")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.AUDIO_CACHE_FILENAME", list)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", play != null)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT", play));
        shadowOf(app.getMainLooper()).idle();
        runStarted(AudioCacheUpdater.class);
    }

    @Test
    public void downloadForAnotherListUpdatesIt() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.SAVED",
                "com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADED");
        writeList("other", "http://127.0.0.1/song.mp3", false);
        // An immutable PendingIntent that broadcasts "play", handed over as the autoplay intent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        downloadedFor("other", "http://127.0.0.1/song.mp3", play);

        await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADED");
        assertNotNull(heard("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.SAVED"));
        AudioCacheMap other = AudioCacheMap.read(app, "other");
        // The list file itself now shows the song cached, under the name taken from TO_PATH.
        assertTrue(other.isCached("http://127.0.0.1/song.mp3"));
        assertEquals("song.mp3", other.getName("http://127.0.0.1/song.mp3"));
        // The autoplay PendingIntent was sent, so its "play" broadcast is the first one recorded.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadForMissingListIsCancelled() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.CANCELLED");
        downloadedFor("nowhere", "http://127.0.0.1/song.mp3", null);
        // There is neither a registered map nor a file named "nowhere", so the updater answers
        // CANCELLED. Its reply keeps the request's KEY, which holds the download's URI.
        assertEquals("http://127.0.0.1/song.mp3", await("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.CANCELLED")
                .getStringExtra("com.dranelix.LaguAdaBandMp3.extra.KEY"));
    }
}
