/*
 * Checks saving the item map to a named file and loading it back. SAVE_CACHE writes the file and
 * broadcasts SAVED, and ONLY_IF_CHANGED starts nothing when nothing changed. A fresh service that
 * switches to a saved name loads it and keeps items set before the load ends. Loading a missing
 * file gives ERROR, merge-and-delete folds another file in and removes it, and destroying the
 * service writes unsaved changes.
 */
package com.elsadex.sholawatnabi1000x;

import static com.elsadex.sholawatnabi1000x.AudioCacheHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /**
     * Switches to the named cache, marks uri CANCELLED, saves, and returns the file so callers can
     * read it back or check that it is gone.
     */
    private static File saved(AudioCacheService service, String name, String uri) throws Exception {
        service.switchCache(name, false);
        run(null);
        service.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
        send(action("SAVE_CACHE"));
        run(null);
        return service.getFileStreamPath(name);
    }

    @Test
    public void saveWritesTheFileOnlyIfChanged() throws Exception {
        AudioCacheService service = start();
        File file = saved(service, "main", "u");
        assertTrue(received("SAVED"));
        assertTrue(AudioCacheMap.readFrom(file, 4).hasItem("u"));
        broadcasts.clear();
        send(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so no service may be started.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void aFreshServiceLoadsTheSavedFileAndKeepsWhatWasSetMeanwhile() throws Exception {
        saved(start(), "main", "u");
        AudioCacheService service = start();
        service.switchCache("main", false);
        // v is set after the switch but before run lets the load complete; afterwards u must come
        // from the file and v must survive, so the load merges instead of replacing.
        service.setStatus("v", CacheItem.ItemStatus.QUEUED);
        run(null);
        assertTrue(received("LOADED"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem("u").getStatus());
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("v").getStatus());
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        start();
        send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none"));
        run(null);
        assertTrue(received("ERROR"));
    }

    @Test
    public void mergeAndDeleteBringsAnotherFileIn() throws Exception {
        File other = saved(start(), "other", "u");
        AudioCacheService service = start();
        service.switchCache("main", false);
        service.setStatus("v", CacheItem.ItemStatus.QUEUED);
        run(null);
        app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Waits until LOADED has been received and the file "other" has been removed.
        run(() -> received("LOADED") && !other.exists());
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem("u").getStatus());
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("v").getStatus());
        // Merge-and-delete is also expected to set the "notfound_other" preference to true.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void destroyingSavesUnsavedChanges() throws Exception {
        AudioCacheService service = start();
        service.switchCache("main", false);
        run(null);
        service.setStatus("u", CacheItem.ItemStatus.QUEUED);
        // No SAVE_CACHE was sent after setting u, so only the destroy path can have written it to
        // "main".
        controller.destroy();
        run(null);
        assertTrue(AudioCacheMap.readFrom(service.getFileStreamPath("main"), 4).hasItem("u"));
    }
}
