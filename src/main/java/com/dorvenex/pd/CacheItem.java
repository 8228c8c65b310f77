/*
 * Mutable record of one cache entry with public fields and no checks. A new item has an empty key
 * and paths, status READY, progress 0 and downloaded false.
 */
package com.dorvenex.pd;

/*
CacheItem - One entry of the audio cache: the key (the track's URL), where its file is kept and
how far its download is.
*/
public class CacheItem {
    // The screen labels the statuses by ordinal, so the order matters.
    public enum Status {
        READY, // not downloaded
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key = "";
    public String path = "";
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    // A new item each time, so a caller that changes it changes no other.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
