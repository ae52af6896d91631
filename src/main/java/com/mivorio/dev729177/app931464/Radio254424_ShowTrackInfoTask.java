package com.mivorio.dev729177.app931464;

/**
 * Opens track info dialog 2 with only the item's own title and description, after closing progress
 * dialog 3 and dropping the pending lookup and its task.
 */
final class Radio254424_ShowTrackInfoTask
implements Runnable
{
	final Radio254424 	radio;
	final AudioItem		item;

	Radio254424_ShowTrackInfoTask	( Radio254424 radio,
					  AudioItem	  item )
	{		
		this.radio = radio;
		this.item  = item;
	}

	// Shows the track info dialog without artist, album or year
	@Override
	public final void run()
	{
		// This fallback mirrors the metadata callback, so it must also clear dialog 3, the pending
		// item and the task or both dialogs could show.
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTask = null;

		radio.trackInfoTitle	  = item.title;
		radio.trackInfoArtist     = "";
		radio.trackInfoAlbum      = "";
		radio.trackInfoYear       = "";
		// Blank rather than null, so these fields show nothing.
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;

		// The scroll position is reset before showingTrackInfo and the dialog, so the dialog opens
		// at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
				
		radio.showDialog(2);
	}
};
