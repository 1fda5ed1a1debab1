/*
 * Shows a full-size image downloaded from the "url" intent extra and lets the user save it to
 * device storage. onCreate builds the views and starts loadImage, whose OkHttp callback runs off
 * the main thread and passes either a decoded Bitmap or an empty message to one of two Handlers,
 * which switch between the progress bar, error view and image on the main thread. The save button
 * becomes visible only after a bitmap arrives, and tapping it goes through setPermissionsStorage,
 * which either saves at once or asks for storage permission and is rerun by EasyPermissions once
 * it is granted. A single tap on the image closes the screen.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.netease.nim.uikit.common.ui.imageview.BaseZoomableImageView;
import com.netease.nim.uikit.common.ui.imageview.ImageGestureListener;
import com.netease.nim.uikit.common.util.storage.StorageUtil;

import com.gyf.immersionbar.ImmersionBar;

import app.common.HttpRequests;
import app.common.AppUtils;
import app.common.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 查看原图界面，可保存图片
 */
public class WatchImageActivity extends AppCompatActivity implements
        EasyPermissions.PermissionCallbacks {
    public static final int REQUEST_CODE_STORAGE_RATIONALE = 1;

    private static final int REQUEST_CODE_STORAGE = 2;

    /**
     * Read and write are requested together, but setPermissionsStorage checks only the write
     * permission before saving.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public BaseZoomableImageView imageView;
    private ProgressBar progressBar;
    private View errorView;
    public Button saveButton;

    private String imageUrl;
    /**
     * Set only by successHandler and later read by saveImage's background task, so it is non-null
     * whenever the save button is visible.
     */
    public Bitmap bitmap;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread even though messages are sent from OkHttp's worker threads.
     */
    private Handler successHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            // msg.obj is always the non-null Bitmap produced in onResponse.
            bitmap = (Bitmap) msg.obj;
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);

            //只有bitmap有值了，才能保存，否则bitmap为空指针
            saveButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reached on a network failure or an undecodable body; the error view it shows also acts as a
     * retry button through onClick.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            ToastUtil.show(WatchImageActivity.this, getString(R.string.request_exception));
        }
    };

    /**
     * Shows the progress bar, then issues an asynchronous GET for imageUrl with an empty parameter
     * map; the outcome arrives later through one of the two Handlers, and calling this again from
     * the error view repeats the whole cycle.
     */
    private void loadImage() {
        progressBar.setVisibility(View.VISIBLE);
        try {

            HashMap<String, String> params = new HashMap<String, String>();

            HttpRequests.getRequest(imageUrl, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    errorHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is decoded in one pass on the OkHttp thread, so the UI thread never
                    // blocks on the download.
                    InputStream in = response.body().byteStream();
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm == null) {
                        // 无法解码为图片时按请求失败处理
                        errorHandler.sendMessage(new Message());
                        return;
                    }
                    Message msg = new Message();
                    msg.obj = bm;
                    successHandler.sendMessage(msg);
                }
            }, params);

        } catch (Exception e) {
            // Only exceptions thrown while issuing the request land here; failures after that
            // arrive through onFailure.
            e.printStackTrace();
        }
    }

    /**
     * Gives the save button a rectangle with a 1-pixel white outline and no fill in place of its
     * default background.
     */
    private void initButtonStyle() {
        //1.创建GradientDrawable
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        //2.设置边框颜色、宽度
        drawable.setStroke(1, Color.WHITE);
        saveButton.setBackground(drawable);
    }

    /**
     * A permanent denial sends the user to the app settings screen; otherwise only a toast is
     * shown, and tapping save again asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //检测到用户之前拒绝过授权且不再询问，则引导去设置页
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            ToastUtil.show(this, "必须授权写文件才能保存图片哦~");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE: {
                // Saving is done by setPermissionsStorage, which EasyPermissions reruns through
                // its @AfterPermissionGranted annotation.
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches taps by view id: the save button starts the permission-guarded save, and the
     * error view retries the download.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button: {
                setPermissionsStorage();
                return;
            }
            case R.id.errorView: {
                loadImage();
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent the screen finishes before any view is built or request is made.
        if (intent != null) {
            imageUrl = intent.getStringExtra("url");
            initViews(savedInstanceState);
            loadImage();
        } else {
            finish();
        }
    }

    /**
     * 设置ImageView响应手势
     */
    public void onImageViewFound(BaseZoomableImageView imageView) {

        // Only a confirmed single tap does anything; fling-down and long press are left empty.
        imageView.setImageGestureListener(new ImageGestureListener() {
            @Override
            public void onImageGestureFlingDown() {

            }

            @Override
            public void onImageGestureSingleTapConfirmed() {
                onImageViewTouched();
            }

            @Override
            public void onImageGestureLongPress() {

            }
        });
    }

    public void onImageViewTouched() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied and the automatic rerun of setPermissionsStorage.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs from the save button and runs again automatically once REQUEST_CODE_STORAGE is granted,
     * so a granted request ends in a save without a second tap.
     */
    @AfterPermissionGranted(REQUEST_CODE_STORAGE)
    public void setPermissionsStorage() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage();
        } else {
            ToastUtil.show(this, "必须授权写文件才能保存图片哦，请授权");
            EasyPermissions.requestPermissions(this, "小C需要您的授权", REQUEST_CODE_STORAGE,
                    STORAGE_PERMISSIONS);
        }
    }

    /**
     * Must run before loadImage, because the Handlers and loadImage use the view fields assigned
     * here.
     */
    public void initViews(Bundle savedInstanceState) {

        setContentView(R.layout.activity_watch_image);

        imageView = (BaseZoomableImageView) findViewById(R.id.watch_image_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorView = findViewById(R.id.errorView);
        saveButton = (Button) findViewById(R.id.button);

        initButtonStyle();

        onImageViewFound(imageView);

        //第二个参数:0.2F意为statusBar颜色的透明度
        //true意为statusBar字体为黑色
        ImmersionBar immersionBar = ImmersionBar.with(this).statusBarDarkFont(true, 0.2F);
        immersionBar.init();
    }

    public void saveImage() {
        // For bitmaps allocating more than 20 MB, for example 4000×3000 ARGB_8888 at 48,000,000
        // bytes, the button is hidden and progress is shown during the save; smaller ones show
        // nothing until the toast.
        if (bitmap.getAllocationByteCount() > 20 * 1024 * 1024) {
            saveButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Writes the PNG on a background thread and returns the saved path, or null on failure, to
        // onPostExecute on the UI thread.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... params) {

                String filePath = StorageUtil.getSystemImagePath();
                boolean suc = AppUtils.saveBitmapPng(WatchImageActivity.this, filePath, bitmap);

                if (suc) {
                    return filePath;
                }
                return null;
            }

            @Override
            public void onPostExecute(String s) {
                // Restored on every outcome, which also undoes the large-bitmap branch of
                // saveImage.
                saveButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (s != null) {
                    ToastUtil.show(WatchImageActivity.this, "已保存至" + s + "文件夹");
                } else {
                    ToastUtil.show(WatchImageActivity.this, "保存失败");
                }
            }
        };
        task.execute();
    }
}
