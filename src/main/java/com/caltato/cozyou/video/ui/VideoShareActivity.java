/*
 * Takes a video link typed by the user, checks it with the server, and on acceptance closes this
 * screen and opens the publish screen with the returned video id. Each text change recolours the
 * next button once the trimmed text reaches five characters. Tapping the button validates again,
 * shows a progress overlay and runs VideoCheckTask. That task sends an asynchronous post whose
 * callback writes a status code, and the background thread polls that code until it leaves 0.
 * onPostExecute then either navigates or shows a toast. A non-null shareTask marks a check in
 * flight, so further taps are ignored until the task finishes or is cancelled.
 */
package com.caltato.cozyou.video.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.caltato.cozyou.R;

import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class VideoShareActivity extends AppCompatActivity {

    public String className;
    public TextView titleView;
    private ImageView backButton;
    private TextView nextButton;
    private View progressView;
    private EditText contentEditText;
    private VideoCheckTask shareTask = null;
    /**
     * Starts at -1 and stays -1 when a successful response carries no readable videoId. It is
     * forwarded to the publish screen as the "videoid" extra.
     */
    private Integer videoId = -1;

    /**
     * Hides the keyboard through the edit text's window token. It does nothing while the input
     * method is inactive or before the field has been looked up.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (contentEditText != null) {
                imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Visitors get a login dialog and stay on this screen. Anyone else finishes this screen before
     * the publish screen starts, so going back from publish skips it. The groupId extra from the
     * launching intent is passed along unchanged.
     */
    private void openPublishPage() {

        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_publish));
            return;
        }
        finish();
        Intent intent = new Intent(VideoShareActivity.this, VideoPublishActivity.class);
        intent.putExtra("videoid", videoId);
        intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
        VideoShareActivity.this.startActivity(intent);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On newer platforms the alpha fades over the system short animation time. Visibility is
        // set both before the fade and again when it ends, so the final state matches show.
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

    /**
     * Zero padding and zero insets let the custom toolbar layout span the full width. Dark
     * status-bar icons are applied only above KitKat.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("视频分享-step 1");

    }

    /**
     * Adapts the callback-based request to AsyncTask. doInBackground cannot return until the
     * callback or an exception moves status away from 0.
     */
    public class VideoCheckTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Volatile because the HTTP callback thread writes it while the task's background thread
         * reads it in its polling loop.
         */
        private volatile int status = 0;  // 0 pending, 1 success, 2 request failed, 3 server returned an error code

        public String errorMessage;

        /**
         * Sends {"url": trimmed text}. status is reset to 0 before sending so the polling loop
         * waits for this request. Any exception while building or sending sets 2, which ends the
         * wait.
         */
        private void requestVideoCheck() {
            try {
                JSONObject postData = new JSONObject();
                postData.put("url", contentEditText.getText().toString().trim());
                status = 0;
                HttpRequests.postWithToken("https://203.0.113.10/v1/video/videoCheck", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        status =2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        ApiResponse apiResponse = new ApiResponse(response);

                        if(apiResponse.failed){
                            status =2;
                            return;
                        }
                        // Any code below 300 counts as accepted. For example, a 200 whose data
                        // lacks videoId still sets status 1, and the publish screen opens with
                        // videoId -1.
                        if (apiResponse.statusCode < 300) {
                         //   全局变量视频信息
                            try{
                                videoId  = apiResponse.data.getInt("videoId");
                            }catch (Exception e){
                                videoId = -1;
                            }

                            status = 1;
                        } else {
                            status = 3;
                            errorMessage = apiResponse.message;
                        }

                    }
                }, null, postData);


            } catch (Exception e) {
                status = 2;
                e.printStackTrace();
            }

        }

        @Override
        public Boolean doInBackground(Void... params) {
            requestVideoCheck();
            try {
                while (status == 0) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                return false;
            }
            return (status == 1);
        }

        @Override
        public void onPostExecute(final Boolean success) {
            shareTask = null;
            showProgress(false);
            if (success) {
                openPublishPage();
            } else if (status == 3) {
                ToastUtil.showToast(VideoShareActivity.this, errorMessage);
            } else {
                ToastUtil.showToast(VideoShareActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        public void onCancelled() {
            shareTask = null;
            showProgress(false);
        }
    }

    /**
     * Ignores taps while a check is running, and never starts a request for text shorter than five
     * characters.
     */
    private void startCheck() {
        if (shareTask != null) {
            return;
        }
        if (!validateContent()) {
            return;
        }
        showProgress(true);
        shareTask = new VideoCheckTask();
        shareTask.execute((Void) null);

    }

    /**
     * Counts characters after trimming, so "  abcd " has length 4 and is invalid.
     */
    public boolean isContentValid() {
        String content = contentEditText.getText().toString().trim();
        return content.length() >= 5;
    }

    /**
     * Only changes the button's colour. Clicks still reach startCheck, which enforces the same
     * rule through validateContent.
     */
    public void updateNextButton() {
        if (isContentValid()) {
            setNextButtonEnabled(true);
        } else {
            setNextButtonEnabled(false);
        }
    }

    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_share);
        contentEditText = (EditText) findViewById(R.id.et_moment_add_content);
        progressView = findViewById(R.id.update_progress);

        contentEditText.addTextChangedListener(new ContentWatcher());
        setCustomActionBar();
        //初始化下一步
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setText("下一步");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheck();
            }
        });

        //初始化返回按钮
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK with an empty intent and no extras.
                Intent data = new Intent();
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    public void setNextButtonEnabled(boolean enabled) {
        if (enabled) {
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            nextButton.setTextColor(getResources().getColor(R.color.colorUnEnalbed));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = this.getClass().getSimpleName();
        initView(savedInstanceState);
    }


    /**
     * Re-evaluates the button colour on every edit, including deletions.
     */
    public class ContentWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Applies the same five-character trimmed rule as isContentValid, but also shows a toast when
     * the check fails.
     */
    public boolean validateContent() {
        String content = contentEditText.getText().toString().trim();
        if (content.length() < 5) {
            Toast.makeText(this, "请输入5个以上的字符", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
