/*
 * Loads article tracks from a server with a token-authenticated POST, turns the JSON reply into
 * MediaMetadataCompat entries, and stores each raw track in ArticleCache under its article id.
 * getTracks calls fetchTracks, which sends the request and then blocks, polling resultState every
 * 10 ms until the HTTP callback sets it. On a successful reply the callback runs parseTracks,
 * which refills the shared tracks list and gives each entry a genre taken from the request URL, so
 * MusicProvider can group the tracks by that genre.
 */
package app.music.provider;

import android.support.v4.media.MediaMetadataCompat;

import app.common.HttpRequests;
import app.common.JsonUtils;
import app.music.util.Logger;
import app.net.ApiResponse;
import app.net.ArticleCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleMusicSource implements MusicSource {

	private static final String LOG_TAG = Logger.makeLogTag(ArticleMusicSource.class);

	public static final String MUSIC_URL = "http://storage.googleapis.com/automotive-media/music.json";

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
	/**
	 * Holds the result of the latest parse; parseTracks clears and refills this same list on every
	 * successful fetch.
	 */
	public ArrayList<MediaMetadataCompat> tracks;
	/**
	 * Set to 0 (pending), 1 (parsed), 2 (request failed or response flagged failed) or 3 (status
	 * 300 or above); volatile because the HTTP callback writes it on another thread while
	 * fetchTracks polls it.
	 */
	private volatile int resultState;

	public ArticleMusicSource() {
		tracks = new ArrayList<>();
		resultState = 0;
	}

	private ArrayList<MediaMetadataCompat> parseTracks(JSONObject jsonData, String url) {
		tracks.clear();
		try {
			// The loop count comes from the "length" field, not from the array's own size.
			int length = Integer.parseInt(jsonData.getString("length"));
			JSONArray jsonArray = jsonData.getJSONArray("array");
			for (int index = 0; index < length; ++index) {
				ArticleCache.Track track = new ArticleCache.Track();
				JSONObject object = jsonArray.getJSONObject(index);
				track.articleId = object.getString("articleid");
				track.uid = object.getString("uid");
				track.uname = object.getString("uname");
				track.musicId = object.getString("mid");
				track.duration = object.getLong("duration");
				track.content = object.getString("content");
				track.imgNum = object.getInt("imgnum");
				track.time = object.getString("time");
				track.gender = object.getString("gender");
				track.mp3Url = object.getString("mp3_url");
				track.avatarRing = object.getInt("avatar_ring");
				// imgUrls is filled only when imgnum is positive; the album-art step below reads
				// its first element.
				if (track.imgNum > 0) {
					track.imgUrls = JsonUtils.toStringList(new JSONArray(object.getString("imglist")));
				}
				track.commentNum = object.getInt("commentnum");
				track.upNum = object.getInt("upnum");
				track.shareNum = object.getInt("sharenum");
				track.collectNum = object.getInt("collectnum");
				track.album = object.getString("album");
				track.title = object.getString("title");
				track.artist = object.getString("artist");
				track.avatarId = object.getInt("avatarId");
				track.isVip = object.getInt("is_vip");
				// Cached before the genre is worked out, so a track is cached even if building its
				// metadata then fails.
				ArticleCache.getInstance().entries.put(track.articleId, track);

				// Genre defaults to the uploader id; a URL containing "latest" gives "latest" plus
				// its category, e.g. a URL ending "cat=music" with at least two "=" gives
				// "latestmusic".
				String genre = track.uid;
				if (url.contains("latest")) {
					String category = extractCategory(url);
					genre = "latest" + category;
				} else if (url.contains("collectlist")) {
					genre = "collectlist";
				}
				MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
						.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.articleId)
						.putString(MusicSource.SOURCE_KEY, track.mp3Url)
						.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
						.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
						.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.duration)
						.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
						.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.imgUrls.get(0))
						.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
						.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, track.content)
						.build();
				tracks.add(metadata);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tracks;
	}

	private ArrayList<MediaMetadataCompat> fetchTracks(final String url) throws JSONException {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("start_id", "0");
			// Reset before the request so the polling loop waits for this request's callback
			// rather than an earlier result.
			resultState = 0;
			HttpRequests.postWithToken(url, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						resultState = 2;
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						ApiResponse apiResponse = new ApiResponse(response);
						if (apiResponse.failed) {
							resultState = 2;
						} else if (apiResponse.statusCode < 300) {
							tracks = parseTracks(apiResponse.data, url);
							resultState = 1;
						} else {
							resultState = 3;
						}
					}
				}, params, null);
			// waits until the callback has set the result state
			while (true) {
				// Blocks the calling thread, so fetchTracks must not run on the main thread;
				// MusicProvider calls it from an AsyncTask.
				Thread.sleep(10);
				if (resultState != 0) {
					if (resultState == 1) {
						return tracks;
					} else {
						// States 2 and 3 both come back as null, which getTracks passes on to its
						// caller.
						return null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Splits on "=" and returns the last piece only when there are more than two pieces:
	 * "a?x=1&cat=music" gives ["a?x", "1&cat", "music"] and so "music", while "a?cat=5" gives two
	 * pieces and so "latest".
	 */
	public static String extractCategory(String url) {
		String[] arr = url.split("=");
		return arr.length > 2 ? arr[arr.length - 1] : "latest";
	}

	@Override
	public Iterator<MediaMetadataCompat> getTracks(String url) {
		try {
			ArrayList<MediaMetadataCompat> collection = fetchTracks(url);
			if (collection != null) {
				return collection.iterator();
			}
		} catch (JSONException ex) {
			Logger.errorWithCause(LOG_TAG, ex, "Could not retrieve music list");
			throw new RuntimeException("Could not retrieve music list", ex);
		}
		return null;
	}
}
