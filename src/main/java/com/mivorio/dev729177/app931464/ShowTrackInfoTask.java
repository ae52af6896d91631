package com.mivorio.dev729177.app931464;

/**
 * Fallback that shows track info using only the item's title and description, with metadata fields
 * blanked.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio496286 audio;
    final AudioItem item;

    ShowTrackInfoTask(final Audio496286 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Dismiss the fetch dialog.
        audio.removeDialog(3);
        audio.pendingTrackInfoItem = null;
        // Here the task is cleared before the fields are set, unlike the metadata callback where it
        // is cleared after.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // Show the track info dialog.
        audio.showDialog(2);
    }
}
