/*
 * Runnable that removes dialog 3 from radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev729177.app931464;

import android.widget.Toast;

final class Radio254425_TrackInfoErrorTask implements Runnable {
	final Radio254425 radio;

	Radio254425_TrackInfoErrorTask(Radio254425 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
