package com.privator.ali_bnmhmd;

/**
 * Resets the outer object's track info when no metadata is available, keeping only the item's
 * title and description and blanking artist, album, year and Shoutcast. It then removes dialog 3,
 * marks track info as shown and shows dialog 2.
 */
final class Audio528520$18 implements Runnable {
    final Audio528520 this$0;
    final AudioItem val$item;

    Audio528520$18(Audio528520 audio528520, AudioItem item) {
        this.this$0 = audio528520;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
