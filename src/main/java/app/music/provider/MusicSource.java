/*
 * Contract for track suppliers; SOURCE_KEY names the metadata entry holding each track's playable
 * URL.
 */
package app.music.provider;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

public interface MusicSource {
	String SOURCE_KEY = "__SOURCE__";

	Iterator<MediaMetadataCompat> getTracks(String key);
}
