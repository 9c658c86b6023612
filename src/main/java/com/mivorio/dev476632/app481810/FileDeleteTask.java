/*
 * Runs the deletions off the main thread through AsyncTask: execute(paths) hands the paths to
 * doInBackground, and AsyncTask passes its Boolean result to onPostExecute on the main thread,
 * which forwards it to the callback given at construction. Because an AsyncTask can be executed
 * only once, each task serves a single batch of paths.
 */
package com.mivorio.dev476632.app481810;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the callback, on the main
 * thread, whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told when the deletion has finished. */
    public interface DeleteCallback {
        /**
         * @param success {@code true} if every file was deleted or did not exist.
         */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so null input, an empty array and paths that are already gone all count as
        // success. A single failed delete turns it false, but the remaining paths are still tried.
        boolean success = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0)
                    continue;
                File file = new File(path);
                if (file.exists() && !file.delete())
                    success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onComplete(success != null && success);
    }
}
