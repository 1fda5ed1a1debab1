/*
 * Shows play/pause controls for one track and keeps them in step with the activity's
 * MediaControllerCompat. The host sets mediaId and expectedMediaId and calls enableClicks before
 * taps take effect. onStart registers controllerCallback2 through registerCallback, which first
 * replays the controller's current metadata and state, and onStop unregisters it. Metadata and
 * playback-state updates both set the playing flag and the button icon, and a metadata change to a
 * track other than expectedMediaId pauses playback. Title, artist and album art change only when
 * the host calls showTitleAndArtist and updateAlbumArt.
 */
package com.caltato.cozyou.music.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.music.AlbumArtCache;
import app.music.util.Logger;

import com.caltato.cozyou.R;

/**
 * Playback controls showing title, artist and album art of a single track.
 */
public class DetailPlaybackControlsFragment extends
    PlaybackControlsFragment {

  private static final String TAG = Logger.makeLogTag(DetailPlaybackControlsFragment.class);

  private ImageView playPauseButton2;
  private TextView titleView2;
  private TextView artistView2;
  private ImageView albumArtView2;
  private String mediaId;
  private String expectedMediaId;
  private String subtitle;
  private final MediaControllerCompat.Callback controllerCallback2 =
      new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
          if (metadata == null) {
            return;
          }
          updateMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
          updatePlaybackState(state);
        }
      };
  /**
   * True while the button shows the play icon and false while it shows pause; it starts true, so
   * the first enabled click starts playback.
   */
  public boolean playing = true;
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clicks on the button or anywhere on rootView do nothing until enableClicks has been
      // called.
      if (!clicksEnabled)
        return;
      // With playing true the click asks the session to play mediaId through playFromMediaId
      // rather than a plain play, then switches to the pause icon; otherwise it pauses and
      // restores the play icon.
      if(playing) {
        MediaControllerCompat.getMediaController (getActivity ()).getTransportControls ()
            .playFromMediaId (mediaId, null);
        playing = false;
        playPauseButton2.setImageDrawable (
            ContextCompat.getDrawable (getActivity (), R.drawable.music_pause));
      } else {
        MediaControllerCompat.getMediaController (getActivity ()).getTransportControls ().pause ();
        playing = true;
        playPauseButton2.setImageDrawable (
            ContextCompat.getDrawable (getActivity (), R.drawable.music_play));
      }
    }
  };
  private boolean clicksEnabled = false;

  // Callback for use MediaMetadata change on Playback Controls
  private void updateMetadata(MediaMetadataCompat metadata) {
    if (getActivity() == null) {
      return;
    }

    if (metadata == null) {
      return;
    }
    // If the session moves to a track other than the one this fragment was set up for, playback is
    // paused and the button reset to play; a null expectedMediaId skips this check.
    if (expectedMediaId != null &&
        !expectedMediaId.equals(metadata.getString (MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
      MediaControllerCompat.getMediaController (getActivity ()).getTransportControls ().pause ();
      playing = true;
      playPauseButton2.setImageDrawable (
          ContextCompat.getDrawable (getActivity (), R.drawable.music_play));
    }

  }

  // Callback for use PlaybackState change on Playback Controls
  public void updatePlaybackState(PlaybackStateCompat state) {
    Logger.debug (TAG, "onPlaybackStateChanged ", state);
    if (getActivity() == null) {
      Logger.warn (TAG,
          "onPlaybackStateChanged called when getActivity null,"
              + "this should not happen if the callback was properly unregistered. Ignoring.");
      return;
    }
    if (state == null) {
      return;
    }
    boolean enablePlay = false;
    // NONE, STOPPED and PAUSED show the play icon; every other state, ERROR included, leaves
    // enablePlay false and shows pause, and ERROR also shows its message in a toast.
    switch (state.getState()) {
      case PlaybackStateCompat.STATE_NONE:
      case PlaybackStateCompat.STATE_STOPPED:
      case PlaybackStateCompat.STATE_PAUSED:
        enablePlay = true;
        break;
      case PlaybackStateCompat.STATE_ERROR:
        Logger.error (TAG, "error playbackstate: ", state.getErrorMessage());
        Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
        break;
    }

    MediaControllerCompat controller = MediaControllerCompat.getMediaController (getActivity ());
    // Even in an active state the play icon is shown when the controller's current track differs
    // from expectedMediaId, e.g. expectedMediaId "a" while the session plays "b"; this needs a
    // controller with metadata and both ids set.
    if ((controller != null) && (controller.getMetadata () != null) && (mediaId != null) && !enablePlay &&
        (expectedMediaId != null) &&
        !expectedMediaId.equals(
            controller.getMetadata ().getString (MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
      enablePlay = true;
    }

    if (enablePlay) {
      playing = true;
      playPauseButton2.setImageDrawable (
          ContextCompat.getDrawable (getActivity (), R.drawable.music_play));
    } else {
      playing = false;
      playPauseButton2.setImageDrawable(
          ContextCompat.getDrawable (getActivity (), R.drawable.music_pause));
    }
  }

  public void enableClicks() {
    clicksEnabled = true;
  }

  @Override
  public void registerCallback() {
    // Applying the controller's current metadata and state before registering brings the button up
    // to date without waiting for the next change.
    MediaControllerCompat controller = MediaControllerCompat.getMediaController (getActivity ());
    Logger.debug (TAG, "onConnected, mediaController==null? ", controller == null);
    if (controller != null) {
      updateMetadata(controller.getMetadata());
      updatePlaybackState (controller.getPlaybackState ());
      controller.registerCallback (controllerCallback2);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate (R.layout.fragment_detail_playback_controls, container,
          false);

    playPauseButton2 = (ImageView) rootView.findViewById(R.id.play_pause);
    playPauseButton2.setEnabled(true);
    playPauseButton2.setOnClickListener(clickListener);

    titleView2 = (TextView) rootView.findViewById(R.id.title);
    artistView2 = (TextView) rootView.findViewById(R.id.artist);
    albumArtView2 = (ImageView) rootView.findViewById(R.id.album_art);
    // The whole row uses the same listener as the button, so a tap anywhere toggles playback.
    rootView.setOnClickListener(clickListener);
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart ();
    Logger.debug (TAG, "fragment.onStart");
    if (MediaControllerCompat.getMediaController (getActivity ()) != null) {
      registerCallback();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.debug (TAG, "fragment.onStop");
    MediaControllerCompat controller = MediaControllerCompat.getMediaController (getActivity ());
    if (controller != null) {
      controller.unregisterCallback (controllerCallback2);
    }
  }

  public void updateAlbumArt(MediaBrowserCompat.MediaItem track, String albumUri) {
    MediaDescriptionCompat description = track.getDescription ();
    Bitmap art = description.getIconBitmap ();
    AlbumArtCache cache = AlbumArtCache.getInstance ();
    // The description's icon bitmap is used first, then the cached bitmap for albumUri; only when
    // both are null does an asynchronous load start.
    if (art == null) {
      art = cache.getBitmap (albumUri);
    }
    if (art != null) {
      albumArtView2.setImageBitmap (art);
    } else {
      cache.load(albumUri, new AlbumArtCache.AlbumArtCallback() {
        @Override
        public void onAlbumArtLoaded(String uri, Bitmap albumArt, Bitmap icon) {
          if (icon != null) {
            Logger.debug (TAG, "album art icon of w=", icon.getWidth(),
                " h=", icon.getHeight());
            // The load can finish after the fragment is detached, so the view is touched only
            // while it is added; only the icon bitmap is shown, not the full albumArt.
            if (isAdded ()) {
              albumArtView2.setImageBitmap (icon);
            }
          }
        }
      });
    }
  }

  public void setMediaId(String mediaId) {
    this.mediaId = mediaId;
  }

  public void setExpectedMediaId(String expectedMediaId) {
    this.expectedMediaId = expectedMediaId;
  }

  /**
   * Views are assigned in onCreateView, so this must be called only after the view exists.
   */
  public void showTitleAndArtist (String title, String artist) {
    titleView2.setText(title);
    artistView2.setText(artist);
    titleView2.setVisibility (View.VISIBLE);
    artistView2.setVisibility (View.VISIBLE);
  }

}
