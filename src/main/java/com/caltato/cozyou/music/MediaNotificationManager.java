/*
 * Shows and updates the media-style foreground notification for MusicService by following the
 * service's media session through a MediaControllerCompat. The constructor attaches a controller
 * to the session token and prepares one broadcast PendingIntent for each transport action.
 * startNotification then registers the controller callback and this object as the receiver for
 * those broadcasts, and puts the service in the foreground. Session callbacks store the latest
 * metadata and playback state and rebuild the notification; a stopped or empty state calls
 * stopNotification instead. Button presses come back as broadcasts to onReceive, which forwards
 * them to the session's transport controls, and mStarted keeps start and stop from registering or
 * unregistering twice.
 */
package com.caltato.cozyou.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.caltato.cozyou.R;
import com.caltato.cozyou.music.util.ThemeUtils;
import app.music.AlbumArtCache;
import app.music.util.Logger;
import com.caltato.cozyou.music.ui.MusicPlayerActivity;

public class MediaNotificationManager extends BroadcastReceiver {
    public static final String ACTION_PLAY = "com.caltato.cozyou.music.play";
    private static final String CHANNEL_ID = "com.caltato.cozyou.music.MUSIC_CHANNEL_ID";
    private static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 100;
    public static final String ACTION_PAUSE = "com.caltato.cozyou.music.pause";
    public static final String ACTION_PREV = "com.caltato.cozyou.music.prev";
    public static final String ACTION_NEXT = "com.caltato.cozyou.music.next";
    public static final String ACTION_STOP = "com.caltato.cozyou.music.stop";

    private static final String TAG = Logger.makeLogTag(MediaNotificationManager.class);

    private final MusicService service;
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * True between a successful startNotification and the next stopNotification. It also decides
     * whether updateSessionToken registers the callback on a new controller and whether
     * setNotificationPlaybackState sets the ongoing flag.
     */
    private boolean mStarted = false;

