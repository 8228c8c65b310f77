/*
 * Callback through which the tags read from a track's file are handed back once reading ends.
 */
package com.dorvenex.pd;

interface TrackMetadataListener {
    // metadata is null when the track's file has no tags.
    void onMetadataLoaded(TrackMetadata metadata);
}
