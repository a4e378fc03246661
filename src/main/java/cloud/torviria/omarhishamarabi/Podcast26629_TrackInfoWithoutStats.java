/*
 * Runnable that closes the progress dialog and shows the track-info dialog with only the audio
 * item's title and description, setting artist, album, year and shoutcast to empty strings.
 */
package cloud.torviria.omarhishamarabi;

final class Podcast26629_TrackInfoWithoutStats implements Runnable {
    final Podcast26629 podcast;
    final AudioItem item;

    Podcast26629_TrackInfoWithoutStats(Podcast26629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast26629.DIALOG_GETTING_TRACK_INFO);
        podcast.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order used in
        // the result callback.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.refreshTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast26629.DIALOG_TRACK_INFO);
    }
}
