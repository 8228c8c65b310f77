package com.dorvenex.pd;

/**
 * Bound to one AudioItem. Loaded track info is forwarded together with that item.
 */
final class Audioplayer_1588472315_edf6264a22$16
	implements TrackLoader.Listener {
	final AudioplayerActivity player;
	final AudioItem val$a;

	Audioplayer_1588472315_edf6264a22$16(AudioplayerActivity outer, AudioItem item) {
		player = outer; val$a = item;
	}

	@Override
	public final void onTrackLoaded(TrackLoadResult trackInfo) {
		player.onTrackInfoLoaded(val$a, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the message. Any other code is ignored.
		if ((code == -3) || (code == -1)) {
			player.statusMessage = message;
		}
	}
}
