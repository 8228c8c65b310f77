package com.dorvenex.pd;

final class Audioplayer_1588472315_edf6264a22$18
	implements java.lang.Runnable {
	final AudioplayerActivity player;
	final AudioItem val$a;

	Audioplayer_1588472315_edf6264a22$18(AudioplayerActivity outer, AudioItem item) {
		player = outer; val$a = item;
	}

	@Override
	public final void run() {
		// Same fill as the metadata callback, but with every tag field blank. Here resetInfoDialog
		// runs before the fields are set.
		player.removeDialog(3);
		player.stopTrackInfoLoader();
		player.resetInfoDialog();
		player.infoTitle = val$a.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = val$a.description;
		player.updateTrackInfo();
		player.trackInfoAvailable = true;
		player.showDialog(2);
	}
}
