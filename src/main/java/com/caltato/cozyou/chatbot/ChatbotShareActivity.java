/*
 * Shows a question, answer and time passed in the launching intent on a card. It then captures
 * that card as a bitmap and either hands it to the Umeng share API for one of five platforms or
 * saves it to the gallery. onCreate runs initData before initView, so the text fields already hold
 * the extras when the card's TextViews are filled. onClick keeps each capture in shareBitmap,
 * which the storage-permission path and saveImage read later. Saving only starts once
 * write-storage permission is held, and EasyPermissions routes a later grant back through
 * setPermissionsStorage. Visitors are stopped with a login dialog before any capture.
 */
package com.caltato.cozyou.chatbot;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.stone.card.library.CardSlidePanel;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.caltato.cozyou.R;

import com.gyf.immersionbar.ImmersionBar;

import app.common.AppUtils;
import app.common.ScreenUtils;
import app.common.ToastUtil;
import app.net.LoginSession;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 分享到微信、微博、QQ等所有平台
 */

public class ChatbotShareActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    // 权限
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_CODE_STORAGE = 0x02;

    public static final int REQUEST_CODE_PICTURE = 0x01;
    private CardSlidePanel.CardSwitchListener cardListener;

    private ProgressBar progressBar;

    /**
     * Last bitmap captured from cardLayout by onClick, replaced on every share click; saveImage
     * reads it, so it must be set before a save starts.
     */
    public Bitmap shareBitmap;

    private String qustionText;

    private String answerText;

    private String timeText;

    private ImageView leftButton;

    private TextView titleView;

    private LinearLayout cardLayout;

    private int stage = 0;

    /**
     * Reads the three extras only when the intent carries no data URI; otherwise the fields stay
     * null and the card's TextViews show empty text.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null && intent.getData() == null) {
            qustionText = getIntent().getStringExtra("question");
            answerText = getIntent().getStringExtra("answer");
            timeText = getIntent().getStringExtra("time");
        }
    }

    /**
     * Must run after initData, because it copies the fields into the card views. cardLayout is the
     * view captured for every share and save, and the left button just finishes without setting a
     * result.
     */
    private void initView() {
        progressBar = findViewById(R.id.progressBar);
        cardLayout = findViewById(R.id.card_view);

        final TextView qustionTextView = (TextView) findViewById(R.id.ask_question);
        final TextView answerTextView = (TextView) findViewById(R.id.ask_answer);
        final TextView timeTextView = (TextView) findViewById(R.id.ask_time);

        qustionTextView.setText(qustionText);
        answerTextView.setText(answerText);
        timeTextView.setText(timeText);

        leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Puts a custom layout into the support action bar at full width and height, then zeroes the
     * parent Toolbar's padding and content insets so the view reaches both edges.
     * getSupportActionBar() is used without a null check, so the theme must supply an action bar.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View mActionBarView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_article_detail, null);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setCustomView(mActionBarView, lp);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        Toolbar parent = (Toolbar) mActionBarView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        //title view
        titleView = findViewById(R.id.title);
        titleView.setText("分享");
        findViewById(R.id.right).setVisibility(View.GONE);
    }

    /**
     * Static accessor that lets saveImage's AsyncTask callback reach the progress bar.
     */
    public static ProgressBar getProgressBar(ChatbotShareActivity activity) {
        return activity.progressBar;
    }

    private void showImageErrorToast() {
        Toast toast = Toast.makeText(this, getString(R.string.error_get_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A permission denied with "don't ask again" can only be granted from system settings, so the
     * settings dialog is shown; any other denial just shows a toast.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            ToastUtil.show(this, "必须授权写文件才能保存图片哦~");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Umeng share API, which needs it to finish shares that
        // return through an activity result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each platform branch captures cardLayout afresh, wraps the bitmap in a UMImage with the same
     * text and shares to one platform. A null capture shows the image-error toast instead, and a
     * visitor gets only the login dialog with nothing captured.
     */
    public void onClick(View view) {
        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_general));
            return;
        }
        switch (view.getId()) {
            case R.id.wx_circle_panel:
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    UMImage image = new UMImage(this, shareBitmap);
                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .share();
                } else {
                    showImageErrorToast();
                }
                break;
            case R.id.wx_func_panel:
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    UMImage image = new UMImage(this, shareBitmap);
                    // The WeChat branch is the only one that attaches a thumbnail, built from the
                    // same bitmap.
                    image.setThumb(new UMImage(this, shareBitmap));
                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .share();
                } else {
                    showImageErrorToast();
                }
                break;
            case R.id.weibo_func_panel:
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    UMImage image = new UMImage(this, shareBitmap);
                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.SINA)
                            .share();
                } else {
                    showImageErrorToast();
                }
                break;
            case R.id.qzone_func_panel:
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    UMImage image = new UMImage(this, shareBitmap);
                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.QZONE)
                            .share();
                } else {
                    showImageErrorToast();
                }
                break;
            case R.id.qq_func_panel:
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    UMImage image = new UMImage(this, shareBitmap);
                    // The Tencent SDK is told that permission is granted just before the QQ share;
                    // no other branch makes this call.
                    Tencent.setIsPermissionGranted(true);
                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.QQ)
                            .share();
                } else {
                    showImageErrorToast();
                }
                break;
            case R.id.picture_func_panel: //to save image on device
                shareBitmap = ScreenUtils.captureView(cardLayout);
                if (shareBitmap != null) {
                    // Saving goes through the permission check, which calls saveImage at once or
                    // after the user grants storage access.
                    setPermissionsStorage();
                } else {
                    showImageErrorToast();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbot_share);

        initData();

        // Removes the action bar's shadow, done only on API 21 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        setCustomActionBar();

        // Dark status-bar text through ImmersionBar, applied only when SDK_INT is above 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }

        initView();
    }

    /**
     * Back sets RESULT_OK with an empty intent and finishes. Every other key returns false,
     * reporting it as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions triggers onPermissionsGranted or
        // onPermissionsDenied, plus any @AfterPermissionGranted method with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only REQUEST_CODE_STORAGE is handled; other codes fall through with no action.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                // When every permission is held, the annotated method saves instead.
                if (!EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS)) {
                    saveImage();
                }
                break;
        }
    }

    /**
     * 设置存储权限
     */
    @AfterPermissionGranted(REQUEST_CODE_STORAGE)
    public void setPermissionsStorage() {
        // Only the write permission at index 1 is checked, although the request asks for both.
        // When it is held, including when the annotation re-invokes this method after a grant, the
        // image is saved immediately.
        if (EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS[1])) {
            saveImage();
        } else {
            ToastUtil.show(ChatbotShareActivity.this, "必须授权写文件才能保存图片哦，请授权");
            // The rationale text goes with the request for both permissions under
            // REQUEST_CODE_STORAGE, and the answer returns through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "小C需要您的授权", REQUEST_CODE_STORAGE, STORAGE_PERMISSIONS);
        }
    }

    /**
     * Writes shareBitmap on a background AsyncTask and reports the outcome with a toast from
     * onPostExecute on the main thread. shareBitmap must be non-null, which onClick checks before
     * reaching here.
     */
    public void saveImage() {
        // The progress bar appears only above 1024 * 1024 * 20 = 20,971,520 bytes. At 4 bytes per
        // pixel, a 2560x2560 capture (26,214,400 bytes) shows it, while a 1080x1920 capture
        // (8,294,400 bytes) does not.
        if (shareBitmap.getAllocationByteCount() > 1024 * 1024 * 20) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... params) {
                // The path is returned on success so the toast can name the folder; null marks a
                // failed save.
                String path = StorageUtil.getSystemImagePath();
                if (AppUtils.saveBitmapToGallery(ChatbotShareActivity.this, path, shareBitmap)) {
                    return path;
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // Hidden on every outcome, including when it was never shown for a small bitmap.
                ChatbotShareActivity.getProgressBar(ChatbotShareActivity.this).setVisibility(View.GONE);
                if (result != null) {
                    ToastUtil.show(ChatbotShareActivity.this, "已保存至" + result + "文件夹");
                } else {
                    ToastUtil.show(ChatbotShareActivity.this, "保存失败");
                }

            }
        }.execute();
    }
}
