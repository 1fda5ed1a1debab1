/*
 * First step of sharing music. It reads a non-empty music link or id and hands it to
 * MusicPublishActivity, together with the groupId this screen was started with. The activity
 * finishes right after starting the next step, so going back from publishing skips this screen.
 */
package com.caltato.cozyou.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.common.ToastUtil;

import com.caltato.cozyou.R;

/**
 * 音乐分享第一步：填写音乐（链接或id），下一步进入 MusicPublishActivity（extra musicid）写内容、选封面并发布。
 */
public class MusicShareActivity extends AppCompatActivity {

    private EditText musicIdEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.title)).setText("音乐分享-step 1");
        musicIdEdit = (EditText) findViewById(R.id.et_moment_add_content);
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String musicId = musicIdEdit.getText().toString().trim();
                // Input is trimmed first, so whitespace-only text counts as empty and shows a
                // toast instead of moving on.
                if (musicId.isEmpty()) {
                    ToastUtil.show(MusicShareActivity.this, "请填写音乐链接或id");
                    return;
                }
                Intent intent = new Intent(MusicShareActivity.this, MusicPublishActivity.class);
                intent.putExtra("musicid", musicId);
                // Forwarded as-is. It is null when this screen was opened without a groupId.
                intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
                startActivity(intent);
                finish();
            }
        });
    }
}
