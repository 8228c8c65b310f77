/*
 * Handles load requests one at a time on the IntentService worker thread. Each request reads the
 * named cache file from the app's files folder into an AudioCacheMap and passes that map to
 * AudioCacheService.registerCache under the same name. It then always sends a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The file name and merge-and-delete flag go
 * back unchanged, so the receiver can pick the next step.
 */
package com.dorvenex.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/*
AudioCacheLoader - Reads a cache file from the app's files folder and registers the map it holds
with AudioCacheService.
*/
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorvenex.pd.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorvenex.pd.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when the sender left the extra out; this service only copies it into
        // the reply.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename));
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.dorvenex.pd.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
