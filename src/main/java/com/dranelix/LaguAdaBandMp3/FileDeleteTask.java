/*
 * AsyncTask that deletes one file on a background thread and reports success to an optional
 * callback on the main thread.
 */
package com.dranelix.LaguAdaBandMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteComplete(success);
    }
}
