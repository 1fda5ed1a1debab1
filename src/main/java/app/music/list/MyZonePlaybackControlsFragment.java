/*
 * Shows a compact now-playing bar whose title, artist, extra-info line and play/pause icon follow
 * the activity's media controller. registerCallback, run from onStart when a controller exists,
 * pushes the current metadata and state into the views and then subscribes controllerCallback4;
 * onStop unsubscribes it. Controller events pass through the static dispatch helpers into
 * updateMetadata and updatePlaybackState, and button presses pass through sendPlay and sendPause
 * to the transport controls. When the metadata genre is "test", the metadata is not shown and the
 * icon is not changed. The update methods use views assigned in onCreateView, so it must have run
 * first.
 */
package app.music.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;

import app.music.util.Logger;
import app.music.util.MediaIdCodec;

import com.caltato.cozyou.R;
import com.caltato.cozyou.music.ui.FullScreenPlayerActivity;
import com.caltato.cozyou.music.ui.MusicPlayerActivity;
import com.caltato.cozyou.music.ui.PlaybackControlsFragment;

/**
 * Playback controls showing the current title, artist and a play/pause button.
 */

public class MyZonePlaybackControlsFragment extends PlaybackControlsFragment{
	
	private static final String LOG_TAG = Logger.tagFor(MyZonePlaybackControlsFragment.class);
    private TextView extraInfoView3;
    private TextView artistView4;
    private TextView titleView4;
    private ImageView albumArtView4;
	private ImageButton playPauseButton4;
	/**
	 * Starts false, so play/pause presses are ignored until enableClicks is called.
	 */
	private boolean clicksEnabled = false;
	// 没有正在播放的曲目时，播放键播放这个分类（用户的 uid）的曲目
	private String genre;
	/**
	 * Written into the extra-info line on every playback state change; it stays 0 until
	 * setTrackCount is called.
	 */
	private int trackCount = 0;

	public static String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * Null metadata events are dropped before dispatch; playback state events are forwarded
	 * unchanged.
	 */
	private final MediaControllerCompat.Callback controllerCallback4 = new MediaControllerCompat.Callback() {
		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			if (metadata == null) {
				return;
			}

			dispatchMetadata(MyZonePlaybackControlsFragment.this, metadata);

		}

