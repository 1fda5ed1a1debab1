/*
 * Keeps the play queue and its current index, and publishes the current track's metadata. A queue
 * is built either from every shuffled track or from the tracks of the one genre named in a media
 * id; buildQueue gives each item a genre-qualified media id and a queue id equal to its position.
 * PlaybackManager moves the index through skipQueuePosition, setCurrentQueueItem and
 * setQueueFromMusic, then calls updateMetadata, which reads the track from MusicProvider and may
 * fetch album art asynchronously. The listener hears of new queues, index changes, metadata and
 * metadata errors.
 */
package app.feed.player.music.playback;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import app.music.AlbumArtCache;
import app.music.provider.MusicProvider;
import app.music.util.MediaIdCodec;

import com.caltato.cozyou.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 播放队列：由浏览分类（按 genre）或随机曲目建成，记住当前位置，并把当前曲目的元数据报给会话。
 */
public class QueueMetadataUpdater {

    private final MusicProvider musicProvider;
    private final QueueUpdaterListener listener;
    private final Resources resources;

    /**
     * Replaced as a whole by setCurrentQueue; it is wrapped in a synchronized view so that each
     * single get or size call is synchronized.
     */
    private List<MediaSessionCompat.QueueItem> playingQueue;
    /**
     * May point past the end of the list; getCurrentMusic treats that as no current item.
     */
    private int currentIndex;

    public QueueMetadataUpdater(MusicProvider musicProvider, Resources resources, QueueUpdaterListener listener) {
        this.musicProvider = musicProvider;
        this.listener = listener;
        this.resources = resources;
        playingQueue = Collections.synchronizedList(new ArrayList<MediaSessionCompat.QueueItem>());
        currentIndex = 0;
    }

    /** mediaId 是否与当前曲目属于同一个浏览分类 */
    private boolean isSameBrowsingCategory(String mediaId) {
        // With no current item nothing counts as the same category, so the caller rebuilds the
        // queue.
        MediaSessionCompat.QueueItem current = getCurrentMusic();
        if (current == null) {
            return false;
        }
        String[] newBrowseHierarchy = MediaIdCodec.getHierarchy(mediaId);
        String[] currentBrowseHierarchy = MediaIdCodec.getHierarchy(current.getDescription().getMediaId());
        // Compares only the category paths, because getHierarchy drops the leaf track id.
        return Arrays.equals(newBrowseHierarchy, currentBrowseHierarchy);
    }

