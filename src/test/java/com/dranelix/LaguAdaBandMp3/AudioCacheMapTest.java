/*
 * Robolectric unit tests of AudioCacheMap's unique file naming and of merge letting the merged-in
 * map's items replace existing ones.
 */
package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void fileNamesAreUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A free name is used as is. Once song.mp3 and song-1.mp3 are taken, the query is ignored
        // and the next name is song-2.mp3.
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
        // loaded has a and b, while memory has only a, set to DOWNLOADED. After the merge, a takes
        // memory's item and b stays.
        loaded.merge(memory);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("http://127.0.0.1/a.mp3").getStatus());
        assertTrue(loaded.hasItem("http://127.0.0.1/b.mp3"));
    }
}
