/*
 * Lets the user write a topic title and introduction and posts them as JSON to a server, off the
 * UI thread. onCreate reads a serialized topic from the launching intent, inflates the layout and
 * wires a text watcher and a click handler. The watcher recolours the "next" label on each edit,
 * and a click starts a PublishTask. That task sends an asynchronous HTTP request and polls a
 * volatile result code that the HTTP callback sets. onPostExecute then clears the task field,
 * hides the progress view, and either finishes with a success toast or shows an error toast.
 */
package com.caltato.cozyou.topic.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.donkingliang.labels.LabelsView;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.MainActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.Moment;

import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.net.TopicList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for publishing a new topic
 */
public class TopicPublishActivity extends AppCompatActivity {

    /**
     * Overlay shown while an upload runs and faded in or out by setProgressVisible.
     */
    private View progressView;
    private EditText titleEditor;
    private EditText introEditor;
    private TextView nextView;
    private TextView counterView;
    private TextView imgHintView;

    public Dialog progressDialog;
    public ScrollView scrollContainer;

    public String simpleName;

    /**
     * A non-null value means an upload is in progress; onPostExecute and onCancelled reset it to
     * null so startPublish can run again.
     */
    private PublishTask publishTask = null;

    private String pendingMessage = "";

    private static final String EXTRA_MOMENT_KEY = "EXTRA_MOMENT";

    private String placeholder = "";
    private int unusedIndex = -1;

    private LabelsView labelsView;
    private Button submitButton;
    private ArrayList<String> labelList = new ArrayList<>();
    /**
     * Static, so every instance shares this one mutable list for the life of the process.
     */
    public static ArrayList<String> CATEGORIES = new ArrayList<>(Arrays.asList("书", "影", "音",
            "人", "物", "事", "生活", "其它"));

    private TextView countView;
    private ImageView imageButton;
    private ImageView imageView;
    private ImageView backButton;
    private View placeholderView;
    private EditText extraEditor;
    private TextView textView;
    public TextView statusText;
    private RadioButton[] radioButtons;

    private ImmersionBar immersionBar;

    private TopicList.Topic topic;

