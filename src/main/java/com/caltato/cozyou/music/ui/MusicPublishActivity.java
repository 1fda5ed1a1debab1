/*
 * Lets the user write up to 2000 characters of text and attach at most one image, then publish
 * them against the music id passed in the launching intent. Tapping the next label runs
 * startPublish, which starts a PublishTask on a background thread. The task does up to three HTTP
 * stages in a fixed order: request an upload URL, PUT the image to it, then POST the publish JSON.
 * The image stages run only when an image is attached. Each stage's callback writes a volatile
 * state field that doInBackground polls until it leaves 0, and onPostExecute then reports the
 * result. Photo picking goes through a permission-gated picker whose results come back in
 * onActivityResult.
 */
package com.caltato.cozyou.music.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.donkingliang.labels.LabelsView;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.Moment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the photo layout's delegate for add, delete, preview and reorder clicks, and as the
 * EasyPermissions callback target. It reads the "musicid" and the optional "groupId" string extras
 * from its launching intent.
 */
public class MusicPublishActivity extends AppCompatActivity implements BGASortableNinePhotoLayout.Delegate, EasyPermissions.PermissionCallbacks {

    public String simpleClassName;
    /**
     * Key used by getMomentExtra to read a Parcelable Moment from an intent.
     */
    private static final String EXTRA_MOMENT = "EXTRA_MOMENT";
    private EditText contentEdit;
    private BGASortableNinePhotoLayout photoLayout;
    private TextView photoHintView;

    ////////////////////////////////////////// photos gallery ///////////////////////////////////////////////////////////////////

    private static final int REQUEST_CODE_CHOOSE_PHOTO = 1;
    /**
     * Tells a preview result apart from a choose result in onActivityResult.
     */
    private static final int REQUEST_CODE_PREVIEW_PHOTO = 2;
    /**
     * Has the same value as REQUEST_CODE_CHOOSE_PHOTO, but permission results and activity results
     * arrive through separate callbacks, so the two codes never meet.
     */
    private static final int RC_PHOTO_PICKER_PERMS = 1;

    private TextView nextView, previewView;
    private String musicId;
    /**
     * May be null when the extra is absent; publishMusic adds "groupId" to the payload only when
     * it is non-null.
     */
    private String groupId;
    private CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5;
    private RadioButton[] radioButtons;
    private Button submitButton;

    private TextView subtitleView, stepView;
    private EditText secondaryEdit;
    private ImageView badgeView, thumbnailView;
    private LabelsView labelsView;
    private ImmersionBar immersionBar;
    private ImageView leftButton;
    public static ArrayList<String> CATEGORY_TAGS = new ArrayList<String>(Arrays.asList("书", "影", "音", "人", "物", "事", "生活", "其它"));

    public ScrollView scrollContainer;

    /**
     * Non-null while a publish is running, which lets startPublish ignore repeated taps;
     * onPostExecute and onCancelled set it back to null.
     */
    private PublishTask publishTask = null;
    /**
     * Filled by parseUploadResponse once the upload-URL request succeeds; uploadFile PUTs the
     * image to it.
     */
    private String uploadUrl = "";
    /**
     * Also filled by parseUploadResponse; publishMusic sends it as the only entry of "imglist".
     */
    private String uploadObjectName = "";
    public Dialog progressDialog;
    private View progressView;
    private View extraView;
    private int pendingMode = -1;
    public TextView titleView;
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Counts characters only after trim, so outer whitespace does not count: 2000 letters plus a
     * trailing newline passes. Empty text passes. Over the limit, it shows a toast and returns
     * false.
     */
    public boolean isContentWithinLimit(){
        String articleContent = contentEdit.getText().toString().trim();
        int len = articleContent.length();
        if (len > 2000){
            ToastHelper.showToast(MusicPublishActivity.this, "字数不能超过2000");
            return false;
        }

        return true;
    }

