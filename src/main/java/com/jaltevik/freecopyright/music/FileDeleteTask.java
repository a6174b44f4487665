/*
 * Deletes the given paths on an AsyncTask background thread and passes the combined result to a
 * callback on the main thread.
 */
package com.jaltevik.freecopyright.music;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then reports on it whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Using &= rather than && keeps deleting the remaining paths after one fails. With no
            // paths at all, the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}
