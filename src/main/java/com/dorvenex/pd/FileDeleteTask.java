/*
 * Deletes the paths given to execute on a background thread and passes the combined outcome to an
 * optional callback on the main thread. One failed delete makes the whole result false, but the
 * remaining paths are still tried.
 */
package com.dorvenex.pd;

import android.os.AsyncTask;

import java.io.File;

/*
FileDeleteTask - Deletes files off the main thread, then reports on it whether all are gone.
*/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        // The callback may be null; the result is then dropped.
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