    /**
     * Runs the same 2000-character check; it is reached on every text change through
     * ContentWatcher, so the limit toast repeats on each edit while the text is too long.
     */
    public boolean hasValidContent() {
        String articleContent = contentEdit.getText().toString().trim();
        int len = articleContent.length();
        if (len > 2000){
            ToastHelper.showToast(MusicPublishActivity.this, "字数不能超过2000");
            return false;
        }

        return true;

    }

    /**
     * This only recolors the labels through setPublishEnabled; the click handler stays attached,
     * which is why startPublish checks the length again itself.
     */
    public void updatePublishState() {
        boolean hasContent = hasValidContent();
        if (hasContent) {
            setPublishEnabled(true);
        } else {
            setPublishEnabled(false);
        }
    }

    /**
     * Guards run in order: first a running task, then the length limit. Only after both pass is
     * the progress view shown and a new task started.
     */
    private void startPublish() {

        // A second tap while a task is running would otherwise start a parallel upload and a
        // second publish.
        if (publishTask != null){
            return;
        }

        if (!isContentWithinLimit()){
            return;
        }

        // The progress view is shown before execute so it is visible for the whole background run;
        // onPostExecute or onCancelled hides it again.
        setProgressVisible(true);
        publishTask = new PublishTask();
        // The single null Void argument is ignored by doInBackground.
        publishTask.execute((Void)null);
    }

    public void initViews(Bundle savedInstanceState) {

        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.activity_music_publish);

        Intent argsIntent = getIntent();
        if (argsIntent != null){
            musicId = argsIntent.getStringExtra("musicid");
            groupId = argsIntent.getStringExtra("groupId");
        } else {
            finish();
        }

