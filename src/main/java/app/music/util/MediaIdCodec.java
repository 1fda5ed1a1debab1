/*
 * Builds and parses media ids of the form category path, '|', track id, with the path elements
 * joined by '/'. createMediaId is the only builder; extractTrackId and getHierarchy split at the
 * first '|', and isCurrentItem compares a list item's leaf with the session's current track.
 */
package app.music.util;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

/**
 * 浏览树中的媒体id：分类路径（如 "__BY_GENRE__/latestlatest"）加上 '|' 和曲目id。
 * 曲目以文章id为键（ArticleMusicSource 把 articleid 放进 METADATA_KEY_MEDIA_ID），
 * 所以叶子部分既是曲目id，也是文章id。
 */
public class MediaIdCodec {

    public static final String MEDIA_ID_MUSICS_BY_GENRE = "__BY_GENRE__";
    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    /**
     * @param musicId 曲目id，为 null 时得到只含分类的（可浏览的）id
     * @param categories 分类路径，如 "__BY_GENRE__", genre
     */
    public static String createMediaId(String musicId, String... categories) {
        // ("7", "__BY_GENRE__", "g") gives "__BY_GENRE__/g|7"; with a null musicId the result
        // stops at "__BY_GENRE__/g".
        StringBuilder sb = new StringBuilder();
        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                if (i > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(categories[i]);
            }
        }
        if (musicId != null) {
            sb.append(LEAF_SEPARATOR).append(musicId);
        }
        return sb.toString();
    }

    /** 叶子部分（曲目id）；只有分类的id返回 null */
    public static String extractTrackId(String mediaId) {
        // Splits at the first '|', so a track id that contains '|' stays whole; a null mediaId
        // throws.
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaId.substring(pos + 1) : null;
    }

    /** 曲目所属文章的id（曲目以文章id为键，与 extractTrackId 相同） */
    public static String extractArticleId(String mediaId) {
        return extractTrackId(mediaId);
    }

    /** 分类路径，如 ["__BY_GENRE__", "latestlatest"] */
    public static String[] getHierarchy(String mediaId) {
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaId = mediaId.substring(0, pos);
        }
        // The '/' separator has no special meaning in split's regex, so it is matched literally;
        // "__BY_GENRE__/g|7" gives two elements.
        return mediaId.split(String.valueOf(CATEGORY_SEPARATOR));
    }

    /** 该条目是否正是会话里当前的曲目 */
    public static boolean isCurrentItem(Activity activity, MediaBrowserCompat.MediaItem mediaItem) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller == null || controller.getMetadata() == null) {
            return false;
        }
        // The session's metadata holds the bare track id, so only the leaf of the item's id is
        // compared.
        String currentPlayingId = controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        String itemMusicId = mediaItem.getMediaId() == null ? null : extractTrackId(mediaItem.getMediaId());
        // Browsable ids without a leaf never match.
        return itemMusicId != null && TextUtils.equals(currentPlayingId, itemMusicId);
    }
}
