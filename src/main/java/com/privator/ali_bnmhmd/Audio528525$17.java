/*
 * Callback for one item that removes dialog 3, fills the owner's track fields from the item and
 * the track info, then opens dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528525$17 implements MetadataCallback {
	final Audio528525 owner;
	final AudioItem item;
	
	Audio528525$17(Audio528525 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio528525.access$4500(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) { 
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";			
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio528525.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio528525.access$4700(owner);
		owner.showDialog(2);
	}
}
