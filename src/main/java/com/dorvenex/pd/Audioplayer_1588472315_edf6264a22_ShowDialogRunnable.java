/*
 * A Runnable for the UI thread that closes dialog 3, stops the loader and shows dialog 2 filled
 * only from the item's title and description.
 */
package com.dorvenex.pd;

final class Audioplayer_1588472315_edf6264a22_ShowDialogRunnable
	implements Runnable {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1588472315_edf6264a22_ShowDialogRunnable(AudioplayerActivity outer, AudioItem item) {
		player = outer; this.item = item;
	}

	@Override
	public final void run() {
		// Same fill as the metadata callback, but with every tag field blank. Here resetInfoDialog
		// runs before the fields are set.
		player.removeDialog(3);
		player.stopTrackInfoLoader();
		player.resetInfoDialog();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		// Removing the dialog before the fields are set works because nothing rebuilds it until
		// showDialog, which comes after the text is updated.
		player.updateTrackInfo();
		player.trackInfoAvailable = true;
		player.showDialog(2);
	}
}
