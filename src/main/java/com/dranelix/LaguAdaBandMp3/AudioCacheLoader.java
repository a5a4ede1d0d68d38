/*
 * Runs on the IntentService worker thread, one request at a time. It reads the app-private list
 * file named in the request, registers the resulting map under that name, and broadcasts the
 * outcome locally. The reply repeats both request extras, so a receiver can tell a plain load from
 * a merge-and-delete load.
 */
package com.dranelix.LaguAdaBandMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app-private file named by extra.FILENAME into a new map off the main thread and
 * registers it under that name. Replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * In merge mode a file that was merged before, and so flagged, counts as not found.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", false);
        // FILE_NOT_FOUND stays the answer unless the file exists and, in merge mode, carries no
        // not-found flag. A read failure replaces it with ERROR.
        String action = "com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()
                && !(mergeAndDelete && AudioCacheService.hasNotFoundFlag(this, filename))) {
            try {
                // Registration happens before the reply is sent, so a receiver of LOADED runs
                // after the map is registered.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
                action = "com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException ex) {
                action = "com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
        resultIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
