/*
 * Listener handed to a TrackLoader for one item; TrackLoader calls both methods on its own thread.
 * onTrackLoaded forwards the result together with the stored item, since TrackLoadResult carries
 * only a file path that may be null.
 */
package com.dorvenex.pd;

/**
 * Passes loaded track info for one fixed item back to the owner.
 */
final class Audioplayer_1588472478_96101acaa1_TrackLoadCallback implements TrackLoader.Listener {
    final AudioplayerActivity owner;
    final AudioItem         item;

    Audioplayer_1588472478_96101acaa1_TrackLoadCallback(
    	final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackLoadResult trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code leaves statusMessage unchanged.
        if (code == -3 || code == -1) {
            owner.statusMessage = message;
        }
    }
}
