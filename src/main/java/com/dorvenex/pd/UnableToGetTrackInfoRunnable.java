/*
 * Closes a pending dialog on the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.dorvenex.pd;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	
	final AudioplayerActivity owner;
	
	UnableToGetTrackInfoRunnable(AudioplayerActivity activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
