/*
 * Keeps cache items in a LinkedHashMap in access order, so every get or put moves an item to the
 * end and eviction always takes the least recently used item. Every public accessor synchronizes
 * on the map object, and the updater also locks it from outside to group two calls. The setters go
 * through obtain, which creates an item on first use, so setting anything on a new key can evict
 * the eldest item and delete its downloaded file. Status changes reach statusListener only after
 * the lock is released. readFrom and writeTo move the whole map to and from a JSON file, keeping
 * the eldest item first.
 */
package com.dorvenex.pd;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
AudioCacheMap - The cache's items by key, most recently used last. Past maxItems the eldest item is
dropped and its downloaded file deleted. The loader, saver and updater threads use it too, so every
access holds the map's lock.
*/
public class AudioCacheMap {
    /**
     * Called once for each downloaded item evicted past maxItems, with the path tried and whether
     * the file is gone now; it runs on the thread that added the new item, inside that put.
     */
    public interface DeletionCallback {
        void onDeleteResult(String key, String path, boolean fileDeleted);
    }

    // Holds no item for long: with maxItems 0 every item added is dropped again.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Hears every status change, outside the map's lock.
    public volatile CacheEventListener.CacheStatusCallback statusListener;
    /**
     * Read once into a local before use, so a change from another thread during an eviction cannot
     * turn it null between the check and the call.
     */
    public volatile DeletionCallback deleteCallback;

    /**
     * Zero or a negative value keeps nothing: size() is then always above it, so every added item
     * is evicted at once.
     */
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, DeletionCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
        // Access order: every get moves the item to the end, so the eldest is the least recently
        // used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this only after a put adds a new key, never when a put
                // replaces one. Example: with maxItems 2 holding A and B, adding C makes size 3,
                // and A, the least recently used, is dropped.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded item has a file to delete; any other evicted item is dropped
                // without a callback.
                if (item.downloaded) {
                    String path = pathOf(item);
                    File file = new File(path);
                    // A file that is already gone counts as deleted, so the callback reports true
                    // for it.
                    boolean deleted = !file.exists() || file.delete();
                    DeletionCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(item.key, path, deleted);
                    }
                }
                // Always true at this point: the entry leaves the map even when its file could not
                // be deleted.
                return true;
            }
        };
    }

    public synchronized boolean containsItem(String key) {
        // containsKey does not count as an access, so unlike getItem this leaves the eviction
        // order unchanged.
        return items.containsKey(key);
    }

    // Never null: an unknown key gives an empty item, which is not added.
    public synchronized CacheItem getItem(String key) {
        // In access order this get moves the item to the end, so even reading a status protects an
        // item from eviction.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // On a new key this adds the item, which can evict the eldest one.
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Sends no status notification.
     */
    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Both fields change under one lock, so no reader sees the new progress with the old
        // status, and only one notification follows.
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Changes neither the status nor the listener; callers set DOWNLOADED separately.
        obtain(key).downloaded = downloaded;
    }

    // The item's file in getDirectory(); also for a key not in the map.
    public synchronized String getPath(String key) {
        // A stored non-empty path is returned as is, wherever it points; only a null or empty one
        // falls back to the key's file name.
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : fileFor(key);
    }

    // The item's temp path, else its path plus ".tmp", the name FileDownloader writes to.
    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.tempPath != null && item.tempPath.length() > 0) {
            return item.tempPath;
        }
        // Example: a key ending in "a b.mp3" with no stored temp path gives
        // "<dir>/<hex>_a_b.mp3.tmp".
        return getPath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    // The key of the item, or "" when the key is not in the map.
    public synchronized String getKey(String key) {
        return getItem(key).key;
    }

    // The public Podcasts folder, which needs no Context.
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
            .getAbsolutePath();
    }

    // Copies the other map's items into this one; they replace items under the same key and
    // become the most recently used.
    public void mergeFrom(AudioCacheMap other) {
        // The items are copied under the other map's lock and put under this map's lock, never
        // with both locks held, so two maps merging into each other at once cannot block each
        // other in a cycle. The copies also keep the maps from sharing mutable items.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Puts of new keys can evict this map's eldest items when the total passes
                // maxItems, deleting their downloaded files through the callback.
                items.put(item.key, item);
            }
        }
    }

    /// region File

    // Reads a map written by writeTo. Throws FileNotFoundException when the file is missing.
    static AudioCacheMap readFrom(File file) throws IOException {
        // The whole file is read into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }

        // The size comes from AudioCacheService.getDefaultCacheSize(), not from the file, and no
        // delete callback is set. A file with more items than that keeps only the last ones, and
        // dropping a downloaded item deletes its file without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // Decoded as UTF-8 to match the bytes writeTo produces.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.key = json.getString("key");
                item.path = json.getString("path");
                item.tempPath = json.getString("tempPath");
                // valueOf throws IllegalArgumentException on a name that is not a Status constant,
                // which the catch below turns into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.downloaded = json.getBoolean("downloaded");
                // No lock is needed because the map is not yet shared. The file lists the eldest
                // item first, so these puts rebuild the same eviction order.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + file, e);
        }
        return map;
    }

    // Writes the items, eldest first, as JSON. Holds the lock while writing, so two writers of
    // this map do not interleave.
    synchronized void writeTo(File file) throws IOException {
        // The lock is held for the whole write, so no change can land between two items of the
        // same file.
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("path", item.path);
                json.put("tempPath", item.tempPath);
                json.put("status", item.status.name());
                json.put("progress", item.progress);
                json.put("downloaded", item.downloaded);
                array.put(json);
            }
            // The document is built fully in memory before the file is opened, so a JSONException
            // leaves the existing file as it was.
            byte[] data = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            // FileOutputStream replaces any earlier contents of the file.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (JSONException e) {
            // Wrapped so that callers deal with one exception type for both formatting and I/O
            // failures.
            throw new IOException(e);
        }
    }

    /// endregion

    // The item under key, added (with its path) when the key is new. Call with the lock held.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            // The path is fixed when the item is created, from the directory at that moment.
            item.path = fileFor(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheEventListener.CacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private String pathOf(CacheItem item) {
        // Null and empty stored paths are treated alike.
        return item.path != null && item.path.length() > 0 ? item.path : fileFor(item.key);
    }

    private String fileFor(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.key = item.key;
        copy.path = item.path;
        copy.tempPath = item.tempPath;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.downloaded = item.downloaded;
        return copy;
    }

    // A file name safe on any file system and unique per key: the key's SHA-1 in hex, then the
    // last part of the key with other characters than letters, digits, '.', '-' and '_' made '_'.
    // For example ".../tracks/a b.mp3" gives "<40 hex digits>_a_b.mp3".
    private static String getFileName(String key) {
        // With no '/', lastIndexOf gives -1 and the whole key is used. Keeping only the last 64
        // characters keeps the extension in a long name.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }

        StringBuilder hex = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, and "%02x" writes each as two zero-padded hex digits, so the
            // prefix is always 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
        // A key ending in '/' leaves an empty name, and then the hash alone is the file name.
        return name.length() > 0 ? hex + "_" + name : hex.toString();
    }
}
