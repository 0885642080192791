/*
 * Callback that, on the Audio528512 owner, removes dialog 3 and hides the loading indicator, then
 * fills the track-info fields from the item and the fetched data, calls playlistSelected and shows
 * dialog 2.
 */
package com.privator.ali_bnmhmd;

/** Callback that shows the track info dialog once the track info has been fetched. */
final class PlaylistSelectedCallbackA implements MetadataCallback {
        
        final AudioItem item;
        final Audio528512 owner;
        
        PlaylistSelectedCallbackA(Audio528512 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo data) {
                owner.removeDialog(3);
                owner.hideLoadingIndicator();
                owner.trackInfoTitle = item.title;
                // A null result blanks artist, album and year rather than leaving null or the
                // previous track's values; the shoutcast field is blanked in either case.
                if (data != null) {
                        owner.trackInfoArtist = data.artist;
                        owner.trackInfoAlbum = data.album;
                        owner.trackInfoYear = data.year;
                }
                else {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                }
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.updateTrackInfo();
                owner.showingTrackInfo = true;
                // Here playlistSelected runs after the fields are filled, whereas
                // PlaylistReloadRunnableA calls it before setting them.
                owner.playlistSelected();
                owner.showDialog(2);
        }
}
