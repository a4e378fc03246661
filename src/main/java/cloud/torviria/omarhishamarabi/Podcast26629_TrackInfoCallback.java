/*
 * Fills the activity's track-info fields once a track-info lookup returns and then shows the
 * track-info dialog. The title and description come from the audio item, while artist, album and
 * year come from the result.
 */
package cloud.torviria.omarhishamarabi;

final class Podcast26629_TrackInfoCallback implements ResultCallback {
    final Podcast26629 podcast;
    final AudioItem item;

    Podcast26629_TrackInfoCallback(Podcast26629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // The "getting track info" dialog is closed before the info is rebuilt; the track-info dialog
        // shows the result.
        podcast.removeDialog(Podcast26629.DIALOG_GETTING_TRACK_INFO);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This path never fills the shoutcast field.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.refreshTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast26629.DIALOG_TRACK_INFO);
    }
}
