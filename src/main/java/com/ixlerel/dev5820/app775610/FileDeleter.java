package com.ixlerel.dev5820.app775610;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then hands the result to its {@link DeleteCallback} on the
 * main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /** Receives whether every file was deleted. */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
