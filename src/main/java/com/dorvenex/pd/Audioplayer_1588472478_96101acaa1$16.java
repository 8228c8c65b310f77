package com.dorvenex.pd;

/**
 * Passes loaded track info for one fixed item back to the owner.
 */
final class Audioplayer_1588472478_96101acaa1$16 implements TrackLoader.Listener {
    final AudioplayerActivity owner;
    final AudioItem         item;

    Audioplayer_1588472478_96101acaa1$16(
    	final AudioplayerActivity activity, final AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackLoadResult trackinfo) {
        owner.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store the message. Any other code leaves trackInfoError unchanged.
        if (i == -3 || i == -1) {
            owner.statusMessage = s;
        }
    }
}
