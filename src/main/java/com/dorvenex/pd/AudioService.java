/*
 * Both callbacks overwrite the same volatile field, so a load replaces an expansion and the
 * reverse, and readers on any thread see the newest one.
 */
package com.dorvenex.pd;

/**
 * Told by the playlist managers of the playlist they loaded or expanded; it keeps the last one.
 * It plays nothing.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
