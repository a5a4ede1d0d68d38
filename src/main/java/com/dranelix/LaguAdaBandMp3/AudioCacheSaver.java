/*
 * Writes the map registered under the requested name to the matching app-private file, on a
 * foreground IntentService worker. It then broadcasts SAVED, ERROR or CANCELLED with that name.
 * notification builds the foreground notification that AudioCacheUpdater shares.
 */
package com.dranelix.LaguAdaBandMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME to the app-private file of that name, off the
 * main thread, and replies SAVED, ERROR or, when no map is registered under the name, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the request is queued. stopForeground in
        // onHandleIntent removes the notification after each request.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a helper in the foreground, on the "audio_cache" channel.
     */
    static Notification notification(Context context) {
        // Only the small icon is set; there is no title or text.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
        // The map is looked up when the worker handles the request, so edits made before then are
        // saved too. With no map registered, the reply is CANCELLED.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ex) {
                action = "com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
