/*
 * Runs one File.delete off the main thread and passes its result to an optional callback when the
 * task finishes.
 */
package com.valvoria.neffex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when nothing was there to remove.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
