/*
 * Runnable that shows track info for one item without metadata: it removes dialog 3, keeps only
 * the item's title and description, then opens dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528525$18 implements Runnable {
	final Audio528525 owner;
	final AudioItem item;
	
	Audio528525$18(Audio528525 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio528525.access$4500(owner);
		// Here access$4700 runs before the track fields are set, unlike the metadata callback.
		Audio528525.access$4700(owner);
		// Set the track title and clear the other track fields
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio528525.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
