/*
 * Passes a track loader's result for one audio item on to the activity.
 */
package com.dorvenex.pd;

final class AudioItemTrackLoadCallback implements TrackLoader.Listener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioItemTrackLoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackLoadResult result) {
        this.owner.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -1 and -3 are kept as the activity's status message. Every other code
        // is ignored.
        if ((code != -3) && (code != -1))
            return;
        this.owner.statusMessage = message;
    }
}
