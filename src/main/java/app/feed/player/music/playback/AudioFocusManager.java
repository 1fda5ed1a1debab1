/*
 * Plays one queue item at a time with a single MediaPlayer and keeps playback in step with system
 * audio focus. play requests focus, finds the item's source through the music provider and
 * prepares the player asynchronously. onPrepared, focus changes and resuming the same paused item
 * all go through configurePlayerState, which starts, seeks, ducks or pauses according to the focus
 * held and the playOnFocusGain flag. Every state change is reported to the Callback as a
 * PlaybackStateCompat value, and stop gives up focus and releases the player.
 */
package app.feed.player.music.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import app.common.HttpRequests;
import app.music.provider.MusicProvider;
import app.music.provider.MusicSource;
import app.music.util.Logger;
import app.music.util.MediaIdCodec;

/**
 * 本地播放：用 Android 的 MediaPlayer 播放曲目的 mp3 地址，并按音频焦点暂停、压低音量或恢复。
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = Logger.makeLogTag(AudioFocusManager.class);

    // 失去焦点但允许压低音量时的音量
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    /**
     * Internal focus levels, separate from AudioManager's codes; onAudioFocusChange maps every
     * system change onto one of these three.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    private final Context context;
    private final MusicProvider musicProvider;
    private final AudioManager audioManager;
    /**
     * Holds a PlaybackStateCompat STATE_* value; it starts at NONE, and this is the value every
     * callback notification reports.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    // 拿到焦点后是否开始播放
    private boolean playOnFocusGain;
    private Callback callback;
    /**
     * Last known position in ms, kept across pause, stop and seeks without a player; it is the
     * fallback when no player exists.
     */
    private volatile int currentPosition;
    /**
     * Lets play tell a resume of the same item apart from a new item.
     */
    private volatile String currentMediaId;
    /**
     * Starts without focus, so the first play always asks for it.
     */
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private MediaPlayer mediaPlayer;

    public interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }

    public AudioFocusManager(Context context, MusicProvider musicProvider) {
        this.context = context.getApplicationContext();
        this.musicProvider = musicProvider;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        // Also counts as playing while focus or preparation is still pending, because
        // playOnFocusGain is set then.
        return playOnFocusGain || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public int getCurrentStreamPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : currentPosition;
    }

    public void stop(boolean notifyListeners) {
        // State is set before listeners are notified so they see STOPPED.
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
        // The position must be read before releaseMediaPlayer clears the player; otherwise only
        // the older cached value would remain.
        currentPosition = getCurrentStreamPosition();
        giveUpAudioFocus();
        releaseMediaPlayer();
    }

    /** 播放队列中的一项；暂停中的同一首从原位置继续，否则重新加载 */
    public void play(MediaSessionCompat.QueueItem item) {
        // Set before focus is requested so that configurePlayerState, reached from onPrepared or a
        // focus gain, knows it should start playback.
        playOnFocusGain = true;
        tryToGetAudioFocus();
        String mediaId = item.getDescription().getMediaId();
        // TextUtils.equals treats two nulls as equal, so a null id on the first play does not
        // count as a change.
        boolean mediaHasChanged = !TextUtils.equals(mediaId, currentMediaId);
        if (mediaHasChanged) {
            currentPosition = 0;
            currentMediaId = mediaId;
        }
        // A paused player on the same item resumes in place without reloading the source.
        if (state == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && mediaPlayer != null) {
            configurePlayerState();
            return;
        }
        state = PlaybackStateCompat.STATE_STOPPED;
        // The track is looked up by the id that MediaIdCodec extracts from the media id; an
        // unknown track leaves source null.
        MediaMetadataCompat track = musicProvider.getTrack(MediaIdCodec.extractTrackId(mediaId));
        String source = track == null ? null : track.getString(MusicSource.SOURCE_KEY);
        try {
            // Reuses an existing player after a reset, so the listeners set at creation stay
            // attached.
            createMediaPlayerIfNeeded();
            state = PlaybackStateCompat.STATE_BUFFERING;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The source goes through HttpRequests.url, so the server override also applies to
            // audio addresses.
            mediaPlayer.setDataSource(HttpRequests.url(source));
            // 异步准备，准备好后 onPrepared 开始播放
            mediaPlayer.prepareAsync();
            if (callback != null) {
                callback.onPlaybackStatusChanged(state);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Exception playing song ", source, ex);
            state = PlaybackStateCompat.STATE_ERROR;
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    public void pause() {
        // Only a player that is actually playing gets paused, and its position is saved so a later
        // resume can seek back; otherwise only the state changes.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentPosition = mediaPlayer.getCurrentPosition();
            }
        }
        // Cleared so that a later focus gain does not restart playback that was paused on request.
        playOnFocusGain = false;
        state = PlaybackStateCompat.STATE_PAUSED;
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    public void seekTo(int position) {
        // Without a player the position is only stored; when the same item is prepared again,
        // configurePlayerState sees it differs from 0 and seeks there before starting.
        if (mediaPlayer == null) {
            currentPosition = position;
            return;
        }
        // BUFFERING makes onSeekComplete restart playback; a player that is not playing keeps its
        // state after the seek.
        if (mediaPlayer.isPlaying()) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        }
        mediaPlayer.seekTo(position);
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    private void tryToGetAudioFocus() {
        if (audioFocus != AUDIO_FOCUSED) {
            // Asks for full focus on the music stream; if denied, audioFocus is left as it was,
            // and configurePlayerState then returns without starting the player while
            // playOnFocusGain stays set.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void giveUpAudioFocus() {
        // audioFocus is reset only when the system confirms the abandon.
        if (audioFocus == AUDIO_FOCUSED
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /** 按音频焦点开始、暂停或压低音量 */
    private void configurePlayerState() {
        if (audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // 没有焦点也不能压低音量：暂停
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                // pause() clears playOnFocusGain, so the flag is saved and restored; this lets a
                // transient loss, which sets the flag, still resume on regain.
                boolean resumeOnGain = playOnFocusGain;
                pause();
                playOnFocusGain = resumeOnGain;
            }
            return;
        }
        // With ducking focus the player plays at 0.2 volume, with full focus at 1.0, and both
        // channels get the same value.
        mediaPlayer.setVolume(audioFocus == AUDIO_NO_FOCUS_CAN_DUCK ? VOLUME_DUCK : VOLUME_NORMAL,
                audioFocus == AUDIO_NO_FOCUS_CAN_DUCK ? VOLUME_DUCK : VOLUME_NORMAL);
        if (playOnFocusGain) {
            if (!mediaPlayer.isPlaying()) {
                // If the player is already at the saved position it starts at once; otherwise it
                // seeks and onSeekComplete starts it, e.g. a new player at 0 with 30000 ms saved
                // takes the seek branch.
                if (currentPosition == mediaPlayer.getCurrentPosition()) {
                    mediaPlayer.start();
                    state = PlaybackStateCompat.STATE_PLAYING;
                } else {
                    mediaPlayer.seekTo(currentPosition);
                    state = PlaybackStateCompat.STATE_BUFFERING;
                }
            }
            // Cleared once acted on, so later focus changes alone do not restart playback.
            playOnFocusGain = false;
        }
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain restores full focus, a ducking loss allows lowered volume, and every other loss
        // means no focus.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = AUDIO_NO_FOCUS_CAN_DUCK;
        } else {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
            // 暂时失去焦点时，重新拿到焦点后继续播放
            if (state == PlaybackStateCompat.STATE_PLAYING && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                playOnFocusGain = true;
            }
        }
        // Before the first play there is no player, so only the focus level is recorded.
        if (mediaPlayer != null) {
            configurePlayerState();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // The position is refreshed from the player, so later resumes and stops use the place
        // where the seek landed.
        currentPosition = player.getCurrentPosition();
        // Only a seek made while playing or resuming, marked by BUFFERING, restarts playback.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            mediaPlayer.start();
            state = PlaybackStateCompat.STATE_PLAYING;
        }
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The state is left unchanged on completion; the event is only forwarded.
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The prepared player is started, ducked or kept silent according to the focus held at
        // this point.
        configurePlayerState();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.error(TAG, "Media player error: what=" + what + ", extra=" + extra);
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
            callback.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void createMediaPlayerIfNeeded() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // 播放时保持 CPU 运行
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // This object itself listens for preparation, completion, errors and finished seeks.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } else {
            // reset returns an existing player to the idle state, so setDataSource can be called
            // again.
            mediaPlayer.reset();
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field makes the next play create a new player.
            mediaPlayer = null;
        }
    }
}
