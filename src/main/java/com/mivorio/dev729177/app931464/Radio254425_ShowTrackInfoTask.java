/*
 * Runnable that shows track info for item using only its title and description. It blanks artist,
 * album, year and shoutcast, resets the scroll position, clears the pending item and task, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev729177.app931464;

final class Radio254425_ShowTrackInfoTask implements Runnable {
	final Radio254425 radio;
	final AudioItem item;

	Radio254425_ShowTrackInfoTask(Radio254425 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
