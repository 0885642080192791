/*
 * Takes track metadata for one item and shows it: it removes dialog 3, fills the parent's track
 * info fields from the item and the metadata, marks the info as showing, then shows dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528522$17 implements MetadataCallback {
    Audio528522$17(Audio528522 parent, final AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    final Audio528522 parent;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        parent.removeDialog(3);
        // UI updates are unregistered while the fields change and registered again only after
        // showingTrackInfo is set.
        parent.unregisterForUIUpdates();
        parent.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.prepareTrackInfoDialog();
        parent.showingTrackInfo = true;
        parent.registerForUIUpdates();
        parent.showDialog(2);
    }
}
