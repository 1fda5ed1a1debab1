/*
 * Screen for reporting an article or user, filtering, or blacklisting; the action is chosen by
 * substrings of the target URL passed in the launching intent. The user types a reason of up to
 * 200 characters and may attach one photo through a picker, and each text change or photo edit
 * recolors the next button. Tapping next validates the input and runs PublishTask off the main
 * thread: it optionally fetches an upload URL, PUTs the photo, then posts the report JSON, polling
 * volatile state fields that the HTTP callbacks set. The outcome is toasted, and after success a
 * logged-in session returns to the main screen.
 */
package com.caltato.cozyou;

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

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.donkingliang.labels.LabelsView;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.model.Moment;

import app.common.HttpRequests;
import app.common.ToastUtil;
import app.feed.DisplayUtils;
import app.net.ApiResponse;
import app.net.LoginSession;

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
 * Report/block/filter activity.
 */
public class ReportActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BGASortableNinePhotoLayout.Delegate{
    /**
     * Intent key read by getMomentExtra.
     */
    private static final String MOMENT_EXTRA_KEY = "EXTRA_MOMENT";


    private EditText contentEditText;
    private BGASortableNinePhotoLayout photoLayout;
    private TextView photoHintView;
    private TextView nextButton;
    private Button submitButton;

    /**
     * Request code passed to EasyPermissions; onPermissionsDenied and the AfterPermissionGranted
     * hook match on it.
     */
    private static final int REQUEST_PERMISSIONS = 0x01;
    /**
     * Request codes that onActivityResult uses to tell a fresh pick from a preview edit.
     */
    private static final int REQUEST_PICK_PHOTO = 0x01;
    private static final int REQUEST_PREVIEW_PHOTO = 0x02;
    /**
     * Non-null while a submission runs, so startPublishTask refuses a second start; onPostExecute
     * and onCancelled reset it to null.
     */
    private PublishTask publishTask = null;
    private View progressView;
    private View headerView;
    /**
     * Both are filled by parseUploadResponse: uploadUrl is the PUT target for the photo and
     * objName is the value sent in the report's imglist.
     */
    private String uploadUrl = "";
    private String objName = "";

    //Toolbar embedded widgets
    private ImageView backButton;
    public TextView titleView;

    public ScrollView scrollContainer;

    //Common states
    public String className;

    public Dialog loadingDialog;
    private ImmersionBar immersionBar;


    public static ArrayList<String> REPORT_TYPES = new ArrayList(Arrays.asList("书", "影", "音", "人", "物", "事", "生活", "其它"));



    /**
     * Placeholders that readIntentExtras overwrites; reportUrl then decides the title, hint,
     * validation, request body and success toast.
     */
    private String userId = "default";
    private String userAccId = "default";
    private String reportArticleId = "default";
    private String reportUrl = "default";


    private ImageView closeImageView;
    private ImageView moreImageView;
    private TextView tipView;
    private LabelsView labelsView;
    private RadioButton [] radioButtons;
    private TextView extraTextView;
    private EditText extraEditText;

    private CheckBox optionCheckBox1;
    private CheckBox optionCheckBox2;
    private CheckBox optionCheckBox3;
    private CheckBox optionCheckBox4;
    private CheckBox optionCheckBox5;

