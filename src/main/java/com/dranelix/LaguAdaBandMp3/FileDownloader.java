/*
 * Downloads one file per request on the IntentService worker, streaming the HTTP body to the
 * target path. It broadcasts locally DOWNLOADING, then PROGRESS after each read, then DOWNLOADED,
 * CANCELLED or ERROR. A non-2xx status or a refused MIME type fails the request, a partial file is
 * removed on failure or stop, and the volatile stopped flag lets onDestroy on the main thread halt
 * the loop.
 */
package com.dranelix.LaguAdaBandMp3;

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
 * Fetches extra.FROM_URI over HTTP to extra.TO_PATH, one download at a time off the main thread.
 * Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker between reads, hence
     * volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A download still running stops at its next read and is reported CANCELLED.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH"));
        // DOWNLOADING is sent before any check, so every request gets it, even one whose file is
        // already there.
        broadcast(intent, new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADING"));
        // Without OVERWRITE a file already there is kept.
        if (!intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        // Set just before the file is opened for writing, so a failure before that point, such as
        // an HTTP error, leaves any file already at the path alone.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.ACCEPT_HEADER");
            // A missing or empty Accept value leaves the connection's default header.
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR, with a message such as "HTTP 404 Not
            // Found".
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dranelix.LaguAdaBandMp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so entries in the list must be
                // lower case to match. Without a content type or a list, nothing is refused.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more buffer. A 1 MiB body needs at least 128 reads of 8192 bytes, and so sends
                // at least 128 PROGRESS broadcasts.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    Intent progress = new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.dranelix.LaguAdaBandMp3.extra.PROGRESS_BYTES", received);
                    progress.putExtra("com.dranelix.LaguAdaBandMp3.extra.TOTAL_BYTES", total);
                    broadcast(intent, progress);
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (stopped) {
                file.delete();
                broadcast(intent, new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.CANCELLED"));
            }
            else {
                broadcast(intent, new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADED"));
            }
        }
        catch (IOException ex) {
            // Only a file this request began writing is removed.
            if (writing)
                file.delete();
            Intent error = new Intent("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.ERROR");
            error.putExtra("com.dranelix.LaguAdaBandMp3.extra.ERROR_MESSAGE", ex.getMessage());
            broadcast(intent, error);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent request, Intent reply) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel on every reply, so receivers know which download it
        // concerns. They are added after the reply's own extras.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
