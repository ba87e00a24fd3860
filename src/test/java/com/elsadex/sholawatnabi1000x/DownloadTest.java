/*
 * Drives the service's download path against a local HTTP server that answers every /audio/ path
 * with the same 20000-byte body, so each test can compare saved bytes, item status and broadcasts.
 * The handler counts its requests and labels paths ending in .html as text/html and all others as
 * audio/mpeg. For slow.mp3 it sends 100 bytes, then blocks on a latch so a test can stop the
 * downloader mid-transfer. The tests cover autoplay, cache hits and overwrite, HTTP and content
 * errors, cancel, offline start, delete, eviction from a full map, and switching cache files while
 * a download runs.
 */
package com.elsadex.sholawatnabi1000x;

import static com.elsadex.sholawatnabi1000x.AudioCacheHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * setUp fills this with i cast to byte, so the pattern repeats every 256 bytes (0..255, then 0
     * again); the byte-for-byte comparison catches truncated or shifted files.
     */
    private static final byte[] AUDIO = new byte[20000];
    private HttpServer server;
    private String base;
    /**
     * Counts only requests that reach the /audio context, so the cache-hit test can prove no
     * second fetch was made.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * halfSent opens once the first 100 bytes of slow.mp3 are flushed; goOn releases the remaining
     * 19900.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1), goOn = new CountDownLatch(1);
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; ++i)
            AUDIO[i] = (byte)i;
        // Port 0 lets the OS pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler blocked on slow.mp3 from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetches.incrementAndGet();
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // Every response, including page.html, sends the same 20000 audio bytes, so only
                // the Content-Type and path set the page apart.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (exchange.getRequestURI().getPath().endsWith("slow.mp3")) {
                        out.write(AUDIO, 0, 100);
                        out.flush();
                        halfSent.countDown();
                        try {
                            // Waits at most 10 seconds; on timeout or interruption the rest of the
                            // body is still written.
                            goOn.await(10, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e) {
                        }
                        out.write(AUDIO, 100, AUDIO.length - 100);
                    }
                    else out.write(AUDIO);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        service = start();
    }

    @After
    public void tearDown() {
        // Opens goOn so a handler still blocked on slow.mp3 can return before the server is
        // stopped without delay.
        goOn.countDown();
        server.stop(0);
    }

    private void download(String uri) {
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadFetchesBothFilesAndAutoplays() throws Exception {
        // A broadcast with action "autoplay"; the test expects it to be the first broadcast sent
        // on the app once a.mp3 is downloaded.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(base + "b.mp3");
        run(null);
        for (String name : new String[] { "a.mp3", "b.mp3" }) {
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(base + name)).toPath()));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(base + name).getStatus());
        }
        assertTrue(received("DOWNLOADED"));
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // After both downloads finish, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadedItemIsInCacheUntilOverwrite() throws Exception {
        download(base + "a.mp3");
        run(null);
        broadcasts.clear();
        // A second DOWNLOAD of the same uri without OVERWRITE must answer ALREADY_IN_CACHE, attach
        // no foreground notification and make no request, so fetches stays at 1.
        download(base + "a.mp3");
        assertTrue(received("ALREADY_IN_CACHE"));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
        assertEquals(1, fetches.get());
        // OVERWRITE forces a fresh fetch, raising the count from 1 to 2.
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "a.mp3").putExtra(EXTRA + "OVERWRITE", true));
        run(null);
        assertEquals(2, fetches.get());
    }

    @Test
    public void htmlAndHttpErrorsMarkTheItemError() throws Exception {
        download(base + "page.html");
        // missing.mp3 lies outside the /audio context, so the server itself answers 404 and
        // fetches is not incremented.
        download("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3");
        run(null);
        for (String uri : new String[] { base + "page.html", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3" }) {
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).getStatus());
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(received("ERROR"));
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws Exception {
        download(base + "slow.mp3");
        // Continues only once halfSent has opened, so the download is mid-transfer with 100 bytes
        // received.
        run(() -> halfSent.getCount() == 0);
        stop(FileDownloader.class);
        // Released after the stop, so the handler can finish writing and close the exchange.
        goOn.countDown();
        run(() -> service.getItem(base + "slow.mp3").getStatus() == CacheItem.ItemStatus.CANCELLED);
        assertFalse(new File(service.getPath(base + "slow.mp3")).exists());
        // After a cancel, neither the final file nor its ".part" file may remain.
        assertFalse(new File(service.getPath(base + "slow.mp3") + ".part").exists());
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        // With no active network, download must return false, start no service and attach no
        // notification.
        shadowOf((ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "a.mp3"));
        assertNull(shadowOf(app()).peekNextStartedService());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download(base + "a.mp3");
        run(null);
        File file = new File(service.getPath(base + "a.mp3"));
        send(action("DELETE").putExtra(EXTRA + "FROM_URI", base + "a.mp3"));
        run(() -> received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(base + "a.mp3"));
        // Deleting resets the item to READY instead of removing it from the map.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(base + "a.mp3").getStatus());
    }

    @Test
    public void aDownloadedItemFallingOutOfAFullMapIsDeleted() throws Exception {
        download(base + "a.mp3");
        run(null);
        File file = new File(service.getPath(base + "a.mp3"));
        // Adds defaultCacheSize() new READY items on top of a.mp3, one more than the default size,
        // so a.mp3 (added first) is expected to drop out of the map and have its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i)
            service.setStatus("item" + i, CacheItem.ItemStatus.READY);
        run(null);
        assertFalse(service.hasItem(base + "a.mp3"));
        assertFalse(file.exists());
        assertTrue(received("DELETED"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCache("a", false);
        run(null);
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(base + "page.html");
        // Switches to "b" while both downloads are still pending; their outcome must still be
        // recorded in file "a", which is read back directly.
        service.switchCache("b", false);
        run(null);
        assertFalse(service.isPending(base + "a.mp3") || service.isPending(base + "page.html"));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
        assertTrue(AudioCacheMap.readFrom(service.getFileStreamPath("a"), 4).isDownloaded(base + "a.mp3"));
        assertTrue(received("DOWNLOADED"));
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // a.mp3 is recorded in "a" but must not appear in the now current "b".
        assertFalse(service.hasItem(base + "a.mp3"));
    }

    @Test
    public void aDownloadCancelledAfterASwitchStillEnds() throws Exception {
        download(base + "slow.mp3");
        run(() -> halfSent.getCount() == 0);
        // Switching before stopping: the cancelled download from the old cache must still end,
        // leaving nothing pending and no foreground notification.
        service.switchCache("b", false);
        stop(FileDownloader.class);
        goOn.countDown();
        run(() -> !service.isPending(base + "slow.mp3"));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }
}
