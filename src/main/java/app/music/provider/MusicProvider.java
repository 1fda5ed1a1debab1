/*
 * Holds the in-memory music catalogue for a media browser. loadTracks pulls tracks from a
 * MusicSource into tracksById keyed by media id, then rebuilds tracksByGenre, and browse, lookup,
 * shuffle and search calls read from these two maps. The volatile state field gates the readers:
 * getGenres, getTracksByGenre, getShuffledTracks and searches return empty results until it is
 * INITIALIZED. Loading runs in an AsyncTask, and ReadyCallback reports the outcome through
 * onPostExecute.
 */
package app.music.provider;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import app.music.util.Logger;
import app.music.util.MediaIdCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicProvider {

	private static final String LOG_TAG = Logger.makeLogTag(MusicProvider.class);

	private MusicSource source;

	private final Set<String> enabledIds;

	/**
	 * Not final because buildGenreIndex replaces the whole map instead of editing it in place.
	 */
	private ConcurrentMap<String, List<MediaMetadataCompat>> tracksByGenre;

	private final ConcurrentMap<String, TrackEntry> tracksById;

	/**
	 * Volatile so readers on other threads see the state that loadTracks set on the background
	 * thread.
	 */
	private volatile State state = State.NON_INITIALIZED;

	public interface ReadyCallback {
		void onReady(boolean success);
	}

	public MusicProvider() {
		// ArticleMusicSource assigns genres in the same "latest…"/"collectlist" form that
		// getBrowseItems produces, so browsing by those ids finds its tracks.
		this(new ArticleMusicSource());
	}

	public MusicProvider(MusicSource source) {
		this.source = source;
		this.tracksByGenre = new ConcurrentHashMap<>();
		this.tracksById = new ConcurrentHashMap<>();
		this.enabledIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	}

	/**
	 * Builds a new map and swaps the reference at the end, so readers see either the old index or
	 * the complete new one. tracksById is never cleared, so the index also holds tracks from
	 * earlier loads.
	 */
	private synchronized void buildGenreIndex() {
		ConcurrentMap<String, List<MediaMetadataCompat>> map = new ConcurrentHashMap<>();
		for (TrackEntry entry : tracksById.values()) {
			String genre = entry.metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
			List<MediaMetadataCompat> list = map.get(genre);
			if (list == null) {
				list = new ArrayList<>();
				map.put(genre, list);
			}
			list.add(entry.metadata);
		}
		tracksByGenre = map;
	}

	private MediaBrowserCompat.MediaItem toBrowseItem(MediaMetadataCompat metadata) {
		String genre = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
		String mediaId = MediaIdCodec.createMediaId(metadata.getDescription().getMediaId(), "__BY_GENRE__", genre);
		MediaMetadataCompat updated = new MediaMetadataCompat.Builder(metadata)
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId).build();
		MediaDescriptionCompat description = updated.getDescription();
		// 2 is MediaItem.FLAG_PLAYABLE, marking each item as playable rather than browsable.
		return new MediaBrowserCompat.MediaItem(description, 2);
	}

	private synchronized void loadTracks(String key) {
		try {
			// INITIALIZED is allowed so that a later key can add more tracks; a call made while
			// state is INITIALIZING does nothing.
			if (state == State.NON_INITIALIZED || state == State.INITIALIZED) {
				state = State.INITIALIZING;
				Iterator<MediaMetadataCompat> tracks = source.getTracks(key);
				// A null iterator is accepted and still leads to INITIALIZED with whatever tracks
				// were already stored.
				while (tracks != null && tracks.hasNext()) {
					MediaMetadataCompat metadata = tracks.next();
					String id = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
					// A repeated media id replaces the earlier entry.
					tracksById.put(id, new TrackEntry(id, metadata));
				}
				buildGenreIndex();
				state = State.INITIALIZED;
			}
		} finally {
			// If getTracks throws, state falls back to NON_INITIALIZED instead of staying stuck at
			// INITIALIZING.
			if (state != State.INITIALIZED) {
				state = State.NON_INITIALIZED;
			}
		}
	}

	private List<MediaMetadataCompat> searchByField(String field, String value) {
		if (state != State.INITIALIZED) {
			return Collections.emptyList();
		}
		ArrayList<MediaMetadataCompat> results = new ArrayList<>();
		// Matching is a case-insensitive substring test: the query "Rock" matches the album "Hard
		// rock".
		String query = value.toLowerCase(Locale.US);
		for (TrackEntry entry : tracksById.values()) {
			String fieldValue = entry.metadata.getString(field).toLowerCase(Locale.US);
			if (fieldValue.contains(query)) {
				results.add(entry.metadata);
			}
		}
		return results;
	}

	public List<MediaBrowserCompat.MediaItem> getBrowseItems(String mediaId, Resources resources) {
		List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
		// Turns a browse id into a genre key: an http URL containing "latest" with query
		// "a=1&cat=2" becomes "latest2", and other http URLs become extractCategory's result.
		if (mediaId.startsWith("http") && mediaId.contains("latest")) {
			String category = ArticleMusicSource.extractCategory(mediaId);
			mediaId = "latest" + category;
		} else if (mediaId.contains("latest")) {
			// other "latest" ids are used as they are
		} else if (mediaId.contains("collectlist")) {
			mediaId = "collectlist";
		} else if (mediaId.startsWith("http")) {
			mediaId = ArticleMusicSource.extractCategory(mediaId);
		}
		Iterable<MediaMetadataCompat> tracks = getTracksByGenre(mediaId);
		for (MediaMetadataCompat track : tracks) {
			result.add(toBrowseItem(track));
		}
		return result;
	}

	public Iterable<String> getGenres() {
		if (state != State.INITIALIZED) {
			return Collections.emptyList();
		}
		// Returns the live key set, so it reflects the index that was current when it is read.
		return tracksByGenre.keySet();
	}

	public MediaMetadataCompat getTrack(String id) {
		return tracksById.containsKey(id) ? tracksById.get(id).metadata : null;
	}

	public List<MediaMetadataCompat> getTracksByGenre(String genre) {
		if (state == State.INITIALIZED && tracksByGenre.containsKey(genre)) {
			return tracksByGenre.get(genre);
		}
		return Collections.emptyList();
	}

	public Iterable<MediaMetadataCompat> getShuffledTracks() {
		if (state != State.INITIALIZED) {
			return Collections.emptyList();
		}
		List<MediaMetadataCompat> shuffled = new ArrayList<>(tracksById.size());
		for (TrackEntry entry : tracksById.values()) {
			shuffled.add(entry.metadata);
		}
		Collections.shuffle(shuffled);
		return shuffled;
	}

	public boolean isEnabled(String id) {
		return enabledIds.contains(id);
	}

	public boolean isInitialized() {
		return state == State.INITIALIZED;
	}

	public void retrieveAsync(final ReadyCallback callback) {
		Logger.debug(LOG_TAG, "retrieveMediaAsync called");
		if (state == State.INITIALIZED) {
			if (callback != null) {
				// Already loaded: the callback runs at once on the caller's thread instead of
				// through onPostExecute.
				callback.onReady(true);
			}
			return;
		}
		new AsyncTask<Void, Void, State>() {
			@Override
			public State doInBackground(Void... params) {
				// Loads with the fixed key "error", which the source receives unchanged.
				MusicProvider.this.loadTracks("error");
				return MusicProvider.this.state;
			}

			@Override
			public void onPostExecute(State result) {
				if (callback != null) {
					callback.onReady(result == State.INITIALIZED);
				}
			}
		}.execute(new Void[0]);
	}

	public void retrieveAsyncFor(final String key, final ReadyCallback callback) {
		Logger.debug(LOG_TAG, "retrieveMediaAsync called");
		// Unlike retrieveAsync there is no early return, so each call fetches again for the given
		// key.
		new AsyncTask<Void, Void, State>() {
			@Override
			public State doInBackground(Void... params) {
				MusicProvider.this.loadTracks(key);
				return MusicProvider.this.state;
			}

			@Override
			public void onPostExecute(State result) {
				if (callback != null) {
					callback.onReady(result == State.INITIALIZED);
				}
			}
		}.execute(new Void[0]);
	}

	public List<MediaMetadataCompat> searchByAlbum(String query) {
		return searchByField(MediaMetadataCompat.METADATA_KEY_ALBUM, query);
	}

	public List<MediaMetadataCompat> searchByArtist(String query) {
		return searchByField(MediaMetadataCompat.METADATA_KEY_ARTIST, query);
	}

	public List<MediaMetadataCompat> searchByGenre(String query) {
		return searchByField(MediaMetadataCompat.METADATA_KEY_GENRE, query);
	}

	public List<MediaMetadataCompat> searchByTitle(String query) {
		return searchByField(MediaMetadataCompat.METADATA_KEY_TITLE, query);
	}

	public void setEnabled(String id, boolean enabled) {
		if (enabled) {
			enabledIds.add(id);
		} else {
			enabledIds.remove(id);
		}
	}

	public synchronized void updateArt(String id, Bitmap albumArt, Bitmap displayIcon) {
		// Replaces only the tracksById entry; the genre index keeps the earlier metadata object
		// until buildGenreIndex runs again.
		MediaMetadataCompat metadata = getTrack(id);
		MediaMetadataCompat updated = new MediaMetadataCompat.Builder(metadata)
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
				.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, displayIcon).build();
		TrackEntry entry = tracksById.get(id);
		if (entry == null) {
			throw new IllegalStateException("Unexpected error: Inconsistent data structures in MusicProvider");
		}
		entry.metadata = updated;
	}

	public enum State {
		NON_INITIALIZED, INITIALIZING, INITIALIZED
	}
}
