/*
 * Turns media-session commands into queue moves and player calls, and reports each outcome as a
 * playback state. The session drives the inner MediaSessionCallback, which asks
 * QueueMetadataUpdater to pick or move the current item and then calls handlePlayRequest,
 * handlePauseRequest or handleStopRequest. The player reports back through the
 * AudioFocusManager.Callback methods, and updatePlaybackState turns every report into a fresh
 * PlaybackStateCompat for the listener. The queue position lives only in the queue object; this
 * class keeps no playback state of its own.
 */
package app.feed.player.music.playback;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.music.provider.MusicProvider;
import app.music.util.Logger;

import com.caltato.cozyou.R;

/**
 * 播放控制：把会话收到的播放、暂停、停止、上一首、下一首交给队列和本地播放器，
 * 并把播放状态报给 MusicService（PlaybackListener）。
 */
public class PlaybackManager implements AudioFocusManager.Callback {

    private static final String TAG = Logger.makeLogTag(PlaybackManager.class);

    private final QueueMetadataUpdater queueManager;
    private final Resources resources;
    private final AudioFocusManager playback;
    private final PlaybackListener serviceCallback;
    private final MediaSessionCallback mediaSessionCallback;

    public PlaybackManager(PlaybackListener serviceCallback, Resources resources, MusicProvider musicProvider,
            QueueMetadataUpdater queueManager, AudioFocusManager playback) {
        this.serviceCallback = serviceCallback;
        this.resources = resources;
        this.queueManager = queueManager;
        this.playback = playback;
        this.mediaSessionCallback = new MediaSessionCallback();
        // Routes the player's completion, status and error reports back into this object.
        playback.setCallback(this);
    }

    public AudioFocusManager getPlayback() {
        return playback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mediaSessionCallback;
    }

    /** 播放队列的当前曲目 */
    public void handlePlayRequest() {
        // Does nothing when the queue has no current item, for example when it is empty; the
        // listener hears of the start before the player is asked to play.
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentMusic();
        Logger.debug(TAG, "handlePlayRequest: state=", playback.getState(), " music=", currentMusic);
        if (currentMusic != null) {
            serviceCallback.onPlaybackStarted();
            playback.play(currentMusic);
        }
    }

    public void handlePauseRequest() {
        // Acts only while playing, so a second pause sends no second callback.
        if (playback.isPlaying()) {
            playback.pause();
            serviceCallback.onPlaybackPaused();
        }
    }

    /** 停止播放；withError 不为 null 时状态报为错误 */
    public void handleStopRequest(String withError) {
        Logger.debug(TAG, "handleStopRequest: state=", playback.getState(), " error=", withError);
        playback.stop(true);
        serviceCallback.onPlaybackPaused();
        // The state is pushed even when nothing was playing, so an error given here always reaches
        // the session.
        updatePlaybackState(withError);
    }

    /** 按播放器的状态（或给出的错误）构造播放状态并报给会话 */
    public void updatePlaybackState(String error) {
        // The position is read first and stamped with elapsedRealtime, so controllers can advance
        // it at speed 1.0 between reports.
        long position = playback.getCurrentStreamPosition();
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());
        int state = playback.getState();
        // An error overrides whatever the player reports; for example, a paused player plus an
        // error message yields STATE_ERROR at the paused position.
        if (error != null) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentMusic();
        if (currentMusic != null) {
            stateBuilder.setActiveQueueItemId(currentMusic.getQueueId());
        }
        serviceCallback.onPlaybackStateChanged(stateBuilder.build());
        // The notification is refreshed only for playing and paused; stopped, error and other
        // states leave it as it is.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            serviceCallback.onNotificationUpdate();
        }
    }

    private long getAvailableActions() {
        // The basic actions are always offered; only the choice between PAUSE and PLAY follows the
        // player, so a playing player adds ACTION_PAUSE.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_STOP;
        if (playback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        return actions;
    }

    @Override
    public void onCompletion() {
        // 一首放完：接着放队列的下一首
        if (queueManager.skipQueuePosition(1)) {
            handlePlayRequest();
            queueManager.updateMetadata();
        } else {
            handleStopRequest(null);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    private void skip(int amount) {
        // A false result means the queue is empty; the stop then carries the cannot-skip message,
        // so the session shows an error state.
        if (queueManager.skipQueuePosition(amount)) {
            handlePlayRequest();
            queueManager.updateMetadata();
        } else {
            handleStopRequest(resources.getString(R.string.error_cannot_skip));
        }
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // With nothing selected, a random queue of all loaded tracks is built first so that
            // play has something to start.
            if (queueManager.getCurrentMusic() == null) {
                queueManager.setRandomQueue();
            }
            handlePlayRequest();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // Only moves the position and republishes metadata; no play request is made from here.
            queueManager.setCurrentQueueItem(queueId);
            queueManager.updateMetadata();
        }

        @Override
        public void onSeekTo(long position) {
            // The long position is narrowed to int for the player.
            playback.seekTo((int) position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Logger.debug(TAG, "playFromMediaId mediaId:", mediaId);
            // Rebuilds or repositions the queue from the id before playing, so handlePlayRequest
            // picks up the chosen track.
            queueManager.setQueueFromMusic(mediaId);
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            // Going back from the first track stays on it, because negative indexes clamp to 0.
            skip(-1);
        }
    }

    /**
     * Receives every outward effect of this class: start and pause hints, each new state, and
     * notification refreshes.
     */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onNotificationUpdate();

        void onPlaybackPaused();

        void onPlaybackStateChanged(PlaybackStateCompat newState);
    }
}
