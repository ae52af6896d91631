/*
 * Listener that passes stream metadata for item to radio.showTrackInfo. For error codes -3 or -1
 * it stores the error message in radio.lastBadHtml; any other error is ignored.
 */
package com.mivorio.dev729177.app931464;

final class Radio254425_StreamInfoListener implements StreamInfoTask.Listener {
	final Radio254425 radio;
	final AudioItem item;

	Radio254425_StreamInfoListener(Radio254425 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errMsg, int errCode) {
		if (errCode == -3
				|| errCode == -1) {
			radio.lastBadHtml = errMsg;
		}
	}
}
