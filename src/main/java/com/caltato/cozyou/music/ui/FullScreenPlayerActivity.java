/*
 * Full-screen player page built on BaseDetailActivity. This class only sets up the toolbar, a back
 * button that finishes, and the title and artist labels. The labels are filled once from the
 * MediaDescriptionCompat in the Intent and are not updated afterwards.
 */
package com.caltato.cozyou.music.ui;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.music.list.BaseDetailActivity;

import com.caltato.cozyou.R;

/**
 * 全屏播放页：显示打开时传入的曲目（CURRENT_MEDIA_DESCRIPTION），播放控制条跟随会话里的当前曲目。
 */
public class FullScreenPlayerActivity extends BaseDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_player);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero insets let the custom left button and title reach the toolbar edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        MediaDescriptionCompat description =
                getIntent().getParcelableExtra(MusicPostActivity.EXTRA_CURRENT_MEDIA_DESCRIPTION);
        // Without the extra, both labels keep whatever text the layout defines.
        if (description != null) {
            ((TextView) findViewById(R.id.title)).setText(description.getTitle());
            ((TextView) findViewById(R.id.artist)).setText(description.getSubtitle());
        }
    }
}
