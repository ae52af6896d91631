/*
 * Callback that fills radio's track-info fields from item and a metadata result, clears the
 * pending item and task, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev729177.app931464;

final class Radio254425_TrackInfoResultCallback implements TrackInfoCallback {
	final Radio254425 radio;
	final AudioItem item;

	Radio254425_TrackInfoResultCallback(Radio254425 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MetadataResult result) {
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings rather than null.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
}
