package com.fenvetor.canadaradioaceh;

final class Radio153431$15 
	implements BitrateInfoTask.ResultCallback
{
	final Radio153431
		radio;
	final 
	AudioItem item;
	Radio153431$15( 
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
		// Only error ids -3 and -1 keep the fetched HTML on the activity. Other errors are
		// ignored.
		switch( errorId )
		{
			case -3:
			case -1:
			{
				radio.lastBadUrl = fetchedHtml;
				break;
			}
		}
    }

}
