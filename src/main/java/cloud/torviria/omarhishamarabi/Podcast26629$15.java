package cloud.torviria.omarhishamarabi;

final class Podcast26629$15 implements Downloader.DownloadListener {
	final Podcast26629 podcast;
	final AudioItem item;

	Podcast26629$15(Podcast26629 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(Download download) {
		this.podcast.showTrackInfoDialog(this.item, download);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 keep the failed page's URL for the activity; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = badHtml;
		}
	}
}
