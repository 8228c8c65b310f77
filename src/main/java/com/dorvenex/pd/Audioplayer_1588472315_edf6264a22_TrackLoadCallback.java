/*
 * Relays a TrackLoader's reports to an AudioplayerActivity. A loaded result goes to
 * onTrackInfoLoaded paired with the AudioItem fixed at construction, and messages with code -3 or
 * -1 land in statusMessage. Both run on the loader's thread when TrackLoader calls them.
 */
package com.dorvenex.pd;

/**
 * Bound to one AudioItem. Loaded track info is forwarded together with that item.
 */
final class Audioplayer_1588472315_edf6264a22_TrackLoadCallback
	implements TrackLoader.Listener {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1588472315_edf6264a22_TrackLoadCallback(AudioplayerActivity outer, AudioItem item) {
		player = outer; this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackLoadResult trackInfo) {
		player.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the message. Any other code is ignored.
		if ((code == -3) || (code == -1)) {
			player.statusMessage = message;
		}
	}
}
