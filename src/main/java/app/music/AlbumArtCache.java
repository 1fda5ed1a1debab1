/*
 * Caches album art in memory as a pair per URL: a large bitmap scaled to at most 800x480 and an
 * icon of at most 128x128. load answers from the cache at once, or fetches the image over HTTP on
 * the thread pool, scales it twice, stores the pair and calls back on the main thread. The single
 * instance is shared, so every caller sees the same cache.
 */
package app.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import app.common.HttpRequests;
import app.music.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 专辑封面的内存缓存：每个地址存一张大图和一张小图标，按字节数做 LRU 淘汰。
 */
public final class AlbumArtCache {

    private static final String TAG = Logger.makeLogTag(AlbumArtCache.class);

    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024;  // 12 MB
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ART_WIDTH_ICON = 128;
    private static final int MAX_ART_HEIGHT_ICON = 128;

    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;

    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> cache;

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    private AlbumArtCache() {
        // The limit is the smaller of 12 MB and a quarter of the heap: a 256 MB heap allows 64 MB,
        // so the 12 MB cap applies, while a 32 MB heap allows 8 MB.
        int maxSize = Math.min(MAX_ALBUM_ART_CACHE_SIZE, (int) (Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4)));
        cache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                // Each entry is weighed as the bytes of both its bitmaps, to match the byte-based
                // limit.
                return value[BIG_BITMAP_INDEX].getByteCount() + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String artUrl) {
        Bitmap[] result = artUrl == null ? null : cache.get(artUrl);
        return result == null ? null : result[BIG_BITMAP_INDEX];
    }

    /** 已缓存时立即回调；否则后台下载、缩放、缓存后在主线程回调 */
    public void load(final String artUrl, final AlbumArtCallback callback) {
        // On a cache hit the callback runs synchronously on the calling thread.
        Bitmap[] bitmap = artUrl == null ? null : cache.get(artUrl);
        if (bitmap != null) {
            callback.onAlbumArtLoaded(artUrl, bitmap[BIG_BITMAP_INDEX], bitmap[ICON_BITMAP_INDEX]);
            return;
        }
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... objects) {
                try {
                    Bitmap source = fetch(artUrl);
                    if (source == null) {
                        return null;
                    }
                    Bitmap[] bitmaps = new Bitmap[] {
                            scale(source, MAX_ART_WIDTH, MAX_ART_HEIGHT),
                            scale(source, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON)};
                    // Stored from the background thread; LruCache synchronizes its own access.
                    cache.put(artUrl, bitmaps);
                    return bitmaps;
                } catch (Exception e) {
                    Logger.error(TAG, "failed to load album art ", artUrl, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                // On any failure the callback is never invoked; only an error is logged.
                if (bitmaps == null) {
                    Logger.error(TAG, "no album art from ", artUrl);
                } else {
                    callback.onAlbumArtLoaded(artUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap fetch(String artUrl) throws Exception {
        // The URL passes through HttpRequests.url before connecting, and the connection is closed
        // even when decoding throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequests.url(artUrl)).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap scale(Bitmap src, int maxWidth, int maxHeight) {
        // Uses the tighter of the two ratios so the aspect ratio is kept: 1600x960 into 128x128
        // gives min(0.08, 0.133) = 0.08 and a 128x76 icon.
        double factor = Math.min((double) maxWidth / src.getWidth(), (double) maxHeight / src.getHeight());
        // An image already inside the box is returned unscaled, so both entries may be the same
        // bitmap.
        if (factor >= 1) {
            return src;
        }
        // Each side is kept at least one pixel after truncation.
        return Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * factor)),
                Math.max(1, (int) (src.getHeight() * factor)), false);
    }

    public static abstract class AlbumArtCallback {
        public abstract void onAlbumArtLoaded(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
