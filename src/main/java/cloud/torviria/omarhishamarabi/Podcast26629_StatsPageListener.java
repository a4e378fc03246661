package cloud.torviria.omarhishamarabi;

final class Podcast26629_StatsPageListener implements Downloader.DownloadListener {
	final Podcast26629 podcast;
	final AudioItem item;

	Podcast26629_StatsPageListener(Podcast26629 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(Download download) {
		this.podcast.showTrackInfoDialog(this.item, download);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only a missing or unusable stats page keeps the failed page's URL for the activity; other
		// errors are ignored.
		if (errorCode == Downloader.ERROR_NO_STATS_PAGE || errorCode == Downloader.ERROR_BAD_HTML) {
			podcast.lastBadHtml = badHtml;
		}
	}
}
