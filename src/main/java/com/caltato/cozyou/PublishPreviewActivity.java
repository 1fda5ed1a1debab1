/*
 * Shows a preview of a Moment taken from the launching intent (its text, its first image and its
 * tags) and publishes it when the next button is tapped. Publishing runs in PublishTask off the
 * main thread. If the moment has images, it first asks the server for an upload URL, then PUTs the
 * first image to that URL, and finally POSTs the article JSON. Each network call reports through
 * an OkHttp callback that sets a volatile status field, and the background thread polls those
 * fields before moving to the next step. The activity also acts as the delegate for the sortable
 * nine-photo layout and as the EasyPermissions callback for the photo picker. On success it
 * returns RESULT_OK, finishes, and may bring MainActivity back to the front.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.bumptech.glide.Glide;
import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.model.Moment;

import app.feed.DisplayUtils;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.net.TopicList;

import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EasyPermissions callbacks for the storage and camera request, and the nine-photo
 * layout delegate for adding, previewing, deleting and reordering picked photos.
 */
public class PublishPreviewActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BGASortableNinePhotoLayout.Delegate {
    /**
     * Key under which the launching intent carries the Parcelable Moment that getMomentFromIntent
     * reads.
     */
    private static final String EXTRA_MOMENT_KEY = "EXTRA_MOMENT";

    /**
     * Request codes passed to startActivityForResult: 1 for the photo picker and 2 for the photo
     * preview screen.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1;
    private static final int REQUEST_PREVIEW = 2;

    /**
     * Value that doInBackground compares publishStatus against; it matches the 1 that the publish
     * callback writes on success.
     */
    private static final int STATE_SUCCESS=1;
    //预览窗口显示内容类
    public ImageView previewImage;
    public TextView previewText;
    public LabelsView previewLabels;

    public static String[] categoryNames = new String[] { "书", "影", "音","人","物","事", "生活","其它"};
    private CheckBox checkBoxOne,checkBoxTwo,checkBoxThree,checkBoxFour,checkBoxFive;
    private View contentView;
    private View progressView;
    /**
     * Non-null only while a publish is running: startPublishTask refuses to start a second one,
     * and onPostExecute or onCancelled sets it back to null so the user can retry.
     */
    private PublishTask publishTask = null;
    /**
     * PUT target for the image upload, filled by parseUploadResponse from the "url" field and read
     * by uploadImage through getImageUrl.
     */
    private String imageUrl = "";
    /**
     * Server-side name of the uploaded image, filled from "objname" and sent as the only entry of
     * "imglist" in publishArticle.
     */
    private String objectName = "";

    public ImageView backButton;

    private EditText contentInput;
    private BGASortableNinePhotoLayout photoLayout;
    private TextView addPhotosTip;
    private  RadioButton[] radioButtons;
    private LabelsView tagsView;

    private Moment moment;

    private TextView titleView;
    private TextView tipView;
    public Dialog dialog;


    private ImageView thumbView;

    private int channel=-1;
    private TextView nextButton;
    private ArrayList<String> selectedTags=new ArrayList<>();
    public String text;


