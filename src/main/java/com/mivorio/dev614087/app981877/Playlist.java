/*
 * Holds a fixed track list with mutable cursor, mode and player fields, plus the two helpers that
 * produce it. PlaylistExpander gathers tracks from parallel string arrays into its own list, and
 * build copies them with its details into a new Playlist under the class lock. PlaylistLoader
 * turns a Playlist into JSON with a save time and writes it to a private app file; load parses
 * such a file back into a Playlist. next, previous and shuffle share shuffleOrder through
 * playPosition and trackAt. The cursor follows the shuffled order only while shuffleMode is
 * SHUFFLE and an order has been dealt.
 */
package com.mivorio.dev614087.app981877;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor on the current one, the modes that move the cursor, and the
 * details a screen shows for the list. Screens build one with PlaylistExpander; the
 * PlaylistManagers expand, save and load one with PlaylistExpander and PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the cursor moves on.
	 */
	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		COMPLETED
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Used both to encode the saved JSON in save and to decode it in read, so a file reads back
	 * with the same characters it was written with.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * One shared generator serves every shuffle; Collections.shuffle draws from it.
	 */
	private static final Random random = new Random();

	/** Names the playlist: a screen gives its class name. PLAYLIST_ID extras carry it. */
	public String id;
	public String title;
	/** The assets folder of the bundled tracks, or null when they sit at the top of the assets. */
	public String folder;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public String copyright;
	public String album;
	public String genre;
	public boolean absoluteUrls;
	public String baseUrl;
	public String imageBaseUrl;
	public String prefix;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The index of the current track, or -1 when there is none. */
	public int currentTrack = -1;
	/** Where in the current track playback is, in milliseconds. */
	public int currentPosition;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * An unmodifiable copy of the list given to the constructor. Later changes to the caller's
	 * list do not reach it, and the tracks cannot change through it, so a dealt shuffleOrder stays
	 * valid for the playlist's whole life.
	 */
	private final List<AudioItem> items;
	/** The track indexes in shuffled play order, or null before the first shuffle. */
	private int[] shuffleOrder;

	Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/**
	 * Called before a screen compares its list with the player's. Lists are built under this
	 * class's lock, so passing through it makes a list built on a manager's worker thread wholly
	 * visible to the caller.
	 */
	public static synchronized void sync() {
	}

	/**
	 * True when the track arrays must be expanded by a PlaylistManager, which saves the result for
	 * the next start: a list with network tracks, which can change and be refreshed. A list of
	 * bundled tracks only is built at once by the screen.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		// An empty list gives false, and so do arrays of different lengths, such as three types
		// for four files.
		if (files.length == 0 || types.length != files.length)
			return false;
		boolean network = false;
		for (String type : types) {
			try {
				// Any one entry with a type other than ASSET makes the list expandable. Types
				// {"asset", "ASSET "} give false, since parseType trims and upper-cases both to
				// ASSET.
				network |= parseType(type) != AudioItem.Type.ASSET;
			} catch (IllegalArgumentException e) {
				// A type name with no matching constant ends the check at once with false.
				return false;
			}
		}
		return network;
	}

	static AudioItem.Type parseType(String name) {
		// Locale.US keeps upper-casing independent of the device language, so "asset" maps to
		// ASSET on every device. valueOf throws IllegalArgumentException for an unknown name.
		return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at the index, or null when the index is outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The cache key of the item at the index: its address.
	 */
	public String getKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	/**
	 * An index outside the list leaves no current track.
	 */
	public void setCurrentIndex(int index) {
		currentTrack = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Checking index >= 0 keeps -1 from matching when there is no current track.
		return index >= 0 && index == currentTrack;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public int indexOf(AudioItem item) {
		// Scans from the start and returns the first index that isSameItem accepts; a null item,
		// or no match, gives -1.
		if (item != null) {
			for (int i = 0; i < items.size(); i++) {
				if (item.isSameItem(items.get(i)))
					return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		// Matches on uri with equals, so when several tracks share one address the first of them
		// wins.
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the next track in play order, which is the shuffled order while shuffle
	 * is on. At the end of the list it wraps to the start unless repeat is OFF, when the cursor
	 * stays. A manual skip always leaves the track, so ONE_TRACK wraps as ALL_TRACKS does; a
	 * completed track under ONE_TRACK stays current, to be played again. With no current track the
	 * first track in play order becomes current.
	 *
	 * @return true when the cursor moved, or stays on a track to repeat
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0)
			return false;
		// Returning before the cursor moves keeps the same track current. With no current track
		// this case falls through, so the first track in play order is chosen.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentTrack >= 0)
			return true;
		// With no current track playPosition gives -1, so the position becomes 0. Example,
		// sequential with 3 tracks and track 2 current: position 3 reaches count, so ALL_TRACKS
		// wraps to 0, while OFF returns false with track 2 still current.
		int position = playPosition(currentTrack) + 1;
		if (position >= count) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		// trackAt maps the play position back to a track index. With shuffleOrder [2, 0, 1] under
		// SHUFFLE and track 0 current, playPosition gives 1, the position becomes 2, and track 1
		// becomes current.
		currentTrack = trackAt(position);
		return true;
	}

	/**
	 * Moves the cursor to the previous track in play order. At the start of the list it wraps to
	 * the end unless repeat is OFF, when the cursor stays. With no current track the first track
	 * in play order becomes current.
	 *
	 * @return true when the cursor moved
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0)
			return false;
		// Example, sequential with track 0 current: position -1 wraps to count - 1, the last
		// track, unless repeat is OFF. ONE_TRACK wraps here like ALL_TRACKS, since previous has no
		// completion case.
		int position = currentTrack < 0 ? 0 : playPosition(currentTrack) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = count - 1;
		}
		currentTrack = trackAt(position);
		return true;
	}

	/**
	 * Deals a new play order for shuffle mode. The current track is dealt first, so the tracks
	 * after it come in the new order.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		// Every index except the current one is collected and shuffled. With no valid current
		// track all indexes are shuffled, so the dealt order always holds each index exactly once.
		for (int i = 0; i < items.size(); i++) {
			if (i != currentTrack)
				order.add(i);
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentTrack))
			order.add(0, currentTrack);
		int[] dealt = new int[order.size()];
		for (int i = 0; i < dealt.length; i++)
			dealt[i] = order.get(i);
		shuffleOrder = dealt;
	}

	/**
	 * True when both are the same playlist, told by its id, whatever state each copy is in.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even the same object. matches and sharesShuffleWith test
		// other == this first, so an object still matches itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when the other is this playlist with the same tracks and the same current track, so
	 * nothing of this one needs mapping onto it.
	 */
	public boolean matches(Playlist other) {
		return other == this || (isSamePlaylist(other) && hasSameItems(other) && currentTrack == other.currentTrack);
	}

	/**
	 * True when the other has the same tracks in the same shuffled play order.
	 */
	public boolean sharesShuffleWith(Playlist other) {
		// Arrays.equals counts two null orders as equal, so two copies that were never shuffled
		// share an order; ids are not compared here.
		return other == this || (other != null && Arrays.equals(shuffleOrder, other.shuffleOrder) && hasSameItems(other));
	}

	private boolean hasSameItems(Playlist other) {
		// Tracks are compared pairwise in list order, so the same tracks in another order count as
		// different.
		if (other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Where the track stands in play order; -1 for no track. */
	private int playPosition(int track) {
		// Without a dealt order in use, the play position is the track index itself. A track
		// absent from the order gives -1.
		if (track < 0 || shuffleMode != ShuffleMode.SHUFFLE || shuffleOrder == null)
			return track;
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == track)
				return i;
		}
		return -1;
	}

	private int trackAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE || shuffleOrder == null)
			return position;
		// position must lie between 0 and size - 1; next and previous wrap it into that range
		// before calling.
		return shuffleOrder[position];
	}

	/**
	 * playerState and shuffleOrder are not written, so a loaded copy starts Stopped and plays in
	 * list order until shuffle is called again. Enums are stored by name() so that fromJson can
	 * read them back with valueOf.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("author", author);
		json.put("imageUrl", imageUrl);
		json.put("description", description);
		json.put("link", link);
		json.put("copyright", copyright);
		json.put("album", album);
		json.put("genre", genre);
		json.put("absoluteUrls", absoluteUrls);
		json.put("baseUrl", baseUrl);
		json.put("imageBaseUrl", imageBaseUrl);
		json.put("prefix", prefix);
		json.put("expandMode", expandMode != null ? expandMode.name() : null);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("currentTrack", currentTrack);
		json.put("currentPosition", currentPosition);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			// Only these seven fields of each track are kept in the file.
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("type", item.type != null ? item.type.name() : null);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			tracks.put(track);
		}
		json.put("items", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			String type = text(track, "type");
			AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
					type != null ? AudioItem.Type.valueOf(type) : null);
			item.artist = text(track, "artist");
			item.album = text(track, "album");
			item.year = text(track, "year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = text(json, "id");
		playlist.title = text(json, "title");
		playlist.folder = text(json, "folder");
		playlist.author = text(json, "author");
		playlist.imageUrl = text(json, "imageUrl");
		playlist.description = text(json, "description");
		playlist.link = text(json, "link");
		playlist.copyright = text(json, "copyright");
		playlist.album = text(json, "album");
		playlist.genre = text(json, "genre");
		// optBoolean gives false when the member is missing.
		playlist.absoluteUrls = json.optBoolean("absoluteUrls");
		playlist.baseUrl = text(json, "baseUrl");
		playlist.imageBaseUrl = text(json, "imageBaseUrl");
		playlist.prefix = text(json, "prefix");
		String expandMode = text(json, "expandMode");
		playlist.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
		// Unlike the text members, the modes, currentTrack and currentPosition are required: if
		// one is missing, getString or getInt throws JSONException.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// Going through setCurrentIndex turns a saved index beyond the loaded tracks into -1.
		playlist.setCurrentIndex(json.getInt("currentTrack"));
		playlist.currentPosition = json.getInt("currentPosition");
		return playlist;
	}

	/** A string member, or null when it is missing (JSONObject leaves out null values). */
	private static String text(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}

	/**
	 * Builds a Playlist from its details and the four track arrays of a playlist's resources: the
	 * file (address) of each track, its title, its description and its type, one entry each.
	 */
	public static class PlaylistExpander {

		public String id;
		public String title;
		/** The playlist's key, such as "Audio540881/playlist_1"; it names its assets folder. */
		public String path;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		public String copyright;
		public String album;
		public String genre;
		public boolean absoluteUrls;
		public String baseUrl;
		public String imageBaseUrl;
		public String prefix;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentTrack = -1;
		public int currentPosition;

		/**
		 * Collects tracks across every expand call. build copies them, so building again after
		 * more expands gives a longer playlist.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that a cancel written by another thread is seen by the loop in expand and by
		 * build.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * For a screen: the playlist takes the screen's title.
		 */
		public PlaylistExpander(Context context) {
			// Only an Activity with a title sets it; any other context leaves title null, and id
			// stays null until the caller fills it.
			if (context instanceof Activity && ((Activity) context).getTitle() != null)
				title = ((Activity) context).getTitle().toString();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks named in the four resource arrays.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track for each entry of the arrays, which must all be as long as each other and
		 * name only known types; otherwise the expansion fails and build gives null. A cancel from
		 * another thread stops it between tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancelled expander stays cancelled: expand does nothing more.
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
				state = PlaylistLoader.LoaderState.FAILED;
				return this;
			}
			// Tracks go to a separate list first and join items only after every entry has parsed,
			// so a failed or cancelled call adds none of its tracks.
			List<AudioItem> added = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++) {
				if (state == PlaylistLoader.LoaderState.CANCELLED)
					return this;
				try {
					added.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(trackTypes[i])));
				} catch (IllegalArgumentException e) {
					state = PlaylistLoader.LoaderState.FAILED;
					return this;
				}
			}
			items.addAll(added);
			// A cancel that arrives after the loop keeps CANCELLED rather than being replaced by
			// DONE, so build still gives null.
			if (state == PlaylistLoader.LoaderState.RUNNING)
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/**
		 * The playlist of the tracks added so far, or null when expanding failed or was cancelled.
		 */
		public Playlist build() {
			// PENDING and DONE both build, so calling build without any expand gives a playlist
			// with no tracks.
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			// Building under the Playlist class lock, which sync also takes, lets a screen that
			// calls sync see every field written here even when build ran on another thread.
			synchronized (Playlist.class) {
				Playlist playlist = new Playlist(items);
				playlist.id = id;
				playlist.title = title;
				playlist.folder = path;
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.description = description;
				playlist.link = link;
				playlist.copyright = copyright;
				playlist.album = album;
				playlist.genre = genre;
				playlist.absoluteUrls = absoluteUrls;
				playlist.baseUrl = baseUrl;
				playlist.imageBaseUrl = imageBaseUrl;
				playlist.prefix = prefix;
				playlist.expandMode = expandMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// setCurrentIndex runs after the tracks are in place, so an index beyond them
				// becomes -1.
				playlist.setCurrentIndex(currentTrack);
				playlist.currentPosition = currentPosition;
				return playlist;
			}
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Saves a playlist to a file in the app's files and reads one back, with the time it was
	 * saved, so a manager can tell a fresh copy from a stale one.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Written by other threads to cancel a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		/**
		 * Set by the saving constructor or filled in by load; on a loading loader it is null until
		 * load parses a file.
		 */
		private Playlist playlist;

		/**
		 * A loader for load.
		 */
		public PlaylistLoader() {
		}

		/**
		 * A loader for save.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved under the file name. A missing file throws
		 * FileNotFoundException and an unreadable one IOException; a file that holds no playlist
		 * leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts never opens the file.
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			String text;
			try {
				text = read(context, filename);
			} catch (IOException e) {
				// The exception is passed on after the state is set, so the caller gets both the
				// failed state and its cause.
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancel during the read drops the text unparsed and leaves playlist as it was.
			if (state == LoaderState.CANCELLED)
				return;
			try {
				JSONObject json = new JSONObject(text);
				// Parsed under the Playlist class lock, which pairs with sync in the same way as
				// build.
				synchronized (Playlist.class) {
					playlist = fromJson(json.getJSONObject("playlist"));
				}
				// The save time is read after the playlist, so a file without "saved" still sets
				// playlist, yet the loader ends FAILED.
				timestamp = json.getLong("saved");
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				return;
			}
			// Only a load that is still running becomes DONE; a cancel made during parsing stays
			// in place.
			if (state == LoaderState.RUNNING)
				state = LoaderState.DONE;
		}

		/**
		 * The playlist load read.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist and the time now under the file name, replacing any earlier file.
		 */
		public void save(Context context, String filename) throws IOException {
			// save does not check for an earlier cancel: it always runs and ends DONE or FAILED.
			state = LoaderState.RUNNING;
			byte[] bytes;
			try {
				JSONObject json = new JSONObject();
				// The save time sits beside the playlist in one JSON object, so load reads both
				// back from one text.
				json.put("saved", System.currentTimeMillis());
				json.put("playlist", playlist.toJson());
				bytes = json.toString().getBytes(UTF_8);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// A JSON error is wrapped in IOException, so callers handle a single kind of
				// failure.
				throw new IOException(e);
			}
			try {
				// MODE_PRIVATE without MODE_APPEND replaces any earlier file of that name with
				// these bytes.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					// The stream is closed in finally, so a failed write still releases the file
					// before the error reaches the catch below.
					out.close();
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.DONE;
		}

		private static String read(Context context, String filename) throws IOException {
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The file is copied in 8192-byte chunks and decoded only once all bytes are
				// collected, so a multi-byte UTF-8 character split between chunks still decodes
				// whole.
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				return new String(out.toByteArray(), UTF_8);
			} finally {
				in.close();
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
