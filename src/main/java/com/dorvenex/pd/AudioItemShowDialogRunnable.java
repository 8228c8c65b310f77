/*
 * Fills the owning activity's track-info fields from an audio item alone, leaving artist, album,
 * year and comment empty, then opens the info dialog without any lookup result.
 */
package com.dorvenex.pd;

final class AudioItemShowDialogRunnable implements Runnable {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioItemShowDialogRunnable(AudioplayerActivity activity, AudioItem audioItem)	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoader();
		this.owner.resetInfoDialog();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoFile = this.item.file;
		this.owner.updateTrackInfo();
		this.owner.trackInfoAvailable = true;
		this.owner.showDialog(2);
	}
}
