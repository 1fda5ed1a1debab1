/*
 * Hosts a tab strip over a ViewPager whose pages come from InteractPagerAdapter, for the friend
 * whose id arrives in the intent. onCreate reads the extras and sets the toolbar, then init finds
 * the views, builds the pager and binds the tabs, in that order. The activity listens to page
 * changes itself and forwards each event to the tab strip. It tells the adapter which page is
 * selected only when scrolling is idle.
 */
package com.caltato.cozyou.match.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.viewpager.PagerSlidingTabStrip;

import com.gyf.immersionbar.ImmersionBar;
import app.kit.ui.pager.PageTransformer;
import app.interact.adapter.InteractPagerAdapter;

public class InteractActivity extends UI implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip pagerTabs;
    private ViewPager viewPager;
    private InteractPagerAdapter pagerAdapter;
    private int pageState;
    private boolean loaded;
    private ImageView backButton;

    public String targetName;
    public String targetAccid;

    private void findViews() {
        pagerTabs = (PagerSlidingTabStrip) findView(R.id.tabs);
        viewPager = (ViewPager) findView(R.id.interact_tab_pager);
        backButton = (ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * The order matters: setupPager needs the viewPager found by findViews, and setupTabs
     * registers the adapter from setupPager as the tab click and double-tap listener.
     */
    private void init() {
        findViews();
        setupPager();
        setupTabs();
    }

    /**
     * Skipped while the pager is dragging or settling. onPageScrollStateChanged calls it again
     * when the state returns to idle, so the adapter is told about the page once it has come to
     * rest.
     */
    private void refreshCurrentPage() {
        if (pageState == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.onPageSelected(viewPager.getCurrentItem());
        }
    }

    /**
     * The id travels as the extra "targetAccid", which onCreate reads. CLEAR_TOP replaces an existing
     * instance with a fresh one instead of stacking a new one.
     */
    public static void start(Context context, String friendId) {
        Intent intent = new Intent();
        intent.setClass(context, InteractActivity.class);
        intent.putExtra("targetAccid", friendId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    private void setupPager() {
        pagerAdapter = new InteractPagerAdapter(this.getSupportFragmentManager(), this, viewPager);
        // Keeps as many neighbouring pages alive as the adapter says it caches. The true argument
        // to setPageTransformer draws the pages in reverse order.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCacheCount());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void setupTabs() {
        pagerTabs.setOnCustomTabListener(new PagerSlidingTabStrip.OnCustomTabListener() {

            @Override
            public int getTabLayoutResId(int position) {
                return R.layout.tab_layout_interact;
            }

            @Override
            public boolean screenAdaptation() {
                return true;
            }
        });
        pagerTabs.setViewPager(viewPager);
        pagerTabs.setOnTabClickListener(pagerAdapter);
        pagerTabs.setOnTabDoubleTapListener(pagerAdapter);
    }

    /**
     * Opens another instance with no extras, so its targetAccid and targetName are null.
     */
    public void createActivity(View v) {
        Intent it = new Intent();
        it.setClass(this, InteractActivity.class);
        startActivity(it);
    }

    @Override
    public boolean displayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interact);

        // start only puts targetAccid into the intent, so targetName is null when the activity is
        // launched that way.
        targetAccid = getIntent().getStringExtra("targetAccid");
        targetName = getIntent().getStringExtra("targetName");
        
        setCustomActionBar();
        loaded = true;
        init();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pagerTabs.onPageScrollStateChanged(state);
        // The state is stored before refreshCurrentPage reads it, so the change to idle triggers
        // the refresh.
        pageState = state;
        refreshCurrentPage();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pagerTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // The adapter receives only the position of the page being scrolled, not the offsets.
        pagerAdapter.onPageScrolled(position);
    }

    @Override
    public void onPageSelected(int position) {
        pagerTabs.onPageSelected(position);
        refreshCurrentPage();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
