/*
 * AsyncTask that deletes one file off the main thread and passes the outcome to an optional
 * callback on the main thread.
 */
package com.landavia.mp3.nolemot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a worker thread, then reports the result on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path, a null first path or a failed delete all give false; any paths after the first
        // are ignored.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback the delete still runs, but no one is told.
        if (callback != null) {
            callback.onDeleteFinished(deleted);
        }
    }
}
