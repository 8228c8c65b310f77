/*
 * Completes a track-info request from loaded metadata. It closes dialog 3 and stops the owner's
 * loader. It copies the item's title and file and the metadata's artist, album and genre into the
 * owner's info fields. Then it marks info as available and shows dialog 2.
 */
package com.dorvenex.pd;

/**
 * Fills the owner's info fields for one item from the metadata, then shows dialog 2.
 */
final class Audioplayer_1588472478_96101acaa1_MetadataListener implements TrackMetadataListener {
    final AudioplayerActivity owner;
    final AudioItem         item;

    Audioplayer_1588472478_96101acaa1_MetadataListener(
    	final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopTrackInfoLoader();
        owner.infoTitle = item.title;
        // With null metadata, artist, album and genre become empty strings. The comment is always
        // cleared.
        if (metadata != null)
        {
            // Non-null metadata is copied field by field as given, so a null artist inside it
            // stays null, unlike the empty strings of the else branch.
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoFile = item.file;
        owner.updateTrackInfo();
        // The pending flag is set before showDialog. resetInfoDialog runs after the fields are
        // filled.
        owner.trackInfoAvailable = true;
        owner.resetInfoDialog();
        owner.showDialog(2);
    }
}
