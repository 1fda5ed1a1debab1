/*
 * Collects a post made of trimmed text, at most one photo, one of eight categories and one or more
 * free-text tags, and sends it to a server, optionally after a preview screen. Edits to the
 * content, category and label fields all lead to refreshPublishState, which recolors the preview
 * and next buttons through isPublishable. validateInput runs the same checks with messages before
 * preview or publish. Publishing runs PublishTask off the main thread. When a photo is present,
 * the task first requests an upload URL and object name, then streams the file to that URL, then
 * posts article JSON that names the object. Each HTTP callback sets a volatile status field that
 * doInBackground polls, while showProgress swaps the form for a spinner and a non-null publishTask
 * blocks a second start.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;

import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.model.Moment;

import com.gyf.immersionbar.ImmersionBar;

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

/**
 * Receives EasyPermissions results for the storage and camera request, and acts as delegate of the
 * photo layout for its add, delete, click and reorder events.
 */
public class PublishActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks,BGASortableNinePhotoLayout.Delegate
{
    private ImmersionBar immersionBar;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private EditText contentEdit;
    private BGASortableNinePhotoLayout photoLayout;
    private static final int REQUEST_CODE_PICK = 1;
    /**
     * Used when a photo is opened in the preview screen; its result replaces the layout's photo
     * list.
     */
    private static final int REQUEST_CODE_PREVIEW = 2;
    private TextView nextButton;
    private TextView previewButton;
    private View progressView;
    private View containerView;
    /**
     * Non-null while a publish is in flight, which makes startPublish return early; onPostExecute
     * and onCancelled set it back to null.
     */
    private PublishTask publishTask = null;
    /**
     * Key under which the Moment built for the preview screen is stored; getMomentExtra reads it
     * back.
     */
    private static final String EXTRA_MOMENT_KEY = "EXTRA_MOMENT";
    /**
     * Filled by parseUploadResult from the upload-URL response: the URL is the PUT target for the
     * photo, and the object name goes into the article's imglist.
     */
    private String uploadUrl = "";
    private String uploadObjName = "";
    /**
     * Tag list in display order; add does not check for duplicates, and removal is by the position
     * reported by LabelsView.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    private LabelsView labelsView;
    private ImageView categoryArrow;
    private TextView categoryText;
    /**
     * Stays null until showCategoryDialog first runs, and is rebuilt each time the dialog opens.
     */
    private RadioButton[] categoryButtons;
    /**
     * -1 means no category chosen; otherwise 0 to 7, an index into both CATEGORY_NAMES and
     * categoryButtons.
     */
    private int categoryIndex = -1;
    public ScrollView scrollView;
    private Button categoryConfirmButton;
    public Dialog categoryDialog;
    private ImageView labelAddButton;
    private EditText labelEdit;

    private ImageView backButton;

    public TextView titleText;
    public String className;

    private TextView photoHintText;
    private TextView labelTitleText;

    /**
     * Eight display names whose position equals the category index, and that index is what
     * publishArticle sends as channel.
     */
    public static ArrayList<String> CATEGORY_NAMES = new ArrayList<String>(Arrays.asList("书", "影", "音", "人", "物", "事", "生活", "其它"));

    private CheckBox checkBoxFirst;
    private CheckBox checkBoxSecond;
    private CheckBox checkBoxThird;
    private CheckBox checkBoxFourth;
    private CheckBox checkBoxFifth;

    /**
     * These static accessors give the anonymous listeners and PublishTask access to private state
     * through the activity instance.
     */
    public static int getCategoryIndex(PublishActivity activity) {
        return activity.categoryIndex;
    }

    public static int setCategoryIndex(PublishActivity activity, int categoryIndex) {
        return activity.categoryIndex = categoryIndex;
    }

    public static RadioButton[] getCategoryButtons(PublishActivity activity) {
        return activity.categoryButtons;
    }

    public static BGASortableNinePhotoLayout getPhotoLayout(PublishActivity activity) {
        return activity.photoLayout;
    }

    public static PublishTask setPublishTask(PublishActivity activity, PublishTask publishTask) {
        return activity.publishTask = publishTask;
    }

    public static TextView getCategoryText(PublishActivity activity) {
        return activity.categoryText;
    }

