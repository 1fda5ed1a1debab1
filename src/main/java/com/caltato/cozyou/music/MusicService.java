package com.caltato.cozyou.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import app.feed.player.music.CallerAllowlist;
import app.music.provider.MusicProvider;
import app.feed.player.music.playback.AudioFocusManager;
import app.feed.player.music.playback.PlaybackManager;
import app.feed.player.music.playback.QueueMetadataUpdater;
import app.music.util.Logger;

import androidx.mediarouter.media.MediaRouter;

import com.caltato.cozyou.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Browser service that owns the media session and receives playback events from PlaybackManager.
 * After STOP_DELAY_MS it stops itself unless something is playing.
 */
public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackListener {

  private static final String TAG = Logger.makeLogTag(MusicService.class);
  public static final String EXTRA_CONNECTED_CAST = "com.caltato.cozyou.music.CAST_NAME";
  // The action of the incoming Intent indicating that it contains a command
  // to be executed (see {@link #onStartCommand})
  public static final String ACTION_CMD = "com.caltato.cozyou.music.ACTION_CMD";
  // The key in the extras of the incoming Intent indicating the command that
  // should be executed (see {@link #onStartCommand})
  public static final String CMD_NAME = "CMD_NAME";
  // A value of a CMD_NAME key in the extras of the incoming Intent that
  // indicates that the music playback should be paused (see {@link #onStartCommand})
  public static final String CMD_PAUSE = "CMD_PAUSE";
  public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";
  // Delay stopSelf by using a handler.
  private static final int STOP_DELAY_MS = 30000;

  private MediaSessionCompat mediaSession;
  private MediaRouter castContext;
  private MusicProvider musicSource;
  private PlaybackManager playbackManager;
  private MediaNotificationManager notificationManager;
  private Bundle pendingExtras;
  private CallerAllowlist callerValidator;

  /**
   * The handler holds the service only weakly, so a pending stop message does not keep a destroyed
   * service reachable. onDestroy also clears its queue.
   */
  private final DelayedStopHandler delayedStopHandler = new DelayedStopHandler(this);

  @Override
  public void onCreate() {
    super.onCreate();
    musicSource = new MusicProvider();

    callerValidator = new CallerAllowlist(this);

    // These callbacks use mediaSession and playbackManager, which are assigned further down in
    // onCreate, so they must not fire before onCreate finishes.
    QueueMetadataUpdater queueMetadataUpdater =
        new QueueMetadataUpdater(musicSource, getResources(), new QueueMetadataUpdater.QueueUpdaterListener() {

          @Override
          public void onMetadataChanged(MediaMetadataCompat metadata) {
            mediaSession.setMetadata(metadata);
          }

          @Override
          public void onMetadataError() {
            playbackManager.updatePlaybackState(getString(R.string.error_no_metadata));
          }

          @Override
          public void onQueueIndexUpdated(int queueIndex) {
            playbackManager.handlePlayRequest();
          }

          @Override
          public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue) {
            mediaSession.setQueue(newQueue);
            mediaSession.setQueueTitle(title);
          }
        });

    AudioFocusManager audioFocusManager = new AudioFocusManager(this, musicSource);
    playbackManager = new PlaybackManager(this, getResources(), musicSource, queueMetadataUpdater,
        audioFocusManager);
    mediaSession = new MediaSessionCompat(this, "MusicService");
    setSessionToken(mediaSession.getSessionToken());
    // Transport controls and media buttons from every client are routed into PlaybackManager
    // through this callback.
    mediaSession.setCallback(playbackManager.getMediaSessionCallback());
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    // A null error message publishes an initial state, so the session has a state before any
    // client connects.
    playbackManager.updatePlaybackState(null);

    // Failure ends service creation here, because onNotificationUpdate and onDestroy dereference
    // notificationManager without checks.
    try {
      notificationManager = new MediaNotificationManager(this);
    } catch (RemoteException e) {
      throw new IllegalStateException("Could not create a MediaNotificationManager", e);
    }

    castContext = MediaRouter.getInstance(getApplicationContext());
  }

  @Override
  public void onDestroy() {
    Logger.debug(TAG, "onDestroy");
    // Playback stops first and the session is released last, because the stop request may still
    // push state into the session.
    playbackManager.handleStopRequest(null);
    notificationManager.stopNotification();
    // Without this, a pending stop message could call stopSelf on a service that is already
    // destroyed.
    delayedStopHandler.removeCallbacksAndMessages(null);
    mediaSession.release();
  }

  @Override
  public int onStartCommand(Intent startIntent, int flags, int startId) {
    // A null intent arrives when the system restarts the sticky service; the stop timer is still
    // re-armed below.
    if (startIntent != null) {
      String action = startIntent.getAction();
      String command = startIntent.getStringExtra(CMD_NAME);
      if (ACTION_CMD.equals(action)) {
        // Only CMD_PAUSE is acted on; other commands sent with ACTION_CMD are ignored.
        if (CMD_PAUSE.equals(command)) {
          playbackManager.handlePauseRequest();
        }
      } else {
        // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
      }
    }
    // Reset the delay handler to enqueue a message to stop the service if
    // nothing is playing.
    delayedStopHandler.removeCallbacksAndMessages(null);
    // Only one stop message is ever queued, so each start moves the deadline to 30000 ms from now.
    // The handler checks for playback only when the message fires.
    delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // The service stops when the task is removed, even during playback.
    stopSelf();
  }

  /**
   * Returns the browser root; callers that fail validation get an empty root.
   *
   * @param clientPackageName 调用getRoot的客户端
   * @param clientUid 调用getRoot的客户端
   * @param rootHints 从要连接到此服务的客户端
   */
  @Override
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
      Bundle rootHints) {

    Logger.debug(TAG,
        "OnGetRoot: clientPackageName=" + clientPackageName, "; clientUid=" + clientUid + " ; rootHints=", rootHints);
    // Verify that the specified package is allowed to discover our content.
    if (!callerValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
      Logger.info(TAG,
          "OnGetRoot: Browsing NOT ALLOWED for unknown caller. Returning empty browser root so all apps"
              + " can use MediaController." + clientPackageName);
      return new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
    }

    return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null);
  }

  /**
   * Sends the browsable children of the given parent media id.
   *
   * @param parentMediaId 父媒体id
   * @param result 父媒体id的结果
   */
  @Override
  public void onLoadChildren(@NonNull String parentMediaId,
      @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

    // detach lets the result be sent later from the async callback; each branch below sends
    // exactly once.
    result.detach();

    // Remote ids are loaded first, then their children are sent
    if (parentMediaId.startsWith("http")) {
      musicSource.retrieveAsyncFor(parentMediaId, new MusicProvider.ReadyCallback() {
        @Override
        public void onReady(boolean success) {
          result.sendResult(musicSource.getBrowseItems(parentMediaId, getResources()));
        }
      });

    } else {

      result.sendResult(musicSource.getBrowseItems(parentMediaId, getResources()));
    }
  }

  @Override
  public void onNotificationUpdate() {
    notificationManager.startNotification();
  }

  /**
   * Callback method called from PlaybackManager whenever the music stops playing.
   */
  @Override
  public void onPlaybackPaused() {
    mediaSession.setActive(false);

    // Reset the delayed stop handler, so the service stops after STOP_DELAY_MS.
    delayedStopHandler.removeCallbacksAndMessages(null);
    // After this pause the service is stopped STOP_DELAY_MS later unless playback has resumed by
    // then.
    delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
    // true also removes the notification.
    stopForeground(true);
  }

  @Override
  public void onPlaybackStateChanged(PlaybackStateCompat newState) {
    mediaSession.setPlaybackState(newState);
  }

  /**
   * Callback method called from PlaybackManager whenever the music starts playing.
   */
  @Override
  public void onPlaybackStarted() {
    mediaSession.setActive(true);
    // The service needs to continue running even after the bound client (usually a MediaController)
    // disconnects, otherwise the music playback will stop. Calling startService(Intent) will keep
    // the service running until it is explicitly killed (i.e., through Context.stopService(Intent)
    delayedStopHandler.removeCallbacksAndMessages(null);
    startService(new Intent(getApplicationContext(), MusicService.class));
  }

  // A simple handler that stops the service if playback is not active (playing)
  private static class DelayedStopHandler extends Handler {

    private final WeakReference<MusicService> serviceRef;

    private DelayedStopHandler(MusicService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      MusicService service = serviceRef.get();
      // If the service is gone or there is no playback object, the message is dropped and nothing
      // is stopped.
      if (service != null && service.playbackManager.getPlayback() != null) {
        if (service.playbackManager.getPlayback().isPlaying()) {
          Logger.debug(TAG, "Ignoring delayed stop since the media player is in use.");
          return;
        }
        Logger.debug(TAG, "Stopping service with delay handler.");
        service.stopSelf();
      }
    }
  }
}