    /**
     * Uses the title editor's window token, so it does nothing before initViews has bound that
     * editor or when the input method is inactive.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && titleEditor != null) {
            imm.hideSoftInputFromWindow(titleEditor.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns null when the intent carries no parcelable under the EXTRA_MOMENT key.
     */
    public static Moment getMomentFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_MOMENT_KEY);
    }

    /**
     * Process intent;
     */
    private void readTopicFromIntent() {
        Intent intent = getIntent();
        // Only a non-null intent with no data URI is accepted; anything else finishes the
        // activity, but finish() only schedules closing, so onCreate still goes on to build the
        // views.
        boolean client = intent != null && (intent.getData() == null);
        if (client) {
            topic = (TopicList.Topic) getIntent().getSerializableExtra("topic");
        } else {
            finish();
        }
    }

    /**
     * navigate to main if user is logged in and data is loaded
     */
    private void navigateToMainIfLoggedIn() {
        LoginSession mLoginSession = LoginSession.getInstance();
        // Reloads the session from preferences before checking, and both the logged-in and
        // data-loaded flags must be true before the activity redirects.
        mLoginSession.loadFromPrefs();
        if (mLoginSession.isLoggedIn() && mLoginSession.isDataLoaded()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    // ================================================================
    // Progress Monitor
    // ================================================================

    @TargetApi(13)
    private void setProgressVisible(final boolean visible) {
        // On API 13 and above the alpha is animated; the end listener applies the requested
        // visibility again so the final state matches the argument.
        if (Build.VERSION.SDK_INT >= 13) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(visible ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static bridge used by the next button's click listener.
     */
    public static void triggerPublish(TopicPublishActivity activity) {
        activity.startPublish();
    }

    /**
     * Returns the task it was given; passing null is how a finished or cancelled task frees the
     * activity for another upload.
     */
    public static PublishTask setPublishTask(TopicPublishActivity activity, PublishTask task) {
        activity.publishTask = task;
        return task;
    }

    //==========================================================================================
    // Custom Title Bar
    //==========================================================================================
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);

        setSupportActionBar(toolbar);

        // Dark status bar text is requested only on API levels above 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }

    }

    //==========================================================================================
    // Thread
    //==========================================================================================

    private void startPublish() {
        // Ignores taps while a task is pending, so repeated clicks cannot start parallel uploads.
        if (publishTask != null) {
            return;
        }

        // validateInput shows a toast explaining which rule failed.
        if (!validateInput()) {
            return;
        }

        this.setProgressVisible(true);
        publishTask = new PublishTask();
        publishTask.execute((Void) null);
    }

    /**
     * 验证输入是否正确
     */
    public boolean isDraftValid() {
        boolean valid = true;

        String title = titleEditor.getText().toString().trim();
        String info = introEditor.getText().toString().trim();
        if (title.length() > 36) {
            valid = false;
            ToastHelper.showToast(this, "字数不能超过36字");
        } else if (info.length() > 240) {
            valid = false;
            ToastHelper.showToast(this, "话题简介不能超过240字");
        } else if (title.length() == 0) {
            valid = false;

        }

        return valid;
    }


    public void refreshNextButton() {
        if (isDraftValid()) {
            setNextButtonEnabled(true);
        } else {
            setNextButtonEnabled(false);
        }
    }

    /**
     * The watchers use nextView only after text changes, which cannot happen before this method
     * assigns it a few lines later.
     */
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_topic_publish);

        titleEditor = (EditText) findViewById(R.id.topic_title_editor);
        introEditor = (EditText) findViewById(R.id.topic_info_editor);
        progressView = (View) findViewById(R.id.update_progress);

        imgHintView= (TextView) findViewById(R.id.publish_img_hint);

        TopicPublishActivity.InputChangeWatcher watcher = new TopicPublishActivity.InputChangeWatcher();
        titleEditor.addTextChangedListener(watcher);
        introEditor.addTextChangedListener(watcher);


        setCustomActionBar();
        nextView = (TextView) findViewById(R.id.next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label stays clickable whatever its colour, so startPublish validates again
                // before uploading.
                triggerPublish(TopicPublishActivity.this);
            }
        });

        // Starts greyed out because the title is empty at first.
        setNextButtonEnabled(false);

        scrollContainer = (ScrollView) findViewById(R.id.view_container);
        // Converts 80 dp to pixels for the current screen density before scrolling.
        int scrollDistance = DisplayUtils.dpToPx(this, 80.0F);
        scrollContainer.smoothScrollTo(0, scrollDistance);

        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_OK with an empty intent rather than a cancelled result.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void initTitle(Bundle savedInstanceState) {
        setTitle("添加朋友圈");
    }

    /**
     * Changes only the text colour; it does not turn the click listener on or off.
     */
    public void setNextButtonEnabled(boolean enabled) {
        if (enabled) {
            nextView.setTextColor(this.getResources().getColor(R.color.colorBlack));
        } else {
            nextView.setTextColor(this.getResources().getColor(R.color.colorUnEnalbed));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The topic is read before the views are built, and views are built even when the intent
        // was rejected.
        readTopicFromIntent();
        simpleName = getClass().getSimpleName();
        initViews(savedInstanceState);
        initTitle(savedInstanceState);
    }

    /**
     * 上传话题到服务器
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * 0 means pending, 1 success, 2 transport or build failure, 3 server rejection with a
         * message. It is volatile because the HTTP callback thread writes it while the background
         * thread polls it.
         */
        private volatile int resultCode = 0;
        public String errorMessage;

        @Override
        public Boolean doInBackground(Void... voids) {
            sendPublishRequest();
            // wait for finish;
            try {
                // Polls every 50 ms with no timeout; it stops only once a callback or the catch
                // block sets a code, or when the thread is interrupted.
                while (this.resultCode == 0) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                return false;
            }
            // Only code 1 counts as success, so codes 2 and 3 both yield false.
            return (this.resultCode == 1);
        }

        private void sendPublishRequest() {
            try {
                final JSONObject payload = new JSONObject();
                // Sends channel 0 and no images (imgnum 0 with an empty imglist), wrapped under a
                // top-level "data" key.
                payload.put("channel", 0);
                // Trimmed the same way as in validation, so the lengths checked match what is
                // sent.
                payload.put("title", titleEditor.getText().toString().trim());
                payload.put("introduction", introEditor.getText().toString().trim());
                payload.put("imgnum", 0);
                JSONArray array = new JSONArray();
                payload.put("imglist", array);

                JSONObject data = new JSONObject();
                data.put("data", payload);

                // The callback runs on the HTTP client's thread and only writes resultCode and
                // errorMessage; doInBackground observes the change through polling.
                HttpRequests.postWithToken("https://203.0.113.10/v1/topic/publish", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        resultCode = 2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse httpResponse = new ApiResponse(response);
                        // A failed parse or connection gives 2, a status below 300 gives 1, and
                        // anything else gives 3. For example, 201 becomes 1, while 409 becomes 3
                        // and keeps the server's message.
                        if (httpResponse.failed) {
                            resultCode = 2;
                        } else if (httpResponse.statusCode < 300) {
                            resultCode = 1;
                        } else {
                            resultCode = 3;
                            errorMessage = httpResponse.message;
                        }
                    }
                }, null, data);

            } catch(Exception e) {
                // Any exception while building the JSON or request sets 2 so the polling loop can
                // exit.
                resultCode = 2;
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(final Boolean status) {
            // Clears the task before anything else so a new publish can start after an error
            // toast.
            setPublishTask(TopicPublishActivity.this, null);

            applyProgressVisible(TopicPublishActivity.this, false);

            if (status) {
                // Finishes first, then toasts using this activity as context, then may move on to
                // MainActivity if the session is logged in and loaded.
                TopicPublishActivity.this.finish();
                ToastUtil.showToast(TopicPublishActivity.this, getString(R.string.topic_publish_success));
                runLoginCheck(TopicPublishActivity.this);
            } else {
                // Only code 3 carries a server message; code 2 and an interrupted wait with code 0
                // both get the generic request-error text.
                if(this.resultCode == 3) {
                    ToastUtil.showToast(TopicPublishActivity.this, this.errorMessage);
                } else {
                    ToastUtil.showToast(TopicPublishActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            // Same cleanup as onPostExecute but shows no toast.
            setPublishTask(TopicPublishActivity.this, null);
            applyProgressVisible(TopicPublishActivity.this, false);
        }
    }

    public static void applyProgressVisible(TopicPublishActivity activity, boolean visible) {
        activity.setProgressVisible(visible);
    }

    public static void runLoginCheck(TopicPublishActivity activity) {
        activity.navigateToMainIfLoggedIn();
    }

    /**
     * Static accessors expose private fields to code that holds an activity reference.
     */
    public static EditText getTitleEditor(TopicPublishActivity activity) {
        return activity.titleEditor;
    }

    public static EditText getIntroEditor(TopicPublishActivity activity) {
        return activity.introEditor;
    }

    public class InputChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit to either field, so each keystroke re-validates and can show an
            // over-limit toast.
            refreshNextButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Called when the user submits; unlike isDraftValid it also toasts when the trimmed title is
     * empty.
     */
    public boolean validateInput() {
        boolean valid = true;
        String title = titleEditor.getText().toString().trim();
        String info = introEditor.getText().toString().trim();
        if (title.length() > 36) {
            valid = false;
            ToastHelper.showToast(this, "字数不能超过36字");

        } else if (info.length() > 240) {
            valid = false;
            ToastHelper.showToast(this, "话题简介不能超过240字");
        } else if (title.length() == 0) {
            ToastHelper.showToastLong(this, "话题标题不能为空");
            valid = false;
        }
        return valid;
    }

    public static View getProgressView(TopicPublishActivity activity) {
        return activity.progressView;
    }
}
