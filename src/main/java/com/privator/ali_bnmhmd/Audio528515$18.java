/*
 * Opens the track-info dialog for one item using only its title and description, and blanks the
 * other fields so earlier values do not show.
 */
package com.privator.ali_bnmhmd;

final class Audio528515$18 implements Runnable {
	final Audio528515 outer;
	final AudioItem item;
	
	Audio528515$18(Audio528515 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeCurrentDialog();
		outer.hideAlbumArt();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateShowMoreText();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
