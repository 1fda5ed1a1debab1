/*
 * Pairs a fixed track id with metadata that stays mutable, so it can be swapped for a copy.
 */
package app.music.provider;

import android.support.v4.media.MediaMetadataCompat;

/**
 * MusicProvider 里一首曲目：id 加上可替换的元数据（封面取到后换成带图的副本）。
 */
public class TrackEntry {

    public final String trackId;
    public MediaMetadataCompat metadata;

    public TrackEntry(String trackId, MediaMetadataCompat metadata) {
        this.trackId = trackId;
        this.metadata = metadata;
    }
}
