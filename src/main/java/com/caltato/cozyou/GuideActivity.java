/*
 * Shows a fixed series of guide images, advancing one image per tap. The index tracks which image
 * is on screen; taps 1 to 6 swap the drawable to the next of guide_2 to guide_7, and the seventh
 * tap opens RegisterActivity in a fresh task and finishes this screen.
 */
package com.caltato.cozyou;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gyf.immersionbar.ImmersionBar;

/**
 * 引导页
 */
public class GuideActivity extends AppCompatActivity {

    public static final int FIRST_STEP = 1;

    Bitmap mBitmap;
    private ImageView guideImageView;

    private ProgressBar progressBar;
    private View errorView;
    Button nextButton;

    private String mImageUrl;

    /**
     * The number of the image currently shown; it starts at 1 because initViews shows guide_1.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_guide);
        guideImageView = (ImageView) findViewById(R.id.watch_image_view);
        guideImageView.setImageResource(R.drawable.guide_1);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorView = findViewById(R.id.errorView);

        nextButton = (Button) findViewById(R.id.button);

        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }


    public void onClick(View v) {
        if (v.getId() == R.id.watch_image_view) {
            // Index n shows guide_(n+1). For example, at index 3 a tap shows guide_4, and the
            // index becomes 4.
            switch (index) {
                case 1:
                    guideImageView.setImageResource(R.drawable.guide_2);
                    break;
                case 2:
                    guideImageView.setImageResource(R.drawable.guide_3);
                    break;
                case 3:
                    guideImageView.setImageResource(R.drawable.guide_4);
                    break;
                case 4:
                    guideImageView.setImageResource(R.drawable.guide_5);
                    break;
                case 5:
                    guideImageView.setImageResource(R.drawable.guide_6);
                    break;
                case 6:
                    guideImageView.setImageResource(R.drawable.guide_7);
                    break;
                case 7:
                    Intent intent = new Intent();
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so back from
                    // registration cannot return to the guide.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(GuideActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                    break;

            }
            // The index is incremented after every tap, including the one that leaves; values
            // above 7 match no case.
            index++;
        }
    }

}
