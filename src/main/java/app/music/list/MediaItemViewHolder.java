/*
 * Binds media browser items into reusable list rows for a music feed. getView inflates or recycles
 * a row and fills the title and subtitle from the item's description. It then looks up a Track in
 * ArticleCache by the track id taken from the media id, and uses it to show the poster's avatar,
 * name, VIP badge, artist text and album art. The play-state icon comes from getItemState, which
 * reads the activity's media controller only for the current item. Two static tint lists are
 * shared by all rows and filled lazily, and the last drawn state is stored on each row view so an
 * unchanged icon is not rebuilt.
 */
package app.music.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.music.AlbumArtCache;
import app.music.util.MediaIdCodec;
import app.net.ArticleCache;
import app.net.ArticleCache.Track;
import app.net.LoginSession;

import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

/**
 * A ViewHolder for a MediaBrowserCompat.MediaItem. Provides functionality to set the
 * displayed title and subtitle, update the "playback state" icon and load the album art.
 */
public class MediaItemViewHolder {
	/**
	 * Row icon states. STATE_UNKNOWN is only the initial cached value of a freshly inflated row;
	 * getItemState never returns it, so a new row always draws its icon.
	 */
	public static final int STATE_UNKNOWN = -1;
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYABLE = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    
    private ImageView playStateIcon;
    private ImageView albumArt;
    private CozAvatarWithRing avatarView;
    
    private TextView titleView;
    private TextView descriptionView;
    
    private TextView contentView;
    private TextView nameView;
    private ImageView vipIconView;

    /**
     * Filled by initColors on the first call of getStateDrawable or getView and then shared by
     * every row.
     */
    static private ColorStateList playingIconColor;
    static private ColorStateList notPlayingIconColor;


	/**
	 * Static accessor the album-art callback uses to reach the row's image view.
	 */
	public static ImageView getAlbumArt(MediaItemViewHolder holder) {
		return holder.albumArt;
	}
    
    

    /**
     * Maps a row state to its icon. PLAYING and PAUSED give the animated and still equalizer, both
     * tinted with the playing colour, and PLAYABLE gives the untinted play icon. NONE and any
     * other value give null, which getView treats as hiding the icon.
     */
    public static Drawable getStateDrawable(Context context, int state) {
        if (notPlayingIconColor == null || playingIconColor == null) {
            initColors(context);
        }
        switch (state) {
            case STATE_PLAYING:
                // The cast requires this resource to inflate as an AnimationDrawable; it is
                // started before returning so it runs as soon as it is shown.
                AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(
                        context, R.drawable.ic_equalizer_white_36dp);
                DrawableCompat.setTintList(animation, playingIconColor);
                animation.start();
                return animation;
            case STATE_PAUSED:
                Drawable pausedDrawable = ContextCompat.getDrawable(
                        context, R.drawable.ic_equalizer1_white_36dp);
                DrawableCompat.setTintList(pausedDrawable, playingIconColor);
                return pausedDrawable;
            case STATE_PLAYABLE:
            	return context.getResources().getDrawable(R.mipmap.music_play);
            default:
                return null;
        }
    }

    /**
     * Items that fail the isPlayable() check stay at STATE_NONE and show no icon. Only the current item
     * reads the controller's live playback state.
     */
    public static int getItemState(Activity activity, MediaBrowserCompat.MediaItem mediaItem) {
        int state = STATE_NONE;
        // Set state to playable first, then override to playing or paused state if needed
        if (mediaItem.isPlayable()) {
            state = STATE_PLAYABLE;
            if (MediaIdCodec.isCurrentItem(activity, mediaItem)) {
                // getPlaybackState can still lower the current item to NONE when the controller
                // has no state or is in error.
                state = getPlaybackState(activity);
            }
        }
        return state;
    }

