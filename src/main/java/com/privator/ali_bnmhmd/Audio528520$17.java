package com.privator.ali_bnmhmd;

/**
 * Callback that refills the outer object's track-info fields for one captured item, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from the result or are blanked when it is null, and the Shoutcast field is always cleared.
 */
final class Audio528520$17 implements MetadataCallback {
    final Audio528520 this$0;
    final AudioItem val$item;

    Audio528520$17(Audio528520 audio528520, AudioItem audioItem) {
        this.this$0 = audio528520;
        this.val$item = audioItem;
    }

    @Override // com.privator.ali_bnmhmd.MetadataCallback
    public final void onResult(TrackInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed before the dialog is prepared and shown, so it opens with the new
        // values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
