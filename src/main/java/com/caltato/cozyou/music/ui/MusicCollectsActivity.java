/*
 * Hosts CollectFragment under a fixed tag and implements its CollectCallbacks so the fragment can
 * ask for its list to be reloaded. The fragment is added only on first creation. After recreation
 * the framework restores it, and refreshList finds it again by the same tag.
 */
package com.caltato.cozyou.music.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.music.list.BaseDetailActivity;
import app.music.list.CollectFragment;

import com.caltato.cozyou.R;

/**
 * 我收藏的音乐：承载 CollectFragment（点一首播放，长按取消收藏）和底部播放控制条。
 */
public class MusicCollectsActivity extends BaseDetailActivity implements CollectFragment.CollectCallbacks {

    private static final String LIST_TAG = "music_collect_list";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_collects);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.title)).setText("我收藏的音乐");
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Skipping the transaction on recreation avoids stacking a second fragment on top of the
        // restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new CollectFragment(), LIST_TAG).commit();
        }
    }

    @Override
    public void refreshList() {
        // Uses the platform fragment manager, the same one the transaction used. The lookup is
        // null before the fragment is added, and then nothing is refreshed.
        CollectFragment fragment = (CollectFragment) getFragmentManager().findFragmentByTag(LIST_TAG);
        if (fragment != null) {
            fragment.refresh();
        }
    }
}
