package cloud.torviria.omarhishamarabi;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a Playlist: a podcast episode, a live stream, a local file or a bundled asset. */
public class AudioItem implements Parcelable {
	/** Where the audio comes from. */
	public enum Source {
		REMOTE, LIVE_STREAM, LOCAL, ASSET;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem NONE = new AudioItem();

	public String url, title, description, artist, album, releaseDate, date;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public Source source = Source.REMOTE;

	public AudioItem() {
	}

	private AudioItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		releaseDate = in.readString();
		date = in.readString();
		duration = in.readInt();
		source = Source.valueOf(in.readString());
	}

	/** A shared item with no URL, so it matches no track. */
	public static AudioItem none() {
		return NONE;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameItem(b);
	}

	/** Items are the same track when their URLs are equal. */
	public boolean isSameItem(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	/** Played over the network, as a file or a live stream. */
	public boolean isStreamable() {
		return source == Source.REMOTE || source == Source.LIVE_STREAM;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isRemote() {
		return source == Source.REMOTE;
	}

	public boolean isLocal() {
		return source == Source.LOCAL;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(releaseDate);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
