package com.privator.ali_bnmhmd;

/**
	 * Shows the track info dialog with only the item's title and description filled in.
	 */
	final 
	class Audio528527$18
		implements Runnable
	{
		
		final Audio528527	outer;
		final AudioItem		item;

		
		Audio528527$18(final Audio528527 actv, final AudioItem item)
		{
			super();
			this.outer = actv;
			this.item = item;
		}
		
		
		/**
		 * With no track info, only the title and description are kept. The other fields are
		 * blanked so nothing from an earlier track remains.
		 */
		@Override
		public void run()
		{
			// dialog 3: track info loading
			outer.removeDialog(3);
			outer.hideLoadingState();			

			// Reset here runs before the fields are assigned and refreshed.
			outer.resetTrackInfoViews();
			
			outer.trackInfoTitle		= item.title;
			outer.trackInfoArtist		= "";
			outer.trackInfoAlbum		= "";
			outer.trackInfoYear			= "";
			outer.trackInfoShoutcast	= "";
            outer.trackInfoDescription	= item.description;

            outer.refreshTrackInfoViews();
			outer.showingTrackInfo = true;
			
			// dialog 2: track info
			outer.showDialog(2);
		}		

	}
