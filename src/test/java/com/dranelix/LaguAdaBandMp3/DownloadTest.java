/*
 * Drives AudioCacheService through download requests against a local HTTP server and checks the
 * broadcasts, notification, stored file and item status that follow. Each test starts the cache
 * service and asks it to download, then uses runStarted to run the FileDownloader the service
 * started. The resume latch holds each reply halfway. This lets a test look at progress, or
 * destroy the downloader mid-transfer, before counting it down. Paths ending in .html are served
 * as text/html, which the service reports as an error.
 */
package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Downloads from a server on 127.0.0.1 that stands in for the song host. It sends half of a song,
 * then the rest once resume is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends CacheTestBase {

    /**
     * Filled with i cast to byte, so the bytes repeat every 256. Because 10000 is not a multiple
     * of 256, a lost or shifted half fails the byte comparison.
     */
    private final byte[] song = new byte[20000];
    /**
     * A count of 1 means one countDown releases every waiting handler. Further countDowns do
     * nothing, so a test and stopServer may both call it.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) i;
        // Port 0 lets the system pick a free port, and host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Announces the full 20000 bytes but sends only 10000 before waiting, so the client
            // knows the total while the body is unfinished.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, song.length / 2);
                // Flushing pushes the first half to the client, so progress can be reported while
                // the handler is blocked.
                out.flush();
                resume.await();
                out.write(song, song.length / 2, song.length / 2);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag, and the second half is then never written.
                Thread.currentThread().interrupt();
            }
        });
        // Each exchange runs on its own pooled thread, so a handler blocked on resume does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        listen("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS",
                "com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.CANCELLED",
                "com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADING",
                "com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADED",
                "com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
    }

    @After
    public void stopServer() {
        // Releases any handler still blocked on the latch before stop(0) closes the server without
        // waiting.
        resume.countDown();
        server.stop(0);
    }

    private Intent download(String key) {
        return new Intent("com.dranelix.LaguAdaBandMp3.AudioCache.action.DOWNLOAD")
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
    }

    @Test
    public void downloadsTrack() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START");
        AudioCacheService service = controller.get();
        service.switchToFile("downloads", false);
        String key = host + "/music/song.mp3";
        // Passed as the autoplay intent. Below, its "play" action is expected as the first
        // broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(key)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", true)
                .putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT", play), 0, 2);
        // Still QUEUED because the FileDownloader the service started has not run until
        // runStarted.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(key).getStatus());
        runStarted(FileDownloader.class);

        // The server is still holding the second half at this point, so the notification shows the
        // file name and the total length as its maximum mid-download.
        await("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(song.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        resume.countDown();

        await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADED");
        assertNotNull(heard("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADING"));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).getStatus());
        assertTrue(service.isCached(key));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Fails the test unless the service started an AudioCacheSaver after the download.
        runStarted(AudioCacheSaver.class);

        // A request for an already cached key still returns true but answers with
        // ALREADY_IN_CACHE.
        assertTrue(service.requestDownload(key));
        assertNotNull(await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void unacceptableAnswerEndsInError() throws Exception {
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        String key = host + "/page.html";
        // Released up front, so the whole body is sent and the error can come only from the
        // content type.
        resume.countDown();
        assertTrue(service.requestDownload(key));
        runStarted(FileDownloader.class);

        Intent error = await("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
        assertEquals(key, error.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILE"));
        assertTrue(error.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).getStatus());
        assertFalse(new File(service.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        String key = host + "/music/song.mp3";
        assertTrue(service.requestDownload(key));
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS");
        // Destroyed while the body is half sent. Releasing the server afterwards leads to
        // CANCELLED, with no file left behind.
        downloader.destroy();
        resume.countDown();

        await("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).getStatus());
        assertFalse(new File(service.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void emptyKeyIsRefusedWithoutForeground() {
        AudioCacheService service = startCacheService("com.dranelix.LaguAdaBandMp3.AudioCache.action.START").get();
        // An empty key is refused with false, and no foreground notification was ever posted.
        assertFalse(service.requestDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
