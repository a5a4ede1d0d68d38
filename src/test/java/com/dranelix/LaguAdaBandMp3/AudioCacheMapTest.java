package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void fileNamesAreUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        assertEquals("song.mp3", map.createFileName("http://127.0.0.1/a/song.mp3"));
        map.setFileName("http://127.0.0.1/a/song.mp3", "song.mp3");
        map.setFileName("http://127.0.0.1/b/song.mp3", "song-1.mp3");
        assertEquals("song-2.mp3", map.createFileName("http://127.0.0.1/c/song.mp3?x=1"));
    }

    @Test
    public void mergedMapWins() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.READY);
        loaded.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.READY);
        AudioCacheMap memory = new AudioCacheMap(10, null);
        memory.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        loaded.merge(memory);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("http://127.0.0.1/a.mp3").getStatus());
        assertTrue(loaded.hasItem("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void oldestPastMaxSizeIsDroppedAndItsFileDeleted() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setFileName("http://127.0.0.1/old.mp3", "old.mp3");
        File file = new File(map.getPath("http://127.0.0.1/old.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.READY);
        map.setStatus("http://127.0.0.1/c.mp3", CacheItem.Status.READY);

        CacheTestBase.idleUntil(() -> !deleted.isEmpty());
        assertEquals("[http://127.0.0.1/old.mp3 true]", deleted.toString());
        assertFalse(file.exists());
        assertFalse(map.hasItem("http://127.0.0.1/old.mp3"));
        assertTrue(map.hasItem("http://127.0.0.1/b.mp3"));
    }
}