    public static EditText getContentEditText(PublishActivity activity) {
        return activity.contentEdit;
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) PublishActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when an input method is active and the content field exists;
        // HIDE_NOT_ALWAYS leaves a keyboard that was forced open showing.
        if (inputMethodManager.isActive() && contentEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void returnToMainIfLoggedIn() {
        LoginSession loginSession = LoginSession.getInstance();
        // Reloads the session from preferences before checking it, so the check reflects stored
        // state rather than only what is in memory.
        loginSession.loadFromPrefs();

        if (loginSession.isLoggedIn() && loginSession.isDataLoaded()) {
            Activity activity = PublishActivity.this;

            // Runs only when the user is logged in and the session data is loaded; it closes this
            // screen and opens MainActivity.
            activity.finish();
            activity.startActivity(new Intent(activity, MainActivity.class));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and set again in onAnimationEnd, so each view ends
            // in the requested state once its alpha animation completes.
            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
            containerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getContainerView(PublishActivity.this).setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner fades in as the form fades out, and the reverse when show is false.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getProgressView(PublishActivity.this).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @AfterPermissionGranted(1)
    private void choicePhotoWrapper() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Photos taken with the camera are saved in this folder under the external storage
            // root.
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            // The number of photos that can still be chosen is the layout maximum minus the
            // current count; for example, a maximum of 1 with no photos yet gives 1.
            startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), REQUEST_CODE_TAKE_PHOTO);
        } else {
            // Shows the rationale and asks for both permissions under code 1. Once they are
            // granted, EasyPermissions calls this method again through its annotation.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", REQUEST_CODE_TAKE_PHOTO, perms);
        }
    }

    public static Moment getMomentExtra(Intent intent) {
        return intent.getParcelableExtra(PublishActivity.EXTRA_MOMENT_KEY);
    }

    public static void hideKeyboardFor(PublishActivity activity) {
        activity.hideKeyboard();
    }

    public static void triggerPublish(PublishActivity activity) {
        activity.startPublish();
    }

    /**
     * Steps run in this order: an in-flight task or invalid input stops it, then the form is
     * hidden, then the task starts. Showing progress first hides the form while the task runs.
     */
    private void startPublish() {
        if (publishTask != null) {
            return;
        }

        if (validateInput() == false) {
            return;
        }

        showProgress(true);
        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    public static void setProgressVisible(PublishActivity activity, boolean visible) {
        activity.showProgress(visible);
    }

    public static String getUploadUrl(PublishActivity publishActivity) {
        return publishActivity.uploadUrl;
    }

    public static String getUploadObjName(PublishActivity publishActivity) {
        return publishActivity.uploadObjName;
    }

    public static View getContainerView(PublishActivity publishActivity) {
        return publishActivity.containerView;
    }

    public static View getProgressView(PublishActivity publishActivity) {
        return publishActivity.progressView;
    }

    public static EditText getLabelEdit(PublishActivity activity) {
        return activity.labelEdit;
    }

    public static ArrayList getTags(PublishActivity activity) {
        return activity.tags;
    }

    /**
     * Runs the checks in order, and the first one that fails shows a message and returns false.
     * They are: more than 2000 characters after trimming, no text and no photo, no category, and
     * no tags. For example, whitespace-only text with one photo passes the first two checks.
     */
    public boolean validateInput() {
        String content = contentEdit.getText().toString().trim();

        if (content.length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }

        if (content.length() == 0 && photoLayout.getItemCount() == 0) {
            ToastHelper.showToastLong(PublishActivity.this, R.string.publish_content_alert);
            return false;
        }

        if (categoryIndex == -1) {
            ToastHelper.showToastLong(PublishActivity.this, R.string.publish_cate_alert);
            return false;
        }

        if (tags.size() == 0) {
            ToastHelper.showToastLong(PublishActivity.this, R.string.publish_tag_alert);
            return false;
        }

        return true;
    }

    /**
     * Same checks as validateInput, but silent except for the length message. Because this is
     * called on every text change through PublishTextWatcher, that message appears again on each
     * edit while the text is over 2000 characters.
     */
    public boolean isPublishable() {
        String content = contentEdit.getText().toString().trim();

        if (content.length() > 2000) {
            ToastHelper.showToast(this, "字数不能超过2000");
            return false;
        }

        if (content.length() == 0 && photoLayout.getItemCount() == 0) {
            return false;
        }

        if (categoryIndex == -1) {
            return false;
        }

        if (tags.size() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Changes only text colors; the buttons stay clickable, which is why their click handlers call
     * validateInput themselves.
     */
    public void refreshPublishState() {
        if (isPublishable()) {
            setPublishEnabled(true);
        } else {
            setPublishEnabled(false);
        }
    }

    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_moment_add);

        contentEdit = (EditText)findViewById(R.id.et_moment_add_content);
        progressView = findViewById(R.id.update_progress);
        photoLayout = (BGASortableNinePhotoLayout)findViewById(R.id.snpl_moment_add_photos_1);
        photoHintText = (TextView) findViewById(R.id.publish_img_hint);

        // The text watchers fire only on later edits, so previewButton and nextButton are already
        // assigned before any watcher can reach setPublishEnabled.
        contentEdit.addTextChangedListener(new PublishTextWatcher());
        setPhotoDelegate();
        photoLayout.setData(null);
        // Limits the post to one photo; uploadImage sends only the first path.
        photoLayout.setMaxItemCount(1);

        setCustomActionBar();

        nextButton = (TextView)findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerPublish(PublishActivity.this);
            }
        });

        previewButton = (TextView)findViewById(R.id.publish_preview);
        containerView = findViewById(R.id.view_container);

        // containerView and scrollView are both found by view_container, so they refer to the same
        // view.
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves focus onto the preview button, which takes it away from the edit fields
                // before the keyboard is hidden. Returning false lets the scroll view still handle
                // the touch.
                TextView focusRegion = (TextView)findViewById(R.id.publish_preview);
                // 确保目标View 可以获取焦点
                focusRegion.setFocusable(true);
                focusRegion.setFocusableInTouchMode(true);
                // 获得焦点
                focusRegion.requestFocus();
                // 隐藏键盘
                hideKeyboardFor(PublishActivity.this);
                return  false;
            }
        });

        categoryArrow = (ImageView)findViewById(R.id.cate_draw_down);
        categoryArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });

        categoryText = (TextView)findViewById(R.id.publish_category);
        categoryText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the category text still process the touch after the dialog
                // opens.
                showCategoryDialog();
                return false;
            }
        });
        // The category text changes only when the dialog is canceled with a category chosen, and
        // that change refreshes the enabled look.
        categoryText.addTextChangedListener(new PublishTextWatcher());

        labelsView = (LabelsView)findViewById(R.id.publish_labels);
        // labelTitleText must be assigned before refreshLabels, which sets its visibility.
        labelTitleText = (TextView) findViewById(R.id.publish_label_title);
        refreshLabels();
        labelAddButton = (ImageView)findViewById(R.id.publish_label_add);
        labelEdit = (EditText)findViewById(R.id.publish_label_edit);
        labelEdit.addTextChangedListener(new PublishTextWatcher());
        labelAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a label made only of spaces is rejected. A valid label is appended,
                // the field is cleared, and the label list and button state are refreshed.
                String newLabel = getLabelEdit(PublishActivity.this).getText().toString().trim();

                if (newLabel == null || newLabel.length() == 0) {
                    ToastHelper.showToast(PublishActivity.this, "请先输入标签内容");
                } else {
                    getTags(PublishActivity.this).add(newLabel);
                    getLabelEdit(PublishActivity.this).setText("");
                    refreshLabels();
                    refreshPublishState();
                }
            }
        });

        labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView textView, Object data, int position) {
                // The click position matches the tags index because refreshLabels passes this same
                // list to LabelsView.
                getTags(PublishActivity.this).remove(position);
                refreshLabels();
                refreshPublishState();
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput() == false) {
                    return;
                }

                Intent previewIntent = new Intent(PublishActivity.this, PublishPreviewActivity.class);
                // The Moment carries the trimmed text, the photo paths, the tags and the category
                // index, and is built only after validateInput passes.
                previewIntent.putExtra(PublishActivity.EXTRA_MOMENT_KEY, new Moment(getContentEditText(PublishActivity.this).getText().toString().trim(), getPhotoLayout(PublishActivity.this).getData(), getTags(PublishActivity.this), getCategoryIndex(PublishActivity.this)));
                startActivity(previewIntent);
            }
        });

        scrollView = (ScrollView)findViewById(R.id.view_container);

        float heightDp = 80.0F; // 你要移动的距离
        // 将dp转换为px值
        int heightPx = DisplayUtils.dpToPx(PublishActivity.this, heightDp);
        scrollView.smoothScrollTo(0, heightPx);

        backButton = (ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Returns RESULT_OK with an empty intent, the same result a successful publish
                // sets.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void initTitle(Bundle savedInstanceState) {
        // Sets the activity title; the toolbar's own title view is set separately in
        // setCustomActionBar.
        setTitle("添加朋友圈");
    }

    public void setPhotoDelegate() {
        photoLayout.setDelegate(this);
    }

    /**
     * Only the text colors of the preview and next buttons change here.
     */
    public void setPublishEnabled(boolean enabled) {
        if (enabled) {
            previewButton.setTextColor(getResources().getColor(R.color.colorBlack));
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            previewButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
            nextButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        }
    }

    /**
     * One watcher class is shared by the content, category and label fields; only onTextChanged
     * acts, by refreshing the publish state.
     */
    public class PublishTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshPublishState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void setCustomActionBar() {
        // Toolbar 设置
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes toolbar padding and content insets so the custom layout spans the full bar.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // 沉浸状态栏
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }

        titleText = (TextView) findViewById(R.id.title);

        titleText.setText("发布瞬间");
    }

    /**
     * Each call builds a new dialog and a new button array, and checks the saved categoryIndex
     * again. The radio buttons are managed by hand: a click checks the clicked one, unchecks the
     * other seven and stores its index at once. Because of this, the choice is kept even if the
     * dialog is dismissed without pressing confirm.
     */
    public void showCategoryDialog() {
        categoryDialog = new Dialog(PublishActivity.this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(PublishActivity.this).inflate(R.layout.publish_category_menu, null);
        categoryDialog.setContentView(contentView);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Makes the dialog content as wide as the screen, shown at the bottom with its own
        // animation.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);

        categoryDialog.getWindow().setGravity(Gravity.BOTTOM);
        categoryDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        categoryDialog.setCanceledOnTouchOutside(true);
        categoryDialog.show();

        // Outside touches, back and the confirm button all cancel the dialog. Canceling writes the
        // chosen name into categoryText, or does nothing when no category is chosen yet.
        categoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getCategoryIndex(PublishActivity.this) == -1) {
                    return;
                }
                if (getCategoryButtons(PublishActivity.this)[getCategoryIndex(PublishActivity.this)] != null) {
                    getCategoryText(PublishActivity.this).setText(CATEGORY_NAMES.get(getCategoryIndex(PublishActivity.this)));
                }
            }
        });

        categoryConfirmButton = (Button)categoryDialog.findViewById(R.id.publish_cate_button);
        categoryConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryDialog.cancel();
            }
        });

        // Eight buttons, where ids cate_1 to cate_8 map to indexes 0 to 7, the same order as
        // CATEGORY_NAMES.
        categoryButtons = new RadioButton[8];
        categoryButtons[0] = (RadioButton)categoryDialog.findViewById(R.id.cate_1);
        categoryButtons[1] = (RadioButton)categoryDialog.findViewById(R.id.cate_2);
        categoryButtons[2] = (RadioButton)categoryDialog.findViewById(R.id.cate_3);
        categoryButtons[3] = (RadioButton)categoryDialog.findViewById(R.id.cate_4);
        categoryButtons[4] = (RadioButton)categoryDialog.findViewById(R.id.cate_5);
        categoryButtons[5] = (RadioButton)categoryDialog.findViewById(R.id.cate_6);
        categoryButtons[6] = (RadioButton)categoryDialog.findViewById(R.id.cate_7);
        categoryButtons[7] = (RadioButton)categoryDialog.findViewById(R.id.cate_8);

        if (categoryIndex != -1) {
            categoryButtons[categoryIndex].setChecked(true);
        }

        for (int i = 0; i < 8; i++) {
            categoryButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loop finds the clicked button by comparing view identity against each
                    // array entry.
                    for (int i = 0; i < 8; i++) {
                        if (getCategoryButtons(PublishActivity.this)[i] == v) {
                            getCategoryButtons(PublishActivity.this)[i].setChecked(true);
                            setCategoryIndex(PublishActivity.this, i);
                        } else {
                            getCategoryButtons(PublishActivity.this)[i].setChecked(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only when both keys are read. If "url" is present but "objname" is missing,
     * uploadUrl is already overwritten when the JSONException sends the method to false.
     */
    public boolean parseUploadResult(JSONObject jsonObject) {
        try {
            uploadUrl = jsonObject.getString("url");
            uploadObjName = jsonObject.getString("objname");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    // 发表帖子时，先向后台请求url，然后上传图片，然后发送post json，  三个状态和返回值。
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Status codes: 0 pending, 1 success, 2 failure, and, for publishStatus only, 3 when the
         * server rejected the post with a message. The fields are volatile because HTTP callback
         * threads write them while doInBackground polls them on the task thread.
         */
        private volatile int urlStatus = 0;
        private volatile int imageStatus = 0;
        private volatile int publishStatus = 0;
        /**
         * Set only together with publishStatus 3, and shown by onPostExecute in that case.
         */
        private String errorMessage;

        private void requestUploadUrl() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                // Asks for a jpg upload target; the response fills uploadUrl and uploadObjName.
                params.put("format", "jpg");

                HttpRequests.getWithTokenAndParams("https://203.0.113.10/v1/articles/publish/url",
                        new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                urlStatus = 2;
                                ToastUtil.showToast(PublishActivity.this, getString(R.string.request_exception));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Every branch of this callback sets urlStatus to a value other
                                // than 0, which ends the polling loop in doInBackground.
                                ApiResponse apiResponse = new ApiResponse(response);

                                if (apiResponse.failed) {
                                    urlStatus = 2;
                                    ToastUtil.showToast(PublishActivity.this, getString(R.string.request_exception));
                                    return;
                                }

                                // A status below 300 counts as success only if parseUploadResult
                                // can read both fields; a body without them still sets status 2.
                                if (apiResponse.statusCode < 300) {
                                    if (parseUploadResult(apiResponse.data) == true) {
                                        urlStatus = 1;
                                        return;
                                    } else {
                                        urlStatus = 2;
                                        return;
                                    }
                                } else {
                                    urlStatus = 2;
                                    ToastUtil.showToast(PublishActivity.this, apiResponse.message);
                                }
                            }
                        }, params);
            } catch (Exception e) {
                urlStatus = 2;
                e.printStackTrace();
            }
        }

        private void publishArticle() {
            try {
                JSONObject requestData = new JSONObject();
                // Sends categoryIndex as the channel, except that values above 7 become 0; for
                // example, index 3 is sent as 3.
                requestData.put("channel", getCategoryIndex(PublishActivity.this) > 7 ? 0 : getCategoryIndex(PublishActivity.this));
                requestData.put("summary", "");
                requestData.put("content", getContentEditText(PublishActivity.this).getText().toString().trim());
                requestData.put("imgnum", getPhotoLayout(PublishActivity.this).getItemCount());
                requestData.put("tagnum", getTags(PublishActivity.this).size());

                JSONArray imgArray = new JSONArray();
                // imglist always holds one entry, the object name from the upload-URL step.
                imgArray.put(getUploadObjName(PublishActivity.this));
                requestData.put("imglist", imgArray);
                requestData.put("taglist", new JSONArray(getTags(PublishActivity.this)));
                // Group fields are added only when the starting intent has a groupId; groupChannel
                // defaults to 0 if that extra is absent.
                if (getIntent().hasExtra("groupId")) {
                    requestData.put("groupId", getIntent().getStringExtra("groupId"));
                    requestData.put("groupTitle", getIntent().getStringExtra("groupTitle"));
                    requestData.put("groupChannel", getIntent().getIntExtra("groupChannel", 0));
                }

                JSONObject requestObject = new JSONObject();
                // The article fields are wrapped under a "data" key in the request body.
                requestObject.put("data", requestData);

                HttpRequests.postWithToken("https://203.0.113.10/v1/articles/publish",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                publishStatus = 2;
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse = new ApiResponse(response);

                                if (apiResponse.failed) {
                                    publishStatus = 2;
                                    return;
                                }

                                // A status below 300 means published. Any other status sets 3 and
                                // keeps the server message, so the user sees the server's own
                                // reason.
                                if (apiResponse.statusCode < 300) {
                                    publishStatus = 1;
                                    return;
                                } else {
                                    publishStatus = 3;
                                    errorMessage = apiResponse.message;
                                    return;
                                }
                            }
                        }, null, requestObject);
            } catch (Exception e) {
                publishStatus = 2;
                e.printStackTrace();
            }

        }

        private void uploadImage() {
            try {
                // Uploads only the first photo path; doInBackground calls this only when at least
                // one photo exists.
                String filePath = getPhotoLayout(PublishActivity.this).getData().get(0);
                File file = new File(filePath);

                FileInputStream inputStream = new FileInputStream(file);
                HttpRequests.putStream(getUploadUrl(PublishActivity.this), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        imageStatus = 2;
                        ToastUtil.showToast(PublishActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only HTTP 200 counts as uploaded; for example, a 201 or 204 reply sets
                        // imageStatus to 2.
                        if (response.code() == 200) {
                            imageStatus = 1;
                        } else {
                            imageStatus = 2;
                            ToastUtil.showToast(PublishActivity.this, getString(R.string.request_exception));
                        }
                    }
                }, null, filePath, inputStream);
            } catch (Exception e) {
                imageStatus = 2;
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // Text-only posts skip the URL and upload steps and go straight to publishArticle.
            if (getPhotoLayout(PublishActivity.this).getItemCount() > 0) {
                requestUploadUrl();// 请求url
                try {
                    // Waits 50 ms, then polls every 10 ms until the callback sets urlStatus. An
                    // interrupt ends the task with false.
                    Thread.sleep(50);
                    while (urlStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                // A failed URL request skips both the upload and the publish.
                if (urlStatus != 1) {
                    return false;
                }

                uploadImage();// 真实异步操作
                try {
                    Thread.sleep(50);
                    while (imageStatus == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                // A failed upload stops the task before the article is posted.
                if (imageStatus != 1) {
                    return false;
                }
            }

            publishArticle();// 真实异步操作
            try {
                // Polls every 50 ms until the publish callback sets a status.
                while (publishStatus == 0) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                publishStatus = 2;
                return false;
            }

            if (publishStatus != 1) {
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Runs on the main thread; clearing publishTask allows a new publish, and the form
            // comes back before any message.
            publishTask = null;
            setProgressVisible(PublishActivity.this, false);

            if (success) {
                ToastUtil.showToast(PublishActivity.this, getString(R.string.publish_success));
                Intent intent = new Intent();

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Only status 3 has a server message. Failures at the URL or upload step leave
                // publishStatus at 0 and show the generic request message.
                if (publishStatus == 3) {
                    ToastUtil.showToast(PublishActivity.this, errorMessage);
                } else {
                    ToastUtil.showToast(PublishActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            // A canceled task gets the same cleanup as a finished one, so the form becomes usable
            // again.
            publishTask = null;
            setProgressVisible(PublishActivity.this, false);
        }
    }

    public void refreshLabels() {
        // The label title and the list are hidden while there are no tags, and shown with the
        // current tags otherwise.
        if (tags.size() == 0) {
            labelTitleText.setVisibility(View.GONE);
            labelsView.setVisibility(View.GONE);
        } else {
            labelsView.setLabels(tags);
            labelsView.setVisibility(View.VISIBLE);
            labelTitleText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the photo-picker request, code 1, shows the denial message.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is done here; after a grant, the annotated choicePhotoWrapper is called again by
     * EasyPermissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        photoLayout.removeItem(position);

        // Deleting the only photo brings back the hint and shrinks the wrapper to a 40dp square.
        // This reverses what the pick branch of onActivityResult does.
        photoHintText.setVisibility(View.VISIBLE);
        refreshPublishState();
        RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams layoutParams  = wrapper.getLayoutParams();
        layoutParams.height = layoutParams.width = DisplayUtils.dpToPx(PublishActivity.this, 40.0F);
        wrapper.setLayoutParams(layoutParams);
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the preview with every current photo pre-selected and starts at the tapped
        // position; the result comes back under REQUEST_CODE_PREVIEW.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), REQUEST_CODE_PREVIEW);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        // Only shows a message about the new order.
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
            choicePhotoWrapper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Needs RESULT_OK. The picked list replaces the layout data, hides the hint, and sets the
        // wrapper to -2, which is WRAP_CONTENT, so it fits the photo.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PICK) {

            photoLayout.setData(BGAPhotoPickerActivity.getSelectedPhotos(data));
            photoHintText.setVisibility(View.INVISIBLE);
            refreshPublishState();
            RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.snpl_moment_add_photos);
            ViewGroup.LayoutParams layoutParams  = wrapper.getLayoutParams();
            layoutParams.height = layoutParams.width = -2;
            wrapper.setLayoutParams(layoutParams);
        }

        // The preview branch has no resultCode check, so it runs for any result returned under
        // code 2.
        if (requestCode == REQUEST_CODE_PREVIEW) {
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // className is set before initViews, so it is ready for any code that runs during view
        // setup.
        className = getClass().getSimpleName();
        initViews(savedInstanceState);
        // initViews already sets the same delegate, so this call assigns it a second time.
        setPhotoDelegate();
        initTitle(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and runs the annotated method once all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
