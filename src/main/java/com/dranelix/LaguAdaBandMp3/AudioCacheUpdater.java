/*
 * Records, on a foreground IntentService worker, that a download for some list finished: it sets
 * the track's file name and downloaded flag in that list's map and writes the list file. A
 * registered map is changed in place; otherwise a private copy is read from the file. The reply
 * carries all request extras and is SAVED, ERROR or CANCELLED.
 */
package com.dranelix.LaguAdaBandMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a track downloaded in a list other than the current one and writes that list, off the
 * main thread. Replies SAVED, ERROR or, when the list does not exist, CANCELLED, each with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The map registered under the list's name is used, else the list is read from its file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.KEY");
        String path = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.PATH");
        String action = "com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.CANCELLED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // A list with neither a registered map nor a file is left alone and answered
            // CANCELLED.
            if (map == null && getFileStreamPath(filename).exists())
                map = AudioCacheMap.read(this, filename);
            if (map != null) {
                // Only the last component of PATH is stored, because pathOf rebuilds paths from
                // the cache directory plus the name. "/sdcard/Music/song.mp3" becomes "song.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Written under the map's lock. For a registered map the in-memory copy sees the
                // change at once; for a copy read from the file only the file does.
                map.write(this, filename);
                action = "com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException ex) {
            action = "com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras gives the receiver KEY, PATH and the list name back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