		@Override
		public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
			dispatchPlaybackState(MyZonePlaybackControlsFragment.this, state);

		}
	};
	private final View.OnClickListener playPauseClickListener3 = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!clicksEnabled) {
				return;
			}
			PlaybackStateCompat stateObj = MediaControllerCompat.getMediaController(
					getActivity()).getPlaybackState();
			// A missing state counts as NONE, so a press with no session state asks to play.
			final int state = stateObj == null ? PlaybackStateCompat.STATE_NONE
					: stateObj.getState();
			Logger.d(getLogTag(), "Button pressed, in state " + state);
			switch (view.getId()) {
			case R.id.play_pause:
				Logger.d(getLogTag(), "Play button pressed, in state " + state);
				// PAUSED, STOPPED and NONE request play. PLAYING, BUFFERING and CONNECTING request
				// pause. Any other state, such as ERROR, does nothing.
				if (state == PlaybackStateCompat.STATE_PAUSED
						|| state == PlaybackStateCompat.STATE_STOPPED
						|| state == PlaybackStateCompat.STATE_NONE) {
					sendPlay(MyZonePlaybackControlsFragment.this);
				} else if (state == PlaybackStateCompat.STATE_PLAYING
						|| state == PlaybackStateCompat.STATE_BUFFERING
						|| state == PlaybackStateCompat.STATE_CONNECTING) {
					sendPause(MyZonePlaybackControlsFragment.this);
				}
				break;
			}
		}
	};

	/**
	 * Leaves every view unchanged if the fragment is detached, the metadata is null, or its genre
	 * string is "test".
	 */
	private void updateMetadata(MediaMetadataCompat metadata) {
		if (getActivity() == null) {
			return;
		}
		if (metadata == null) {
			return;
		}
		
		if("test".equals(metadata.getString("android.media.metadata.GENRE"))){
			return;
		}
		
		// Builds a fixed label, then the getTitle() and getSubtitle() description fields separated by two spaces.
		// The artist view receives getSubtitle() alone.
		String title = "正在播放:  "+metadata.getDescription().getTitle() +"  "+ metadata.getDescription().getSubtitle();
		titleView4.setText(title);
		titleView4.setVisibility(View.VISIBLE);
		// Showing a track hides the extra-info line; setExtraInfo can show it again, while
		// updatePlaybackState only changes its text.
		extraInfoView3.setVisibility(View.GONE);
		artistView4.setText(metadata.getDescription().getSubtitle());// 歌手

	}

	private void updatePlaybackState(PlaybackStateCompat state) {
		Logger.d(LOG_TAG, "onPlaybackStateChanged ", state);
		if (getActivity() == null) {
			Logger.w(
					LOG_TAG,
					"onPlaybackStateChanged called when getActivity null,"
							+ "this should not happen if the callback was properly unregistered. Ignoring.");
			return;
		}
		if (state == null) {
			return;
		}
		// Only NONE, PAUSED and STOPPED show the play icon. ERROR also shows a toast with its
		// message and, like every other state, shows the pause icon.
		boolean enablePlay = false;
		switch (state.getState()) {
		case PlaybackStateCompat.STATE_NONE:
		case PlaybackStateCompat.STATE_PAUSED:
		case PlaybackStateCompat.STATE_STOPPED:
			enablePlay = true;
			break;
		case PlaybackStateCompat.STATE_ERROR:
			Logger.e(LOG_TAG, "error playbackstate: ", state.getErrorMessage());
			Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
			break;

		}
		// Runs before the "test" genre check, so the count text is refreshed even when the icon is
		// left as it was.
		extraInfoView3.setText("共收录"+trackCount+"收歌曲");
		
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
		 if(controller!=null && controller.getMetadata()!=null){
			 if("test".equals(controller.getMetadata().getString("android.media.metadata.GENRE"))){
				return;
			}
		 }

		if (enablePlay) {
			playPauseButton4
					.setImageDrawable(ContextCompat
							.getDrawable(getActivity(), R.drawable.music_play));
		} else {
			playPauseButton4
					.setImageDrawable(ContextCompat
							.getDrawable(getActivity(), R.drawable.music_pause));
		}
		
	}

	/**
	 * Asks the controller to pause. It is reached through sendPause, and does nothing without a
	 * controller.
	 */
	private void startPlayback() {
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
		 if(controller!=null){
			 controller.getTransportControls().pause();
		 }
	}

	/**
	 * Asks the controller to play and is reached through sendPlay. When a genre is set and no
	 * metadata is loaded, it starts that genre by a media id built from MEDIA_ID_MUSICS_BY_GENRE
	 * and the genre. Otherwise it calls play().
	 */
	private void pausePlayback() {
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
		 if(controller!=null){
			 if (genre != null && controller.getMetadata() == null) {
				 controller.getTransportControls().playFromMediaId(
						 MediaIdCodec.createMediaId(null, MediaIdCodec.MEDIA_ID_MUSICS_BY_GENRE, genre), null);
			 } else {
				 controller.getTransportControls().play();
			 }
		 }
	}

	/**
	 * Static entry points for the callback and the click listener; each forwards to the matching
	 * instance method.
	 */
	public static void dispatchPlaybackState(MyZonePlaybackControlsFragment controlsFragment,
			PlaybackStateCompat state) {
		controlsFragment.updatePlaybackState(state);
	}

	public static void dispatchMetadata(
			MyZonePlaybackControlsFragment controlsFragment,
			MediaMetadataCompat metadata) {
		controlsFragment.updateMetadata(metadata);
	}

	/**
	 * Request that the service should switch to the PLAYING state.
	 */
	public static void sendPlay(MyZonePlaybackControlsFragment controlsFragment) {
		controlsFragment.pausePlayback();
	}

	/**
	 * Request that the service should switch to the PAUSED state.
	 */
	public static void sendPause(MyZonePlaybackControlsFragment controlsFragment) {
		controlsFragment.startPlayback();
	}
	 
	@Override
	public void registerCallback() {
		MediaControllerCompat mediaController 
		= MediaControllerCompat.getMediaController(getActivity());
		Logger.d(LOG_TAG, "onConnected, mediaController==null? ", mediaController == null);
        if (mediaController != null) {
            // Reads the current metadata and state before subscribing, so the views match the
            // session at once instead of waiting for the next change.
            updateMetadata(mediaController.getMetadata());
            updatePlaybackState(mediaController.getPlaybackState());
            mediaController.registerCallback(controllerCallback4);
        }
	}

	 @Override
	 public void enableClicks() {
		 clicksEnabled = true;
	 }

	 /**
	  * Used only when play is pressed with no metadata loaded.
	  */
	 public void setGenre(String genre) {
		 this.genre = genre;
	 }

	 public void setTrackCount(int count) {
		 trackCount = count;
	 }

	 @Override
	 public void setExtraInfo(final String extraInfo) {
		 // A null value hides the line; any other value replaces its text and shows it.
		 if (extraInfo == null) {
			 extraInfoView3.setVisibility(View.GONE);
		 }
		 else {
			 extraInfoView3.setText(extraInfo);
			 extraInfoView3.setVisibility(View.VISIBLE);
		 }
	 }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View rootView = inflater.inflate(R.layout.fragment_myzone_playback_controls, container, false);
		 playPauseButton4 = (ImageButton) rootView.findViewById(R.id.play_pause);
		 playPauseButton4.setEnabled(true);
		 playPauseButton4.setOnClickListener(playPauseClickListener3);
		 titleView4 = (TextView) rootView.findViewById(R.id.title);
		 artistView4 = (TextView) rootView.findViewById(R.id.artist);
		 extraInfoView3 = (TextView) rootView.findViewById(R.id.extra_info);
		 albumArtView4 = (ImageView) rootView.findViewById(R.id.album_art);
		 //setOnclick for album
		 albumArtView4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
				}
			});
		 // Tapping anywhere else on the bar opens FullScreenPlayerActivity. The current
		 // description is added as an extra only when the controller has metadata.
		 rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), FullScreenPlayerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(
							getActivity()).getMetadata();
					 if (metadata != null) {
				            intent.putExtra(
				                "com.caltato.cozyou.music.CURRENT_MEDIA_DESCRIPTION",
				                metadata.getDescription());
					 }
		            startActivity(intent);
				}
			});
		 return rootView;
		 
	 }
	 
	 @Override
	    public void onStart() {
		 super.onStart();
	        Logger.d(LOG_TAG, "fragment.onStart");
	        // Without a controller at this point, nothing is subscribed and the views are not
	        // refreshed here.
	        if (MediaControllerCompat.getMediaController(getActivity()) != null) {
	        	
	        	registerCallback();
	        }
	    }

	    @Override
	    public void onStop() {
	        super.onStop();
	        Logger.d(LOG_TAG, "fragment.onStop");
	        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
	        if (controller != null) {
	            // Pairs with the subscription made through onStart, so no callbacks reach the
	            // views after the fragment stops.
	            controller.unregisterCallback(controllerCallback4);
	        }
	    }


}