        contentEdit = (EditText) findViewById(R.id.et_moment_add_content);
        progressView = findViewById(R.id.update_progress);
        // Each edit recomputes the label colors through updatePublishState.
        contentEdit.addTextChangedListener(new ContentWatcher());
        photoLayout = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        photoHintView = (TextView) findViewById(R.id.publish_img_hint);
        setupPhotoLayout();
        // Starts with an empty grid, showing only the add cell.
        photoLayout.setData(null);
        // One image at most. choicePhotoWrapper asks the picker for max minus current items, and
        // uploadFile sends only the first path.
        photoLayout.setMaxItemCount(1);
        setCustomActionBar();
        nextView = (TextView) findViewById(R.id.next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPublish();
            }
        });

        previewView = (TextView)findViewById(R.id.publish_preview);
        previewView.setVisibility(View.GONE);

        scrollContainer = (ScrollView) findViewById(R.id.view_container);
        // The scroll target is 30+50 = 80, passed through DisplayUtils.dpToPx so it scales with
        // screen density.
        int hintTop = DisplayUtils.dpToPx(this, 30+50);
        scrollContainer.smoothScrollTo(0, hintTop);

        leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_OK with an empty intent and closes without publishing.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * Returns false when "url" or "objname" is missing. If "url" parses but "objname" does not,
     * uploadUrl has already been overwritten while uploadObjectName keeps its old value.
     */
    public boolean parseUploadResponse(JSONObject jsonObject) {
        try {
            uploadUrl = jsonObject.getString("url");
            uploadObjectName = jsonObject.getString("objname");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setupTitle(Bundle savedInstanceState) {
        setTitle("分享音乐");
    }

    public void setupPhotoLayout(){
        photoLayout.setDelegate(this);
    }

    /**
     * Changes only the text color of the preview and next labels; clicks keep working in both
     * states.
     */
    public void setPublishEnabled(boolean isEnabled) {
        if (isEnabled) {
            previewView.setTextColor(getResources().getColor(R.color.colorBlack));
            nextView.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            previewView.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
            nextView.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        }
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // After removing the image, the hint comes back and the container shrinks to a 40 by 40
        // square. This reverses the wrap-content sizing set in onActivityResult.
        photoLayout.removeItem(position);

        photoHintView.setVisibility(View.VISIBLE);
        updatePublishState();

        //layout changes
        RelativeLayout container = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        int viewHeight = DisplayUtils.dpToPx(this, 40);
        layoutParams.height = viewHeight;
        layoutParams.width = viewHeight;
        container.setLayoutParams(layoutParams);
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the preview with the current list as both the shown and the selected photos. The
        // max count is the layout's limit of 1, and the selection returns under
        // REQUEST_CODE_PREVIEW_PHOTO.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), REQUEST_CODE_PREVIEW_PHOTO);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        // Adding goes through the permission check before the picker opens.
        choicePhotoWrapper();
    }

    /**
     * EasyPermissions calls this method again once a request with RC_PHOTO_PICKER_PERMS gets all
     * its permissions granted, so the picker opens without a second tap.
     */
    @AfterPermissionGranted(RC_PHOTO_PICKER_PERMS)
    private void choicePhotoWrapper() {
        // 拍照后照片的存放目录
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Camera shots are saved in this folder under external storage.
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            // With an empty grid the picker allows 1 - 0 = 1 choice. No photos are preselected,
            // and the result comes back under REQUEST_CODE_CHOOSE_PHOTO.
            startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), REQUEST_CODE_CHOOSE_PHOTO);
        } else {
            // Asks for both storage and camera permissions with a rationale text; the outcome
            // reaches onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", RC_PHOTO_PICKER_PERMS, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the photo picker's request code is handled; other codes are ignored.
        if (requestCode == RC_PHOTO_PICKER_PERMS) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PHOTO) {
            photoLayout.setData(BGAPhotoPickerActivity.getSelectedPhotos(data));
            photoHintView.setVisibility(View.INVISIBLE);
            updatePublishState();
            //layout changes
            RelativeLayout container = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(layoutParams);
        } else if (requestCode == REQUEST_CODE_PREVIEW_PHOTO) {
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews inflates the layout and finds the views that setupPhotoLayout
        // and setupTitle use.
        super.onCreate(savedInstanceState);
        simpleClassName = this.getClass().getSimpleName();
        initViews(savedInstanceState);
        setupPhotoLayout();
        setupTitle(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }



    /**
     * This and the static accessors below give PublishTask access to the activity's private
     * members through an explicit activity argument, always MusicPublishActivity.this.
     */
    public static String getMusicId(MusicPublishActivity activity) {
        return activity.musicId;
    }

    public static EditText getContentEdit(MusicPublishActivity activity) {
        return activity.contentEdit;
    }

    public static BGASortableNinePhotoLayout getPhotoLayout(MusicPublishActivity activity) {
        return activity.photoLayout;
    }

    public static ArrayList getImagePaths(MusicPublishActivity activity){
        return activity.imagePaths;
    }

    public static String getUploadObjectName(MusicPublishActivity activity) {
        return activity.uploadObjectName;
    }

    public static String getUploadUrl(MusicPublishActivity activity) {
        return activity.uploadUrl;
    }

    public static View getProgressView(MusicPublishActivity activity) {
        return activity.progressView;
    }

    /**
     * Returns the same task it stores; onPostExecute and onCancelled pass null to clear the guard.
     */
    public static PublishTask setPublishTask(MusicPublishActivity activity, PublishTask task){
        activity.publishTask = task;
        return task;
    }

    public static void triggerPublish(MusicPublishActivity activity) {
        activity.startPublish();
    }

    public static void setProgressVisibleFor(MusicPublishActivity activity, boolean isVisible) {
        activity.setProgressVisible(isVisible);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void setCustomActionBar() {
        // Zero padding and zero content insets let the custom toolbar layout span the full width.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // On SDK above 19, ImmersionBar sets a dark status-bar font, with 0.2f passed as the
        // library's alpha argument.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    // 默认状态栏字体颜色为黑色
                    .statusBarDarkFont(true, 0.2f).init();
        }

        titleView = (TextView) findViewById(R.id.title);
        String batchText = "音乐分享-step 2";
        titleView.setText(batchText);
    }

    private void closeActivity() {
        finish();
    }

    public static void closeFromTask(MusicPublishActivity activity){
        activity.closeActivity();
    }

    /**
     * getParcelableExtra returns null when the extra is absent, so callers must handle a null
     * Moment.
     */
    public static Moment getMomentExtra(Intent it)
    {
        return (Moment) it.getParcelableExtra(EXTRA_MOMENT);
    }

    /////////////////////////////////////// inner class ///////////////////////////////////////////////////////////////

    public class PublishTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * State codes shared by all three stage fields: 0 pending, 1 success, 2 failure;
         * publishState also uses 3 for a server rejection that has a message. They are volatile
         * because the HTTP callbacks write them while doInBackground polls them on another thread.
         */
        private volatile int urlState = 0;// unknown
        private volatile int fileState = 0; //unknown
        private volatile int publishState = 0; // unknown

        /**
         * Set only when publishState becomes 3; onPostExecute shows it as the toast text.
         */
        public String errorMessage;

        /**
         * Sends a GET with format=jpg. Each callback branch and the catch set urlState to 1 or 2,
         * and that is what ends the wait loop in doInBackground; a path that set neither would
         * leave it polling.
         */
        private void requestUploadUrl() {

            try {
                Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");

                Callback respCB = new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        urlState = 2;
                        ToastUtil.show(MusicPublishActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);

                        if (apiResponse.failed) {
                            urlState = 2;
                            ToastUtil.show(MusicPublishActivity.this, getString(R.string.request_exception));
                            return;
                        }

                        // Any status below 300 counts, for example 200 or 204, and
                        // parseUploadResponse then decides between 1 and 2. A status of 300 or
                        // more gives 2 and shows the server's message.
                        if (apiResponse.statusCode < 300) {
                            boolean parseSuccess = parseUploadResponse(apiResponse.data);
                            if (parseSuccess){
                                urlState = 1;
                            } else {
                                urlState = 2;
                            }
                        } else {
                            urlState = 2;
                            ToastUtil.show(MusicPublishActivity.this, apiResponse.message);
                        }

                    }
                };
                String methodName = "https://203.0.113.10/v1/articles/publish/url";
                HttpRequests.getWithTokenAndParams(methodName, respCB, params);
            } catch (Exception e) {
                urlState = 2;
                e.printStackTrace();
            }

        }

        /**
         * Opens the first path in the grid as a stream and PUTs it to uploadUrl. This runs only
         * after urlState reached 1, so parseUploadResponse has already filled that field. A
         * missing file throws in FileInputStream and lands in the catch as fileState 2.
         */
        private void uploadFile() {
            try {
                BGASortableNinePhotoLayout photoLayout = MusicPublishActivity.getPhotoLayout(MusicPublishActivity.this);
                ArrayList<String> oriImages = photoLayout.getData();
                String coverImageName = oriImages.get(0);
                File newHomeImage = new File(coverImageName);
                FileInputStream fis2 = new FileInputStream(newHomeImage);

                final String uploadUrl = MusicPublishActivity.getUploadUrl(MusicPublishActivity.this);

                Callback putCallback = new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        fileState = 2;
                        ToastUtil.show(MusicPublishActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        int statusCode = response.code();
                        // Only exactly 200 is success here; a 201 or 204 still gives fileState 2.
                        if (statusCode == 200){
                            fileState = 1;
                        } else {
                            fileState = 2;
                            ToastUtil.show(MusicPublishActivity.this, getString(R.string.request_exception));
                        }
                    }
                };

                HttpRequests.putStream(uploadUrl, putCallback, null, coverImageName, fis2);
            } catch (Exception e) {
                fileState = 2;
                e.printStackTrace();
            }
        }

        /**
         * POSTs a body shaped as {"data": {musicid, content, imgnum, imglist, groupId}}. The
         * content is trimmed the same way the length check trims it. Every branch sets
         * publishState, so the final poll in doInBackground can end.
         */
        private void publishMusic() {
            try {

                String methodName = "https://203.0.113.10/v1/music/publish";

                JSONObject dataObj = new JSONObject();
                dataObj.put("musicid", MusicPublishActivity.getMusicId(MusicPublishActivity.this));

                dataObj.put("content", MusicPublishActivity.getContentEdit(MusicPublishActivity.this).getText().toString().trim());
                BGASortableNinePhotoLayout photoLayout = MusicPublishActivity.getPhotoLayout(MusicPublishActivity.this);
                int imgNum = photoLayout.getItemCount();
                // imgnum is the grid's count, 0 or 1 given the one-item limit.
                dataObj.put("imgnum", imgNum);

                JSONArray imgList = new JSONArray();
                imgList.put(MusicPublishActivity.getUploadObjectName(MusicPublishActivity.this));

                dataObj.put("imglist", imgList);
                if (groupId != null) {
                    dataObj.put("groupId", groupId);
                }

                JSONArray imgList2 = new JSONArray(MusicPublishActivity.getImagePaths(MusicPublishActivity.this));

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("data", dataObj);

                Callback postCallback = new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        publishState = 2;
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);

                        if (apiResponse.failed) {
                            publishState = 2;
                            return;
                        }

                        // A status of 300 or more is stored as 3 with the server message, so the
                        // user sees the server's own text instead of the generic request error.
                        if (apiResponse.statusCode < 300) {
                            publishState = 1;
                        } else {
                            publishState = 3;
                            errorMessage = apiResponse.message;
                        }

                    }
                };
                HttpRequests.postWithToken(methodName, postCallback, null, jsonParams);
            } catch (Exception e) {
                publishState = 2;
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {

            BGASortableNinePhotoLayout photoLayout = MusicPublishActivity.getPhotoLayout(MusicPublishActivity.this);
            int itemCount = photoLayout.getItemCount();

            if (itemCount > 0) {
                requestUploadUrl();
                try {
                    Thread.sleep(50);
                    while(urlState == 0){
                        Thread.sleep(10);
                    }

                } catch (InterruptedException e) {
                    return false;
                }

                // uploadFile must not run without a parsed URL, because it reads uploadUrl.
                if (urlState != 1) {
                    return false;
                }

                uploadFile();
                try {
                    Thread.sleep(50);
                    while(fileState == 0){
                        Thread.sleep(10);
                    }

                } catch (InterruptedException e) {
                    return false;
                }

                if (fileState != 1) {
                    return false;
                }
            }

            publishMusic();
            try {
                Thread.sleep(50);
                while(publishState == 0){
                    Thread.sleep(10);
                }

            } catch (InterruptedException e) {
                return false;
            }

            // True only for publishState 1; both 2 and 3 give false.
            return publishState == 1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            MusicPublishActivity.setPublishTask(MusicPublishActivity.this, null);
            MusicPublishActivity.setProgressVisibleFor(MusicPublishActivity.this, false);

            if (success) {
                ToastUtil.show(MusicPublishActivity.this, getString(R.string.publish_music_success));
                MusicPublishActivity.closeFromTask(MusicPublishActivity.this);
            } else {
                if (publishState == 3) {
                    ToastUtil.show(MusicPublishActivity.this, errorMessage);
                } else {
                    ToastUtil.show(MusicPublishActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            MusicPublishActivity.setPublishTask(MusicPublishActivity.this, null);
            MusicPublishActivity.setProgressVisibleFor(MusicPublishActivity.this, false);
        }

    }


    /**
     * Only onTextChanged does anything: it refreshes the label colors on each edit; the other two
     * callbacks are empty.
     */
    public class ContentWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePublishState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
