/*
 * Lets the user compose a diary entry from text, at most one photo and at least one tag, and then
 * publishes it. initViews wires the editors, the photo grid, the tag list and a "next" label whose
 * colour follows canPublish after text edits, tag changes and photo picks. Tapping next runs
 * validateInput and starts one PublishTask. On a background thread that task asks for an upload
 * URL, uploads the photo to it and posts the diary JSON, polling volatile status fields that
 * asynchronous HTTP callbacks set. onPostExecute clears the task, hides the spinner and either
 * opens the diary screen or shows an error.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.model.Moment;

import com.gyf.immersionbar.ImmersionBar;
import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

public class PublishDiaryActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BGASortableNinePhotoLayout.Delegate{
    public Dialog loadingDialog;
    public String className;
    private static final int PERMISSION_REQUEST_PHOTO = 1;//回调标志
    /**
     * Activity result codes. They live apart from the permission code, so sharing the value 1 with
     * it does not clash.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_PREVIEW_PHOTO = 2;
    private static final String MOMENT_EXTRA_KEY="EXTRA_MOMENT";//带入intent的key
    private ImmersionBar immersionBar;
    private EditText contentEdit;
    public TextView titleText;
    private Button submitButton;
    private View progressView;
    private BGASortableNinePhotoLayout photoLayout;
    private TextView imgHintText;
    /**
     * Non-null while a publish is running; startPublish ignores taps until onPostExecute or
     * onCancelled sets it back to null.
     */
    private PublishTask publishTask=null;
    /**
     * Both are filled by parseUploadResult: imageUrl is where uploadImage sends the file, and
     * imageObjName is what publishDiary puts into imglist.
     */
    private String imageUrl="";
    private String imageObjName="";
    private CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5;
    private TextView nextText;
    private View containerView;
    private EditText labelEdit;
    private ImageView labelAddButton;
    /**
     * Ordered tag list, shared with labelsView by position so a label click can remove by index;
     * add never checks for duplicates.
     */
    private ArrayList<String> tags=new ArrayList<String>();
    private LabelsView labelsView;
    private TextView labelTitleText;
    public ScrollView scrollView;


    private ImageView backButton;
    /**
     * Static helpers that let the inner classes reach private state; the setters return the value
     * they store.
     */
    public static PublishDiaryActivity.PublishTask setPublishTask(PublishDiaryActivity activity,
                                                                  PublishDiaryActivity.PublishTask task) {
        activity.publishTask = task;
        return task;
    }

    public static void setProgress(PublishDiaryActivity activity, boolean show) {
        activity.showProgress(show);
    }
    public static void goToDiary(PublishDiaryActivity activity) {
        activity.openDiaryIfLoggedIn();
    }
    public static String getImageUrl(PublishDiaryActivity activity){
        return activity.imageUrl;
    }
    /**
     * Returns early while a task runs or when validateInput fails, which shows its own toast. The
     * spinner is shown before execute so the form is hidden while the task works.
     */
    private void startPublish(){
        if(publishTask != null) {
            return;
        }
        boolean cancel;
        cancel=!validateInput();
        if(cancel){
            return;
        }
        showProgress(true);
        publishTask=new PublishDiaryActivity.PublishTask();
        publishTask.execute((Void) null);
        return;
    }
    /**
     * Returns early when no input method is active or before contentEdit is bound; contentEdit's
     * window token hides the keyboard whichever field in this window has focus.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(!inputManager.isActive()||contentEdit==null)
            return;
        inputManager.hideSoftInputFromWindow(contentEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Reads the Moment stored under MOMENT_EXTRA_KEY; yields null when the intent carries no such
     * extra.
     */
    public static Moment getMomentExtra(Intent intent){
        return intent.getParcelableExtra(MOMENT_EXTRA_KEY);
    }
    /**
     * Reloads the session from preferences before checking it. Only a logged-in session with
     * loaded data closes this screen and opens DiaryActivity; otherwise nothing happens.
     */
    private void openDiaryIfLoggedIn() {
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs();
        if (session.isLoggedIn() && session.isDataLoaded()) {
            finish();
            Intent intent = new Intent(this, DiaryActivity.class);
            startActivity(intent); }
        return;
    }
    /**
     * show=true fades out the form and fades in the spinner, false does the reverse; each listener
     * re-applies the target visibility when its animation ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= 13) {
            // Platform short animation duration in milliseconds, used for both fades.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
            containerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    containerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            containerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Zero padding and content insets let toolbar content reach the edges. ImmersionBar switches
     * the status bar to dark icons on versions above 19.
     */
    private void setCustomActionBar(){
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        int version = Build.VERSION.SDK_INT;
        // 沉浸式状态栏只在API 19以上启用
        if (version > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
    }
    public static String getImageObjName(PublishDiaryActivity activity){
        return activity.imageObjName;
    }

    public static EditText getContentEdit(PublishDiaryActivity activity){
        return activity.contentEdit;
    }


    public static View getContainerView(PublishDiaryActivity activity) {
        return activity.containerView;
    }

    public static View getProgressView(PublishDiaryActivity activity) {
        return activity.progressView;
    }
    public static EditText getLabelEdit(PublishDiaryActivity activity) {
        return activity.labelEdit;
    }
    /**
     * Returns the live list, not a copy; the label handlers add to and remove from it directly.
     */
    public static ArrayList getTags(PublishDiaryActivity activity){
        return activity.tags;
    }
    public static BGASortableNinePhotoLayout getPhotoLayout(PublishDiaryActivity activity){
        return activity.photoLayout;
    }
    public static void onContainerTouch(PublishDiaryActivity activity){
        activity.hideKeyboard();
        return;
    }
    public static void onNextClick(PublishDiaryActivity activity){
        activity.startPublish();
    }
    /**
     * Checks run in order on the trimmed text: more than 2000 characters, then neither text nor
     * photo, then no tags. The first failing check shows its toast and returns false. Example:
     * empty text, one photo and one tag pass all three checks.
     */
    public boolean validateInput(){
        boolean cancel=true;
        String content=contentEdit.getText().toString().trim();
        if(content.length()>2000){
            ToastHelper.showToast(this,"字数不能超过2000");
            return false;
        }
        if(content.length()==0&&photoLayout.getItemCount()==0){
            ToastHelper.showToastLong(this,R.string.publish_content_alert);
            return false;
        }

        if(tags.size()==0){
            ToastHelper.showToastLong(this,R.string.publish_tag_alert);
            return false;
        }
        return cancel;
    }
    /**
     * Same checks as validateInput, but only the length check shows a toast. It runs on every
     * keystroke through TextChangeWatcher, so text over 2000 characters shows that toast on each
     * further change.
     */
    public boolean canPublish(){
        String content=contentEdit.getText().toString().trim();
        if(content.length()>2000){
            ToastHelper.showToast(this,"字数不能超过2000");
            return false;
        }
        if (content.length()==0&&photoLayout.getItemCount()==0)
            return false;
        if(tags.size()==0)
            return false;
        return true;
    }
    /**
     * Only changes the colour; next stays clickable and validateInput still decides on a tap.
     */
    public void updatePublishButton(){
        if(canPublish())
            updateNextColor(true);
        else
            updateNextColor(false);
        return;
    }
    /**
     * Binds views and listeners. labelsView and labelTitleText must be found before updateLabels
     * runs, and with no tags yet that call hides the label section.
     */
    public void initViews(Bundle savedInstanceState){
        setContentView(R.layout.activity_diary_add);
        contentEdit=(EditText)findViewById(R.id.diary_add_content);
        progressView=findViewById(R.id.update_progress);
        photoLayout=(BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        imgHintText=(TextView)findViewById(R.id.publish_img_hint);
        contentEdit.addTextChangedListener(new TextChangeWatcher());
        setPhotoDelegate();
        // Clears the grid and caps it at one photo. choicePhotoWrapper's maxChooseCount and
        // uploadImage's read of index 0 both depend on this cap.
        photoLayout.setData(null);
        photoLayout.setMaxItemCount(1);
        setCustomActionBar();
        nextText=findViewById(R.id.next);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(PublishDiaryActivity.this);
            }
        });
        containerView=findViewById(R.id.view_container);
        // Returning false lets the touch carry on to the scroll view and its children after the
        // keyboard is hidden.
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onContainerTouch(PublishDiaryActivity.this);
                return false;
            }
        });
        labelsView=(LabelsView)findViewById(R.id.publish_labels);
        labelTitleText=(TextView)findViewById(R.id.publish_label_title);
        updateLabels();
        labelAddButton=(ImageView)findViewById(R.id.publish_label_add);
        labelEdit=(EditText)findViewById(R.id.publish_label_edit);
        labelEdit.addTextChangedListener(new TextChangeWatcher());
        labelAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, which triggers the prompt
                // toast.
                String newLabel=getLabelEdit(PublishDiaryActivity.this).getText().toString().trim();
                if(newLabel==null||newLabel.length()==0){
                    ToastHelper.showToast(PublishDiaryActivity.this,"请先输入标签内容");
                    return;
                }
                // After a tag is added the field is cleared, the labels are redrawn and the button
                // colour is recomputed, because the tag count feeds canPublish.
                getTags(PublishDiaryActivity.this).add(newLabel);
                getLabelEdit(PublishDiaryActivity.this).setText("");
                updateLabels();
                updatePublishButton();
            }
        });
        labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView textView, Object o, int position) {
                //点击后移除
                getTags(PublishDiaryActivity.this).remove(position);
                updateLabels();
                updatePublishButton();
                return;
            }
        });
        // Looks up the same view id as containerView, then scrolls down by 80dp in pixels, for
        // example 240px at density 3.
        scrollView=(ScrollView)findViewById(R.id.view_container);
        int move=(DisplayUtils.dpToPx(this,80f));
        scrollView.smoothScrollTo(0,move);
        backButton=(ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_OK with an empty intent to the caller.
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
    /**
     * Runs on the HTTP callback thread. getString throws when a key is absent, so the result is
     * false. If only objname is absent, imageUrl has already been overwritten.
     */
    public boolean parseUploadResult(JSONObject data){
        try{
            imageUrl=data.getString("url");
            imageObjName=data.getString("objname");
            return true;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Sets a fixed title and ignores the bundle.
     */
    public void initTitle(Bundle savedInstanceState){
        setTitle("添加朋友圈");
        return;
    }
    public void setPhotoDelegate(){
        photoLayout.setDelegate(this);
        return;
    }
    /**
     * Black when publishing is possible, the disabled colour otherwise.
     */
    public void updateNextColor(boolean enabled){
        if(enabled)
            nextText.setTextColor(getResources().getColor(R.color.colorBlack));
        else
            nextText.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        return;
    }

    /**
     * With no tags it hides both views and skips setLabels, so labelsView keeps its old labels
     * while hidden. The next non-empty call replaces them.
     */
    public void updateLabels(){
        if(tags.size()==0){
            labelTitleText.setVisibility(View.GONE);
            labelsView.setVisibility(View.GONE);
            return;
        }
        labelsView.setLabels(tags);
        labelsView.setVisibility(View.VISIBLE);
        labelTitleText.setVisibility(View.VISIBLE);
    }

    // 获取上传地址、上传图片、发布日记，状态 0 等待、1 成功、2 失败、3 服务端拒绝
    public class PublishTask extends AsyncTask<Void,Void,Boolean>{
        /**
         * volatile so that doInBackground's polling loop sees writes made on OkHttp callback
         * threads.
         */
        private volatile int urlStatus=0;
        private volatile int imageStatus=0;
        private volatile int publishStatus=0;
        /**
         * Set only together with publishStatus 3; onPostExecute shows it.
         */
        private String errorMessage;

        /**
         * Static setters used by the anonymous Callback classes, which write the status fields on
         * network threads.
         */
        public static int setImageResult(PublishTask task, int status){
            task.imageStatus=status;
            return status;
        }
        public static int setPublishResult(PublishTask task, int status){
            task.publishStatus=status;
            return status;
        }
        public static String setErrorMessage(PublishTask task, String message){
            task.errorMessage=message;
            return message;
        }
        public static int setUrlResult(PublishTask task, int status){
            task.urlStatus=status;
            return status;
        }

        /**
         * Requests a jpg upload destination. Status becomes 1 only when the response succeeds with
         * a status code below 300 and parseUploadResult finds both keys. Transport failure, a
         * failed ApiResponse, a code of 300 or more, or unparsable data each give 2. An exception
         * while issuing the request sets 2 directly so the polling loop still ends.
         */
        private void requestUploadUrl(){
            try{
                Map<String,String> params=new HashMap<>();
                params.put("format","jpg");
                String url= "https://203.0.113.10/v1/articles/publish/url";
                HttpRequests.requestWithParams(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        setUrlResult(PublishTask.this, 2);

                        ToastUtil.show(PublishDiaryActivity.this, getString(R.string.request_exception));

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse ar=new ApiResponse(response);
                        if(ar.failed){
                            setUrlResult(PublishTask.this,2);
                            ToastUtil.show(PublishDiaryActivity.this, getString(R.string.request_exception));
                            return;
                        }
                        // Any code below 300 counts as success, for example 200 or 204. A 400 goes
                        // to the else branch and shows the server's message.
                        if(ar.statusCode<300){
                            if(parseUploadResult(ar.data))
                                setUrlResult(PublishTask.this,1);
                            else setUrlResult(PublishTask.this,2);
                        }else{
                            setUrlResult(PublishTask.this,2);
                            ToastUtil.show(PublishDiaryActivity.this, ar.message);
                        }
                    }
                }, params);
            }catch (Exception e){
                urlStatus=2;
                e.printStackTrace();
            }
        }
        /**
         * Uploads the single photo at index 0 to the imageUrl stored by the previous step, so it
         * runs only after urlStatus is 1. An exception before the request, such as a file that
         * cannot be opened, sets 2 at once.
         */
        private void uploadImage(){
            try{
                Object objpath=getPhotoLayout(PublishDiaryActivity.this).getData().get(0);
                String path=(String)objpath;
                File pic=new File(path);
                final FileInputStream fpic=new FileInputStream(pic);
                HttpRequests.uploadFile(getImageUrl(PublishDiaryActivity.this), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        setImageResult(PublishTask.this, 2);

                        ToastUtil.show(PublishDiaryActivity.this, getString(R.string.request_exception));
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only an exact 200 counts as success; a 201, for example, sets status 2
                        // and shows the generic error.
                        if(response.code()==200)setImageResult(PublishTask.this,1);
                        else {
                            setImageResult(PublishTask.this,2);

                            ToastUtil.show(PublishDiaryActivity.this, getString(R.string.request_exception));
                        }
                    }
                }, null, path, fpic);
            }catch (Exception e){
                imageStatus=2;
                e.printStackTrace();
            }
        }

        /**
         * Builds {"data": {content, imgnum, tagnum, imglist, taglist}}; imgnum is the photo count,
         * so 0 or 1, and taglist keeps tag order. Unlike the earlier steps, a server rejection
         * sets status 3 with the server's message so onPostExecute can show that text.
         */
        private void publishDiary(){
            try{
                JSONObject article=new JSONObject();
                article.put("content", getContentEdit(PublishDiaryActivity.this).getText().toString().trim());
                article.put("imgnum",getPhotoLayout(PublishDiaryActivity.this).getItemCount());
                article.put("tagnum",getTags(PublishDiaryActivity.this).size());
                JSONArray imageList=new JSONArray();
                imageList.put(getImageObjName(PublishDiaryActivity.this));
                article.put("imglist",imageList);
                JSONArray tagList=new JSONArray(getTags(PublishDiaryActivity.this));
                article.put("taglist",tagList);
                JSONObject params=new JSONObject();
                params.put("data",article);


                String url= "https://203.0.113.10/v1/articles/publish_journal";
                HttpRequests.requestWithJson(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        setPublishResult(PublishTask.this, 2);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse ar = new ApiResponse(response);
                        if (ar.failed) {
                            setPublishResult(PublishTask.this, 2);
                            return;
                        }
                        if (ar.statusCode < 300) {
                            setPublishResult(PublishTask.this, 1);
                        } else {
                            setPublishResult(PublishTask.this, 3);
                            setErrorMessage(PublishTask.this, ar.message);
                        }
                    }
                }, null,params);
            }catch (Exception e){
                publishStatus=2;
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            if(getPhotoLayout(PublishDiaryActivity.this).getItemCount()>0){
                requestUploadUrl();
                try {
                    Thread.sleep(50);
                    while (urlStatus==0)
                        Thread.sleep(10);
                } catch (InterruptedException e) {
                    return false;
                }
                if(urlStatus!=1)
                    return false;
                uploadImage();
                try {
                    Thread.sleep(50);
                    while (imageStatus==0)
                        Thread.sleep(10);
                } catch (InterruptedException e) {
                    return false;
                }
                if(imageStatus!=1)
                    return false;
            }
            publishDiary();
            try {
                while (publishStatus==0)
                    Thread.sleep(50);
            } catch (InterruptedException e) {
                return  false;
            }
            return publishStatus == 1;
        }
        @Override
        public void onPostExecute(Boolean success) {
            setPublishTask(PublishDiaryActivity.this,null);

            setProgress(PublishDiaryActivity.this,false);

            if(success){

                ToastUtil.show(PublishDiaryActivity.this, getString(R.string.publish_diary_success));

                goToDiary(PublishDiaryActivity.this);
            }else if(publishStatus==3) {
                ToastUtil.show(PublishDiaryActivity.this, errorMessage);
            }else{
                ToastUtil.show(PublishDiaryActivity.this, getString(R.string.request_exception));
            }
        }
        @Override
        public void onCancelled(){
            setPublishTask(PublishDiaryActivity.this,null);

            setProgress(PublishDiaryActivity.this,false);
        }
    }

    /****************************朋友圈图片选取回调*******************************/
    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {

        photoLayout.removeItem(position);
        imgHintText.setVisibility(View.VISIBLE);
        updatePublishButton();
        RelativeLayout relativeLayout=(RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
        ViewGroup.LayoutParams layoutParams=relativeLayout.getLayoutParams();
        layoutParams.height=layoutParams.width=DisplayUtils.dpToPx(this,40f);
        relativeLayout.setLayoutParams(layoutParams);

    }
    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Previews the current photos with all of them selected; the REQUEST_PREVIEW_PHOTO branch
        // of onActivityResult then replaces the grid with whatever stays selected.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(photoLayout.getMaxItemCount())
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(),REQUEST_PREVIEW_PHOTO);
    }
    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        // Only notifies the user; the layout has already reordered its own data.
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        // Adding a photo always goes through the permission check first.
        choicePhotoWrapper();
    }

    @AfterPermissionGranted(1)
    private void choicePhotoWrapper() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // 拍照后照片的存放目录
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");
            startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)//照相图片的存放路径
                    .maxChooseCount(photoLayout.getMaxItemCount() - photoLayout.getItemCount()) //设置选择多少张图片
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(),
                    REQUEST_PICK_PHOTO);
        } else {
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", PERMISSION_REQUEST_PHOTO, perms);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_PHOTO) {
            photoLayout.setData(BGAPhotoPickerActivity.getSelectedPhotos(data));
            imgHintText.setVisibility(View.INVISIBLE);
            updatePublishButton();
            RelativeLayout relativeLayout=(RelativeLayout) findViewById(R.id.snpl_moment_add_photos);
            ViewGroup.LayoutParams layoutParams=relativeLayout.getLayoutParams();
            layoutParams.width=layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            relativeLayout.setLayoutParams(layoutParams);
        } else if (requestCode == REQUEST_PREVIEW_PHOTO) {
            photoLayout.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }
    /**
     * Shared by the content and label fields; only onTextChanged acts. Label edits also trigger a
     * recompute even though the label field does not feed canPublish.
     */
    public class TextChangeWatcher implements TextWatcher{
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePublishButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className=getClass().getSimpleName();
        initViews(savedInstanceState);
        setPhotoDelegate();
        initTitle(savedInstanceState);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shows a toast only for the photo permission request.
        if (requestCode == PERMISSION_REQUEST_PHOTO) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 一些权限被授予。
    }
}