    /**
     * Latest values from the controller; buildNotification returns null while either one is null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;
    private final NotificationManager notificationManager;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent prevIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopIntent;

    private final int accentColor;

    /**
     * updateSessionToken runs first because startNotification and onReceive use the controller and
     * transport controls it sets; both stay null if the service has no session token yet.
     */
    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;
        updateSessionToken();
        this.accentColor = ThemeUtils.getThemeColor(this.service,
                R.attr.colorPrimary, Color.DKGRAY);
        notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = service.getPackageName();
        // All five intents share REQUEST_CODE but carry different actions, so the system keeps
        // them as distinct PendingIntents, and FLAG_CANCEL_CURRENT replaces any matching one left
        // from an earlier instance. setPackage limits delivery to this app.
        pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        prevIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        notificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification() {
        if (!mStarted) {
            // The current state is read directly because no callback is registered yet. If either
            // value is missing, buildNotification returns null and nothing starts, so a later call
            // can try again.
            metadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();

            Notification notification = buildNotification();
            if (notification != null) {
                mediaController.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                filter.addAction(ACTION_STOP);
                service.registerReceiver(this, filter);

                // mStarted becomes true only after the first notification is built, so inside that
                // build setNotificationPlaybackState takes its not-started branch.
                service.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        if (mStarted) {
            // Cleared before unregistering, matching the guard in startNotification so that a
            // later start registers everything again.
            mStarted = false;
            mediaController.unregisterCallback(controllerCallback);
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Runs outside the try so the service leaves the foreground even when unregistering
            // the receiver throws.
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.d(TAG, "Received intent with action " + action);
        // The filter registered in startNotification admits only these five actions, so the
        // default branch only logs.
        switch (action) {
            case ACTION_PAUSE:
                transportControls.pause();
                break;
            case ACTION_PLAY:
                transportControls.play();
                break;
            case ACTION_NEXT:
                transportControls.skipToNext();
                break;
            case ACTION_PREV:
                transportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                transportControls.stop();
                break;
            default:
                Logger.w(TAG, "Unknown intent ignored. Action=", action);
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // Acts only when the token changed: from null to non-null, or from a set token to a
        // different one or to null. For example, after onSessionDestroyed a new session's token
        // differs, so the old callback is removed and a new controller is built.
        if (sessionToken == null && freshToken != null ||
                sessionToken != null && !sessionToken.equals(freshToken)) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transportControls = mediaController.getTransportControls();
                // Registers again only while started; otherwise startNotification registers the
                // callback later, so it is never registered twice.
                if (mStarted) {
                    mediaController.registerCallback(controllerCallback);
                }
            }
        }
    }

    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            playbackState = state;
            Logger.d(TAG, "Received new playback state", state);
            // STOPPED or NONE ends the notification; every other state, paused included, rebuilds
            // the notification and posts it again under the same id.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
            } else {
                Notification notification = buildNotification();
                if (notification != null) {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // The new metadata is stored before rebuilding so the title, the content intent and
            // the artwork check all use it.
            MediaNotificationManager.this.metadata = metadata;
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                Logger.e(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * Builds the tap target that opens MusicPlayerActivity with the genre and, when present, the
     * media description as extras; SINGLE_TOP reuses an activity already on top instead of
     * stacking another.
     */
    private PendingIntent createContentIntent(MediaMetadataCompat description) {
        final MediaDescriptionCompat mediaDescription = description.getDescription();
        Intent openUI = new Intent(service, MusicPlayerActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra("com.caltato.cozyou.music.EXTRA_START_FULLSCREEN", true);
        openUI.putExtra("com.caltato.cozyou.music.NOTIFICATION_GENRE", description.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        if (mediaDescription != null) {
            openUI.putExtra("com.caltato.cozyou.music.CURRENT_MEDIA_DESCRIPTION", mediaDescription);
        }
        return PendingIntent.getActivity(service, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Build a notification via NotificationCompat.Builder
     */
    private Notification buildNotification() {
        Logger.d(TAG, "updateNotificationMetadata. mMetadata=" + metadata);
        // Until both values have arrived there is nothing to show, and callers skip posting a null
        // result.
        if (metadata == null || playbackState == null) {
            return null;
        }

        MediaDescriptionCompat description = metadata.getDescription();
        Bitmap art = null;
        String fetchArtUrl = null;
        // Artwork is looked up in AlbumArtCache by the icon URI; with no icon URI the large icon
        // stays null and no fetch starts.
        if (description.getIconUri() != null) {
            String artUrl = description.getIconUri().toString();
            art = AlbumArtCache.getInstance().getBitmap(artUrl);
            if (art == null) {
                // Not cached yet: show the default art and fetch the real one afterwards
                art = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_default_art);
                fetchArtUrl = artUrl;
            }
        }

        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(service, CHANNEL_ID);
        // The returned index is the play/pause action's position among the actions just added, and
        // the compact view shows that action alone.
        int playPauseButtonPosition = addPlayPauseActions(notificationBuilder);
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle
            .setCancelButtonIntent(stopIntent)
            .setMediaSession(sessionToken)
            .setShowCancelButton(true)
            .setShowActionsInCompactView(playPauseButtonPosition);
        // The delete intent and the style's cancel button both send ACTION_STOP, so dismissing the
        // notification stops playback through onReceive.
        notificationBuilder
            .setStyle(mediaStyle)
            .setDeleteIntent(stopIntent)
            .setColor(accentColor)
            .setSmallIcon(R.drawable.ic_notification)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentIntent(createContentIntent(metadata))
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setLargeIcon(art);

        setNotificationPlaybackState(notificationBuilder);
        // The loader gets this same builder so it can post the notification again with the real
        // art once it arrives.
        if (fetchArtUrl != null) {
            loadArtwork(fetchArtUrl, notificationBuilder);
        }

        return notificationBuilder.build();
    }

    /**
     * Adds previous, then play or pause, then next, leaving out previous and next when the
     * playback state does not allow them. For example, with ACTION_SKIP_TO_PREVIOUS allowed,
     * previous sits at index 0 and play/pause at 1, so 1 is returned; without it play/pause comes
     * first and 0 is returned.
     */
    private int addPlayPauseActions(NotificationCompat.Builder builder) {
        Logger.d(TAG, "updatePlayPauseAction");
        int playPauseButtonPosition = 0;
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            playPauseButtonPosition = 1;
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    service.getString(R.string.label_previous), prevIntent);
        }
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows pause; paused, buffering and every other state show play.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.label_pause);
            icon = R.drawable.uamp_ic_pause_white_24dp;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.label_play);
            icon = R.drawable.uamp_ic_play_arrow_white_24dp;
            intent = playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    service.getString(R.string.label_next), nextIntent);
        }
        return playPauseButtonPosition;
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        Logger.d(TAG, "updateNotificationPlaybackState. mPlaybackState=" + playbackState);
        // When not started, this takes the service out of the foreground and leaves the ongoing
        // flag unset. During startNotification's first build mStarted is still false, so that
        // build takes this path before startForeground is called.
        if (playbackState == null || !mStarted) {
            Logger.d(TAG, "updateNotificationPlaybackState. cancelling notification!");
            service.stopForeground(true);
            return;
        }

        builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private void loadArtwork(String artUrl, final NotificationCompat.Builder builder) {
        AlbumArtCache.getInstance().load(artUrl, new AlbumArtCache.AlbumArtCallback() {
            @Override
            public void onAlbumArtLoaded(String onLoadArtUrl,
                                        Bitmap bitmap,
                                        Bitmap icon)
            {
                // The load finishes later, so the bitmap is used only if the current metadata
                // still points at the same art URL; art for a track that has since changed is
                // dropped.
                if (metadata != null &&
                    metadata.getDescription().getIconUri() != null &&
                    metadata.getDescription().getIconUri().toString().equals(onLoadArtUrl))
                {
                    builder.setLargeIcon(bitmap);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        });
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // An existing channel is left as it is, so changes to the name, description or importance
        // here do not reach installs that already created the channel.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID,
                            service.getString(R.string.notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(
                    service.getString(R.string.notification_channel_description));

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
