/*
 * Tab fragment that sits at the video-list tab position and, on initialisation, adds a
 * VideoListFragment into the post_video_fragment container.
 */
package app.article.feed;

import android.os.Bundle;

import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;

import app.post.tab.PostTab;

public class VideoListHostFragment extends LazyTabFragment {

    private static final String TAG = VideoListHostFragment.class.getSimpleName();

    public VideoListFragment videoListFragment;

    public VideoListHostFragment() {
        // The container id is taken from the VIDEO_LIST tab's position.
        setContainerId(PostTab.VIDEO_LIST.position);
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // Called right after activity creation so this tab is treated as current.
        onCurrent();
    }

    @Override
    public void onInit() {
        findViews();
        addListFragment();
    }

    private void addListFragment() {
        videoListFragment = new VideoListFragment();
        videoListFragment.setContainerId(R.id.post_video_fragment);
        // Keeps the instance returned by addFragment, and requires the host activity to be a UI.
        videoListFragment = (VideoListFragment) ((UI)getActivity()).addFragment(videoListFragment);
    }


    private void findViews() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
