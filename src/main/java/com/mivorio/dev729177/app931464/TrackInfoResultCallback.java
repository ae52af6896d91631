package com.mivorio.dev729177.app931464;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Audio496286 audio;
    final AudioItem item;

    TrackInfoResultCallback(final Audio496286 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(MetadataResult metadataResult) {

        // Dismiss the fetch dialog.
        audio.removeDialog(3);
        // Fields are filled only after the fetch dialog is removed and the pending item is cleared, and
        // before dialog 2 is shown, so it reads the new values.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (metadataResult != null) {
            audio.trackInfoArtist = metadataResult.artist;
            audio.trackInfoAlbum = metadataResult.album;
            audio.trackInfoYear = metadataResult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the state reflects the dialog being open.
        audio.showingTrackInfo = true;

        audio.trackInfoTask = null;

        // Show the track info dialog.
        audio.showDialog(2);
    }
}
