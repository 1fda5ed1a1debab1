/*
 * A screen for publishing a video post, where the user writes text and may attach one picture. The
 * video id and an optional group id come from the launching Intent. Tapping "next" starts
 * PublishTask on a background thread. When a picture is attached, the task first fetches an upload
 * URL and object name, then streams the file to that URL, and finally posts the text, image count
 * and object name. Each network call answers through an OkHttp callback that writes a volatile
 * status field, and the background thread polls that field before moving to the next step. The
 * text watcher recolors the action labels after every edit. Photo picker and preview results
 * replace the contents of the single-slot grid.
 */
package com.caltato.cozyou.video.ui;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.Moment;

import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;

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

public class VideoPublishActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BGASortableNinePhotoLayout.Delegate {

    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 1;
    private static final int REQUEST_CODE_PREVIEW_PHOTO = 2;

    public static ArrayList<String> categoryList = new ArrayList<>(Arrays.asList(new String[]{"书", "影", "音",
            "人", "物", "事", "生活", "其它"}));

    private ImageView leftButton;
    public TextView titleView;
    private TextView nextButton;
    private PublishTask publishTask = null;
    private View progressView;
    /**
     * Both upload fields are filled by parseUploadResponse: imageUrl is where uploadImage PUTs the
     * file, and objectName is what publishVideo sends in imglist.
     */
    private String imageUrl = "";
    private  String objectName = "";

    private CheckBox categoryCheckBox1;
    private CheckBox categoryCheckBox2;
    private CheckBox categoryCheckBox3;
    private CheckBox categoryCheckBox4;
    private CheckBox categoryCheckBox5;

    private EditText contentEditText;
    private TextView previewView;

    private BGASortableNinePhotoLayout photoLayout;
    private TextView imgHintView;

    private ArrayList<String> selectedPaths = new ArrayList<>();

    public Dialog progressDialog;
    public String activityName;

    public ScrollView scrollContainer;

    /**
     * Read from the "videoid" extra, defaulting to -1 when the extra is absent, and sent as-is in
     * the publish request.
     */
    private Integer videoId;
    /**
     * May be null, in which case publishVideo leaves the groupId key out of the request.
     */
    private String groupId;



    private static final String EXTRA_MOMENT = "EXTRA_MOMENT";



