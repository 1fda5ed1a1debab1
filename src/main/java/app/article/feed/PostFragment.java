/*
 * Hosts the post feed: a ViewPager filled by MomentsPagerAdapter, a PagerSlidingTabStrip bound to
 * it, a publish button and a shared scroll-to-top button. onCreateView inflates the layout and
 * keeps the activity, and onViewCreated runs setup. This fragment is the pager's page-change
 * listener and passes every event on to the tab strip. When a page settles, the adapter learns
 * which page is current, and that page's inner list fragment is asked to run initScrollTop.
 */
package app.article.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.netease.nim.uikit.common.fragment.TabFragment;
import com.caltato.cozyou.PublishActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.viewpager.PagerSlidingTabStrip;

import app.moments.adapter.MomentsPagerAdapter;
import app.common.AppUtils;
import app.kit.ui.pager.PageTransformer;
import app.net.LoginSession;

public class PostFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private MomentsPagerAdapter pagerAdapter;
    private int scrollState;
    public ImageView topButton;
    private View rootView;
    private FragmentActivity activity;

    private boolean loaded;

    /**
     * The tab strip and pager are looked up through the activity, while the publish and top
     * buttons come from this fragment's own layout. Visitor sessions get a login prompt instead of
     * the publish screen.
     */
    private void findViews() {
        tabStrip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        viewPager = (ViewPager) activity.findViewById(R.id.post_tab_pager);
        ImageView publishButton = (ImageView) rootView.findViewById(R.id.post_add);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()){
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_publish));
                    return;
                }
                Intent intent = new Intent(getActivity(), PublishActivity.class);
                startActivity(intent);
            }
        });
        topButton = (ImageView) rootView.findViewById(R.id.post_top);
    }

    /**
     * Order matters: setupTabs hands the pager to the tab strip and registers pagerAdapter as its
     * click and double-tap listener, so setupPager must have created both first.
     */
    private void setup() {
        this.findViews();
        this.setupPager();
        this.setupTabs();
    }

    /**
     * 手动调用完成最初的加载工作
     */
    private void notifyCurrentPage() {
        // The adapter is told about the current page only while the pager is idle, so callbacks in
        // mid-swipe select nothing. Both the scroll-state and selection callbacks call this.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void setupPager() {
        pagerAdapter = new MomentsPagerAdapter(activity.getSupportFragmentManager(), activity, viewPager);
        // The offscreen limit equals the adapter's cache count, so that many neighbouring pages
        // are kept alive.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCacheCount());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void setupTabs() {
        tabStrip.setOnCustomTabListener(new PagerSlidingTabStrip.OnCustomTabListener() {

            @Override
            public int getTabLayoutResId(int position) {
                // Every tab uses the same layout whatever its position.
                return R.layout.tab_layout_post;
            }

            @Override
            public boolean screenAdaptation() {
                return true;
            }
        });
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnTabClickListener(pagerAdapter);
        tabStrip.setOnTabDoubleTapListener(pagerAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.post_fragment, container, false);
        // Kept here because findViews and setupPager use the activity for view lookup and for its
        // fragment manager.
        activity = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.post_fragment, container, false);
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setup();
    }

    /**
     * 滚动Tab到顶部
     */
    public void scrollCurrentTabToTop() {
        try{
            int position = viewPager.getCurrentItem();
            TabFragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());

            if (fragment != null) {
                // Page index maps to host type: 0 hot, 1 latest, 2 video, 3 follow. Each host
                // exposes an inner list fragment, and initScrollTop is called on it. A failed cast
                // or a null inner fragment throws, the exception is swallowed below, and the call
                // then does nothing.
                switch (position) {
                    case 0:
                        HotListContainerFragment hotFragment = (HotListContainerFragment) fragment;
                        hotFragment.hotFragment.initScrollTop();
                        break;
                    case 1:
                        LatestTabFragment latestFragment = (LatestTabFragment) fragment;
                        latestFragment.latestFragment.initScrollTop();
                        break;
                    case 2:
                        VideoListHostFragment videoListFragment = (VideoListHostFragment) fragment;
                        videoListFragment.videoListFragment.initScrollTop();
                        break;
                    case 3:
                        FollowPageFragment followFragment = (FollowPageFragment) fragment;
                        followFragment.listFragment.initScrollTop();
                        break;
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * 下面三个方法是页面滑动监听回调
     */
    @Override
    public void onPageScrollStateChanged(int scrollState) {
        tabStrip.onPageScrollStateChanged(scrollState); // dispatch to Tab Strip View
        // Stored before notifyCurrentPage so its idle check sees the new state; reaching idle
        // after a swipe is what reports the settled page to the adapter.
        this.scrollState = scrollState;
        this.notifyCurrentPage();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels); // dispatch to Tab Strip View
        // The adapter also receives the page position of every scroll frame.
        pagerAdapter.onPageScrolled(position);
    }

    @Override
    public void onPageSelected(final int position) {
        tabStrip.onPageSelected(position); // dispatch to Tab Strip View
        // If selection fires while the pager is still settling, this does nothing, and the later
        // idle state reports the page instead.
        this.notifyCurrentPage();
        try{
            TabFragment fragment = pagerAdapter.getItem(position);
            if (fragment != null) {
                // Same mapping as scrollCurrentTabToTop: the newly selected page's inner list
                // fragment gets initScrollTop.
                switch (position) {
                    case 0:
                        HotListContainerFragment hotFragment = (HotListContainerFragment) fragment;
                        hotFragment.hotFragment.initScrollTop();
                        break;
                    case 1:
                        LatestTabFragment latestFragment = (LatestTabFragment) fragment;
                        latestFragment.latestFragment.initScrollTop();
                        break;
                    case 2:
                        VideoListHostFragment videoListFragment = (VideoListHostFragment) fragment;
                        videoListFragment.videoListFragment.initScrollTop();
                        break;
                    case 3:
                        FollowPageFragment followFragment = (FollowPageFragment) fragment;
                        followFragment.listFragment.initScrollTop();
                        break;
                }
            }
        } catch (Exception e){

        }
    }

}
