/*
 * Takes the result of a metadata lookup for one audio item, copies it into the owning activity's
 * track-info fields, and then opens the info dialog.
 */
package com.dorvenex.pd;

final class AudioItemMetadataListener implements TrackMetadataListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioItemMetadataListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLoader();
        this.owner.infoTitle = this.item.title;

        // A null result blanks artist, album and year. Title and file still come from the item, so
        // the dialog has something to show either way.
        if (metadata != null) {
            this.owner.infoArtist = metadata.artist;
            this.owner.infoAlbum = metadata.album;
            this.owner.infoYear = metadata.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }

        this.owner.infoComment = "";
        this.owner.infoFile = this.item.file;
        this.owner.updateTrackInfo();
        this.owner.trackInfoAvailable = true;
        this.owner.resetInfoDialog();
        this.owner.showDialog(2);
    }
}
