/*
 * Main screen with four bottom tabs. Each tab's fragment is created on first selection, added
 * once, and afterwards only shown or hidden, so its state survives switching. Fragments are tagged
 * "tab" plus their index so that, after recreation, the ones the fragment manager restored can be
 * found, hidden and reused instead of being added twice. For the activity's lifetime it also sets
 * a flag in AppSession that the main task is running.
 */
package com.caltato.cozyou;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.netease.nim.uikit.common.activity.UI;

import app.article.feed.PostFragment;
import app.feed.PlayFragment;
import app.feed.ProfileFragment;
import app.feed.SelectionFragment;
import app.net.AppSession;

/**
 * 主界面：底部四个标签(精选、广场、玩、我)切换对应的 Fragment。
 */
public class MainActivity extends UI {

    /**
     * Order matters: index i here is the tab index passed to createFragment and used in the
     * fragment tags.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_selection, R.id.main_tab_post, R.id.main_tab_play, R.id.main_tab_profile};

    private final Fragment[] fragments = new Fragment[4];
    /**
     * -1 means no tab is shown yet, so the first selectTab hides nothing.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppSession.setMainTaskLaunching(true);

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // After recreation every restored fragment is hidden and then selectTab(0) shows tab 0, so
        // the app always returns to the first tab.
        if (savedInstanceState != null) {
            FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
                if (fragments[i] != null) {
                    restored.hide(fragments[i]);
                }
            }
            // commitNow applies the hides before selectTab builds its own transaction.
            restored.commitNow();
        }
        selectTab(0);
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 0:
                return new SelectionFragment();
            case 1:
                return new PostFragment();
            case 2:
                return new PlayFragment();
            default:
                // Any index other than 0 to 2 gives the profile tab.
                return new ProfileFragment();
        }
    }

    /**
     * 第一次选中时创建并加入该标签的 Fragment，之后只切换显示。
     */
    private void selectTab(int index) {
        // Selecting the tab that is already current does nothing.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(fragments[currentTab]);
        }
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            transaction.add(R.id.main_container, fragments[index], "tab" + index);
        } else {
            transaction.show(fragments[index]);
        }
        // Committed synchronously, so the fragments array and the visible fragment agree before
        // currentTab is updated.
        transaction.commitNow();
        // Only the chosen tab's view is marked selected; each tab id must refer to a TextView, or
        // the cast fails.
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setSelected(i == index);
        }
        currentTab = index;
    }

    @Override
    protected void onDestroy() {
        AppSession.setMainTaskLaunching(false);
        super.onDestroy();
    }
}
