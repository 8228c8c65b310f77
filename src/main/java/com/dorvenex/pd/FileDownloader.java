/*
 * Each download request is an intent carrying FROM_URI, TO_PATH and a TIMESTAMP, handled one at a
 * time on the IntentService worker thread. Its progress goes out as local broadcasts: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A request cancelled before it starts sends only
 * CANCELLED. CANCEL intents are matched on the main thread in onStartCommand against the running
 * request, or stored for a queued one, through the shared lock, map and volatile flag.
 */
package com.dorvenex.pd;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
FileDownloader - Downloads one URL at a time into a file, through a temp file (the path plus
".tmp") that is renamed when complete. CANCEL stops a queued or running download of a URL.
*/
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dorvenex.pd.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.dorvenex.pd.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.dorvenex.pd.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dorvenex.pd.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dorvenex.pd.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorvenex.pd.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.dorvenex.pd.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.dorvenex.pd.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dorvenex.pd.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.dorvenex.pd.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dorvenex.pd.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorvenex.pd.extra.ERROR_MESSAGE";

    /**
     * CANCEL arrives on the main thread while the worker thread downloads. Under this lock a
     * cancel either flags the running download or is kept for the queued one; a download is
     * cancelled if it was requested no later than the cancel's TIMESTAMP.
     */
    private final Object lock = new Object();
    /**
     * Maps a URI to the latest cancel timestamp for a request not yet running. There is one entry
     * per URI, so a second CANCEL replaces the first. onHandleIntent removes the entry whenever a
     * request for that URI comes up.
     */
    private final Map<String, Long> cancelledUris = new HashMap<>();
    private String runningUri;
    private long runningTimestamp;
    /**
     * Read in the copy loop without the lock, hence volatile; reset to false as each request
     * starts.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without TIMESTAMP defaults to Long.MAX_VALUE and so matches any request for
            // that URI. For example, a request stamped 1000 is cancelled, since 1000 <= MAX_VALUE.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
            synchronized (lock) {
                // With the running request stamped 2000 and a cancel stamped 1500, the running
                // download goes on and 1500 is stored in the map instead.
                if (uri != null && uri.equals(runningUri) && runningTimestamp <= timestamp) {
                    cancelled = true;
                } else {
                    cancelledUris.put(uri, timestamp);
                }
            }
        }

        // CANCEL is queued too (onHandleIntent skips it), so the service stops once the queue is
        // done, as it does for the playlist managers.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as 0, so any stored cancel for its URI with a
        // timestamp of 0 or more cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        synchronized (lock) {
            // The stored cancel is removed even when it does not apply. A request stamped 3000
            // against a cancel stamped 2000 downloads, and the cancel is forgotten.
            Long cancelTimestamp = cancelledUris.remove(uri);
            if (cancelTimestamp != null && timestamp <= cancelTimestamp) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Setting these under the same lock as onStartCommand means a CANCEL either sees this
            // request as running or was already in the map checked just above.
            runningUri = uri;
            runningTimestamp = timestamp;
            cancelled = false;
        }

        try {
            download(intent);
        } finally {
            synchronized (lock) {
                runningUri = null;
            }
        }
    }

    private void download(Intent intent) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Bytes go to toPath plus ".tmp" first, so toPath only ever receives a finished file,
        // through the rename below.
        File tempFile = new File(toPath + ".tmp");

        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode performs the request. Any status outside 200 to 299, such as 404,
            // ends with an ERROR broadcast like "HTTP 404 Not Found" before any file is written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            if (type != null) {
                type = type.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    broadcastError(intent, "Unacceptable content type " + type + " for " + connection.getURL());
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown, which takes the 65536-byte
            // step. A 5,000,000-byte body gives a step of 50,000; a 200,000-byte body gives
            // max(2,000, 8192) = 8192.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            // At most about a hundred PROGRESS broadcasts a download, and one when it completes.
            long step = total > 0 ? Math.max(total / 100, 8192) : 65536;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read returns, and the bytes of that last read
                    // are not written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= step) {
                        reported = progress;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }

            if (cancelled) {
                tempFile.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // Final PROGRESS with the full count, sent even when the loop's last broadcast already
            // reported the same count.
            broadcastProgress(intent, progress, total);

            File toFile = new File(toPath);
            // Deleting the target first lets renameTo work where it will not replace an existing
            // file. If the rename still fails, the catch below deletes the temp file and
            // broadcasts ERROR, and the old file is already gone.
            toFile.delete();
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }

            // DOWNLOADED also passes back the request's AUTOPLAY flag (false when absent) and its
            // AUTOPLAY_INTENT, which may be null.
            Intent downloaded = newBroadcast("DOWNLOADED", intent);
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            tempFile.delete();
            if (cancelled) {
                broadcast("CANCELLED", intent);
            } else {
                broadcastError(intent, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as the request had them.
    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
