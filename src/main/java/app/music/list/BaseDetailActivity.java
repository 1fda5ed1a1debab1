/*
 * Connects to MusicService through a MediaBrowserCompat for as long as the activity is started.
 * onConnected attaches the controller to the activity before the subclass hooks run, so the hooks
 * and onItemSelected can read it with getMediaController. onStop removes the controller callback
 * and disconnects, and the next onStart connects again.
 */
package app.music.list;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.music.util.Logger;

import com.caltato.cozyou.R;
import com.caltato.cozyou.music.MusicService;
import com.caltato.cozyou.music.ui.PlaybackControlsFragment;

/**
 * 带音乐播放的页面的基类：onStart 时连接 MusicService 的 MediaBrowser，连上后把会话的
 * MediaController 设给本页，通知布局中的播放控制条（id fragment_playback_controls），再调用子类的钩子。
 */
public abstract class BaseDetailActivity extends AppCompatActivity implements BaseListCallbacks {

    private static final String TAG = Logger.makeLogTag(BaseDetailActivity.class);

    private MediaBrowserCompat mediaBrowser;
    private PlaybackControlsFragment controlsFragment;

    /**
     * Every state or metadata change checks again whether the controls can be enabled.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            enableControlsIfLoaded();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            enableControlsIfLoaded();
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Logger.debug(TAG, "onConnected");
            try {
                MediaControllerCompat controller = new MediaControllerCompat(BaseDetailActivity.this,
                        mediaBrowser.getSessionToken());
                // Attaching the controller to the activity lets getMediaController(this) find it,
                // both here and in MediaIdCodec.isCurrentItem.
                MediaControllerCompat.setMediaController(BaseDetailActivity.this, controller);
                controller.registerCallback(controllerCallback);
                if (controlsFragment != null) {
                    controlsFragment.registerCallback();
                }
                enableControlsIfLoaded();
                onMediaConnected();
            } catch (Exception e) {
                // Any failure is only logged, and the subclass hooks do not run.
                Logger.error(TAG, "could not connect media controller", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per activity instance and reused across start and stop cycles.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), connectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on every start; a null result just means the calls on the controls are
        // skipped.
        controlsFragment = (PlaybackControlsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_playback_controls);
        // Connecting only when not already connected avoids a second connect call on a connected
        // browser.
        if (!mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller stays attached to the activity after stop; only the callback is removed.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    /** 会话里已有曲目时，控制条可以点击播放/暂停 */
    private void enableControlsIfLoaded() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // The controls are enabled only once the session has metadata; with no track they stay as
        // they were.
        if (controlsFragment != null && controller != null && controller.getMetadata() != null) {
            controlsFragment.enableClicks();
        }
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    public PlaybackControlsFragment getControlsFragment() {
        return controlsFragment;
    }

    public PlaybackControlsFragment getPlaybackControlsFragment() {
        return controlsFragment;
    }

    /** 连上音乐服务后调用：页面需要音频列表时订阅它（onMediaReady），然后刷新列表 */
    public void onMediaConnected() {
        // By default isMediaEnabled follows shouldShowPlayback, which returns false, so the base
        // class only calls refreshList.
        if (isMediaEnabled()) {
            onMediaReady();
        }
        refreshList();
    }

    /** 本页是否在连上后订阅自己的音频列表 */
    public boolean isMediaEnabled() {
        return shouldShowPlayback();
    }

    public boolean shouldShowPlayback() {
        return false;
    }

    public void onMediaReady() {
        connectPlayback();
    }

    /** 子类在这里订阅本页的音频列表 */
    public void connectPlayback() {
    }

    /** 子类在这里重新加载列表 Fragment */
    @Override
    public void refreshList() {
    }

    @Override
    public void onItemSelected(MediaBrowserCompat.MediaItem mediaItem) {
        // Browsable items are ignored; playing needs the controller that onConnected set.
        if (mediaItem.isPlayable()) {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromMediaId(mediaItem.getMediaId(), null);
        }
    }

    @Override
    public void showMessage(CharSequence title) {
        // A null title falls back to the app name.
        setTitle(title == null ? getString(R.string.app_name) : title);
    }

    /** 列表 Fragment 的点击回调（LatestCallbacks、CollectCallbacks） */
    public void onMediaItemClicked(MediaBrowserCompat.MediaItem item) {
        onItemSelected(item);
    }

    public void updateTitle(CharSequence title) {
        showMessage(title);
    }
}
