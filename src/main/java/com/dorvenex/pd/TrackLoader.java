/*
 * Runs once per item on its own thread. When the cache service reports the item's file as
 * downloaded, it opens the cached path with mp3agic, prefers the ID3v2 tag over ID3v1, and builds
 * TrackMetadata from artist, album, year and genre description. onStatus is called before the
 * result is delivered, and interrupting the thread before the end suppresses only the final
 * onTrackLoaded.
 */
package com.dorvenex.pd;

import android.content.Context;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

/**
 * Background thread that finds an item's downloaded file through the cache service and reads its
 * tags. The result goes to the listener on this thread, unless the loader was stopped first.
 */
final class TrackLoader extends Thread {

    interface Listener {
        void onTrackLoaded(TrackLoadResult result);

        // code -1: the file could not be read; -3: the track is not downloaded.
        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioCacheService service;
    private final AudioItem item;
    private final Listener listener;

    TrackLoader(Context context, AudioCacheService service, AudioItem item, Listener listener) {
        this.context = context;
        this.service = service;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackLoadResult result;
        // A null service is treated as not downloaded, giving code -3 and a result with no file.
        if (service == null || !service.isDownloaded(item.file)) {
            listener.onStatus(context.getString(R.string.track_not_downloaded), -3);
            result = new TrackLoadResult(false, null, null);
        } else {
            String path = service.getItemPath(item.file);
            try {
                Mp3File mp3 = new Mp3File(path);
                // mp3agic's ID3v2 extends ID3v1, so either tag fits this variable and offers the
                // same getters.
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : (mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null);
                TrackMetadata metadata = null;
                if (tag != null) {
                    metadata = new TrackMetadata(tag.getArtist(), tag.getAlbum(), tag.getYear(),
                        tag.getGenreDescription());
                }
                result = new TrackLoadResult(false, path, metadata);
            } catch (Exception e) {
                listener.onStatus(e.toString(), -1);
                result = new TrackLoadResult(true, path, null);
            }
        }
        if (!isInterrupted()) {
            listener.onTrackLoaded(result);
        }
    }
}
