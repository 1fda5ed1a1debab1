/*
 * Shows a swipeable set of topic pages under a tab strip, plus an add button that leads to
 * publishing a topic. onCreate sets the layout and toolbar, then init finds the views and posts
 * the pager and tab setup to run 10 ms later. setupPager has to run before setupTabs, because the
 * tab strip is bound to the pager and takes the adapter as its click and double-tap listener. The
 * activity is also the pager's page-change listener. It forwards every callback to the tab strip,
 * records the scroll state, and tells the adapter which page is selected only once the pager is
 * idle.
 */
package com.caltato.cozyou.topic.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.viewpager.PagerSlidingTabStrip;

import app.common.AppUtils;
import app.net.LoginSession;
import app.topic.adapter.TopicPagerAdapter;
import app.kit.ui.pager.PageTransformer;

public class TopicActivity extends UI implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Last state reported to onPageScrollStateChanged. It starts at 0, which is
     * ViewPager.SCROLL_STATE_IDLE, so a selection before any scroll is dispatched at once.
     */
    private int pageScrollState;
    /**
     * Null until the posted setupPager runs. Every listener that reads it is registered inside
     * setupPager or after it.
     */
    private TopicPagerAdapter pagerAdapter;
    private boolean unusedFlag;

    // ================================================================
    // findViews
    // ================================================================

    private void findViews() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.topic_tabs);
        pager = (ViewPager) findViewById(R.id.topic_tab_pager);

        ImageView topicAdd = (ImageView) findViewById(R.id.topic_add);
        // Visitors get a login prompt instead. Logged-in users first see an advice dialog, and
        // only its positive button opens the publish screen.
        topicAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginSession session = LoginSession.getInstance();
                if(session.isVisitor()) {
                    AppUtils.showLoginDialog(TopicActivity.this, getString(R.string.error_visitor_publish));
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TopicActivity.this);
                    dialog.setMessage(R.string.topic_advise);
                    dialog.setTitle("关于话题");
                    dialog.setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog any other way, such as with back, just closes it
                            // without opening the publish screen.
                            Intent intent = new Intent(TopicActivity.this, TopicPublishActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        });
    }

    // ================================================================
    // init
    // ================================================================

    private void init() {
        findViews();

        // Pager and tabs are set up shortly after the views are in place.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                runSetupPager(TopicActivity.this);
                runSetupTabs(TopicActivity.this);
            }
        }, 10);
    }

    /**
     * Static entry point used by the posted Runnable.
     */
    public static void runSetupPager(TopicActivity activity) {
        activity.setupPager();
    }

    // ================================================================
    // followup actions
    // ================================================================

    public static void runSetupTabs(TopicActivity activity) {
        activity.setupTabs();
    }

    // ================================================================
    // custom action bar
    // ================================================================

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);

        // The immersive status bar with dark icons is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText("话题广场");

        ImageView leftBack = (ImageView) findViewById(R.id.left);
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_OK with an empty intent to the caller and closes this
                // screen.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    //==========================================================================================
    // Pager setup
    //==========================================================================================

    private void setupPager() {
        pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager(), this, pager);
        // Keeps two pages on each side of the current one alive, so nearby pages are not rebuilt
        // on every swipe.
        pager.setOffscreenPageLimit(2);
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    private void setupTabs() {
        tabStrip.setOnCustomTabListener(new PagerSlidingTabStrip.OnCustomTabListener() {

            @Override
            public int getTabLayoutResId(int position) {
                return R.layout.tab_layout_post;
            }

            @Override
            public boolean screenAdaptation() {
                return true;
            }
        });
        tabStrip.setViewPager(pager);
        // The adapter itself handles tab taps and double taps, so it must already exist when this
        // runs.
        tabStrip.setOnTabClickListener(pagerAdapter);
        tabStrip.setOnTabDoubleTapListener(pagerAdapter);
    }

    /**
     * Called from both onPageSelected and onPageScrollStateChanged. During a swipe from page 0 to
     * 1 the states are DRAGGING and then SETTLING, and onPageSelected(1) arrives while settling,
     * so it is skipped. The later change to IDLE then calls adapter.onPageSelected(1). A jump that
     * never leaves IDLE is dispatched straight from onPageSelected.
     */
    private void dispatchSelectionWhenIdle() {
        if (pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.onPageSelected(pager.getCurrentItem());
        }
    }

    //==========================================================================================
    // Life Cycle
    //==========================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        setCustomActionBar();
        init();
    }

    //==========================================================================================
    // Pager Callback
    //==========================================================================================

    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);

        // The state is stored before dispatching so the idle check sees the new value.
        pageScrollState = state;
        dispatchSelectionWhenIdle();
    }

    public void onPageScrolled(int newPosition, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(newPosition, positionOffset, positionOffsetPixels);

        // The adapter also receives every scroll position, not only settled selections.
        pagerAdapter.onPageScrolled(newPosition);
    }

    public void onPageSelected(int newPosition) {
        tabStrip.onPageSelected(newPosition);
        dispatchSelectionWhenIdle();
    }
}
