/*
 * Fills the radio's track-info fields for one audio item from a metadata result and then shows
 * dialog 2. A null result leaves artist, album and year empty. The shoutcast field is always
 * blank, and the title and description come from the item, not the result.
 */
package com.mivorio.dev729177.app931464;

final class Radio254424_TrackInfoResultCallback
implements TrackInfoCallback
{
	final Radio254424 	radio;
	final AudioItem		item;

	Radio254424_TrackInfoResultCallback	( Radio254424 radio,
					  AudioItem	  item )
	{		
		this.radio = radio;
		this.item  = item;
	}
		
	@Override
	public final void onMetadata(MetadataResult result)
	{
		// The progress dialog 3 and the pending item are cleared before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;			

		radio.trackInfoTitle = item.title;
		
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum  = result.album;
			radio.trackInfoYear   = result.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";			
		}

		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;
			
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		// The task reference is cleared before the dialog opens, so a later request does not see
		// this one as still running.
		radio.trackInfoTask = null;				    
		radio.showDialog(2);
	}
};