    /**
     * Collapses the controller state into three row states. Null or ERROR gives NONE, PLAYING
     * gives PLAYING, and every other state (BUFFERING, STOPPED, CONNECTING and so on) gives
     * PAUSED. The activity must already have a media controller set.
     */
    public static int getPlaybackState(Activity activity) {
        PlaybackStateCompat playbackState =
            MediaControllerCompat.getMediaController(activity).getPlaybackState();
        if (playbackState == null ||
                playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
            return STATE_NONE;
        } else if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            return STATE_PLAYING;
        } else {
            return STATE_PAUSED;
        }
    }

    /**
     * Resolves both resource colours into single-colour lists.
     */
    private static void initColors(Context context) {
        notPlayingIconColor = ColorStateList.valueOf(context.getResources()
                .getColor(R.color.media_item_icon_not_playing));
        playingIconColor = ColorStateList.valueOf(
                context.getResources().getColor(R.color.media_item_icon_playing));
    }
    
	/**
	 * Binds one row. A null convertView is inflated and gets a new holder of its view lookups
	 * stored as its tag; otherwise the holder and last drawn state are read back. Track-dependent
	 * views are only updated when ArticleCache has an entry, so a recycled row with no entry keeps
	 * its previous avatar, name and art.
	 */
	public static View getView(final Activity activity, View convertView, ViewGroup parent,
			MediaBrowserCompat.MediaItem mediaItem) {
		if (notPlayingIconColor == null || playingIconColor == null) {
			initColors(activity);
		}
		final MediaItemViewHolder holder;
		// Boxed so the recycled path can hold a null tag, which the state comparison below also
		// treats as changed.
		Integer cachedState = STATE_UNKNOWN;

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.music_post_list_item, parent, false);

			holder = new MediaItemViewHolder();
			holder.playStateIcon = (ImageView) convertView.findViewById(R.id.play_eq);
			holder.albumArt = (ImageView) convertView.findViewById(R.id.music_img);
			holder.avatarView  = (CozAvatarWithRing)convertView.findViewById(R.id.id_img);
			holder.nameView = (TextView) convertView.findViewById(R.id.id_name);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			holder.contentView = (TextView) convertView.findViewById(R.id.music_content);
			holder.vipIconView =  (ImageView) convertView.findViewById(R.id.vip_icon);
			convertView.setTag(holder);
		} else {
			holder = (MediaItemViewHolder) convertView.getTag();
			cachedState = (Integer) convertView.getTag(R.id.tag_mediaitem_state_cache);
		}

		MediaDescriptionCompat description = mediaItem.getDescription();
		holder.titleView.setText(description.getTitle());
		holder.descriptionView.setText(description.getSubtitle());

		Track track = null;
		if(description.getMediaId() != null){
			// The cache is keyed by the track id part of the media id, not by the full media id.
			String cacheKey =MediaIdCodec.extractTrackId( description.getMediaId());
			track  = ArticleCache.getInstance().entries.get(cacheKey);
		}
		if (track!=null){
			holder.avatarView.showAvatar(track.avatarId,
					track.gender,track.avatarRing);
			
			// isVip is an int flag; only the value 1 shows the badge.
			holder.vipIconView.setVisibility(track.isVip==1 ? View.VISIBLE : View.GONE);
			
			holder.nameView.setText(track.uname);
			
			// Final copy for the listener. A new listener is set on every bind, so a recycled row
			// never opens the previous track's user.
			final Track finalTrack = track;
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void  onClick(View v) {

                    // A null uid makes the tap do nothing. The signed-in user's own uid opens
                    // MyMomentsActivity; any other uid opens UserZoneActivity with the poster's
                    // id, name, gender and avatar details as extras.
                    if (finalTrack.uid != null) {
                        if (finalTrack.uid.equals(LoginSession.getInstance().getUid())) {
                            Intent intent = new Intent(activity, MyMomentsActivity.class);
                            activity.startActivity(intent);

                        } else {
                            Intent intent = new Intent(activity, UserZoneActivity.class);
                            intent.putExtra("USERID", finalTrack.uid);
                            intent.putExtra("USERNAME", finalTrack.uname);
                            intent.putExtra("USERGENDER", finalTrack.gender);
                            intent.putExtra("AVATARID", finalTrack.avatarId);
                            intent.putExtra("AVATARRING", finalTrack.avatarRing);
                          
                            activity.startActivity(intent);
                        }

                    }
                }
            });
			
			
			
			  // Artist text of one character or less counts as absent and hides the view.
			  if (null !=track.artist && track.artist.length() > 1) {

	                    holder.contentView.setText(track.artist);
	                    holder.contentView.setVisibility(View.VISIBLE);
	                }else{
	                	holder.contentView.setVisibility(View.GONE);
	                }
			
				Bitmap art  = null;
				// A bitmap already in the description wins; otherwise the first image URL is tried
				// in AlbumArtCache.
				art = description.getIconBitmap();
				
				AlbumArtCache cache = AlbumArtCache.getInstance();
				if(art == null){
					art = cache.getBitmap( track.imgUrls.get(0));
				}
				// The URL is stored as the tag so the load callback can check that this recycled
				// view still wants that image.
				holder.albumArt.setTag(track.imgUrls.get(0));
				if(art != null){
					holder.albumArt.setImageBitmap(art);
				}else{
				// Placeholder shown until the cache delivers the art; a load is only requested on
				// a miss.
				holder.albumArt.setImageResource(R.drawable.ic_default_art);
				
				final MediaItemViewHolder finalHolder = holder;
			cache.load(
						track.imgUrls.get(0),
							new AlbumArtCache.AlbumArtCallback() {
								@Override
								public void onAlbumArtLoaded(
										String iconUrl, Bitmap icon,
										Bitmap artAvatarRing) {
									// Only the ring-styled bitmap is applied, and only while the row
									// still shows this art; a null one leaves the image unchanged.
									if(artAvatarRing!=null && iconUrl.equals(finalHolder.albumArt.getTag())){
										holder.getAlbumArt(finalHolder).setImageBitmap(artAvatarRing);
									}
								}
							});
				}
			
		}

		int state = getItemState(activity,mediaItem);
		// Rebuilds the icon only when the state differs from the one last stored on this view, so
		// rebinding with the same state keeps the running equalizer animation.
		if (cachedState == null || cachedState != state) {
			Drawable drawable = getStateDrawable(activity, state);
			if (drawable != null) {
				holder.playStateIcon.setImageDrawable(drawable);
				holder.playStateIcon.setVisibility(View.VISIBLE);
			} else {
				holder.playStateIcon.setVisibility(View.GONE);
			}
			// Records the drawn state for the next rebind of this view.
			convertView.setTag(R.id.tag_mediaitem_state_cache, state);
		}
		return convertView;
	}

 
}
