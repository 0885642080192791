package com.privator.ali_bnmhmd;

/**
 * The callback used when loading track information.
 */
final class TrackInfoLoadCallback implements MetadataCallback {
    /*
     * The activity that shows the track information.
     */
    final Audio528524 owner;

    /*
     * The audio item whose track information is loaded.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The owner.
     * @param item The audio item.
     */
    TrackInfoLoadCallback(Audio528524 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /*
     * Fills in the track fields and shows the track information dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
        owner.allowScreenSleep();

        owner.trackTitle = item.title;

        // When trackInfo is null, the fields become empty strings, so no values from an earlier
        // track remain.
        if(trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        // Called only after every track field is set for this item.
        owner.updateTrackFromStreamMetadata();

        owner.showingTrackInfo = true;
        // Screen sleep is prevented again just before the dialog opens, after being allowed above.
        owner.preventScreenSleep();
        owner.showDialog(2);
    }
}
