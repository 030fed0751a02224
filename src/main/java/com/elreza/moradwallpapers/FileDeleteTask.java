/*
 * AudioCacheMap.put uses this to delete an evicted item's file and report the result. Only the
 * first path passed to execute is used.
 */
package com.elreza.moradwallpapers;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and tells the listener on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteTaskListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteTaskListener listener;

    public FileDeleteTask(FileDeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Returns false when the file is missing or cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
