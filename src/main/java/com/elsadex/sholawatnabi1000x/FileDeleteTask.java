/*
 * Runs one file deletion as an AsyncTask and passes its result to an optional listener.
 */
package com.elsadex.sholawatnabi1000x;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread, then tells its listener on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener
            listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; a file that was already missing gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener drops the result.
        if (listener != null)
            listener.onDeleteFinished(success);
    }
}
