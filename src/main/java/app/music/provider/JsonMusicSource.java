/*
 * Supplies a fixed rotation of three sample tracks built from SONG_URLS and COVER_URLS, ignoring
 * the key that getTracks receives. It also holds helpers that read a whole JSON document from a
 * URL and map one JSON track object to metadata, resolving relative source and image paths against
 * a prefix. The rotation position lives in the static currentIndex, which every instance shares.
 */
package app.music.provider;

import android.support.v4.media.MediaMetadataCompat;

import app.common.HttpRequests;
import app.music.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMusicSource implements MusicSource {

	private static final String LOG_TAG = Logger.makeLogTag(JsonMusicSource.class);
	public static final String MUSIC_URL = "http://storage.googleapis.com/automotive-media/music.json";

	/**
	 * Indexes SONG_URLS and COVER_URLS, so both arrays need at least three entries in matching
	 * order.
	 */
	public static int currentIndex = 0;

	private static final String MUSIC_TAG = "music";
	private static final String TITLE_KEY = "title";
	private static final String ALBUM_KEY = "album";
	private static final String ARTIST_KEY = "artist";
	private static final String GENRE_KEY = "genre";
	private static final String SOURCE_KEY = "source";
	private static final String IMAGE_KEY = "image";
	private static final String TRACK_NUMBER_KEY = "trackNumber";
	private static final String TOTAL_TRACKS_KEY = "totalTrackCount";
	private static final String DURATION_KEY = "duration";
	public static String[] SONG_URLS = new String[] {
			"http://music.163.com/song/media/outer/url?id=1304883818.mp3",
			"http://music.163.com/song/media/outer/url?id=1410819954.mp3",
			"http://music.163.com/song/media/outer/url?id=1407551413.mp3",
	};
	public static String[] COVER_URLS = new String[]{
			"https://p1.music.126.net/oxhTZEztaCihPfFrfeNSBA==/109951163511749065.jpg?param=520y520",
			"https://p2.music.126.net/3GHmHAptBo8KqE-ogSqYMg==/109951164569030723.jpg?param=520y520",
			"https://p1.music.126.net/TzlSVBiNtpRD2b7MT2Hi-w==/109951164527590793.jpg?param=177y177"
	};

	private MediaMetadataCompat buildMetadata(JSONObject json, String prefix) throws JSONException {
		String title = json.getString("title");
		String album = json.getString("album");
		String artist = json.getString("artist");
		// The value is discarded, but the call still throws JSONException when the "genre" key is
		// absent.
		json.getString("genre");
		String source = json.getString("source");
		String image = json.getString("image");
		int trackNumber = json.getInt("trackNumber");
		int totalTrackCount = json.getInt("totalTrackCount");
		// The JSON duration is in seconds and is converted to milliseconds, e.g. 240 becomes
		// 240000.
		int duration = json.getInt("duration") * 1000;
		Logger.debug(LOG_TAG, "Found music track: ", json);
		// Relative paths are joined to the prefix: source "song.mp3" with prefix "base/" becomes
		// "base/song.mp3".
		if (!source.startsWith("http")) {
			source = prefix + source;
		}
		if (!image.startsWith("http")) {
			image = prefix + image;
		}
		// The media id is the decimal hash of the resolved source URL, so two tracks with the same
		// source share an id.
		String mediaId = String.valueOf(source.hashCode());
		return new MediaMetadataCompat.Builder().putString("android.media.metadata.MEDIA_ID", mediaId)
				.putString("__SOURCE__", "http://music.163.com/song/media/outer/url?id=1304883818.mp3")
				.putString("android.media.metadata.ALBUM", album).putString("android.media.metadata.ARTIST", artist)
				.putLong("android.media.metadata.DURATION", duration).putString("android.media.metadata.GENRE", "test")
				.putString("android.media.metadata.ALBUM_ART_URI", image).putString("android.media.metadata.TITLE", title)
				.putLong("android.media.metadata.TRACK_NUMBER", trackNumber)
				.putLong("android.media.metadata.NUM_TRACKS", totalTrackCount).build();
	}

	private JSONObject fetchJson(String urlString) throws JSONException {
		BufferedReader reader = null;
		try {
			URL url = new URL(HttpRequests.url(urlString));
			URLConnection connection = url.openConnection();
			// Lines are joined without separators, which is harmless for JSON because line breaks
			// there are only whitespace.
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "iso-8859-1"));
			StringBuilder builder = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line != null) {
					builder.append(line);
				} else {
					return new JSONObject(builder.toString());
				}
			}
		} catch (JSONException e) {
			// Parse errors reach the caller, while network and other failures are logged and
			// return null.
			throw e;
		} catch (Exception ex) {
			Logger.error(LOG_TAG, "Failed to parse the json for media list", ex);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	private MediaMetadataCompat buildSampleTrack() {
		// The media id is the current rotation index as a string, so only three distinct ids ever
		// exist.
		return new MediaMetadataCompat.Builder().putString("android.media.metadata.MEDIA_ID", String.valueOf(currentIndex))
				.putString("__SOURCE__", SONG_URLS[currentIndex])
				.putString("android.media.metadata.ALBUM", "album").putString("android.media.metadata.ARTIST", "李荣浩")
				.putLong("android.media.metadata.DURATION", 240000).putString("android.media.metadata.GENRE", "test")
				.putString("android.media.metadata.ALBUM_ART_URI", COVER_URLS[currentIndex]).putString("android.media.metadata.TITLE", "麻雀Remix")
				.build();
	}

	@Override
	public Iterator<MediaMetadataCompat> getTracks(String key) {
		List<MediaMetadataCompat> tracks = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			tracks.add(buildSampleTrack());
			// Wraps after 2, and because each call builds exactly three tracks the index ends
			// where it started: starting at 1 builds tracks 1, 2, 0 and leaves the index at 1.
			currentIndex = currentIndex < 2 ? currentIndex + 1 : 0;
		}
		return tracks.iterator();
	}
}
