/*
 * Receives track info for one AudioItem and shows it in Audio528527. It closes dialog 3 and copies
 * the item's title and description, plus artist, album and year from the TrackInfo, into the
 * activity. It then refreshes and resets the track info views before opening dialog 2.
 */
package com.privator.ali_bnmhmd;

/**
	 * Fills in the track info fields and shows the track info dialog.
	 */
	final 
	class Audio528527$17
		implements TrackInfoCallback
	{

		final Audio528527	outer;
		final AudioItem		item;

		
		Audio528527$17(final Audio528527 actv, final AudioItem item)
		{
			super();
			this.outer = actv;
			this.item = item;
		}

		
		@Override
		public void onTrackInfoLoaded(TrackInfo trackInfo)
		{
			// dialog 3: track info loading
			outer.removeDialog(3);

			outer.hideLoadingState();

			outer.trackInfoTitle = item.title;

			// A null TrackInfo still opens the dialog, with artist, album and year set to empty
			// strings.
			if (trackInfo != null)
			{
				outer.trackInfoArtist	= trackInfo.artist;
				outer.trackInfoAlbum	= trackInfo.album;
				outer.trackInfoYear		= trackInfo.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			outer.trackInfoShoutcast	= "";
			outer.trackInfoDescription	= item.description;

			outer.refreshTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.resetTrackInfoViews();
			
			// dialog 2: track info
			outer.showDialog(2);
		}

	}
