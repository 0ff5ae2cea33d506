/*
 * Binds a bitrate-info lookup to the activity and the item it was started for. A result is shown
 * for that captured item, not whichever item is current when it arrives, and two error codes leave
 * the fetched HTML in the activity's lastBadUrl.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153431_MetadataResultCallback 
	implements BitrateInfoTask.ResultCallback
{
	final Radio153431
		radio;
	final 
	AudioItem item;
	Radio153431_MetadataResultCallback( 
		Radio153431 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onResult(
    	ShoutcastInfo info )
    {
		radio.showTrackInfo( item, info );
    }

	@Override
    public final void onError(
    	String fetchedHtml, int errorId )
    {
		// Only a page that is no /7.html and a bad URL keep the fetched HTML on the activity.
		// Other errors are ignored.
		switch( errorId )
		{
			case BitrateInfoTask.ERROR_NOT_7_HTML:
			case BitrateInfoTask.ERROR_BAD_URL:
			{
				radio.lastBadUrl = fetchedHtml;
				break;
			}
		}
    }

}
