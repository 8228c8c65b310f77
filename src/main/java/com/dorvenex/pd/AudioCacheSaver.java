/*
 * Saves one registered cache map per request. It looks up the map with AudioCacheService.getCache
 * by file name and writes it over that file in the app's files folder. It then broadcasts an
 * action ending in SAVED or ERROR with the file name. A name with no registered map is reported as
 * ERROR and the file is not touched. The service enters the foreground as each start arrives,
 * before the request waits its turn on the worker thread.
 */
package com.dorvenex.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/*
AudioCacheSaver - Writes the map AudioCacheService registered under a cache file's name to that
file in the app's files folder. Started as a foreground service.
*/
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorvenex.pd.extra.FILENAME";

    // Not R.id.audio_download_notification: ending this service removes its notification, which
    // must not take AudioCacheService's download notification with it.
    static final int NOTIFICATION_ID = 0x0ac5a7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground promptly.
        startForeground(NOTIFICATION_ID, AudioCacheUpdater.buildNotification(this));
        // IntentService's own onStartCommand queues the intent for onHandleIntent; without it the
        // request would never run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.dorvenex.pd.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
