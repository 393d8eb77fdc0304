/*
 * Deletes the file at the first given path on a background thread and reports the result to the
 * callback on the UI thread.
 */
package com.SymeVo.healty.uswa99dev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFinished(boolean ok);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also succeeds when there was nothing to delete: for a path that never existed, delete
        // returns false but the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onFinished(ok);
    }
}