    /**
     * Returns false for both null and "", so a moment whose content is "" counts as having no text
     * in bindData.
     */
    private boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }



    /**
     * Sizes previewImage for the two layouts that bindData uses: type 1 (text with image) gets a
     * fixed box, and any other value gets a full-width image with wrap-content height. Any
     * exception is printed and swallowed, so the image keeps its previous layout params.
     */
    private void setImageLayout(int imageType){

                try {
                    WindowManager wm = this.getWindowManager();
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    int imageHeight,imageWidth;
                    Paint mPaint = new Paint();
                    //用于获取文本的基本属性
                    mPaint.setTextSize(20);
                    Rect rect = new Rect();
                    String text = "豆";
                    mPaint.getTextBounds(text, 0, text.length(), rect);

                    int margin = rect.height();
                    int sp13 = DisplayUtils.sp2px(this, 13);
                    RelativeLayout.LayoutParams contentParams;
                    // Example: on a 1080x2900 px screen, type 1 gives a 1080x1000 px box, because
                    // 2900 / 2.9 = 1000 and the cast truncates.
                    if (imageType == 1){
                        imageWidth=DisplayUtils.getScreenWidth(this);
                        imageHeight=(int) (DisplayUtils.getScreenHeight(this)/2.9);
                        contentParams =
                                new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                    } else {
                        imageWidth=DisplayUtils.getScreenWidth(this);
                        contentParams =
                                new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // For image-only posts, the image keeps its natural height and is inset
                        // 24dp on the left and right.
                        int dp24 = DisplayUtils.dp2px(this, 24f);
                        contentParams.setMargins(dp24, 0, dp24, 0);
                    }
                    previewImage.setLayoutParams(contentParams);
                } catch (Exception e) {
                   e.printStackTrace();
                }

    }




    /**
     * Replaces the action bar content with the custom publish-preview layout, stretched to fill
     * the bar and centred.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams layout_params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View mTopViewContainer = LayoutInflater.from(this).inflate(
                R.layout.actionbar_layout_publish_preview, null);
        // Requires a theme that provides a support action bar; without one this returns null and
        // the next call throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(mTopViewContainer, layout_params);
        // 16: 显示自定义视图
        actionBar.setDisplayOptions(16);
        // setDisplayOptions(16) overwrote all other display flags, so these calls come after it to
        // turn home back on and keep the title off.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }




    /**
     * Reloads the login session from preferences and acts only when the user is logged in and the
     * session data is loaded; otherwise it does nothing and the already finished activity just
     * closes.
     */
    private void returnToMainIfReady() {

        LoginSession sess = LoginSession.getInstance();
        sess.loadFromPrefs();


        if (sess.isLoggedIn() && sess.isDataLoaded()) {

            // The flags make an existing MainActivity in the task come to the top with the
            // activities above it cleared, instead of stacking a new copy.
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //单一实例模式，保证短期内不会多次启动MainActivity。
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
    }

    /**
     * Swaps the preview content and the progress spinner. Each view's visibility is set up front
     * and set again in the animation-end listener, so the final state holds once the alpha
     * animation completes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            contentView.setVisibility(show ? View.GONE : View.VISIBLE);
            contentView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener reaches the field through the static accessor; the same show
                    // flag decides the final visibility.
                    getContentView(PublishPreviewActivity.this).setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getProgressView(PublishPreviewActivity.this).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fills the preview from moment. It classifies the content as 1 (text and at least one image),
     * 2 (text only), 3 (images only) or 0 (neither); for 0 only the labels are set. Example:
     * content "hi" with an empty imageUrls gives 2. It is tagged with request code 1, the same
     * code choicePhotoWrapper uses, so EasyPermissions can run it again once that request is
     * granted.
     */
    @AfterPermissionGranted(1)
    private void bindData() {
        // A launch intent without the moment extra leaves moment null, so the preview stays empty.
        if (moment == null) {
            return;
        }
        int validContent = 0;
        // imageUrls must be non-null here; content may be null, which isNotEmpty treats as no
        // text.
        if (isNotEmpty(moment.content) && moment.imageUrls.size() > 0) {
            validContent = 1;
        } else if (isNotEmpty(moment.content)) {
            validContent = 2;
        } else if (moment.imageUrls.size() > 0) {
            validContent = 3;
        }
        // The label chips come from videoUrls, the same list that publishArticle later sends as
        // the tag list.
        previewLabels.setLabels(moment.videoUrls);
        int measureWidth;
        int measureHeight;

        int widthMeasureSpec  = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        // Measures the labels with no size limits, which gives their natural width and height.
        previewLabels.measure(widthMeasureSpec ,heightMeasureSpec );
        measureWidth = previewLabels.getMeasuredWidth();
         measureHeight = previewLabels.getMeasuredHeight();
        switch (validContent) {
            case 1: // text & image
                previewText.setVisibility(View.VISIBLE);
                previewText.setText(moment.content);

                previewImage.setVisibility(View.VISIBLE);

                // Only the first image path is previewed, even when several were picked.
                Glide.with(this)
                        .load(moment.imageUrls.get(0))
                        .apply(AppUtils.defaultOptions)
                        .into(previewImage);

                // Type 1 fixes the image box below the text; type 3 below lets the image keep its
                // natural height with side margins.
                setImageLayout(1);
                break;
            case 2: // text
                previewText.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
                previewText.setText(moment.content);
                break;
            case 3: // image
                previewText.setVisibility(View.GONE);

                //加载本地图片
                Glide.with(this)
                        .load(moment.imageUrls.get(0))
                        .apply(AppUtils.defaultOptions)
                        .into(previewImage);

                previewImage.setVisibility(View.VISIBLE);
                setImageLayout(3);



                break;
        }
    }

    /**
     * Opens the photo picker if storage and camera permissions are already granted; otherwise it
     * asks for them with request code 1, and a denial leads to the toast in onPermissionsDenied.
     */
    @AfterPermissionGranted(1)
    private void choicePhotoWrapper() {
        // 同时申请多个权限

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // 已经申请过权限，做想做的事
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            Intent photoPickerIntent = new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build();

            startActivityForResult(photoPickerIntent, REQUEST_CHOOSE_PHOTO);

        } else {
            // 没有申请过权限，现在去申请
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", 1, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only request code 1, the photo-picker request, gets a toast; denials with other codes
        // are ignored.
        if (requestCode == 1) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }

        //由于所有的权限申请的回调都在此回调里，所以有需要可以根据requestCode来区分是哪一个权限的回调
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passing the raw result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied and the @AfterPermissionGranted methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将处理权限回调交给工具类处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Tapping the "+" cell goes through the permission check before the picker opens.
     */
    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        choicePhotoWrapper();
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the full-screen preview with every current photo pre-selected. The limit is the
        // full capacity rather than the free slots, because the preview edits the existing
        // selection.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), REQUEST_PREVIEW);
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout,
                         View view, int position, String model, ArrayList<String> models) {
        // After removing the photo, the add-photos tip is shown again and the add area shrinks to
        // a 40dp square.
        photoLayout.removeItem(position);
        addPhotosTip.setVisibility(View.VISIBLE);

        // The layout params are changed on the existing object and then set again, so the view
        // gets a new layout pass with the new size.
        RelativeLayout addPhotosLayout =  findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams params = addPhotosLayout.getLayoutParams();
        //获取控件宽高
        params.width=params.height= DisplayUtils.dp2px(this,40f);
        //重新设置控件宽高
        addPhotosLayout.setLayoutParams(params);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        // Reordering only shows a toast; moment.imageUrls is not updated here.
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    /**
     * 从Intent中获取moment
     */
    public Moment getMomentFromIntent(Intent data) {
        // Returns null when the extra is absent, which bindData handles by returning early; data
        // itself must be non-null.
        return data.getParcelableExtra(EXTRA_MOMENT_KEY);
    }

    /**
     * 初始化Views
     *
     */
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_preview);
        previewImage=findViewById(R.id.preview_image);
        previewText=findViewById(R.id.preview_content);
        previewLabels=findViewById(R.id.preview_labels);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
            // Removes the shadow under the action bar so it blends with the custom bar; elevation
            // only exists from Lollipop on.
            getSupportActionBar().setElevation(0);
        }
        setCustomActionBar();

        ImmersionBar
                .with(this)
                .statusBarDarkFont(true,0.2f)
                .init();

        // The next button lives in the custom action bar layout, so setCustomActionBar must have
        // run before this lookup.
        nextButton = (findViewById(R.id.next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the static helper; repeated taps while a task is running are
                // ignored by startPublishTask.
                triggerPublish(PublishPreviewActivity.this);
            }
        });

        progressView = findViewById(R.id.update_progress);
        contentView = findViewById(R.id.preview_content_view);

        backButton = findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent=new Intent();
                // Back returns RESULT_OK with an empty intent, the same result a successful
                // publish sends, so the caller cannot tell the two apart by result code.
                PublishPreviewActivity.this.setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });



    }




    /**
     * Static accessors and setters that take the activity explicitly; the inner task and anonymous
     * callbacks use them to reach the activity's private fields and methods.
     */
    public static void triggerPublish(PublishPreviewActivity instance) {
        instance.startPublishTask();
    }

    public static Moment getMoment(PublishPreviewActivity instance) {
        return instance.moment;
    }

    /**
     * Stores the upload target and object name from the upload-URL response. If "url" exists but
     * "objname" does not, imageUrl is already overwritten before the JSONException returns false.
     */
    public boolean parseUploadResponse(JSONObject response) {
        try {
            imageUrl = response.getString("url");
            objectName = response.getString("objname");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static View getProgressView(PublishPreviewActivity instance) {
        return instance.progressView;
    }

    /**
     * Returns the value it just stored, so callers can assign and use it in one expression.
     */
    public static PublishTask setPublishTask(PublishPreviewActivity instance, PublishTask newValue) {
        instance.publishTask = newValue;
        return instance.publishTask;
    }

    public static void setProgressVisible(PublishPreviewActivity instance, boolean value) {
        instance.showProgress(value);
    }

    public static String getImageUrl(PublishPreviewActivity instance) {
        return instance.imageUrl;
    }

    public static String getObjectName(PublishPreviewActivity instance) {
        return instance.objectName;
    }

    public static View getContentView(PublishPreviewActivity instance) {
        return instance.contentView;
    }

    /**
     * Guards against starting twice while a task is running. Because of AsyncTask's threading
     * rules, it must be called on the main thread, as the click listener does.
     */
    private void startPublishTask() {
        if (publishTask != null) {
            return;
        }

        // The spinner is shown before the task starts, so the content is already hidden when the
        // network work begins.
        showProgress(true);

        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    /**
     * Runs the three publish steps in order on a background thread and reports the overall success
     * to onPostExecute on the main thread. Each step starts an asynchronous OkHttp request and
     * then waits for its callback to set the matching status field.
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {

        // 0: 等待中, 1: 成功, 2: 失败
        private volatile int urlStatus = 0;
        /**
         * volatile makes the writes from OkHttp callback threads, or from the catch blocks,
         * visible to the polling loops in doInBackground.
         */
        private volatile int imageStatus = 0;
        private volatile int publishStatus = 0;
        /**
         * Server message kept when the publish request comes back with status 300 or higher.
         */
        public String errorMessage;

        /**
         * GETs the upload URL for a jpg. Every outcome sets urlStatus: a transport failure or a
         * failed ApiResponse gives 2 with a toast, a status below 300 gives 1 only if both fields
         * parse, and any other status gives 2 with the server's message.
         */
        private void requestUploadUrl() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");
                HttpRequests.getWithTokenAndParams(
                        "https://203.0.113.10/v1/articles/publish/url",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                PublishPreviewActivity.PublishTask.setUrlStatus(PublishTask.this, 2);
                                ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.request_exception));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse = new ApiResponse(response);
                                if (apiResponse.failed) {
                                    PublishPreviewActivity.PublishTask.setUrlStatus(PublishTask.this, 2);
                                    ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.request_exception));
                                    return;
                                }

                                if (apiResponse.statusCode < 300) {
                                    if (parseUploadResponse(apiResponse.data)) {
                                        PublishPreviewActivity.PublishTask.setUrlStatus(PublishTask.this, 1);
                                    } else {
                                        // A reply below 300 that is missing "url" or "objname"
                                        // fails with no toast, leaving the generic error from
                                        // onPostExecute.
                                        PublishPreviewActivity.PublishTask.setUrlStatus(PublishTask.this, 2);
                                    }
                                } else {
                                    PublishPreviewActivity.PublishTask.setUrlStatus(PublishTask.this, 2);
                                    ToastUtil.showToast(PublishPreviewActivity.this, apiResponse.message);
                                }
                            }
                        },
                        params);
            } catch (Exception e) {
                // A synchronous exception must still leave 0; otherwise the wait loop in
                // doInBackground would never end.
                urlStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * PUTs the first picked image file to the URL from requestUploadUrl. Only HTTP 200 counts
         * as success, so a 201 or 204 reply sets imageStatus to 2.
         */
        private void uploadImage() {
            InputStream stream = null;
            try {
                String filePath = getMoment(PublishPreviewActivity.this).imageUrls.get(0);
                File file = new File(filePath);
                // A missing file throws here; the catch sets imageStatus to 2, and stream stays
                // null, so the finally block skips the close.
                stream = new FileInputStream(file);

                HttpRequests.putStream(
                        getImageUrl(PublishPreviewActivity.this),
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                PublishPreviewActivity.PublishTask.setImageStatus(PublishTask.this, 2);
                                ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.request_exception));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.code() == 200) {
                                    PublishPreviewActivity.PublishTask.setImageStatus(PublishTask.this, 1);
                                } else {
                                    PublishPreviewActivity.PublishTask.setImageStatus(PublishTask.this, 2);
                                    ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.request_exception));
                                }
                            }
                        },
                        null,
                        filePath,
                        stream);
            } catch (Exception e) {
                imageStatus = 2;
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        /**
         * Builds the article JSON and POSTs it wrapped as {"data": {...}}. The channel is the
         * moment type, but any type above 7 is sent as 0: type 9 becomes 0, while type 3 stays 3.
         */
        private void publishArticle() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("channel", getMoment(PublishPreviewActivity.this).type > 7 ? 0 : getMoment(PublishPreviewActivity.this).type);
                obj.put("summary", "");
                obj.put("content", getMoment(PublishPreviewActivity.this).content);
                // imgnum counts every picked image path, while imglist below holds the single
                // object name from the upload step.
                obj.put("imgnum", getMoment(PublishPreviewActivity.this).imageUrls.size());
                obj.put("tagnum", getMoment(PublishPreviewActivity.this).videoUrls.size());

                JSONArray imgArr = new JSONArray();
                imgArr.put(getObjectName(PublishPreviewActivity.this));
                obj.put("imglist", imgArr);

                // Tags come from moment.videoUrls, the list bindData shows as labels.
                JSONArray tagArr = new JSONArray(getMoment(PublishPreviewActivity.this).videoUrls);
                obj.put("taglist", tagArr);
                TopicList.Topic topic = (TopicList.Topic) getIntent().getSerializableExtra("topic");   // from TopicPostPublishActivity
                // The three topic fields are added only when the launching intent carried a
                // "topic" extra.
                if (topic != null) {
                    obj.put("topicId", topic.topicId);
                    obj.put("topicTitle", topic.title);
                    obj.put("topicChannel", topic.channel);
                }

                JSONObject fullObj = new JSONObject();
                fullObj.put("data", obj);

                HttpRequests.postWithToken(
                        "https://203.0.113.10/v1/articles/publish",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A transport failure sets 2 without an errorMessage, so
                                // onPostExecute shows the generic error.
                                PublishPreviewActivity.PublishTask.setPublishStatus(PublishTask.this, 2);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse = new ApiResponse(response);
                                if (apiResponse.failed) {
                                    PublishPreviewActivity.PublishTask.setPublishStatus(PublishTask.this, 2);
                                    return;
                                }

                                if (apiResponse.statusCode < 300) {
                                    PublishPreviewActivity.PublishTask.setPublishStatus(PublishTask.this, 1);
                                } else {
                                    PublishPreviewActivity.PublishTask.setPublishStatus(PublishTask.this, 2);
                                    // The status is written before the message, so the polling
                                    // thread can see 2 before errorMessage is set.
                                    errorMessage = apiResponse.message;
                                }
                            }
                        },
                        null,
                        fullObj
                        );
            } catch (Exception e) {
                // Sets the failure status on a synchronous exception so the wait for publishStatus
                // ends.
                publishStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * A text-only moment skips straight to publishArticle; otherwise the upload URL and the
         * image upload must both reach status 1 first. Each wait sleeps 50 ms, then polls every 10
         * ms, and has no time limit. It ends only when a callback or catch block moves the status
         * off 0, or when an interrupt returns false.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            if (getMoment(PublishPreviewActivity.this).imageUrls.size() > 0) {
                requestUploadUrl();

                // 轮询等待回调设置状态
                try {
                    Thread.sleep(50);
                    while (urlStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                // Any value other than 1, such as the 2 set on failure, stops the chain before the
                // image upload.
                if (urlStatus != 1) {
                    return false;
                }

                uploadImage();

                try {
                    Thread.sleep(50);
                    while (imageStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                if (imageStatus != 1) {
                    return false;
                }
            }

            publishArticle();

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

            // Reached only when publishStatus is 1, so this returns true.
            return publishStatus == STATE_SUCCESS;
        }

        /**
         * Runs on the main thread. It clears publishTask so a later tap can retry, then restores
         * the content view.
         */
        @Override
        public void onPostExecute(final Boolean success) {
            publishTask = null;
            showProgress(false);

            // On success the caller gets RESULT_OK and this screen finishes; returnToMainIfReady
            // may then bring MainActivity forward.
            if (success) {
                ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.publish_success));
                Intent returnIntent=new Intent();
                PublishPreviewActivity.this.setResult(Activity.RESULT_OK,returnIntent);
                finish();
                returnToMainIfReady();
            } else if (publishStatus == 3) {
                ToastUtil.showToast(PublishPreviewActivity.this, errorMessage);
            } else {
                ToastUtil.showToast(PublishPreviewActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        public void onCancelled() {
            publishTask = null;
            showProgress(false);
        }

        /**
         * Static setters used by the anonymous Callback classes; each returns the value it stored.
         */
        public static int setUrlStatus(PublishTask instance, int newValue) {
            instance.urlStatus = newValue;
            return instance.urlStatus;
        }

        public static int setImageStatus(PublishTask instance, int newValue) {
            instance.imageStatus = newValue;
            return instance.imageStatus;
        }

        public static int setPublishStatus(PublishTask instance, int newValue) {
            instance.publishStatus = newValue;
            return instance.publishStatus;
        }
    }

    /**
     * Installs StrictMode policies, reads the moment, then builds the views and binds the data.
     * initViews must run before bindData, because bindData uses the views it looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_preview);

        // Disk and network access on the main thread is only logged. Leaked SQLite or Closeable
        // objects are logged and then kill the process through penaltyDeath.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                .detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog()
                .penaltyDeath().build();
        StrictMode.setVmPolicy(vmPolicy);

        // May be null if the extra is missing; bindData then leaves the preview empty.
        moment = getMomentFromIntent(getIntent());

        initViews(savedInstanceState);

        bindData();
    }
}