    private int indexOf(String mediaId) {
        // Linear scan by media id that returns -1 when the id is absent; mediaId must not be null,
        // because equals is called on it.
        for (int i = 0; i < playingQueue.size(); i++) {
            if (mediaId.equals(playingQueue.get(i).getDescription().getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    private void setCurrentQueueIndex(int index) {
        // Out-of-range indexes are ignored silently, and the listener is not told.
        if (index >= 0 && index < playingQueue.size()) {
            currentIndex = index;
            listener.onQueueIndexUpdated(currentIndex);
        }
    }

    /** 用户在队列里选中一项：切过去并开始播放 */
    public boolean setCurrentQueueItem(long queueId) {
        // Matches by queue id, which buildQueue sets to the item's position; returns false and
        // leaves the index unchanged when no item has that id.
        for (int i = 0; i < playingQueue.size(); i++) {
            if (playingQueue.get(i).getQueueId() == queueId) {
                setCurrentQueueIndex(i);
                return true;
            }
        }
        return false;
    }

    /** 前进或后退 amount 首，越过末尾时回到开头；队列为空时返回 false */
    public boolean skipQueuePosition(int amount) {
        if (playingQueue.isEmpty()) {
            return false;
        }
        // Example with five items: from index 3, +3 gives 6 % 5 = 1; from index 0, -1 gives -1,
        // which clamps to 0, so negative moves never wrap backward.
        int index = currentIndex + amount;
        if (index < 0) {
            // 在第一首时后退：停在第一首
            index = 0;
        } else {
            index %= playingQueue.size();
        }
        // The listener is not notified here; callers publish the change through updateMetadata.
        currentIndex = index;
        return true;
    }

    /** 当前没有队列时，用随机排列的全部已加载曲目建队列 */
    public void setRandomQueue() {
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        for (MediaMetadataCompat track : musicProvider.getShuffledTracks()) {
            tracks.add(track);
        }
        // With no initial id the queue starts at its first item, and the metadata is published
        // right away.
        setCurrentQueue(resources.getString(R.string.random_queue_title),
                buildQueue(tracks), null);
        updateMetadata();
    }

    /**
     * 播放 mediaId（分类路径 + '|' + 曲目id）：同一分类里只移动当前位置，否则用该分类的曲目重建队列。
     */
    public void setQueueFromMusic(String mediaId) {
        // The current index is reused only when the id is in the current category and actually in
        // the queue; otherwise the queue is rebuilt.
        int index = isSameBrowsingCategory(mediaId) ? indexOf(mediaId) : -1;
        if (index >= 0) {
            currentIndex = index;
        } else {
            String[] hierarchy = MediaIdCodec.getHierarchy(mediaId);
            // The genre is the second path element: "__BY_GENRE__/g|7" gives ["__BY_GENRE__", "g"]
            // and genre g. A path with one element yields an empty queue, after which
            // updateMetadata reports an error.
            String genre = hierarchy.length > 1 ? hierarchy[1] : null;
            List<MediaMetadataCompat> tracks = genre == null
                    ? Collections.<MediaMetadataCompat>emptyList() : musicProvider.getTracksByGenre(genre);
            // The queue is titled with the genre and starts at mediaId, or at index 0 if mediaId
            // is not found among the rebuilt items.
            setCurrentQueue(genre, buildQueue(tracks), mediaId);
        }
        updateMetadata();
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        // Null for an empty queue or for an index outside it.
        if (currentIndex < 0 || currentIndex >= playingQueue.size()) {
            return null;
        }
        return playingQueue.get(currentIndex);
    }

    protected void setCurrentQueue(String title, List<MediaSessionCompat.QueueItem> newQueue, String initialMediaId) {
        // Wraps the given list without copying it; the listener receives that same list.
        playingQueue = Collections.synchronizedList(newQueue);
        int index = initialMediaId == null ? 0 : indexOf(initialMediaId);
        // indexOf returns -1 for an id that is not in the new queue, and max turns that into 0.
        currentIndex = Math.max(index, 0);
        listener.onQueueUpdated(title, newQueue);
    }

    /** 曲目的队列项：媒体id带上分类路径（按 genre），以便之后判断是否同一分类 */
    private static List<MediaSessionCompat.QueueItem> buildQueue(List<MediaMetadataCompat> tracks) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int count = 0;
        for (MediaMetadataCompat track : tracks) {
            // Each id gets the genre path so that isSameBrowsingCategory can match it later; track
            // 7 of genre g becomes "__BY_GENRE__/g|7".
            String hierarchyAwareMediaId = MediaIdCodec.createMediaId(track.getDescription().getMediaId(),
                    MediaIdCodec.MEDIA_ID_MUSICS_BY_GENRE, track.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaId)
                    .setTitle(track.getDescription().getTitle())
                    .setSubtitle(track.getDescription().getSubtitle())
                    .setIconUri(track.getDescription().getIconUri())
                    .build();
            // Queue ids run 0, 1, 2 and on in list order, and setCurrentQueueItem looks items up
            // by these ids.
            queue.add(new MediaSessionCompat.QueueItem(description, count++));
        }
        return queue;
    }

    /** 把当前曲目的元数据报给会话；封面没有缓存时取回后再报一次 */
    public void updateMetadata() {
        // A missing current item and a track unknown to the provider both end in onMetadataError,
        // and nothing else is sent.
        MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
        if (currentMusic == null) {
            listener.onMetadataError();
            return;
        }
        final String musicId = MediaIdCodec.extractTrackId(currentMusic.getDescription().getMediaId());
        MediaMetadataCompat metadata = musicProvider.getTrack(musicId);
        if (metadata == null) {
            listener.onMetadataError();
            return;
        }
        listener.onMetadataChanged(metadata);

        // Art is fetched only when the metadata has a URI but no bitmap; the first report has
        // already gone out without the image.
        if (metadata.getDescription().getIconBitmap() == null && metadata.getDescription().getIconUri() != null) {
            String albumUri = metadata.getDescription().getIconUri().toString();
            AlbumArtCache.getInstance().load(albumUri, new AlbumArtCache.AlbumArtCallback() {
                @Override
                public void onAlbumArtLoaded(String artUrl, Bitmap bitmap, Bitmap icon) {
                    // The provider is updated even if the track changed in the meantime, so the
                    // art is ready when that track plays again.
                    musicProvider.updateArt(musicId, bitmap, icon);
                    MediaSessionCompat.QueueItem current = getCurrentMusic();
                    // 取图期间换了曲目就不再报
                    if (current != null && musicId.equals(MediaIdCodec.extractTrackId(current.getDescription().getMediaId()))) {
                        listener.onMetadataChanged(musicProvider.getTrack(musicId));
                    }
                }
            });
        }
    }

    /**
     * Callbacks through which the queue reaches the session: the queue title and items, the index,
     * and the metadata or its absence.
     */
    public interface QueueUpdaterListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onMetadataError();

        void onQueueIndexUpdated(int queueIndex);

        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);
    }
}
