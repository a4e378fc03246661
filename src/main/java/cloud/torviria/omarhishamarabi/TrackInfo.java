package cloud.torviria.omarhishamarabi;

/**
 * The tags shown in the track-info dialog besides title and description.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(AudioItem tags)
	{
		artist = tags.artist;
		album = tags.album;
		year = tags.releaseDate;
	}
}
