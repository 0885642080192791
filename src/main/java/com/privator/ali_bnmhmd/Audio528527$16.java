/*
 * Passes the outcome of a StreamInfoTask audio load for one AudioItem to Audio528527: a loaded
 * result goes to fetchTrackInfo, and for error codes -3 and -1 the returned HTML is kept in
 * lastHtml.
 */
package com.privator.ali_bnmhmd;

final class Audio528527$16
	implements StreamInfoTask.AudioLoadListener
{
	final Audio528527	outer;
	final AudioItem		item;
	
	
	Audio528527$16(final Audio528527 acty, final AudioItem item)
	{
		this.outer = acty;
		this.item = item;
	}
	
	
	@Override
	public final void onAudioError(String html, int error)
	{
		if (error == -3 || error == -1)
			outer.lastHtml = html;
	}
	
	
	@Override
	public final void onAudioLoaded(final AudioResult result)
	{
		outer.fetchTrackInfo(item, result);
	}

}
