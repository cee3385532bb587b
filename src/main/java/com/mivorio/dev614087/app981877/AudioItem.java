/*
 * Describes one playable track and how two tracks compare. They match only when address, type and
 * every text field are equal, so an edited title makes a different track. The item goes to and
 * from a Parcel field by field in one fixed order.
 */
package com.mivorio.dev614087.app981877;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its address, the texts shown for it and its type. It is Parcelable so
 * screens can keep it in their saved state and hand it to other services.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is, named in a playlist's track-types array by the constant's name.
	 */
	public enum Type {
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file on the network, which may be downloaded to the cache. */
		REMOTE,
		/** A live stream, which has no end and cannot be downloaded. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	/** The track's address, which is also its cache key; relative to the playlist's folder for an asset. */
	public String uri;
	public String description;
	public Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder with no address, so it is the same as no real track.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * True when both are missing or both describe the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// The a == b test lets two nulls, or one item with a null uri compared with itself, count
		// as the same.
		return a == b || (a != null && a.isSameItem(b));
	}

	public boolean isSameItem(AudioItem other) {
		// A null uri never matches here, even against an item with a null uri.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
				&& TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
				&& TextUtils.equals(year, other.year);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * True when the address is on the network, so the track can be fetched into the cache. Live
	 * streams are network addresses too; callers leave them out themselves.
	 */
	public boolean isCacheable() {
		return !isAsset() && hasShareableUri();
	}

	/**
	 * True when the address is a web address someone else could open.
	 */
	public boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The writes here must stay in the same order as the reads in createFromParcel; a field
		// added to one needs the same place in the other.
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		// The type goes by name, so a null type comes back as null.
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that no constant has.
			item.type = type != null ? Type.valueOf(type) : null;
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
