/*
 * Stands in for the platform's media-session service under Robolectric by keeping two static
 * registries, the sessions that have a callback and the controllers that have been constructed,
 * and pairing them by equal session tokens. When a session's metadata changes it is pushed to
 * every matching controller, and a new controller picks up the metadata of any matching session
 * already registered. Transport-control calls find their owning controller and post the matching
 * callback method to each paired session's handler. The registries are static and outlive
 * activities, so reset() has to run before each test.
 */
package com.caltato.cozyou;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The platform's media-session service, which Robolectric (the host) leaves out: there a MediaController's transport
 * controls go nowhere and a session's metadata never reaches its controllers. These shadows relay both, in-process,
 * so the app's MediaBrowser/MediaController/MediaSession code runs unchanged on both ends.
 */
public final class MediaSessionRelay {
    /**
     * Copy-on-write lists let the loops below iterate safely while a callback, or a controller
     * being constructed during the loop, changes the registries.
     */
    private static final List<Session> SESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Controller> CONTROLLERS = new CopyOnWriteArrayList<>();

    /**
     * Empties both registries so that sessions and controllers from a previous test can't receive
     * calls or metadata.
     */
    static void reset() {
        SESSIONS.clear();
        CONTROLLERS.clear();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;

        /**
         * A session joins the registry only once its callback is set, so it can't receive
         * transport calls before then. A null handler falls back to the main looper, so callbacks
         * are always posted rather than run inline. The contains check keeps a session from being
         * listed twice when its callback is set again, which would otherwise make every command
         * reach it twice.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            if (!SESSIONS.contains(this)) {
                SESSIONS.add(this);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The metadata is kept on the session so that a controller constructed later can be
            // seeded with it in its constructor.
            this.metadata = metadata;
            for (Controller c : CONTROLLERS) {
                if (c.of(this)) {
                    // setMetadata makes getMetadata on the controller return the new value, and
                    // executeOnMetadataChanged fires its registered callbacks, so both polling and
                    // listening clients see the change.
                    c.setMetadata(metadata);
                    c.executeOnMetadataChanged(metadata);
                }
            }
        }

        @Implementation
        protected void release() {
            // After release a session no longer receives transport calls, while controllers that
            // hold its token stay registered.
            SESSIONS.remove(this);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            // The controller is registered and then seeded from any session with the same token. A
            // session whose callback has not been set yet is not in SESSIONS, so it is not seen
            // here and only reaches this controller through a later setMetadata.
            super.__constructor__(context, token);
            CONTROLLERS.add(this);
            for (Session s : SESSIONS) {
                if (of(s)) {
                    setMetadata(s.metadata);
                }
            }
        }

        boolean of(Session s) {
            // Pairing relies only on equal session tokens, so several controllers can follow one
            // session.
            return s.real.getSessionToken().equals(real.getSessionToken());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        private void send(Consumer<MediaSession.Callback> call) {
            // TransportControls is an inner class of MediaController, and its synthetic this$0
            // field holds the outer controller, whose shadow supplies the token check.
            Controller controller = Shadow.extract(ReflectionHelpers.<MediaController>getField(real, "this$0"));
            for (Session s : SESSIONS) {
                if (s.callback != null && controller.of(s)) {
                    // The call is posted to the session's handler, so it runs only when that
                    // looper is idled; tests therefore have to wait for its effects rather than
                    // read them right away.
                    s.handler.post(() -> call.accept(s.callback));
                }
            }
        }

        /**
         * Only play, pause, stop, skip-to-next and play-from-media-id are relayed, and each one
         * reaches every paired session that has a callback.
         */
        @Implementation protected void play() { send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { send(MediaSession.Callback::onSkipToNext); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(cb -> cb.onPlayFromMediaId(mediaId, extras));
        }
    }
}
