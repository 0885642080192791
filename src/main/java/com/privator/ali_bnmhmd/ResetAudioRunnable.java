package com.privator.ali_bnmhmd;

/**
 * A runnable that shows the track information dialog with only the
 * title and description of the audio item.
 */
final class ResetAudioRunnable implements Runnable {
    /*
     * The activity that shows the track information.
     */
    final Audio528524 owner;

    /*
     * The audio item whose information is shown.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The owner.
     * @param item The audio item.
     */
    ResetAudioRunnable(Audio528524 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
        owner.allowScreenSleep();

        // Sleep prevention is taken again right after being released, before the dialog opens.
        owner.preventScreenSleep();

        owner.trackTitle = item.title;
        // Only title and description come from the item. The other fields are cleared so nothing
        // from a previous track shows.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.updateTrackFromStreamMetadata();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
