/*
 * Failure step for a track-info request: closes dialog 3 on the given activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dorvenex.pd;

import android.widget.Toast;

final class Audioplayer_1588472315_edf6264a22_UnableToGetTrackInfoRunnable
	implements Runnable {
	final AudioplayerActivity player;

	Audioplayer_1588472315_edf6264a22_UnableToGetTrackInfoRunnable(AudioplayerActivity outer) {
		player = outer;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a long toast. No info fields change and dialog 2 is
		// not shown.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
