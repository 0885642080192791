/*
 * Shows track info for an item without metadata: removes dialog 3, takes title and description
 * from the item, blanks the other fields and opens dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528514$18 implements Runnable {
    final Audio528514 this$0;
    final AudioItem val$item;
    
    Audio528514$18(Audio528514 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    public final void run() {
        this.this$0.removeDialog(3);
        Audio528514.access$4500(this.this$0);
        // Unlike the metadata callback, this helper runs before the fields are filled rather than
        // after.
        Audio528514.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio528514.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
