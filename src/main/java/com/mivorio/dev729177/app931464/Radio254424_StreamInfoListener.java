/*
 * Passes stream metadata for one audio item to the radio's showTrackInfo. On error codes -3 or -1
 * it keeps the returned HTML in the radio's lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev729177.app931464;

final class Radio254424_StreamInfoListener implements StreamInfoTask.Listener
{
	final Radio254424 	radio;
	final AudioItem		item;
	
	Radio254424_StreamInfoListener	( Radio254424 radio,
					  AudioItem	  item )
	{		
		this.radio = radio;
		this.item  = item;
	}
		
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			// Save the bad HTML
			radio.lastBadHtml = html;
		}
	}
};
