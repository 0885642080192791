/*
 * Shows the track info dialog for one item without metadata: after removing dialog 3 it takes the
 * title and description from the item, blanks artist, album, year and shoutcast, and shows dialog
 * 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528522$18 implements Runnable {
    Audio528522$18(Audio528522 parent, final AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    final Audio528522 parent;
    final AudioItem item;

    @Override
    public final void run() {
        parent.removeDialog(3);
        parent.unregisterForUIUpdates();

        // UI updates are registered again before the fields are filled.
        parent.registerForUIUpdates();
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.prepareTrackInfoDialog();
        parent.showingTrackInfo = true;

        parent.showDialog(2);
    }
}
