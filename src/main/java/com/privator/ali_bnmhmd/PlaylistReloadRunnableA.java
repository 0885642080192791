/*
 * Runnable that, on the Audio528512 owner, removes dialog 3, hides the loading indicator and calls
 * playlistSelected, then fills the track-info fields from the item with artist, album, year and
 * shoutcast blanked, and shows dialog 2.
 */
package com.privator.ali_bnmhmd;

/** Shows the track info dialog with only the item's own title and description. */
final class PlaylistReloadRunnableA implements Runnable {
        
        final AudioItem item;
        final Audio528512 owner;
        
        PlaylistReloadRunnableA(Audio528512 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
        }
        
        @Override
        public final void run() {
                owner.removeDialog(3);
                owner.hideLoadingIndicator();
                owner.playlistSelected();
                // Every field is set before updateTrackInfo and showDialog(2), so those calls see
                // this item's values.
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.updateTrackInfo();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
        }
}
