/*
 * Builds the topic tab screen: a ViewPager fed by TopicPagerAdapter, a sliding tab strip bound to
 * it, and an add button that leads to publishing. The root view is kept and reused across
 * onCreateView calls, and the pager and strip are wired in onViewCreated. Page events go to the
 * tab strip at once, but the adapter hears of the selected page only once scrolling is idle.
 */
package app.topic.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.viewpager.PagerSlidingTabStrip;
import com.caltato.cozyou.topic.activity.TopicPublishActivity;

import app.common.AppUtils;
import app.net.LoginSession;
import app.topic.adapter.TopicPagerAdapter;
import app.kit.ui.pager.PageTransformer;

public class TopicTabsFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private View rootView;

    private FragmentActivity hostActivity;
    private TopicPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private boolean hasLoaded;
    /**
     * Last state from onPageScrollStateChanged, read by syncTabSelection.
     */
    private int scrollState;

    private void initViews() {
        // Order matters: the pager must be found before the adapter is built on it, and the
        // adapter must exist before the strip uses it as a tap listener.
        findViews();
        setupViewPager();
        setupTabStrip();
    }


    private void syncTabSelection() {
        // Reporting only when idle means a swipe across pages reports only the page it stops on.
        // An onPageSelected during settling is covered by the IDLE event that follows.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void setupViewPager() {
        pagerAdapter = new TopicPagerAdapter(hostActivity.getSupportFragmentManager(), hostActivity, viewPager);

        // The offscreen limit comes from the adapter's cache count, so that many neighbouring
        // pages stay alive.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCacheCount());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void setupTabStrip() {
        tabStrip.setOnCustomTabListener(new PagerSlidingTabStrip.OnCustomTabListener() {
            @Override
            public int getTabLayoutResId(int position) {
                // Every tab uses the same layout.
                return R.layout.tab_layout_post;
            }

            @Override
            public boolean screenAdaptation() {
                return true;
            }
        });
        tabStrip.setViewPager(viewPager);
        // The adapter gets both single taps and double taps on tabs.
        tabStrip.setOnTabClickListener(pagerAdapter);
        tabStrip.setOnTabDoubleTapListener(pagerAdapter);
    }

    private void findViews() {
        // The strip and the pager are looked up in the host activity's views, not in rootView;
        // only the add button comes from rootView.
        tabStrip = (PagerSlidingTabStrip) this.hostActivity.findViewById(R.id.topic_tabs);
        viewPager = (ViewPager) this.hostActivity.findViewById(R.id.topic_tab_pager);

        ImageView topic_add = (ImageView) rootView.findViewById(R.id.topic_add);
        topic_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visitors get a login prompt and never reach the dialog.
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_publish));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.topic_advise);

                builder.setTitle("关于话题");

                // The publishing screen opens only from the positive button; closing the dialog
                // any other way opens nothing.
                builder.setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), TopicPublishActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.hostActivity = getActivity();

        // rootView survives repeated onCreateView calls. On reuse it is detached from its old
        // parent, since a View can have only one parent.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.topic_fragment, container, false);

        } else {
            if (this.rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) this.rootView.getParent();
                parent.removeView(this.rootView);
            }
        }
        return this.rootView;
    }

    @Override
    public void onPageScrollStateChanged(int positionOffset) {
        tabStrip.onPageScrollStateChanged(positionOffset);
        // The parameter holds the scroll state despite its name. It is stored before
        // syncTabSelection so that an IDLE state triggers the adapter update.
        scrollState = positionOffset;

        syncTabSelection();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // The adapter receives only the position, not the offsets the strip gets.
        pagerAdapter.onPageScrolled(position);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);

        syncTabSelection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so rootView and hostActivity are already set for findViews.
        initViews();
    }
}
