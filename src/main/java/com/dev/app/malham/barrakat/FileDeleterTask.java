package com.dev.app.malham.barrakat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells the callback on the main thread whether
 * all of them are gone.
 */
public class FileDeleterTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleterTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != callback)
            callback.onDeleted(result);
    }
}
