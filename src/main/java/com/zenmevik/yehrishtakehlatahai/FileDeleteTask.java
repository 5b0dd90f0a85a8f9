package com.zenmevik.yehrishtakehlatahai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Told of the result when the task completes
     */
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty list of paths gives true.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; a file
            // already missing counts as a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
