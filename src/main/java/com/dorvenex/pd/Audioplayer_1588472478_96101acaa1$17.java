package com.dorvenex.pd;

/**
 * Fills the owner's info fields for one item from the metadata, then shows dialog 2.
 */
final class Audioplayer_1588472478_96101acaa1$17 implements TrackMetadataListener {
    final AudioplayerActivity owner;
    final AudioItem         item;

    Audioplayer_1588472478_96101acaa1$17(
    	final AudioplayerActivity activity, final AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopTrackInfoLoader();
        owner.infoTitle = item.title;
        // With null metadata, artist, album and genre become empty strings. The comment is always
        // cleared.
        if (trackmetadata != null)
        {
            owner.infoArtist = trackmetadata.artist;
            owner.infoAlbum = trackmetadata.album;
            owner.infoGenre = trackmetadata.genre;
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
