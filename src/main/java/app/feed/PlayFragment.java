/*
 * Fragment that inflates its layout once, keeps it across view re-creations, and turns three rows
 * into launchers for the read, topic and music-post activities. onCreateView stores the host
 * activity in a field, and the click listeners wired in onViewCreated reach it through the static
 * getHostActivity accessor, so that field must be set before any row is tapped.
 */
package app.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.music.ui.MusicPostActivity;
import com.caltato.cozyou.read.activity.ReadActivity;
import com.caltato.cozyou.topic.activity.TopicActivity;

import app.article.adapter.ArticleAdapter;
import app.net.ArticleFeed;

public class PlayFragment extends TFragment {

    private static final int PAGE_SIZE = 15;

    private View rootView;

    private PulmListView listView;

    private ArticleFeed store = new ArticleFeed();

    private boolean firstLoad = true;

    private Handler handler = new Handler();

    private FragmentActivity activity;

    private int pageIndex = 0;

    private int pageCount = 0;


    private View loadingView;

    private View errorView;

    private View emptyView;

    private ArticleAdapter adapter;

    private PullToRefreshLayout refreshLayout;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshed on every view creation so the listeners start activities from the current
        // host.
        activity = getActivity();

        // Reuse the inflated view; detach it from its old parent first
        if (null == rootView) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself; attaching here as well would add it twice.
            rootView = inflater.inflate(R.layout.play_fragment, container, false);
        } else {
            // A view may have only one parent, so returning the cached view while it is still
            // inside the old container would make the next add throw IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each row found here is cast to RelativeLayout, so a different view type under that id
        // would throw ClassCastException.
        RelativeLayout read = (RelativeLayout) findView(R.id.read_layout);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(PlayFragment.this), ReadActivity.class);
                getHostActivity(PlayFragment.this).startActivity(intent);
            }
        });

        RelativeLayout topic = (RelativeLayout) findView(R.id.topic_layout);
        topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(PlayFragment.this), TopicActivity.class);
                getHostActivity(PlayFragment.this).startActivity(intent);
            }
        });

        RelativeLayout music = (RelativeLayout) findView(R.id.music_layout);
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(PlayFragment.this), MusicPostActivity.class);
                getHostActivity(PlayFragment.this).startActivity(intent);
            }
        });

    }


    /**
     * Static so the anonymous listeners can read the host field; it returns null until
     * onCreateView has run.
     */
    public static FragmentActivity getHostActivity(PlayFragment playFragment) {
        return playFragment.activity;
    }


}
