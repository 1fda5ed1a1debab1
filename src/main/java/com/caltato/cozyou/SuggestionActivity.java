/*
 * Lets the user type a suggestion and send it to the server. A text watcher recolors the next
 * button as the trimmed text reaches five characters. Tapping next validates again, hides the
 * editor behind a progress view and starts a SubmitTask. The task's background thread sends the
 * request and polls its own submitResult until the request callback sets it. onPostExecute then
 * restores the editor and, on success, goes to the main screen if the stored session allows. The
 * submitTask field also guards against a second submission while one runs.
 */
package com.caltato.cozyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.feed.DisplayUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SuggestionActivity extends AppCompatActivity {
    protected String TAG;
    private EditText contentEditText;
    private View progressView;
    ScrollView scrollView;
    private TextView nextButton;
    private ImageView mBackImage;
    /**
     * Non-null while a submission runs: submit returns early while it is set, and the task clears
     * it in onPostExecute and in onCancelled.
     */
    private SubmitTask submitTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        initViews(savedInstanceState);
    }

    /**
     * Builds the screen from scratch each time onCreate runs; the saved state bundle is passed in
     * but not read.
     */
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_suggestion);

        contentEditText = (EditText) findViewById(R.id.et_moment_add_content);
        progressView = findViewById(R.id.update_progress);
        // The watcher calls updateNextButtonState on every edit, so the next button's color
        // follows the five-character rule as the user types.
        InputWatcher inputWatcher = new InputWatcher();
        contentEditText.addTextChangedListener(inputWatcher);

        setCustomActionBar();
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        scrollView = (ScrollView) findViewById(R.id.view_container);
        // 80 dp converted to pixels by DisplayUtils.dip2px becomes the starting scroll offset of
        // the form.
        int px = DisplayUtils.dip2px(this, 80f);
        scrollView.smoothScrollTo(0, px);
        mBackImage = (ImageView) findViewById(R.id.left);
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public boolean validateContent() {
        boolean valid = true;
        String content = contentEditText.getText().toString().trim();
        // A trimmed length under 5 fails: for example "  abcd " trims to 4 characters and shows
        // the toast, while "abcde" passes.
        if (content.length() < 5) {
            valid = false;
            Toast.makeText(this, "请输入5个以上的字符", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }
    /* 判读表单是否合理 */
    public boolean isContentValid() {
        // Same trimmed five-character rule as validateContent but without a toast, since it runs
        // on every keystroke.
        return contentEditText.getText().toString().trim().length() >= 5;
    }
    /* 控制next字体颜色 */
    public void setNextTextColor(boolean matched) {
        // True gives the black enabled color and false the disabled one. The button stays
        // clickable either way, and submit checks the text again.
        if (matched) {
            nextButton.setTextColor(this.getResources().getColor(R.color.colorBlack));
        } else {
            nextButton.setTextColor(this.getResources().getColor(R.color.colorUnEnalbed));
        }
    }
    /**
     * Initiates custom action bar with proper text strings and buttons.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View actionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_layout_settag, null);
        TextView title = (TextView) actionbar.findViewById(R.id.title);
        title.setText("建议");
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(actionbar, layoutParams);
        // setDisplayOptions with a single flag replaces the whole option mask, clearing the other
        // flags before the following calls turn show-home back on.
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        ImmersionBar.with(this).statusBarDarkFont(true,0.2f).init();
        // Elevation is removed only on Lollipop and later; older versions keep the bar's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Submit the suggestion content to server.
     */
    private void submit() {
        // While a task is still running the tap does nothing, so repeated taps send one request.
        if (submitTask != null) {
            return;
        }
        if (!validateContent()) {
            return;
        }
        // Progress is shown before the task starts; onPostExecute or onCancelled hides it again.
        showProgress(true);
        submitTask = new SubmitTask();
        submitTask.execute((Void) null);
    }
    /**
     * Shows the progress UI and hides the register form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Each view's visibility is set at once and set again when its fade ends. The alpha
            // fade runs over the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            contentEditText.setVisibility(show ? View.GONE : View.VISIBLE);
            contentEditText.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    contentEditText.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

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
            // Without the animator, the swap is instant: only visibility changes, with no fade.
            contentEditText.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reloads the session from preferences and leaves for the main screen only if it is both
     * logged in and has its data loaded. Otherwise this screen stays open after a successful
     * submit.
     */
    private void goToMain() {
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs();
        if (session.isLoggedIn() && session.isDataLoaded()) {
            finish();
            Intent intent = new Intent(SuggestionActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Watch user input fields to update "next" button state.
     */
    class InputWatcher implements TextWatcher {
        /**
         * Only onTextChanged does work; the other two methods are required by TextWatcher and left
         * empty.
         */
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButtonState();
        }
    }
    /* Update the state of button according to user inputs. */
    void updateNextButtonState() {
        // Runs on each text change, so the color can flip back to disabled when text is deleted
        // below five characters.
        if (isContentValid()) {
            setNextTextColor(true);
            Log.d("SuggestionActivity", "login button true");
        } else {
            setNextTextColor(false);
        }
    }

    /**
     * Represents an asynchronous submit task used to ensuring content
     * on server.
     */
    public class SubmitTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 0 means waiting, 1 success and 2 failure. It is volatile because the request callback
         * writes it while doInBackground reads it.
         */
        private volatile int submitResult = 0;

        SubmitTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts the request from the background thread. The loop then polls, first after 50
            // ms and then every 10 ms, until the callback writes a non-zero outcome; there is no
            // timeout.
            sendAdvise();
            try {
                Thread.sleep(50L);
                while (submitResult == 0) {// 等待结果，直到返回结果为成功和失败
                    Thread.sleep(10L);
                }
                Log.d("doInBackground complete", "postDone=" + submitResult);
            } catch (InterruptedException e) {
                // An interrupt while waiting, such as from cancel(true), ends the task with false.
                return false;
            }
            if (submitResult == 1) return true;
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the user can submit again whether or not the send succeeded.
            submitTask = null;
            showProgress(false);
            // On failure the editor reappears with the text still in it, and the callback's toast
            // has already given the reason.
            if (success) {
                goToMain();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the guard field and the progress view are
            // reset here as well.
            submitTask = null;
            showProgress(false);
        }

        private void sendAdvise() {
            try {
                JSONObject data = new JSONObject();
                // The text is read and trimmed again here, off the main thread, and sent under the
                // content key.
                String content = contentEditText.getText().toString().trim();
                data.put("content", content);
                HttpRequests.postWithToken("https://203.0.113.10/v1/user/advise", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        submitResult = 2;
                        ToastUtil.show(SuggestionActivity.this, SuggestionActivity.this.getString(R.string.request_exception));
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse httpResult = new ApiResponse(response);
                        // A response that ApiResponse marks as failed is a failure with the
                        // generic error toast, before the status code is examined.
                        if (httpResult.failed) {
                            submitResult = 2;
                            ToastUtil.show(SuggestionActivity.this, SuggestionActivity.this.getString(R.string.request_exception));
                            return;
                        }
                        // Below 300 is success (200 stores 1 and shows the thank-you toast); 300
                        // and above stores 2 and shows the server's message.
                        if (httpResult.statusCode < 300) {
                            submitResult = 1;
                            ToastUtil.show(SuggestionActivity.this, SuggestionActivity.this.getString(R.string.advise_success));
                        } else {
                            submitResult = 2;
                            ToastUtil.show(SuggestionActivity.this, httpResult.message);
                        }
                    }
                }, null, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
