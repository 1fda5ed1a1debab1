/*
 * Shows a page of the latest media items from a MediaBrowserCompat subscription whose parent id is
 * a URL built from the page offset, and lists them in the reverse of the order they arrive. The
 * host activity, cast to LatestCallbacks in onAttach, provides the browser and receives title
 * updates. onStart calls refresh when the browser is connected, and onStop removes the
 * subscription, the controller callback and the connectivity receiver. setOffset only stores the
 * page start, so the new page loads on the next refresh.
 */
package app.music.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.caltato.cozyou.R;

import app.music.util.Logger;
import app.music.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LatestFragment extends Fragment {

    private static final String MEDIA_ID_KEY = "media_id";
    private static final String TAG = Logger.makeLogTag(LatestFragment.class);

    private LatestAdapter adapter;
    private String mediaId;
    private TextView errorMessage;
    /**
     * Start index of the page. It feeds both the subscription id and the media id: 30 gives
     * start=30 in the query and the media id latest30.
     */
    private int offset = 0;

    private View errorView;
    private View loadingBar;
    private LatestCallbacks callbacks;

    /**
     * Acts only when the online state differs from the last state seen and refresh has set
     * mediaId; starting from false, the first online broadcast counts as a change.
     */
    private final BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {
                private boolean connected = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LatestFragment.this.mediaId != null) {
                        boolean isConnected = NetworkUtils.isOnline(context);
                        if (isConnected != connected) {
                            connected = isConnected;
                            setErrorVisible(LatestFragment.this, false);
                            if (connected) {
                                getAdapter(LatestFragment.this).notifyDataSetChanged();
                            }
                        }
                    }
                }
            };

    /**
     * Registered in refresh and removed in onStop. It redraws the rows on non-null metadata
     * changes and on every playback state change.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    if (metadata == null) {
                        return;
                    }
                    getAdapter(LatestFragment.this).notifyDataSetChanged();
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    Logger.debug(TAG, "Received state change: ", state);
                    setErrorVisible(LatestFragment.this, false);
                    getAdapter(LatestFragment.this).notifyDataSetChanged();
                }
            };

    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    try {
                        Logger.debug(TAG, "fragment onChildrenLoaded, parentId=" + parentId +
                                "  count=" + children.size());
                        // An empty page is shown as a load error, not as an empty list.
                        setErrorVisible(LatestFragment.this, children.isEmpty());
                        getAdapter(LatestFragment.this).clear();
                        // Reverses the delivered list in place before copying it, so the last
                        // child delivered becomes the first row: children A, B, C show as C, B, A.
                        Collections.reverse(children);
                        for (MediaBrowserCompat.MediaItem item : children) {
                            getAdapter(LatestFragment.this).add(item);
                        }
                        getLoadingBar(LatestFragment.this).setVisibility(View.GONE);
                        getAdapter(LatestFragment.this).notifyDataSetChanged();
                    } catch (Throwable t) {
                        // Errors are logged and not rethrown, so a failure partway through leaves
                        // the list as it was at that point.
                        Logger.error(TAG, "Error on childrenloaded", t);
                    }
                }

                @Override
                public void onError(@NonNull String id) {
                    Logger.error(TAG, "browse fragment subscription onError, id=" + id);
                    // Shows the generic loading error unless the device is offline or a playback
                    // error message takes precedence.
                    setErrorVisible(LatestFragment.this, true);
                }
            };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LatestCallbacks.
        callbacks = (LatestCallbacks) activity;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "fragment.onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        errorView = rootView.findViewById(R.id.playback_error);
        errorMessage = errorView.findViewById(R.id.error_message);
        loadingBar = rootView.findViewById(R.id.playback_loading_bar);
        // Visible until onChildrenLoaded hides it.
        loadingBar.setVisibility(View.VISIBLE);

        adapter = new LatestAdapter(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                setErrorVisible(LatestFragment.this, false);
                MediaBrowserCompat.MediaItem item = getAdapter(LatestFragment.this).getItem(i);
                getCallbacks(LatestFragment.this).onMediaItemClicked(item);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared once the fragment is detached; refresh checks isDetached before it uses
        // callbacks.
        callbacks = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // fetch browsing information to fill the listview:
        MediaBrowserCompat mediaBrowser = callbacks.getMediaBrowser();

        Logger.debug(TAG, "fragment.onStart, mediaId=", mediaId,
                "  onConnected=" + mediaBrowser.isConnected());

        // Without a connection no subscription is made here, and the list stays in its loading
        // state until refresh is called.
        if (mediaBrowser.isConnected()) {
            refresh();
        }

        // Registers BroadcastReceiver to track network connection changes.
        this.getActivity().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaBrowserCompat mediaBrowser = callbacks.getMediaBrowser();
        // The id is rebuilt from the current offset, so it names the subscription refresh made
        // only while offset is unchanged since that call.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mediaId != null) {
            mediaBrowser.unsubscribe(buildLatestUrl());
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        // Balances the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Starts empty with its own backing list, and delegates each row to MediaItemViewHolder.
     */
    public static class LatestAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {

        public LatestAdapter(Activity context) {
            super(context, R.layout.music_post_list_item, new ArrayList<MediaBrowserCompat.MediaItem>());
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            MediaBrowserCompat.MediaItem item = getItem(position);
            return MediaItemViewHolder.getView(
                    (Activity) getContext(), convertView, parent, item);
        }
    }

    /**
     * Picks one message by priority: no connection first, then the controller's playback error
     * message when the state is STATE_ERROR, then the generic loading error if forceError is set.
     * If none applies, the view is hidden.
     */
    private void updateErrorState(boolean forceError) {
        boolean showError = forceError;
        if (!NetworkUtils.isOnline(getActivity())) {
            errorMessage.setText(R.string.error_no_connection);
            showError = true;
        } else {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null
                    && mediaController.getMetadata() != null
                    && mediaController.getPlaybackState() != null
                    && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR
                    && mediaController.getPlaybackState().getErrorMessage() != null) {
                errorMessage.setText(mediaController.getPlaybackState().getErrorMessage());
                showError = true;
            } else if (forceError) {
                errorMessage.setText(R.string.error_loading_media);
                showError = true;
            }
        }
        errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
        // isOnline is called again only for the log, so the logged value can differ from the one
        // used above if connectivity changed in between.
        Logger.debug(TAG, "checkForUserVisibleErrors. forceError=", forceError,
                " showError=", showError,
                " isOnline=",  NetworkUtils.isOnline(getActivity()));
    }

    private String buildLatestUrl() {
        // Asks for 15 items starting at offset, with length=0; offset 0 gives start=0 and offset
        // 15 gives start=15.
        return "https://203.0.113.10/v1/music/latest" + "?length=0&size=15" + "&start=" + String.valueOf(offset);
    }

    /**
     * Only updates the host's title: the root id clears it, and any other id is looked up and its
     * description title passed on once the item loads.
     */
    private void subscribeChildren() {
        if ("__ROOT__".equals(mediaId)) {
            callbacks.updateTitle(null);
        } else {
            final MediaBrowserCompat mediaBrowser = callbacks.getMediaBrowser();
            mediaBrowser.getItem(mediaId,
                    new MediaBrowserCompat.ItemCallback() {
                        @Override
                        public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                            getCallbacks(LatestFragment.this).updateTitle(item.getDescription().getTitle());
                        }
                    });
        }
    }

    /**
     * Derives the media id from offset, for example latest0 for the first page; subscribeChildren
     * looks this id up for the title.
     */
    public String getLatestMediaId() {
        return "latest" + String.valueOf(offset);
    }

    /**
     * Static accessors let the anonymous listeners and callbacks reach the fragment's private
     * state.
     */
    public static String getMediaId(LatestFragment fragment) {
        return fragment.mediaId;
    }

    public static void setErrorVisible(LatestFragment fragment, boolean isError) {
        fragment.updateErrorState(isError);
    }

    public static LatestAdapter getAdapter(LatestFragment fragment) {
        return fragment.adapter;
    }

    public static String getLogTag() {
        return TAG;
    }

    public static View getLoadingBar(LatestFragment fragment) {
        return fragment.loadingBar;
    }

    public static LatestCallbacks getCallbacks(LatestFragment fragment) {
        return fragment.callbacks;
    }

    /**
     * The URL is built once so that unsubscribe and subscribe name the same parent. Unsubscribing
     * first makes a repeated refresh replace the subscription rather than add another, and the
     * controller callback is registered again each time.
     */
    public void refresh() {
        // callbacks is null after onDetach, so nothing below may run then.
        if (isDetached()) return;
        mediaId = getLatestMediaId();
        if (mediaId == null) {
            mediaId = callbacks.getMediaBrowser().getRoot();
        }
        subscribeChildren();
        String url = buildLatestUrl();
        callbacks.getMediaBrowser().unsubscribe(url);
        callbacks.getMediaBrowser().subscribe(url, subscriptionCallback);
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.registerCallback(controllerCallback);
        }
    }

    /**
     * Stores the id in the fragment arguments under MEDIA_ID_KEY; the mediaId field, which refresh
     * sets, is left unchanged.
     */
    public void setMediaId(String mediaId) {
        Bundle args = new Bundle(1);
        args.putString(LatestFragment.MEDIA_ID_KEY, mediaId);
        setArguments(args);
    }

    /**
     * Takes effect at the next refresh, which rebuilds both the URL and the media id from it.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Contract the host activity must implement; getMediaBrowser comes from BaseListCallbacks.
     */
    public interface LatestCallbacks extends BaseListCallbacks {
        void onMediaItemClicked(MediaBrowserCompat.MediaItem item);
        void updateTitle(CharSequence title);
    }
}
