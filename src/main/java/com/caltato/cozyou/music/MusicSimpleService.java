package com.caltato.cozyou.music;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.caltato.cozyou.cache.ArticleCache;
import com.caltato.cozyou.multimedia.model.MultiMediaArticle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service that plays one audio stream with a MediaPlayer and reports progress
 * through a MediaSessionCompat. onCreate builds the session, the player and the first NONE state,
 * so it has to run before any session callback. Playback follows one path. onPlayFromMediaId reads
 * the media id as an int, looks that article up in ArticleCache, loads its mp3 URL and publishes
 * CONNECTING. The prepared listener then starts the player and publishes PLAYING, pause and play
 * switch between PAUSED and PLAYING, and completion publishes NONE and resets the player. The
 * playbackState field is the only record of the current state, and every transition checks it.
 */
public class MusicSimpleService extends MediaBrowserServiceCompat {

    private static final String ROOT_ID = "__SIMPLE_ROOT__";
    private static final String TAG = MusicSimpleService.class.getSimpleName();

    /**
     * Custom action: add to recent
     */
    public static final String ACTION_ADD_RECENT = "MUSIC_ACTION_ADD_RECENT";

    private MediaPlayer mediaPlayer;
    /**
     * Every state built here uses position 0 and speed 1, so it reports no real playback position.
     */
    private PlaybackStateCompat playbackState;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        // Always resets the player first, so a failed or skipped load still leaves it idle.
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.e(MusicSimpleService.TAG, "===> onPlayFromMediaId: " + mediaId);
            try {
                mediaPlayer.reset();
                int currentState = playbackState.getState();
                // Loads only from NONE, PAUSED or PLAYING; in CONNECTING the call does nothing
                // after the reset.
                if (currentState == PlaybackStateCompat.STATE_NONE
                        || currentState == PlaybackStateCompat.STATE_PAUSED
                        || currentState == PlaybackStateCompat.STATE_PLAYING) {
                    // A non-numeric id throws NumberFormatException, which the catch below logs,
                    // leaving the published state unchanged.
                    MultiMediaArticle article = ArticleCache.INSTANCE.getArticle(Integer.parseInt(mediaId));
                    // With no cached article the player stays reset and the published state is not
                    // updated.
                    if (article != null) {
                        mediaPlayer.setDataSource(MusicSimpleService.this, Uri.parse(article.getMp3_url()));
                        // prepare() blocks until the source is ready; the prepared listener is
                        // what starts playback and publishes PLAYING.
                        mediaPlayer.prepare();
                        playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_CONNECTING, 0L, 1).build();
                        mediaSession.setPlaybackState(playbackState);
                    }
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Resumes only from PAUSED; in any other state the call is ignored.
        @Override
        public void onPlay() {
            Log.e(MusicSimpleService.TAG, "===> onPlay");
            int currentState = playbackState.getState();
            if (currentState == PlaybackStateCompat.STATE_PAUSED) {
                mediaPlayer.start();
                playbackState = new PlaybackStateCompat.
                        Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1).build();
                mediaSession.setPlaybackState(playbackState);
            }
        }

        @Override
        public void onPause() {
            Log.e(MusicSimpleService.TAG, "===> onPause");
            int currentState = playbackState.getState();
            //To pause, the state must be playing
            if (currentState == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                playbackState = new PlaybackStateCompat.
                        Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1).build();
                mediaSession.setPlaybackState(playbackState);
            }
        }
    };
    /**
     * Starts playback as soon as the player reports it is prepared, then publishes PLAYING.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();

            playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1).build();
            mediaSession.setPlaybackState(playbackState);
        }
    };
    /**
     * Publishes NONE before reset() so a later onPlayFromMediaId passes its state check and can
     * load a new track.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 1).build();
            mediaSession.setPlaybackState(playbackState);

            mediaPlayer.reset();
        }
    };

    /**
     * Items are flagged playable only, not browsable, so clients can't open them as folders.
     */
    private MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadata) {
        return new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Only ACTION_ADD_RECENT gets a reply, a bundle whose code is "success"; other actions return
     * without calling sendResult.
     */
    @Override
    public void onCustomAction(@NonNull String action, Bundle extras, @NonNull Result<Bundle> result) {
        if (ACTION_ADD_RECENT.equals(action)) {
            Bundle toResponse = new Bundle();
            toResponse.putString("code", "success");
            result.sendResult(toResponse);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The first state is NONE, which allows the first onPlayFromMediaId to load a track.
        playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 1).build();
        mediaSession = new MediaSessionCompat(this, "MusicSimpleService");
        mediaSession.setCallback(sessionCallback);
        mediaSession.setPlaybackState(playbackState);
        // Publishing the token lets connected browsers find this session and send it transport
        // controls.
        setSessionToken(mediaSession.getSessionToken());

        mediaPlayer = new MediaPlayer();
        // The listeners are set once here and reused across reset() calls.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * Releases the player and the session before the base class tears the service down.
     */
    @Override
    public void onDestroy() {
        mediaPlayer.release();
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Every client gets the same root with no extras, whatever its package or uid.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * Ignores parentId and returns a single hard-coded item whose media id is a URL string, not a
     * numeric article id.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() followed by sendResult in the same call still delivers the list at once.
        result.detach();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "http://music.163.com/song/media/outer/url?id=1407551413.mp3")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "圣诞歌").build();
        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(toMediaItem(metadata));
        result.sendResult(mediaItems);
    }
}
