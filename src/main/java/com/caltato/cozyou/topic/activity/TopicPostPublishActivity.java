/*
 * Lets a user compose a post for a topic passed in the launching intent (text, at most one photo,
 * one of eight categories and one or more tags), then preview it or publish it. Every edit to the
 * text, tags, category or photo re-runs isFormValid to recolour the preview and next buttons,
 * while validateForm gates the actual preview and publish clicks. Publishing runs a PublishTask on
 * a background thread. When a photo is present it first asks the server for an upload URL and
 * object name, then PUTs the photo bytes there, and finally posts the article JSON. Each
 * asynchronous HTTP callback writes a volatile status field that the background thread polls until
 * it changes. Only one task runs at a time: startPublish returns while publishTask is non-null,
 * and onPostExecute or onCancelled clear it and hide the progress view.
 */
package com.caltato.cozyou.topic.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.MainActivity;
import com.caltato.cozyou.PublishPreviewActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.Moment;

import com.gyf.immersionbar.ImmersionBar;
import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.net.TopicList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class TopicPostPublishActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BGASortableNinePhotoLayout.Delegate {
    /**
     * Activity-result request codes for the photo picker and the photo preview screen.
     */
    private static final int PHOTO_PICK_REQUEST = 1;
    private static final int PHOTO_PREVIEW_REQUEST = 2;
    /**
     * Shares the value 1 with PHOTO_PICK_REQUEST, but permission results arrive through
     * onRequestPermissionsResult, not onActivityResult, so the two never meet in one handler.
     */
    private static final int PHOTO_PERMISSION_REQUEST = 1;
    /**
     * The preview intent carries the Moment under this key, and getMomentExtra reads it back with
     * the same key.
     */
    private static final String MOMENT_EXTRA_KEY = "EXTRA_MOMENT";

    /**
     * Non-null while a publish is in flight, so startPublish refuses to start a second one.
     */
    private PublishTask publishTask = null;
    private EditText contentEditText;
    private View progressView;
    private View contentContainer;
    public ScrollView scrollView;
    private BGASortableNinePhotoLayout photoLayout;
    private TextView photoHintView;
    private TextView categoryView;
    /**
     * Filled by parseUploadResponse from the upload-URL reply. uploadImage PUTs to uploadUrl, and
     * publishArticle sends objectName as the single imglist entry; without a photo, objectName
     * keeps its field value.
     */
    private String uploadUrl = "";
    private String objectName = "";
    /**
     * Index into CATEGORY_NAMES and categoryButtons, where -1 means nothing chosen yet;
     * validateForm and isFormValid both reject -1.
     */
    private int selectedCategory = -1;
    private LabelsView labelsView;
    private TextView labelTitleView;
    private EditText labelEditText;
    /**
     * Tags in the order added; the add button does not filter duplicates, and a label click
     * removes by position.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ImageView labelAddButton;
    /**
     * Rebuilt each time showCategoryDialog runs, so it is null until the dialog is first opened.
     */
    private RadioButton[] categoryButtons;
    private ImageView categoryDropdownArrow;
    private ImageView backButton;
    private Button confirmButton;
    public Dialog categoryDialog;
    private TextView nextButton;
    private TextView previewButton;
    public TextView titleView;
    public String simpleClassName;
    private TopicList.Topic topic;

    private ImmersionBar immersionBar;

    /**
     * Eight names whose indices match categoryButtons 0 to 7 and the channel value sent on
     * publish.
     */
    public static ArrayList<String> CATEGORY_NAMES = new ArrayList<String>(Arrays.asList(
            "书", "影", "音", "人", "物", "事", "生活", "其它"));

    /**
     * Checks run in order: an in-flight task wins first, then validation, which shows its own
     * toast on failure.
     */
    private void startPublish() {
        if (publishTask != null) {
            return;
        }

        if (!validateForm()) {
            return;
        }

        // Fades the form out and the progress view in before the task starts.
        setProgressVisible(true);

        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    /**
     * Re-evaluates form validity on every text change; the same watcher type is attached to the
     * content field, the category label and the tag input.
     */
    public class TextChangeWatcher implements TextWatcher {
        public void afterTextChanged(Editable edt) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            refreshButtonState();
        }
    }

    /**
     * Status fields use 0 for pending, 1 for success and 2 for failure, and publishStatus also
     * uses 3 for a server-supplied error message. They are volatile because OkHttp callback
     * threads write them while doInBackground reads them.
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {
        private volatile int urlStatus = 0;
        private volatile int imageStatus = 0;
        private volatile int publishStatus = 0;
        /**
         * Set only when publishStatus becomes 3, and shown by onPostExecute in that case.
         */
        public String responseMessage;

        /**
         * Sends a GET with format=jpg; the reply's url and objname are stored through
         * parseUploadResponse.
         */
        private void requestUploadUrl() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");

                HttpRequests.getWithTokenAndParams("https://203.0.113.10/v1/articles/publish/url", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        urlStatus = 2;  // failed, server error
                        ToastUtil.showToast(TopicPostPublishActivity.this,
                                getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The failed flag is checked before statusCode is looked at.
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            urlStatus = 2;  // failed, server error
                            ToastUtil.showToast(TopicPostPublishActivity.this,
                                    getString(R.string.request_exception));
                        } else {
                            // Any status below 300 counts as success, so 200 parses the body while
                            // 404 toasts the server's message.
                            if (apiResponse.statusCode < 300) {
                                // parse objectName and presigned url
                                if (parseUploadResponse(apiResponse.data)) {
                                    urlStatus = 1;  // success
                                } else {
                                    urlStatus = 2;
                                }
                            } else {
                                urlStatus = 2;  // failed, server error
                                ToastUtil.showToast(TopicPostPublishActivity.this,
                                        apiResponse.message);
                            }
                        }
                    }
                }, params);
            } catch (Exception e) {
                // An exception while building or sending the request still sets a failure status,
                // so the waiting loop in doInBackground can exit.
                urlStatus = 2;
            }
        }

        /**
         * Builds the article JSON, wraps it under a "data" key and posts it.
         */
        private void publishArticle() {
            try {
                JSONObject jsonParams = new JSONObject();
                // Values above 7 are sent as 0; for example, 3 is sent as 3 and 9 would be sent as
                // 0.
                jsonParams.put("channel", selectedCategory > 7 ? 0 : selectedCategory);
                jsonParams.put("summary", "");
                jsonParams.put("content", contentEditText.getText().toString().trim());
                // With the max item count set to 1, this is 0 or 1.
                jsonParams.put("imgnum", photoLayout.getItemCount());
                jsonParams.put("tagnum", tags.size());

                // topic comes from readIntent; if the extra was missing, this throws and the catch
                // below marks failure.
                jsonParams.put("topicId", topic.topicId);
                jsonParams.put("topicTitle", topic.title);
                jsonParams.put("topicChannel", topic.channel);
                JSONArray imglist = new JSONArray();
                // Always holds exactly one entry, objectName, even when no photo was uploaded.
                imglist.put(objectName);
                jsonParams.put("imglist", imglist);
                jsonParams.put("taglist", new JSONArray(tags));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", jsonParams);

                // A transport error or a failed ApiResponse gives status 2; a status of 300 or
                // above gives 3 and keeps the server's message.
                HttpRequests.postWithToken("https://203.0.113.10/v1/articles/publish", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        publishStatus = 2;  // failed, server error
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            publishStatus = 2;  // failed, server error
                        } else {
                            if (apiResponse.statusCode < 300) {
                                publishStatus = 1;  // success
                            } else {
                                publishStatus = 3;  // failed, message from server
                                responseMessage = apiResponse.message;
                            }
                        }
                    }
                }, null, jsonObject);
            } catch (Exception e) {
                // Covers a JSONException or a null field while building the body.
                publishStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * Reads only the first photo path, since the layout caps photos at one, and streams that
         * file to the presigned URL.
         */
        private void uploadImage() {
            try {
                String imgPath = photoLayout.getData().get(0);
                File file = new File(imgPath);
                FileInputStream inputStream = new FileInputStream(file);
                HttpRequests.putStream(uploadUrl, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        imageStatus = 2;  // failed, server error
                        ToastUtil.showToast(TopicPostPublishActivity.this,
                                getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // Only an exact 200 counts as success, so a 201 or 204 reply is treated as
                        // a failure.
                        if (response.code() == 200) {
                            imageStatus = 1;
                        } else {
                            imageStatus = 2;  // failed, server error
                            ToastUtil.showToast(TopicPostPublishActivity.this,
                                    getString(R.string.request_exception));
                        }
                    }
                }, null, imgPath, inputStream);
            } catch (Exception e) {
                // For example, a FileNotFoundException when the picked file no longer exists.
                imageStatus = 2;
            }
        }

        /**
         * Steps run strictly in sequence: get the upload URL, then upload the photo (both only
         * when a photo is present), then publish. A failure at any step returns false before the
         * next step is started.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            if (photoLayout.getItemCount() > 0) {
                // first get presigned url for upload
                requestUploadUrl();

                try {
                    // waiting for request url
                    Thread.sleep(50);
                    while (true) {
                        // Reads the volatile field once into a local, so the test and the branch
                        // below see the same value.
                        int statusCode = urlStatus;
                        if (statusCode == 0) {
                            Thread.sleep(10);
                        } else {
                            // status code meaning, 1: success, 2: failed
                            if (statusCode == 1) {
                                // url request success
                                break;
                            } else {
                                // publishStatus is still 0 here, so onPostExecute shows the
                                // generic request-error toast.
                                return false;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                // upload image
                uploadImage();
                try {
                    // waiting for upload image
                    Thread.sleep(50);
                    while (true) {
                        int statusCode = imageStatus;
                        if (statusCode == 0) {
                            Thread.sleep(10);
                        } else {
                            // status code meaning, 1: success, 2: failed
                            if (statusCode == 1) {
                                // image upload success
                                break;
                            } else {
                                return false;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }

            // publish to server
            publishArticle();
            try {
                // waiting for response
                while (true) {
                    int statusCode = publishStatus;
                    if (statusCode == 0) {
                        // Polls every 50 ms until publishArticle's callback sets a non-zero
                        // status.
                        Thread.sleep(50);
                    } else {
                        if (statusCode == 1) {
                            return true;
                        } else {
                            // Statuses 2 and 3 both return false; onPostExecute tells them apart
                            // by reading publishStatus.
                            return false;
                        }
                    }
                }
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // UI thread
            publishTask = null;
            // Clearing publishTask first allows the user to retry after a failure.
            setProgressVisible(false);

            if (success) {
                ToastUtil.showToast(TopicPostPublishActivity.this,
                        getString(R.string.publish_success));

                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent to the caller, then closes.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Status 3 means the server gave a message, which is shown instead of the generic
                // one.
                if (publishStatus == 3) {
                    ToastUtil.showToast(TopicPostPublishActivity.this, responseMessage);
                } else {
                    ToastUtil.showToast(TopicPostPublishActivity.this,
                            getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            // Resets the same state as onPostExecute so that a later publish can start.
            publishTask = null;
            setProgressVisible(false);
        }
    }

    /**
     * Hides the soft keyboard only when the input method is active, using the content field's
     * window token.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            View curView = contentEditText;
            if (curView != null) {
                inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Static helper for the receiving activity; getParcelableExtra returns null when the extra is
     * absent.
     */
    public static Moment getMomentExtra(Intent intent) {
        return intent.getParcelableExtra(MOMENT_EXTRA_KEY);
    }

    /**
     * Closes the screen when there is no intent or when it carries a data URI. Otherwise it reads
     * the serializable "topic" extra, which is null if the extra is absent.
     */
    private void readIntent() {
        Intent intent = getIntent();

        if (intent == null || intent.getData() != null) {
            finish();
            return;
        } else {
            topic = (TopicList.Topic) getIntent().getSerializableExtra("topic");
        }
    }

    /**
     * Reloads the session from preferences. If the user is logged in and the session data is
     * loaded, it closes this screen and opens MainActivity.
     */
    private void redirectToMainIfLoggedIn() {
        LoginSession loginSession = LoginSession.getInstance();
        loginSession.loadFromPrefs();

        if (loginSession.isLoggedIn() && loginSession.isDataLoaded()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Crossfades between the form and the progress view, using the platform's short animation
     * duration.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Sets visibility up front and again when each animation ends, because an alpha
            // animation alone does not change visibility.
            contentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            contentContainer.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            contentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            contentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Inflates the layout, binds every view, wires all the listeners and applies the initial tag
     * and scroll state.
     */
    private void initViews(Bundle savedInstanceState) {
        // set content
        setContentView(R.layout.activity_moment_add);
        contentEditText = (EditText) findViewById(R.id.et_moment_add_content);
        progressView = findViewById(R.id.update_progress);
        photoLayout = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        photoHintView = (TextView) findViewById(R.id.publish_img_hint);
        contentEditText.addTextChangedListener(new TextChangeWatcher());

        setPhotoDelegate();
        // Starts with no photos and caps the grid at one, which is why uploadImage reads only
        // index 0.
        photoLayout.setData(null);
        photoLayout.setMaxItemCount(1);

        setCustomActionBar();

        // bind next button state
        nextButton = (TextView)findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                startPublish();
            }
        });
        previewButton = (TextView)findViewById(R.id.publish_preview);

        contentContainer = findViewById(R.id.view_container);
        // Any touch on the container moves focus to the preview button and hides the keyboard.
        // Returning false lets the touch still reach the scroll view.
        contentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                TextView textView = (TextView)findViewById(R.id.publish_preview);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.requestFocus();
                hideSoftKeyboard();
                return false;
            }
        });

        // cate dropdown
        categoryDropdownArrow = (ImageView) findViewById(R.id.cate_draw_down);
        categoryDropdownArrow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });
        categoryView = (TextView) findViewById(R.id.publish_category);
        // Returns false so the touch is not consumed.
        categoryView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                showCategoryDialog();
                return false;
            }
        });
        // The category label text changes when a choice is applied, which re-runs the validity
        // check.
        categoryView.addTextChangedListener(new TextChangeWatcher());

        // labels
        labelsView = (LabelsView) findViewById(R.id.publish_labels);
        labelTitleView = (TextView) findViewById(R.id.publish_label_title);
        refreshLabels();
        labelAddButton = (ImageView) findViewById(R.id.publish_label_add);
        labelEditText = (EditText) findViewById(R.id.publish_label_edit);
        labelEditText.addTextChangedListener(new TextChangeWatcher());

        labelAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed input; empty input shows a toast and adds nothing, while a repeated tag
                // is added again.
                String labelString = labelEditText.getText().toString().trim();
                if (labelString == null || labelString.length() == 0) {
                    ToastHelper.showToast(TopicPostPublishActivity.this, "请先输入标签内容");
                    return;
                }
                tags.add(labelString);
                labelEditText.setText("");
                refreshLabels();
                refreshButtonState();
            }
        });

        labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                // position matches the tags index, because the labels are always set from tags in
                // order.
                tags.remove(position);
                refreshLabels();
                refreshButtonState();
            }
        });

        // bind preview button click
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preview applies the same validation as publish before it opens.
                if (!validateForm()) {
                    return;
                }

                Intent previewIntent = new Intent(TopicPostPublishActivity.this, PublishPreviewActivity.class);
                // Bundles the content, photo paths, tag list and category index. The topic travels
                // as a separate "topic" extra.
                Moment moment = new Moment(
                        contentEditText.getText().toString().trim(),
                        photoLayout.getData(),
                        tags,
                        selectedCategory);
                previewIntent.putExtra(MOMENT_EXTRA_KEY, moment);
                previewIntent.putExtra("topic", topic);
                startActivity(previewIntent);
            }
        });

        // Same view id as contentContainer, cast to ScrollView and scrolled down by 80 dp
        // converted to pixels.
        scrollView = (ScrollView) findViewById(R.id.view_container);
        int y = DisplayUtils.dpToPx(this, 80.0F);
        scrollView.smoothScrollTo(0, y);

        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Back also returns RESULT_OK, the same result code as a successful publish.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * EasyPermissions calls this method again once both permissions are granted under
     * PHOTO_PERMISSION_REQUEST.
     */
    @AfterPermissionGranted(PHOTO_PERMISSION_REQUEST)
    private void choicePhotoWrapper() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // 拍照后照片的存放目录
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");
            Intent photoPickerIntent = new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount()) // 照片选择张数
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build();
            startActivityForResult(photoPickerIntent, PHOTO_PICK_REQUEST);
        } else {
            // Asks for both permissions with a rationale; the outcome comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", PHOTO_PERMISSION_REQUEST, perms);
        }
    }

    /**
     * getString throws JSONException for a missing key and the method then returns false. If only
     * objname is missing, uploadUrl has already been overwritten.
     */
    public boolean parseUploadResponse(JSONObject data) {
        try {
            uploadUrl = data.getString("url");
            objectName = data.getString("objname");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ignores the bundle and sets the window title; the toolbar text is set separately in
     * setCustomActionBar.
     */
    public void setWindowTitle(Bundle savedInstanceState) {
        setTitle("添加朋友圈");
    }


    /**
     * readIntent runs before the views are built, and the photo delegate is set again after
     * initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntent();

        simpleClassName = this.getClass().getSimpleName();
        initViews(savedInstanceState);
        setPhotoDelegate();
        setWindowTitle(savedInstanceState);
    }

    /**
     * Checks run in order and the first failure shows a toast. For example, 2001 characters fail
     * on length, and empty text with one photo passes the second check.
     */
    public boolean validateForm() {
        String contentText = contentEditText.getText().toString().trim();
        if (contentText.length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }

        if (contentText.length() == 0 && photoLayout.getItemCount() == 0) {
            ToastHelper.showToastLong(this, R.string.publish_content_alert);
            return false;
        }

        if (selectedCategory == -1) {
            ToastHelper.showToastLong(this, R.string.publish_cate_alert);
            return false;
        }

        if (tags.size() == 0) {
            ToastHelper.showToastLong(this, R.string.publish_tag_alert);
            return false;
        }

        return true;
    }

    /**
     * Same checks as validateForm but silent, except the length check, which toasts on every text
     * change while the text exceeds 2000 characters.
     */
    public boolean isFormValid() {
        String contentText = contentEditText.getText().toString().trim();
        if (contentText.length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }

        if (contentText.length() == 0 && photoLayout.getItemCount() == 0) {
            return false;
        }

        if (selectedCategory == -1) {
            return false;
        }

        if (tags.size() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Called after each text, tag, category or photo change.
     */
    public void refreshButtonState() {
        // update button state
        boolean valid = isFormValid();
        if (valid) {
            setSubmitEnabled(true);
        } else {
            setSubmitEnabled(false);
        }
    }

    public void setPhotoDelegate() {
        photoLayout.setDelegate(this);
    }

    /**
     * Changes only the text colour; clicks still go through, and validateForm runs on each click.
     */
    public void setSubmitEnabled(boolean enable) {
        if (enable) {
            previewButton.setTextColor(getResources().getColor(R.color.colorBlack));
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            previewButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
            nextButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        }
    }

    /**
     * Builds a fresh bottom dialog each time, stretched to the full screen width.
     */
    public void showCategoryDialog() {
        categoryDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.publish_category_menu, null);
        categoryDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        categoryDialog.getWindow().setGravity(Gravity.BOTTOM);
        categoryDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        categoryDialog.setCanceledOnTouchOutside(true);
        categoryDialog.show();
        // The confirm button calls cancel(), so both confirming and tapping outside end here,
        // copying the chosen name into categoryView.
        categoryDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // get intermediate result
                if(selectedCategory == -1)
                    return;
                if (categoryButtons[selectedCategory] != null) {
                    categoryView.setText(CATEGORY_NAMES.get(selectedCategory));
                }
            }
        });

        confirmButton = (Button)categoryDialog.findViewById(R.id.publish_cate_button);
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                categoryDialog.cancel();
            }
        });

        // bind cate collection
        categoryButtons = new RadioButton[8];
        categoryButtons[0] = (RadioButton) categoryDialog.findViewById(R.id.cate_1);//书
        categoryButtons[1] = (RadioButton) categoryDialog.findViewById(R.id.cate_2);//影
        categoryButtons[2] = (RadioButton) categoryDialog.findViewById(R.id.cate_3);//音
        categoryButtons[3] = (RadioButton) categoryDialog.findViewById(R.id.cate_4);//人
        categoryButtons[4] = (RadioButton) categoryDialog.findViewById(R.id.cate_5);//物
        categoryButtons[5] = (RadioButton) categoryDialog.findViewById(R.id.cate_6);//事
        categoryButtons[6] = (RadioButton) categoryDialog.findViewById(R.id.cate_7);//生活
        categoryButtons[7] = (RadioButton) categoryDialog.findViewById(R.id.cate_8);//其他

        // check the previously selected radio
        if(selectedCategory != -1)
            categoryButtons[selectedCategory].setChecked(true);

        // bind cate event
        for (int i = 0; i < 8; i++) {
            categoryButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enforces a single selection by hand. For example, tapping the third button
                    // checks it, sets selectedCategory to 2 and unchecks the other seven.
                    for (int j = 0; j < 8; j++) {
                        if (categoryButtons[j] == v) {
                            categoryButtons[j].setChecked(true);
                            selectedCategory = j;
                        } else {
                            categoryButtons[j].setChecked(false);
                        }
                    }

                }
            });
        }
    }

    /**
     * Hides the label title and list when there are no tags; otherwise it reloads them from tags.
     */
    public void refreshLabels() {
        if (tags.size() == 0) {
            labelTitleView.setVisibility(View.GONE);
            labelsView.setVisibility(View.GONE);
            return;
        }

        labelsView.setLabels(tags);
        labelsView.setVisibility(View.VISIBLE);
        labelTitleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PHOTO_PERMISSION_REQUEST) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards to EasyPermissions so that the callbacks and the @AfterPermissionGranted method
        // fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        // Tapping the add tile opens the permission-checked photo picker.
        choicePhotoWrapper();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Removes the photo, shows the hint again, and shrinks the photo container to a 40 dp
        // square.
        photoLayout.removeItem(position);
        photoHintView.setVisibility(View.VISIBLE);
        refreshButtonState();
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams lp = rl.getLayoutParams();
        final int size = DisplayUtils.dpToPx(this, 40.0F);
        lp.height = size;
        lp.width = size;
        rl.setLayoutParams(lp);
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the preview at the tapped position, with every current photo marked as selected.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false)
                .build(), PHOTO_PREVIEW_REQUEST);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker result is applied only on RESULT_OK, while a preview result is applied for any
        // result code.
        if (resultCode == RESULT_OK && requestCode == PHOTO_PICK_REQUEST) {
            ArrayList<String> selectedPhotos = BGAPhotoPickerActivity.getSelectedPhotos(data);
            photoLayout.setData(selectedPhotos);
            photoHintView.setVisibility(View.INVISIBLE);
            refreshButtonState();
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
            ViewGroup.LayoutParams lp = rl.getLayoutParams();
            // Restores wrap_content, reversing the 40 dp shrink in onClickDeleteNinePhotoItem.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rl.setLayoutParams(lp);
        } else if (requestCode == PHOTO_PREVIEW_REQUEST) {
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }

    /**
     * Sets the toolbar as the action bar with no padding or insets. Above KITKAT it switches the
     * status bar to dark text through ImmersionBar.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();

        }

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("参与话题");
    }
}
