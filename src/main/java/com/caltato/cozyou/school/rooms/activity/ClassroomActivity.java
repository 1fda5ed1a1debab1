/*
 * Study room screen that only sets up a toolbar with a title and a left button that finishes the
 * activity.
 */
package com.caltato.cozyou.school.rooms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltato.cozyou.R;

/**
 * 自习室：从自习室列表点进来(不带参数)，标题栏返回即关闭。
 */
public class ClassroomActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero insets let the custom title and left button span the full toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.title)).setText("自习室");
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
