/*
 * Robolectric tests of AudioCacheService, driven through CacheTestBase helpers. Starting creates
 * the "audio_cache" notification channel and binding returns the service itself. Status changes
 * are broadcast and item lookups answer, deletion works without a network, and an item pushed past
 * the size cap is dropped along with its file.
 */
package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheTestBase {

    @Test
    public void startsAndBinds() {
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // onBind returns a ServiceBinder whose getService gives back this very service object.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void itemStateIsBroadcastAndAnswered() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        String key = "http://127.0.0.1/music/a.mp3";
        // setProgressStatus on a new key creates the item. The STATUS_CHANGE broadcast carries the
        // status name in STATUS and the key in FILE.
        service.setProgressStatus(key, 3, CacheItem.Status.QUEUED);
        service.cacheMap.setFileName(key, "a.mp3");
        Intent intent = await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.STATUS"));
        assertEquals(key, intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILE"));
        assertTrue(service.isItemTracked(key));
        assertEquals(3, service.getItem(key).getProgress());
        assertEquals("a.mp3", service.getItemName(key));
        // The path is the cache directory plus "/" plus the stored name.
        assertEquals(service.getCacheDirectory() + "/a.mp3", service.getItemPath(key));
        // A key never set is not tracked.
        assertFalse(service.isItemTracked("http://127.0.0.1/music/b.mp3"));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DELETED");
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        String key = "http://127.0.0.1/music/a.mp3";
        File file = cachedFile(service, key, "a.mp3");
        String gone = "http://127.0.0.1/music/gone.mp3";
        // gone is marked downloaded and given a name, but no file is made for it.
        service.cacheMap.setDownloaded(gone, true);
        service.cacheMap.setFileName(gone, "gone.mp3");

        // Deleting needs no network.
        try (MockedStatic<NetworkChecker> network = Mockito.mockStatic(NetworkChecker.class)) {
            network.when(NetworkChecker::isAvailable).thenReturn(false);
            service.onStartCommand(new Intent("com.dranelix.LaguAdaBandMp3.AudioCache.action.DELETE")
                    .putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key), 0, 2);
            // deleteCachedFile returns true even though gone's file never existed, and gone is no
            // longer cached afterwards.
            assertTrue(service.deleteCachedFile(gone));
        }
        assertFalse(service.isCached(gone));

        // The DELETED reply names the removed file in TO_PATH. Afterwards the item is still there,
        // but no longer cached and back to READY.
        Intent deleted = await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());
    }

    @Test
    public void itemPastMaxSizeIsDroppedWithItsFile() throws Exception {
        listen("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DELETED");
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        File file = cachedFile(service, "http://127.0.0.1/music/old.mp3", "old.mp3");
        // The old key was added first, so adding getMaxCacheSize more keys leaves it the oldest
        // when the cap is passed, and its file is deleted.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
            service.setStatus("http://127.0.0.1/music/" + i + ".mp3", CacheItem.Status.READY);
        await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isItemTracked("http://127.0.0.1/music/old.mp3"));
    }

    /**
     * Gives the key a stored name, calls setItemLocked, and creates an empty file at the item's
     * path, making the Music directory if needed.
     */
    static File cachedFile(AudioCacheService service, String key, String name) throws Exception {
        service.cacheMap.setFileName(key, name);
        service.setItemLocked(key, true);
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }
}
