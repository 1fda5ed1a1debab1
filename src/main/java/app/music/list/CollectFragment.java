/*
 * Shows the user's collected media items in a list fed by a MediaBrowserCompat subscription, and
 * lets a long press remove an item from the collection on the server. The host activity, cast to
 * CollectCallbacks in onAttach, supplies the browser. onStart calls refresh when the browser is
 * connected, and refresh subscribes to the collect list and registers a controller callback.
 * onStop undoes the subscription, the controller callback and the connectivity receiver. Loaded
 * children replace the adapter contents, and network, playback and subscription events all go
 * through setErrorVisible to updateErrorView, which decides what error text, if any, to show.
 */
package app.music.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import app.common.HttpRequests;
import app.common.ToastUtil;
import app.music.util.Logger;
import app.music.util.MediaIdCodec;
import app.music.util.NetworkUtils;
import app.net.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class CollectFragment extends Fragment {

    private static final String MEDIA_ID_KEY = "media_id";
    private static final String TAG = Logger.makeLogTag(CollectFragment.class);

    private CollectAdapter adapter;
    private String mediaId;
    private View errorView;
    private TextView errorMessage;
    private View loadingBar;
    private CollectCallbacks callbacks;
    /**
     * Volatile because cancelCollect polls this field in a loop while the HTTP callback writes it;
     * the poll ends only once a callback stores 1 or 2.
     */
    private volatile int resultState = 0; //0表示初始状态，1表示成功，2表示失败

    /**
     * Acts only when the online state differs from the last state this receiver saw, and only
     * after refresh has set mediaId. Since connected starts as false, the first broadcast received
     * while online counts as a change: the error view is re-evaluated and the rows are redrawn.
     */
    private final BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {
                private boolean connected = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (CollectFragment.this.mediaId != null) {
                        boolean isConnected = NetworkUtils.isOnline(context);
                        if (isConnected != connected) {
                            connected = isConnected;
                            // Passing false still shows the no-connection message when offline,
                            // because updateErrorView checks the network itself.
                            setErrorVisible(CollectFragment.this, false);
                            if (connected) {
                                getAdapter(CollectFragment.this).notifyDataSetChanged();
                            }
                        }
                    }
                }
            };

    /**
     * Registered in refresh and unregistered in onStop. It redraws the rows on each non-null
     * metadata change and on every playback state change, and re-checks the error view first on a
     * state change.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    if (metadata == null) {
                        return;
                    }
                    getAdapter(CollectFragment.this).notifyDataSetChanged();
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    setErrorVisible(CollectFragment.this, false);
                    getAdapter(CollectFragment.this).notifyDataSetChanged();
                }
            };

    /**
     * An empty child list is treated as a load error. The adapter contents are replaced rather
     * than appended to, and the loading bar is hidden. Any exception thrown here is swallowed, so
     * a failure before the bar is hidden leaves it visible.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    try {
                        setErrorVisible(CollectFragment.this, children.isEmpty());
                        getAdapter(CollectFragment.this).clear();
                        for (MediaBrowserCompat.MediaItem item : children) {
                            getAdapter(CollectFragment.this).add(item);
                        }
                        getLoadingBar(CollectFragment.this).setVisibility(View.GONE);
                        getAdapter(CollectFragment.this).notifyDataSetChanged();
                    } catch (Throwable t) {
                    }
                }

                @Override
                public void onError(@NonNull String id) {
                    // Shows the generic loading error unless the device is offline or a playback
                    // error message takes precedence.
                    setErrorVisible(CollectFragment.this, true);
                }
            };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement CollectCallbacks;
        // every later use of callbacks relies on this cast.
        callbacks = (CollectCallbacks) activity;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        errorView = rootView.findViewById(R.id.playback_error);
        errorMessage = errorView.findViewById(R.id.error_message);
        loadingBar = rootView.findViewById(R.id.playback_loading_bar);
        // The bar stays visible until onChildrenLoaded hides it.
        loadingBar.setVisibility(View.VISIBLE);

        adapter = new CollectAdapter(getActivity());
        ListView listView = rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Clears any forced error before handing the tapped item to the host.
                setErrorVisible(CollectFragment.this, false);
                MediaBrowserCompat.MediaItem item = getAdapter(CollectFragment.this).getItem(i);
                getCallbacks(CollectFragment.this).onMediaItemClicked(item);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("要取消收藏吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is captured when the dialog is built and is read from the
                        // adapter only when the user confirms.
                        MediaBrowserCompat.MediaItem item = getAdapter(CollectFragment.this).getItem(position);
                        if(item != null) {
                            String id1 = item.getMediaId();
                            // The server call takes the article id, which MediaIdCodec extracts
                            // from the item's media id.
                            String id = MediaIdCodec.extractArticleId(id1);
                            // This call blocks until the request reports back. The item is then
                            // removed from the adapter whatever boolean the call returns.
                            requestCancelCollect(CollectFragment.this, id);
                            getAdapter(CollectFragment.this).remove(item);
                            getAdapter(CollectFragment.this).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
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

        // When the browser is not yet connected, no subscription is made here and the list stays
        // in its loading state until refresh is called.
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
        // mediaId is non-null only after refresh has run, so this removes only a subscription
        // refresh could have made; the parent id must match the string used there.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mediaId != null) {
            mediaBrowser.unsubscribe("https://203.0.113.10/v1/user/music/collectlist?start_id=0&size=20");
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
     * Starts empty with its own backing list. Rows are built by MediaItemViewHolder, so the layout
     * passed to the superclass is not used by this getView.
     */
    public static class CollectAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {

        public CollectAdapter(Activity context) {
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
     * Picks one message by priority: no connection first, then a playback error message from the
     * controller, then the generic loading error when forceError is set. For example, online with
     * no playback error and forceError false hides the view, while offline shows the no-connection
     * text even when forceError is false.
     */
    private void updateErrorView(boolean forceError) {
        boolean showError = forceError;
        if (!NetworkUtils.isOnline(getActivity())) {
            errorMessage.setText(R.string.error_no_connection);
            showError = true;
        } else {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            // Each link is checked because the controller may have no metadata or state yet; only
            // STATE_ERROR that carries a message qualifies.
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
    }

    /**
     * Only updates the host's title. The root id clears it; any other id is looked up through the
     * browser, and the loaded item's description title is passed on. The subscription itself is
     * made in refresh.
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
                            getCallbacks(CollectFragment.this).updateTitle(item.getDescription().getTitle());
                        }
                    });
        }
    }

    /**
     * Fixed id that refresh stores in mediaId and that subscribeChildren looks up for the title.
     */
    public String getDefaultMediaId() {
        return "collectlist";
    }

    /**
     * Static accessors let the anonymous listeners and callbacks reach the fragment's private
     * state.
     */
    public static String getMediaId(CollectFragment fragment) {
        return fragment.mediaId;
    }

    public static void setErrorVisible(CollectFragment fragment, boolean isError) {
        fragment.updateErrorView(isError);
    }

    public static CollectAdapter getAdapter(CollectFragment fragment) {
        return fragment.adapter;
    }

    public static View getLoadingBar(CollectFragment fragment) {
        return fragment.loadingBar;
    }

    public static CollectCallbacks getCallbacks(CollectFragment fragment) {
        return fragment.callbacks;
    }

    /**
     * Returns true only when the server confirmed the cancellation, and blocks the calling thread
     * until a result arrives.
     */
    public static boolean requestCancelCollect(CollectFragment fragment, String id) {
        return fragment.cancelCollect(id);
    }

    /**
     * Posts the article id as JSON through HttpRequests.postWithToken, then waits in 10 ms sleeps
     * until one of the callbacks moves resultState off 0.
     */
    private boolean cancelCollect(String id) {
        try{
            JSONObject jsObj = new JSONObject();
            jsObj.put("articleid", id);
            // Reset before sending so that a result left from an earlier request cannot end the
            // wait early.
            resultState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/cancelcollect",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            resultState = 2;
                            ToastUtil.show(getActivity(), getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse result = new ApiResponse(response);
                            // A failed ApiResponse counts as a failure before the status code is
                            // looked at.
                            if (result.failed) {
                                resultState = 2;
                                ToastUtil.show(getActivity(), getString(R.string.request_exception));
                                return;
                            }
                            // A status below 300 counts as success: 200 gives state 1, while 404
                            // gives state 2 and shows the server's message.
                            if (result.statusCode < 300) {
                                resultState = 1;
                                ToastUtil.show(getActivity(), getString(R.string.article_cancelCollect_success));
                            } else {
                                resultState = 2;
                                ToastUtil.show(getActivity(), result.message);
                            }
                        }
                    }, null, jsObj);
            Thread.sleep(10);
            // Any exception, including an InterruptedException from sleep, lands in the catch
            // below and yields false.
            while(resultState == 0) {
                Thread.sleep(10);
            }
            if(resultState == 1) {
                return true;
            }else{
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets resultState and returns the assigned value, so passing 2 returns 2.
     */
    public static int setResultState(CollectFragment fragment, int state) {
        return fragment.resultState = state;
    }

    /**
     * Unsubscribes before subscribing, so a repeated call replaces the earlier subscription with
     * subscriptionCallback. The controller callback is registered again on each call.
     */
    public void refresh() {
        // callbacks is null after onDetach, so nothing below may run then.
        if (isDetached()) return;
        mediaId = getDefaultMediaId();
        if (mediaId == null) {
            mediaId = callbacks.getMediaBrowser().getRoot();
        }
        subscribeChildren();
        callbacks.getMediaBrowser().unsubscribe("https://203.0.113.10/v1/user/music/collectlist?start_id=0&size=20");
        callbacks.getMediaBrowser().subscribe("https://203.0.113.10/v1/user/music/collectlist?start_id=0&size=20", subscriptionCallback);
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
        args.putString(CollectFragment.MEDIA_ID_KEY, mediaId);
        setArguments(args);
    }

    /**
     * Contract the host activity must implement; getMediaBrowser, used throughout, comes from
     * BaseListCallbacks.
     */
    public interface CollectCallbacks extends BaseListCallbacks{
        void onMediaItemClicked(MediaBrowserCompat.MediaItem item);
        void updateTitle(CharSequence title);
    }
}
