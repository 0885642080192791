/*
 * Fills the outer screen's track-info fields from the item and the received info, removes dialog 3
 * and the current dialog, then shows dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528515$17 implements MetadataCallback {
	final Audio528515 outer;
	final AudioItem item;
	
	Audio528515$17(Audio528515 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackInfo info) {
		outer.removeDialog(3);
		outer.removeCurrentDialog();
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blanked so values from a
		// previous track do not show.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateShowMoreText();
		outer.showingTrackInfo = true;
		outer.hideAlbumArt();
		outer.showDialog(2);
	}
}
