/*
 * On the UI thread, closes the loading dialog, stops the loader, fills the activity's info fields
 * from the item and the metadata, rebuilds the text and shows dialog 2.
 */
package com.dorvenex.pd;

final class Audioplayer_1588472315_edf6264a22_MetadataListener
	implements TrackMetadataListener {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1588472315_edf6264a22_MetadataListener(AudioplayerActivity outer, AudioItem item) {
		player = outer; this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before the fields are filled. Dialog 2 is shown only after
		// trackInfoAvailable is set.
		player.removeDialog(3);
		player.stopTrackInfoLoader();
		// Title and description always come from the item, never from the metadata.
		player.infoTitle = item.title;
		if (metadata != null) {
			player.infoArtist = metadata.artist;
			player.infoAlbum = metadata.album;
			player.infoYear = metadata.year;
		} else {
			// Null metadata leaves artist, album and year as empty strings rather than null.
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		// Rebuilds the text from the fields just set, so it must follow every assignment above.
		player.updateTrackInfo();
		player.trackInfoAvailable = true;
		// Drops the cached dialog 2 so showDialog builds a new one from the text just built.
		player.resetInfoDialog();
		player.showDialog(2);
	}
}
