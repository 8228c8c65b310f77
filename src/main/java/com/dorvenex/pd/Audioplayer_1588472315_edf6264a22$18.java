package com.dorvenex.pd;

final class Audioplayer_1588472315_edf6264a22$18
	implements java.lang.Runnable {
	final Audioplayer_1588472315_edf6264a22 player;
	final AudioItem val$a;

	Audioplayer_1588472315_edf6264a22$18(Audioplayer_1588472315_edf6264a22 outer, AudioItem item) {
		player = outer; val$a = item;
	}

	@Override
	public final void run() {
		// Same fill as the metadata callback, but with every tag field blank. Here access$5500
		// runs before the fields are set.
		player.removeDialog(3);
		Audioplayer_1588472315_edf6264a22.access$5300(player);
		Audioplayer_1588472315_edf6264a22.access$5500(player);
		player.infoTitle = val$a.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = val$a.description;
		Audioplayer_1588472315_edf6264a22.access$5100(player);
		player.infoReady = true;
		player.showDialog(2);
	}
}
