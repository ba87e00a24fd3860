/*
 * Each request runs on the IntentService's worker thread. It skips an existing target unless
 * OVERWRITE is set, opens the connection, and rejects a non-2xx answer or a listed content type.
 * It then streams into a ".part" file beside the target and renames it once complete. Broadcasts
 * go through AudioCacheSaver.reply under a FileDownloader action prefix, and onDestroy stops a
 * running download through the cancelled flag.
 */
package com.elsadex.sholawatnabi1000x;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time off the main thread, and reports each step
 * by a local broadcast that carries the request's own extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Milliseconds between two PROGRESS broadcasts.
     */
    private static final long
            PROGRESS_INTERVAL = 500;

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean
            cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Stops a download in flight; onHandleIntent then removes the partial file.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String
                fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI"),
                toPath = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH"),
                accept = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.ACCEPT_HEADER");
        ArrayList<String>
                unacceptable = intent.getStringArrayListExtra("com.elsadex.sholawatnabi1000x.extra.UNACCEPTABLE_MIME_TYPES");
        File
                target = new File(toPath),
                part = new File(toPath + ".part");
        // Without OVERWRITE, an existing file is reported DOWNLOADED at once, with no network use.
        if (!intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection
                connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request and waits for the answer's status line.
            int
                    code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String
                    type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the list must hold lower-case types without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength is -1 when the length is unknown, so TOTAL_BYTES can be -1.
            // lastProgress 0 makes the first chunk always report.
            long
                    total = connection.getContentLength(),
                    done = 0,
                    lastProgress = 0;
            // Writing to the .part file means the target name never holds a half-written download.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[]
                        buffer = new byte[8192];
                int
                        n;
                // cancelled is checked before every read, so a stop takes effect after at most the
                // chunk being read.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long
                            now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent
                                progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra("com.elsadex.sholawatnabi1000x.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.elsadex.sholawatnabi1000x.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // If the rename fails, the catch below deletes the part file and reports ERROR.
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            part.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after an error broadcast.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastIntent(Intent request, String name) {
        return AudioCacheSaver.reply("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast." + name, request);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    /**
     * ERROR_MESSAGE holds the HTTP status, the content type or the exception's text.
     */
    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = broadcastIntent(request, "ERROR");
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
