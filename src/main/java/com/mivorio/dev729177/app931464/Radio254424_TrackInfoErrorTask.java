/*
 * Runnable that removes dialog 3 from the radio activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev729177.app931464;

import android.widget.Toast;

final class Radio254424_TrackInfoErrorTask
implements Runnable
{
	final Radio254424 radio;
	
	Radio254424_TrackInfoErrorTask( Radio254424 radio )
	{		
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
