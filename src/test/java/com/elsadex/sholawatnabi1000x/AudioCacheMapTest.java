/*
 * Exercises AudioCacheMap directly, without the service, using Robolectric for Uri.parse and for a
 * files folder that gives the eviction and file tests real disk space.
 */
package com.elsadex.sholawatnabi1000x;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void getItemOfAnUnknownKeyAddsNothing() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        assertEquals(CacheItem.ItemStatus.READY, map.getItem("u").getStatus());
        assertEquals("", map.getPath("u"));
        assertFalse(map.hasItem("u"));
    }

    @Test
    public void mergeLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap(4, null), other = new AudioCacheMap(4, null);
        map.setStatus("a", CacheItem.ItemStatus.ERROR);
        map.setStatus("b", CacheItem.ItemStatus.ERROR);
        other.setStatus("a", CacheItem.ItemStatus.DOWNLOADED);
        map.merge(other);
        // "a" is in both maps and takes other's DOWNLOADED; "b" is only in map and keeps ERROR.
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem("a").getStatus());
        assertEquals(CacheItem.ItemStatus.ERROR, map.getItem("b").getStatus());
    }

    @Test
    public void makeFileNameIsUniqueAmongOtherItems() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setFileName("http://x/a/song.mp3", map.makeFileName("http://x/a/song.mp3"));
        // The key that already owns "song.mp3" gets it back, while a different key, whose last
        // segment is also "song.mp3" despite the query, is numbered.
        assertEquals("song.mp3", map.makeFileName("http://x/a/song.mp3"));
        assertEquals("song-1.mp3", map.makeFileName("http://y/song.mp3?q=1"));
    }

    @Test
    public void theLeastRecentlyUsedItemFallsOutWithItsFile() throws IOException {
        // pathOf needs the shared directory, so the file is made in the app's files folder.
        AudioCacheMap.setDirectory(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheEventListener() {
            @Override
            public void onFileDeleted(String fromUri, String toPath, boolean success) {
                deleted.add(fromUri + " " + success);
            }
        });
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // The file must exist for its deletion to show in the final assertion.
        new FileOutputStream(map.getPath("a")).close();
        map.setStatus("b", CacheItem.ItemStatus.READY);
        // Reading "a" makes it most recent, so with a and b present, adding c evicts b.
        map.getItem("a");
        map.setStatus("c", CacheItem.ItemStatus.READY);
        assertFalse(map.hasItem("b"));
        // b was never downloaded, so its eviction calls no listener.
        assertTrue(deleted.isEmpty());
        map.setStatus("d", CacheItem.ItemStatus.READY);
        // Now a is the oldest: d evicts it, its file is deleted and the listener gets success
        // true.
        assertFalse(map.hasItem("a"));
        assertEquals("[a true]", deleted.toString());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3").exists());
    }

    @Test
    public void aFileRoundTripsAndABrokenOneIsAnError() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache");
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // The three-argument form sets position 5 and the status in one call.
        map.setPlaybackPosition("a", 5, CacheItem.ItemStatus.DOWNLOADED);
        map.writeTo(file);
        CacheItem item = AudioCacheMap.readFrom(file, 4).getItem("a");
        assertEquals("a.mp3", item.getFileName());
        assertTrue(item.isDownloaded());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.getStatus());
        assertEquals(5, item.getPlaybackPosition());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A cut-off JSON array, which readFrom must turn into IOException.
            out.write("[{\"key\":".getBytes("UTF-8"));
        }
        try {
            AudioCacheMap.readFrom(file, 4);
            fail();
        }
        catch (IOException expected) {
        }
    }
}
