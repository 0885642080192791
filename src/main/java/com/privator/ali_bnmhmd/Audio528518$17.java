/*
 * Shows the track-info result for one AudioItem. It removes dialog 3, fills the owner's trackInfo
 * fields from the item and the TrackInfo, marks track info as showing and opens dialog 2.
 */
package com.privator.ali_bnmhmd;

	final class Audio528518$17 implements MetadataCallback
	{
		Audio528518$17(final Audio528518 audio, final AudioItem audioItem)
		{
			super();
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			Audio528518.access$4500(owner);
			owner.trackInfoTitle = item.title;
			// A null TrackInfo still opens the dialog, with artist, album and year set to empty
			// strings.
			if (trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio528518.access$4300(owner);
			owner.showingTrackInfo = true;
			Audio528518.access$4700(owner);
			owner.showDialog(2);
		}

		final Audio528518	owner;
		final AudioItem		item;
	}
