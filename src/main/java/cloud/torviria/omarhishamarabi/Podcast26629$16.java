package cloud.torviria.omarhishamarabi;

final class Podcast26629$16 implements ResultCallback {
    final Podcast26629 podcast;
    final AudioItem item;

    Podcast26629$16(Podcast26629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is closed before the info is rebuilt; dialog 2 shows the result.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            // Without TrackInfo the fields become empty strings, so the dialog never shows values
            // left from a previous item.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.refreshTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
