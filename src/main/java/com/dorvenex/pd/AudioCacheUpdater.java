/*
 * Handles only SET_DOWNLOADED requests. It uses the map AudioCacheService.getCache returns for the
 * named file, or else reads the file itself. It marks the key downloaded at the given path, sets
 * status DOWNLOADED, writes the map back to the file and broadcasts SAVED or ERROR. The broadcast
 * repeats all the request's extras, so the receiver gets the file name, key and path back.
 * buildNotification supplies the foreground notification for this service and AudioCacheSaver,
 * each under its own id.
 */
package com.dorvenex.pd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/*
AudioCacheUpdater - Marks a downloaded key in a cache file that is not the current one, and saves
that file. Started as a foreground service.
*/
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dorvenex.pd.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dorvenex.pd.extra.KEY";
    private static final String EXTRA_PATH = "com.dorvenex.pd.extra.PATH";

    // See AudioCacheSaver.NOTIFICATION_ID.
    static final int NOTIFICATION_ID = 0x0ac5a7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // The small notification the saver and the updater show while in the foreground, on the
    // channel AudioCacheService creates.
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result = "ERROR";
        try {
            // The registered map if the service still holds one for the file, else the file's.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read here is not registered, so the change reaches only the file written
                // below; a readFrom failure, including a missing file, ends as ERROR.
                map = AudioCacheMap.readFrom(getFileStreamPath(filename));
            }
            // setDownloaded may create the item, so getItem then returns the stored item rather
            // than an empty one. Holding the lock across both steps keeps other threads from
            // seeing it downloaded with its old path.
            synchronized (map) {
                map.setDownloaded(key, true);
                map.getItem(key).path = path;
            }
            // Called outside the synchronized block, so the status listener runs without this
            // map's lock; setStatus takes the lock itself.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(getFileStreamPath(filename));
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.dorvenex.pd.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