    private int selectedIndex = -1;

    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Uploads the optional image and submits the report.
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {

        //States
        private volatile int uploadState = 0; //0:incomplete 1:sucess 2:fail
        /**
         * Like uploadState, these are written by HTTP callbacks and read by the polling loops in
         * doInBackground and handleImage; volatile makes each callback's write visible to the
         * polling thread.
         */
        private volatile int imageUploadState = 0; //0:incomplete 1:sucess 2:fail
        /**
         * Codes 2 and 3 both end the wait in doInBackground, but only 3 makes onPostExecute show
         * the server's message.
         */
        private volatile int contentState = 0; //0:incomplete 1:success 2:fail 3:rejected with message
        /**
         * Set only together with contentState 3, holding the server's rejection message.
         */
        public String errorMessage;


        @Override
        public Boolean doInBackground(Void... params) {
            // The photo is optional, but if one is attached, any failed image step aborts before
            // the report is posted.
            if (photoLayout.getItemCount()>0) {
                if (!handleImage()) {
                    return false;
                }
            }
            // save only sends the request; the loop below waits for its callback to set
            // contentState.
            save();
            // wait for the report request
            while(contentState == 0)
            {
                // Polls every 50 ms; an interrupt ends the task as a failure.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return contentState==1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Cleared first so the user can submit again after a failed attempt.
            publishTask = null;
            showProgress(false);

            if (success) {
                // Checks run in order, so a URL containing report, article and user gets the
                // article message; a URL matching none shows no toast but still reaches the
                // redirect.
                if (getReportUrl().contains("report") && getReportUrl().contains("article")) {
                    ToastUtil.showSuccess(ReportActivity.this, getString(R.string.report_article_success));
                } else if (getReportUrl().contains("report") && getReportUrl().contains("user")) {
                    ToastUtil.showSuccess(ReportActivity.this, getString(R.string.report_user_success));
                } else if (getReportUrl().contains("filter")) {
                    ToastUtil.showSuccess(ReportActivity.this, getString(R.string.filter_success));
                } else if (getReportUrl().contains("blacklist")) {
                    ToastUtil.showSuccess(ReportActivity.this, getString(R.string.blacklist_success));
                }

                redirectToMainIfLoggedIn();
            } else {
                // A server rejection shows the server's text; transport or parse failures show the
                // generic request error.
                if (contentState==3) {
                    ToastUtil.showError(ReportActivity.this,errorMessage);
                } else {
                    ToastUtil.showError(ReportActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            // Same reset as onPostExecute so a cancelled task does not block later submissions.
            publishTask = null;
            showProgress(false);
        }

        private boolean handleImage() {
            // Two phases, each started by a request and then polled: first get a signed upload
            // URL, then PUT the file to it.
            requestUploadUrl();
            try {
                // After an initial 50 ms pause the flag is checked every 10 ms until a callback
                // sets it to 1 or 2.
                Thread.sleep(50);
                while(uploadState==0)
                {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return false;
            }
            // The PUT needs uploadUrl, which parseUploadResponse sets only on state 1.
            if(uploadState==1) {
                uploadImage();
            } else {
                return false;
            }
            try {
                Thread.sleep(50);
                while(imageUploadState==0)
                {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return false;
            }
            // Returns true only when the PUT answered 200.
            return imageUploadState == 1;
        }

        private void requestUploadUrl(){
            try {
                Map<String, String> params = new HashMap<String, String>();
                // The upload URL is requested for a jpg object whatever the picked file's format.
                params.put("format", "jpg");
                HttpRequests.getWithTokenAndParams("https://203.0.113.10/v1/articles/publish/url", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        uploadState = 2;
                        ToastUtil.showError(ReportActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            uploadState = 2;
                            ToastUtil.showError(ReportActivity.this, getString(R.string.request_exception));
                            return;
                        }

                        // Any status up to 299 counts; a success whose body lacks url or objname
                        // still ends in state 2, with no toast.
                        boolean success = apiResponse.statusCode <= 299;
                        if (success) {
                            if(parseUploadResponse(apiResponse.data)){
                                uploadState = 1;
                            } else {
                                uploadState = 2;
                            }
                        } else {
                            uploadState = 2;
                            // Shows the server's own message for a non-2xx reply.
                            ToastUtil.showError(ReportActivity.this, apiResponse.message);
                            return;
                        }
                    }
                }, params);
            } catch (Exception e) {
                // An exception while building the request also sets state 2, so the polling loop
                // in handleImage ends instead of waiting forever.
                uploadState = 2;
                e.printStackTrace();
            }
        }

        private void save() {
            try {
                JSONObject jsonBody = new JSONObject();
                // The trimmed text is sent, matching what isContentValid measured.
                jsonBody.put("content", getContentEditText().getText().toString().trim());

                JSONArray imgList = new JSONArray();
                // imglist always has one entry, objName, which holds a real object name only after
                // a successful upload.
                imgList.put(getObjName());
                jsonBody.put("imglist", imgList);

                // Article is tested before user, so a URL containing both sends the article id; a
                // URL with neither sends no id field.
                if(getReportUrl().contains("article"))
                    jsonBody.put("id", getReportArticleId());
                else if(getReportUrl().contains("user"))
                    jsonBody.put("id", getReportUserId());
                // accid is sent for every action, including filter and blacklist.
                jsonBody.put("accid",getUserAccId());

                HttpRequests.postWithToken(getReportUrl(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        contentState = 2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            contentState = 2;
                            return;
                        }

                        // Statuses up to 299 succeed; any other status is a rejection carrying the
                        // server's message rather than a transport failure.
                        boolean success = apiResponse.statusCode <= 299;
                        if (success) {
                            contentState = 1;
                        } else {
                            contentState = 3;
                            errorMessage = apiResponse.message;
                        }
                    }
                }, null,  jsonBody);

            } catch (Exception e) {
                // Covers JSONException and request-setup errors so the wait in doInBackground
                // still ends.
                contentState = 2;
                e.printStackTrace();
            }
        }

        private void uploadImage(){
            try {
                // Takes the first path, which is the only one, because initViews caps the layout
                // at one photo; the local path also serves as the object name passed to putStream.
                String objectName = getPhotoLayout().getData().get(0);
                File file = new File(objectName);
                FileInputStream fileStream=new FileInputStream(file);
                HttpRequests.putStream(getUploadUrl(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        imageUploadState = 2;
                        ToastUtil.showError(ReportActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only exactly 200 counts here, unlike the 299 ceiling used for the API
                        // calls.
                        if (response.code()==200) {
                            imageUploadState = 1;
                        } else {
                            imageUploadState = 2;
                            ToastUtil.showError(ReportActivity.this, getString(R.string.request_exception));
                        }
                    }
                }, null, objectName, fileStream);
            } catch (Exception e) {
                // A missing file or setup error fails this step so the loop in handleImage exits.
                imageUploadState = 2;
                e.printStackTrace();
            }
        }
    }

    private void startPublishTask(){
        // Ignores taps while a submission is in flight.
        if (publishTask != null) {
            return;
        }
        // isContentValid shows its own toast on failure, so returning here needs no extra message.
        if (!isContentValid()) {
            return;
        }

        // submit the report
        showProgress(true);
        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    public static Moment getMomentExtra(Intent intent) {
        return intent.getParcelableExtra(MOMENT_EXTRA_KEY);
    }

    /**************************Common Utils**************************/

    /**
     * Returns to the main screen when a logged-in session with loaded data exists.
     */
    private void redirectToMainIfLoggedIn()
    {
        // Reloads from preferences so the check sees the latest stored login state.
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs();
        if(session.isLoggedIn() && session.isDataLoaded())
        {
            // finish and startActivity both take effect after this method returns, so MainActivity
            // replaces this screen.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Fade length comes from the platform's short animation duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before animating so a fade-in can be seen; onAnimationEnd applies the
            // final visibility so a fade-out ends as GONE.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * EasyPermissions calls this method again once REQUEST_PERMISSIONS is granted, so a grant goes
     * straight into the picker.
     */
    @AfterPermissionGranted(REQUEST_PERMISSIONS)
    private void choicePhotoWrapper() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Folder where photos taken with the camera inside the picker are stored.
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            // Remaining slots only: with a maximum of 1 and no photo yet, the picker allows 1
            // choice.
            Intent photoPickerIntent = new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(getPhotoLayout().getMaxItemCount() - getPhotoLayout().getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build();
            startActivityForResult(photoPickerIntent, REQUEST_PICK_PHOTO);
        } else {
            // When a permission is missing, the rationale text is shown and the request is made
            // under REQUEST_PERMISSIONS.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", REQUEST_PERMISSIONS, perms);
        }
    }

    public boolean isContentValid() {
        // A blacklist needs no reason, so it always passes.
        if(getReportUrl().contains("blacklist"))
            return true;

        // Store values at the time of the submitting.
        String content = contentEditText.getText().toString().trim();

        // Check for a valid description.
        if (content.length()>200) {
            // Example: 201 characters after trimming fail here even when a photo is attached;
            // empty text passes only if a photo is present.
            ToastHelper.showToast(ReportActivity.this, "字数不能超过200");

            return false;
        } else if (content.length() == 0 && photoLayout.getItemCount() == 0) {
            ToastHelper.showToastLong(ReportActivity.this, R.string.publish_content_alert);
            return false;
        }

        return true;
    }

    /**
     * @return true when the report needs no content, or there is text within the limit or a photo.
     */
    public boolean hasContentOrPhotos() {
        // Same rules as isContentValid but silent for empty input; it runs on every keystroke, so
        // the over-length toast repeats while the text stays above 200.
        if(getReportUrl().contains("blacklist"))
            return true;
        // Store values at the time of the submitting.
        String content = contentEditText.getText().toString().trim();

        // Check for a valid description.
        if (content.length()>200) {
            ToastHelper.showToast(ReportActivity.this, "字数不能超过200");
            return false;
        }
        if (content.length() == 0 && photoLayout.getItemCount() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Colors the next button according to whether there is content to submit.
     */
    public void updateSubmitButton() {
        // Only the button color changes; the click still reaches startPublishTask, which validates
        // again.
        if (hasContentOrPhotos()) {
            setNextEnabled(true);
        } else {
            setNextEnabled(false);
        }
    }

    private void setCustomActionBar() {
        // Clears the toolbar's padding and insets so its embedded views reach the edges.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // clear the horizontal padding and margin in the actionbar
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        this.setSupportActionBar(toolbar);

        // ImmersionBar is initialized only above KitKat, with dark navigation bar icons.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this).navigationBarDarkIcon(true, 0.2f).init();
        }


        titleView = findViewById(R.id.title);
        titleView.setText("");
        // Same URL substring order as the hint in initViews, so title and hint always agree.
        if(getReportUrl().contains("report")) {
            titleView.setText("举报");
        }else if(getReportUrl().contains("filter")) {
            titleView.setText("屏蔽");
        }else if(getReportUrl().contains("blacklist")) {
            titleView.setText("拉黑");
        }
    }

    /**************************Overridden Methods**************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored for use as a log tag.
        className = getClass().getSimpleName();

        //Get intents
        readIntentExtras();

        //Set up UI
        initViews(savedInstanceState);

        //Set delegates
        setPhotoDelegate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A pick applies only on RESULT_OK, but a preview result is applied whatever its result
        // code.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_PHOTO) {
            photoLayout.setData(BGAPhotoPickerActivity.getSelectedPhotos(data));
            photoHintView.setVisibility(View.INVISIBLE);
            updateSubmitButton();

            // The container grows from its collapsed size to fit the chosen thumbnail.
            RelativeLayout snpl = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
            ViewGroup.LayoutParams lp = snpl.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            snpl.setLayoutParams(lp);

        } else if (requestCode == REQUEST_PREVIEW_PHOTO) {
            // The preview screen may have removed or reordered photos, so its list replaces the
            // layout's data.
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets EasyPermissions call onPermissionsDenied and re-run choicePhotoWrapper
        // through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the picker's permission request produces this toast.
        if (requestCode == REQUEST_PERMISSIONS) {
            Toast.makeText(ReportActivity.this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Opens the preview on the tapped photo, with every current photo preselected.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this).previewPhotos(models).selectedPhotos(models).maxChooseCount(photoLayout.getMaxItemCount()).currentPosition(position).isFromTakePhoto(false).build(), REQUEST_PREVIEW_PHOTO);

    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        choicePhotoWrapper();
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {

        // With at most one photo, a delete leaves the layout empty, so the hint is shown again.
        photoLayout.removeItem(position);

        photoHintView.setVisibility(View.VISIBLE);
        updateSubmitButton();

        RelativeLayout snpl = (RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams lp = snpl.getLayoutParams();
        // Shrinks the container back to a 40 dp square, the reverse of the growth in
        // onActivityResult.
        lp.width = lp.height = DisplayUtils.dpToPx(this, 40.0F);
        snpl.setLayoutParams(lp);


    }

    public class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recolors the next button as the user types.
            updateSubmitButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**************************Utils**************************/

    public void readIntentExtras(){
        /* Get intent */
        Intent intent = getIntent();
        // getStringExtra returns null for an absent extra, so any missing key replaces its
        // placeholder with null.
        if (intent != null){
            userId = intent.getStringExtra("USERID");
            userAccId = intent.getStringExtra("USERACCID");
            reportArticleId = intent.getStringExtra("REPORTARTICLEID");
            reportUrl = intent.getStringExtra("REPORTURL");
        }
    }

    public void initViews(Bundle savedInstanceState){

        /* Initialize views */
        setContentView(R.layout.activity_report);


        //Content input
        contentEditText = (EditText) findViewById(R.id.et_moment_add_content);
        // The hint follows the same substring order as the toolbar title.
        if(getReportUrl().contains("report")) {
            contentEditText.setHint("举报原因");
        }else if(getReportUrl().contains("filter")) {
            contentEditText.setHint("屏蔽原因");
        }else if(getReportUrl().contains("blacklist")) {
            contentEditText.setHint("加入黑名单原因（可不填写，直接提交亦可）");
        }

        //Progress
        progressView = findViewById(R.id.update_progress);

        photoLayout = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        photoHintView = (TextView) findViewById(R.id.publish_img_hint);

        //Attach event
        contentEditText.addTextChangedListener(new TextChangeWatcher());

        //Set up photo layout
        setPhotoDelegate();
        // Starts empty, and one photo at most is allowed; uploadImage relies on that single item.
        photoLayout.setData(null);
        photoLayout.setMaxItemCount(1);



        // Customize the action bar
        setCustomActionBar();

        //Next button
        nextButton = (TextView) findViewById(R.id.next);
        // The button stays clickable whatever its color; startPublishTask does the real checks.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPublishTask();
            }
        });


        //Scroller
        scrollContainer = (ScrollView) findViewById(R.id.view_container);



        // Starts the scroll view scrolled down by 80 dp.
        int heightPixels = DisplayUtils.dpToPx(ReportActivity.this, 80.0F);
        scrollContainer.smoothScrollTo(0, heightPixels);


        //Set back button
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent data = new Intent();
                // Returns RESULT_OK with an empty intent even though nothing was submitted.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Parses fields from JSON response to utilized attributes.
     */
    public boolean parseUploadResponse(JSONObject jo) {
        try {
            // If url parses but objname is missing, uploadUrl is already replaced when false is
            // returned.
            uploadUrl = jo.getString("url");
            objName = jo.getString("objname");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**************************Getters**************************/

    private BGASortableNinePhotoLayout getPhotoLayout(){
        return photoLayout;
    }

    private EditText getContentEditText(){
        return contentEditText;
    }

    private String getReportUserId(){return userId;}

    private String getUserAccId(){return userAccId;}

    private String getReportArticleId(){return reportArticleId;}

    private String getReportUrl(){return reportUrl;}

    private String getUploadUrl(){return uploadUrl;}

    private String getObjName(){return objName;}

    /**************************Setters**************************/

    public void setPhotoDelegate(){
        // The layout reports taps, adds, deletes and reorders back to this activity.
        photoLayout.setDelegate(this);
    }

    public void setNextEnabled(boolean next_enabled){
        // Only the text color tracks validity: black when there is something to submit, the
        // disabled color otherwise.
        if (next_enabled)
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        else
            nextButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
    }

}