    /**
     * 内容校验器
     */
    public class ContentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, so the 2000-character check and its toast repeat on each
            // keystroke while the text is too long.
            refreshPublishState();
        }

        @Override
        public void afterTextChanged(Editable str) {

        }
    }

    /**
     * 依次获取上传地址、上传图片、发布
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each status starts at 0 (pending); callbacks set 1 for success and 2 for failure.
         * publishStatus can also be 3, meaning the server answered with a status of 300 or more.
         * The fields are volatile so the polling thread sees writes made on OkHttp callback
         * threads.
         */
        private volatile int urlStatus = 0;
        private volatile int imageUploadStatus = 0;
        private volatile int publishStatus = 0;
        public String errorMessage;

        /**
         * Sends a GET with format=jpg. Success requires a response that did not fail, a status
         * below 300, and a data object holding both "url" and "objname"; any other outcome sets
         * urlStatus to 2.
         */
        private void requestPublishUrl() {
            try {
                final Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");
                HttpRequests.getWithTokenAndParams("https://203.0.113.1/v1/articles/publish/url", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        urlStatus = 2;
                        ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse res = new ApiResponse(response);
                        if (res.failed) {
                            urlStatus = 2;
                            ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.request_exception));
                            return;
                        }
                        if (res.statusCode < 300) {
                            if (parseUploadResponse(res.data)) {
                                urlStatus = 1;
                            } else {
                                urlStatus = 2;
                            }
                        } else {
                            urlStatus = 2;
                            ToastUtil.showToast(VideoPublishActivity.this, res.message);
                        }
                    }
                }, params);
            } catch (Exception e) {
                // Covers exceptions thrown while building or sending the request, so the polling
                // loop in doInBackground ends instead of waiting forever.
                urlStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * Builds {"data": {videoid, content, imgnum, imglist[, groupId]}}, where content is the
         * trimmed text and imgnum is the grid count (0 or 1 because the grid holds at most one
         * item).
         */
        private void publishVideo() {
            try {
                JSONObject data = new JSONObject();
                data.put("videoid", videoId);
                data.put("content", contentEditText.getText().toString().trim());
                data.put("imgnum", photoLayout.getItemCount());

                JSONArray imgArray = new JSONArray();
                // imglist always holds exactly one entry. When no picture was attached, objectName
                // keeps its initial value, because requestPublishUrl never ran.
                imgArray.put(objectName);

                data.put("imglist", imgArray);
                if (groupId != null) {
                    data.put("groupId", groupId);
                }
                JSONArray array = new JSONArray(selectedPaths);
                JSONObject request = new JSONObject();
                request.put("data", data);

                HttpRequests.postWithToken("https://203.0.113.1/v1/video/publish", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        publishStatus = 2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse res = new ApiResponse(response);
                        if (res.failed) {
                            publishStatus = 2;
                            return ;
                        }
                        if (res.statusCode < 300) {
                            publishStatus = 1;
                        } else {
                            // Status 3 keeps the server's message in errorMessage so onPostExecute
                            // can show it instead of the generic error.
                            publishStatus = 3;
                            errorMessage = res.message;
                        }
                    }
                }, null, request);
            } catch (Exception e) {
                publishStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * Takes the first grid path, the only one allowed, and streams that file to the URL
         * fetched earlier. Only HTTP 200 counts as success; any other code, including other 2xx
         * codes, sets the status to 2.
         */
        private void uploadImage() {
            try {
                String filePath = photoLayout.getData().get(0);
                File file = new File(filePath);
                FileInputStream stream = new FileInputStream(file);
                HttpRequests.putStream(imageUrl, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        imageUploadStatus = 2;
                        ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == 200) {
                            imageUploadStatus = 1;
                        } else {
                            imageUploadStatus = 2;
                            ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.request_exception));
                        }
                    }
                }, null, filePath, stream);
            } catch (Exception e) {
                // Covers a missing file or an empty grid, and ends the wait in doInBackground with
                // a failure.
                imageUploadStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * Runs the steps strictly in order, each after the previous status is known. With no
         * picture, it skips the URL and upload steps and publishes directly. Any status other than
         * 1 or an interruption returns false at once.
         */
        @Override
        public Boolean doInBackground(Void... params) {

            if (photoLayout.getItemCount() > 0) {
                requestPublishUrl();
                try {
                    // Each wait sleeps 50 ms, then checks every 10 ms. For example, a callback
                    // arriving at 73 ms is seen at the check near 80 ms.
                    Thread.sleep(50);
                    while (urlStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }
                if (urlStatus != 1) {
                    return false;
                }
                uploadImage();
                try {
                    Thread.sleep(50);
                    while (imageUploadStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }
                if (imageUploadStatus != 1) {
                    return false;
                }
            }
            publishVideo();
            try {
                Thread.sleep(50);
                while (publishStatus == 0) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return false;
            }
            if (publishStatus != 1) {
                return false;
            }

            // Always true at this point, since status values other than 1 already returned false
            // above.
            return publishStatus == 1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clearing the reference lets startPublishTask start a new attempt after this one
            // ends.
            publishTask = null;
            setProgressVisible(false);
            if (success) {
                ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.publish_video_success));
                close();
            } else {
                // Status 3 shows the server's own message; network failures, parse failures and
                // interruptions all fall back to the generic request error.
                if (publishStatus == 3) {
                    ToastUtil.showToast(VideoPublishActivity.this, errorMessage);
                } else {
                    ToastUtil.showToast(VideoPublishActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task also resets the guard and hides the progress view, matching
            // onPostExecute.
            publishTask = null;
            setProgressVisible(false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.activityName = this.getClass().getSimpleName();
        initViews(savedInstanceState);
        setPhotoDelegate();
        // Sets the activity title, while the toolbar's own title view gets its text inside
        // initViews through setCustomActionBar.
        initActionBarTitle(savedInstanceState);
    }

    public void initViews(Bundle savedInstanceState) {

        setContentView(R.layout.activity_video_publish);
        Intent intent = getIntent();
        if(intent != null){
            this.videoId = intent.getIntExtra("videoid", -1);
            this.groupId = intent.getStringExtra("groupId");
        }else{
            finish();
        }
        this.contentEditText = findViewById(R.id.et_moment_add_content);
        this.progressView = findViewById(R.id.update_progress);

        this.photoLayout = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        this.imgHintView = (TextView)findViewById(R.id.publish_img_hint);


        contentEditText.addTextChangedListener(new ContentWatcher());
        setPhotoDelegate();
        // Starts with an empty grid limited to one picture, which choicePhotoWrapper uses to
        // compute how many more may be chosen.
        photoLayout.setData(null);
        photoLayout.setMaxItemCount(1);

        setCustomActionBar();

        this.nextButton =  findViewById(R.id.next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPublishTask();
            }
        });

        this.previewView = findViewById(R.id.publish_preview);
        // Stays hidden, although setPublishEnabled still recolors it along with the next button.
        this.previewView.setVisibility(View.GONE);

        this.scrollContainer = findViewById(R.id.view_container);
        int x = 0;
        // Converts 80 dp to pixels so the initial scroll offset is the same physical distance on
        // any screen density.
        int y = DisplayUtils.dpToPx(this, 80.0F);
        this.scrollContainer.smoothScrollTo(x, y);

        this.leftButton = findViewById(R.id.left);
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button reports RESULT_OK with an empty Intent rather than
                // RESULT_CANCELED.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });

    }

    public void initActionBarTitle(Bundle savedInstanceState) {
        setTitle("分享音乐");
    }

    public void setPhotoDelegate() {
        photoLayout.setDelegate(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions会自动调用框架中定义的
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Because the permission request uses the picker code, this toast is shown whenever the
        // storage or camera permissions are refused.
        if (requestCode == REQUEST_CODE_CHOOSE_PHOTO) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }

    }



    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the preview with all current photos both shown and selected; whatever the preview
        // returns replaces the grid in onActivityResult.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), REQUEST_CODE_PREVIEW_PHOTO);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int currentPosition, int toPosition, ArrayList<String> models) {
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        choicePhotoWrapper();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout l, View v, int position, String m, ArrayList<String> ms) {
        // After removing the photo, shows the hint again and shrinks the grid container to a 40 dp
        // square; a picker result restores wrap_content sizing.
        photoLayout.removeItem(position);
        imgHintView.setVisibility(View.VISIBLE);
        refreshPublishState();
        RelativeLayout patchRelativeLayout = findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams params = patchRelativeLayout.getLayoutParams();
        params.height = params.width = DisplayUtils.dpToPx(this, 40.0F);
        patchRelativeLayout.setLayoutParams(params);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picker results are applied only with RESULT_OK. The preview branch below runs for any
        // result code and replaces the grid with what the preview reports.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PHOTO) {
            photoLayout.setData(BGAPhotoPickerActivity.getSelectedPhotos(data));
            imgHintView.setVisibility(View.INVISIBLE);
            refreshPublishState();
            RelativeLayout patchRelativeLayout = findViewById(R.id.snpl_moment_add_photos);


            ViewGroup.LayoutParams params = patchRelativeLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            patchRelativeLayout.setLayoutParams(params);

        } else if (requestCode == REQUEST_CODE_PREVIEW_PHOTO) {
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }


    public static Moment extractMoment(Intent intent) {
        return intent.getParcelableExtra(EXTRA_MOMENT);
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);

        // The immersive status bar with dark text is set up only on versions above KitKat.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){

            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f)
                    .init();
        }

        this.titleView = findViewById(R.id.title);
        this.titleView.setText("视频分享-step 2");
    }

    private void close() {
        finish();
    }

    /**
     * Only changes label colors; taps on next are not blocked here, and startPublishTask repeats
     * the length check itself.
     */
    public void refreshPublishState() {
        if (isContentLengthValid()) {
            setPublishEnabled(true);
        } else {
            setPublishEnabled(false);
        }
    }


    /**
     * Counts characters after trimming, so 2001 visible characters fail with a toast while empty
     * text passes.
     */
    public boolean isContentLengthValid() {
        if (contentEditText.getText().toString().trim().length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }
        return true;
    }



    /**
     * The same 2000-character rule, used as the gate in startPublishTask before any request is
     * made.
     */
    public boolean isContentValid() {
        if (contentEditText.getText().toString().trim().length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }
        return true;
    }

    /**
     * 发布时的进度视图显示控制
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(final boolean show) {
        // Sets visibility before the fade and again when it ends, so after hiding the view is GONE
        // rather than just transparent.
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


    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private void choicePhotoWrapper() {
        // The picker needs both storage and camera access; photos taken with the camera go to a
        // folder under external storage.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), REQUEST_CODE_CHOOSE_PHOTO);
        } else {
            // On grant, EasyPermissions calls the method annotated with request code 1, which is
            // this one, so the picker opens without a second tap.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", REQUEST_CODE_CHOOSE_PHOTO, perms);
        }
    }



    private void startPublishTask() {
        // Ignores taps while a task is running, so repeated taps cannot start duplicate publish
        // requests.
        if (publishTask != null) {
            return;
        }

        if (!isContentValid()) {
            return;
        }

        // Shows the progress view before execute so it is visible for the whole run; both end
        // paths of the task hide it again.
        setProgressVisible(true);
        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    public void setPublishEnabled(boolean enabled) {
        if (enabled) {
            previewView.setTextColor(getResources().getColor(R.color.colorBlack));
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            previewView.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
            nextButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        }
    }
    /**
     * Both keys are required. If "objname" is missing, imageUrl has already been overwritten, but
     * false is still returned and the URL step counts as failed.
     */
    public boolean parseUploadResponse(JSONObject response) {
        try {
            imageUrl = response.getString("url");
            objectName = response.getString("objname");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
