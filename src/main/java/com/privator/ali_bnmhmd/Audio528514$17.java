/*
 * Fills the owning Audio528514's track-info fields when metadata for an item arrives. Title and
 * description come from the item, and artist, album and year come from the track; then dialog 3 is
 * replaced by dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528514$17 implements MetadataCallback {
    final Audio528514 this$0;
    final AudioItem val$item;
    
    Audio528514$17(Audio528514 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.this$0.removeDialog(3);
        Audio528514.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(track!=null){
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        }else{
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio528514.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio528514.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
