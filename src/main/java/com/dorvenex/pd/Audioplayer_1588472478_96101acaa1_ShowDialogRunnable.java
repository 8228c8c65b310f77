/*
 * Shows the track-info dialog for an item without metadata. After closing dialog 3 and stopping
 * the owner's loader, it fills the title and file from the item, blanks the other info fields and
 * shows dialog 2.
 */
package com.dorvenex.pd;

/**
 * Same result as a null-metadata callback: only the title and file are filled in.
 */
final class Audioplayer_1588472478_96101acaa1_ShowDialogRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem         item;

    Audioplayer_1588472478_96101acaa1_ShowDialogRunnable(
    	final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLoader();
        // Here resetInfoDialog runs before the fields are set.
        owner.resetInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoFile = item.file;
        owner.updateTrackInfo();
        // As on the metadata path, the flag is set before showDialog(2).
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
