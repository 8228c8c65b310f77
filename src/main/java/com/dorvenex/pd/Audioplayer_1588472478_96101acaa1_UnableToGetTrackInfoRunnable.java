/*
 * Posted when track info cannot be had. Unlike the success paths, it neither stops the loader nor
 * touches the owner's info fields, and dialog 2 is never shown.
 */
package com.dorvenex.pd;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1588472478_96101acaa1_UnableToGetTrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1588472478_96101acaa1_UnableToGetTrackInfoRunnable(final AudioplayerActivity activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
