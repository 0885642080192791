/*
 * Shows track info for one AudioItem without any metadata. It removes dialog 3, takes the title
 * and description from the item, empties the other fields, marks track info as showing and opens
 * dialog 2.
 */
package com.privator.ali_bnmhmd;

	final class Audio528518$18 implements Runnable
	{
		Audio528518$18(final Audio528518 audio, final AudioItem audioItem)
		{
			super();
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Audio528518.access$4500(owner);
			Audio528518.access$4700(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio528518.access$4300(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio528518	owner;
		final AudioItem		item;
	}
