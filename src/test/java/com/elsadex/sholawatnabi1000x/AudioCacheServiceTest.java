/*
 * Checks, under Robolectric, that a started service has created the "audio_cache" notification
 * channel, keeps its cache under files/audio and holds no items yet. It then checks that setters
 * called directly on the service change the item and send a STATUS_CHANGE broadcast. Finally it
 * checks that SET_ITEM intents set an item's status and, when the extra is given, its playback
 * position.
 */
package com.elsadex.sholawatnabi1000x;

import static com.elsadex.sholawatnabi1000x.AudioCacheHost.*;
import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startCreatesTheChannelAndTheBinderAnswers() throws Exception {
        AudioCacheService service = start();
        NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        assertTrue(service.getCacheDirectory().endsWith("/files/audio"));
        assertFalse(service.hasItem("http://x/a.mp3"));
    }

    @Test
    public void binderSettersChangeTheItemAndBroadcastStatusChange() throws Exception {
        AudioCacheService service = start();
        // The status goes in as the enum, but the broadcast extra at the end is compared as its
        // name string, "QUEUED".
        service.setPlaybackPosition("http://x/a.mp3", 7, CacheItem.ItemStatus.QUEUED);
        service.setDownloaded("http://x/a.mp3", true);
        run(null);
        CacheItem item = service.getItem("http://x/a.mp3");
        assertEquals(CacheItem.ItemStatus.QUEUED, item.getStatus());
        assertEquals(7, item.getPlaybackPosition());
        assertTrue(service.isDownloaded("http://x/a.mp3"));
        // Only the first recorded broadcast is inspected, so STATUS_CHANGE must be the first one
        // sent after start.
        Intent change = broadcasts.get(0);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://x/a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void setItemSetsStatusAndPosition() throws Exception {
        AudioCacheService service = start();
        send(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://x/a.mp3").putExtra(EXTRA + "STATUS", "CANCELLED").putExtra(EXTRA + "PLAYBACK_POSITION", 42));
        // This intent has no PLAYBACK_POSITION extra, so only b's status is asserted.
        send(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://x/b.mp3").putExtra(EXTRA + "STATUS", "ERROR"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem("http://x/a.mp3").getStatus());
        assertEquals(42, service.getItem("http://x/a.mp3").getPlaybackPosition());
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem("http://x/b.mp3").getStatus());
    }
}
