/*
 * Collects a user's profile tags (name, birth year, gender and one of twelve constellation
 * buttons), validates them and posts them to the server. Text watchers and the gender group keep
 * the next button enabled only while name, year and gender are filled in. Tapping next runs
 * attemptSubmit, which checks each field, swaps the form for a spinner and starts a SetTagTask.
 * The task posts the form asynchronously, then polls a status flag written by the OkHttp callback,
 * which on success stores the tags in LoginSession. onPostExecute restores the form and routes the
 * user according to the reloaded session.
 */
package com.caltato.cozyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;

import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SettagActivity extends AppCompatActivity {

    private TextView nextButton;
    private ImageView backButton;

    private EditText nameInput;
    private EditText yearInput;
    private RadioButton[] starButtons;
    private RadioGroup sexGroup;

    /**
     * Zero-based index of the checked constellation button; it starts at 0, so if no button is
     * tapped the first constellation is sent.
     */
    private int star;
    /**
     * Holds "M", "F" or the "EMPTY" sentinel set in onCreate, which stays until a gender button is
     * checked.
     */
    private String gender;
    /**
     * Set to "N" in onCreate and never reassigned here; it is posted as tsex.
     */
    private String preferredSex;

    /**
     * Blocks double submission: attemptSubmit returns early while a task is set, and the task
     * clears it when it finishes or is cancelled.
     */
    private SetTagTask currentTask = null;


    /**
     * Swapped by crossfadeProgress, which hides the form while a submission runs and shows it
     * again afterwards.
     */
    private View formView;
    private View progressView;

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);

        // The status-bar styling is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
    }

    private void attemptSubmit() {
        if (currentTask != null) {
            return;
        }
        // Re-reads the checked button so gender matches the group at submit time; if neither
        // button is checked, gender keeps its earlier value, which is "EMPTY" at first.
        int checkedId = sexGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.sex_rb_1){
            gender = "M";
        }else if (checkedId == R.id.sex_rb_2){
            gender = "F";
        }
        // Reset errors.
        nameInput.setError(null);
        yearInput.setError(null);

        String name = nameInput.getText().toString().trim();
        String year = yearInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks run for year, then name, then gender, and each failure shows its own toast, so
        // several toasts can queue. focusView ends on the last failing field, e.g. an empty year
        // and an empty name put focus on the name.
        if (TextUtils.isEmpty(year)) {
            Toast t = Toast.makeText(this, getString(R.string.error_year_required), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = yearInput;
            cancel = true;
        } else if (!isYearValid(year)) {
            Toast t = Toast.makeText(this, getString(R.string.error_invalid_year), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = yearInput;
            cancel = true;
        } 
        if (TextUtils.isEmpty(name)) {
            Toast t = Toast.makeText(this, getString(R.string.error_name_required), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = nameInput;
            cancel = true;
        } else if (!isNameLengthValid(name)) {
            Toast t = Toast.makeText(this, getString(R.string.error_long_name), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = nameInput;
            cancel = true;
        } else if (!isNameValid(name)) {
            Toast t = Toast.makeText(this, getString(R.string.error_invalid_name), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = nameInput;
            cancel = true;
        }
        if(gender.equals("EMPTY")){
            Toast t = Toast.makeText(this, getString(R.string.error_invalid_gender), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            focusView = sexGroup;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't submit and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // submit the tags.

            crossfadeProgress(true);
            // star is passed as a 0-based index; SetTagTask turns it into the 1-based value that
            // is posted.
            currentTask = new SetTagTask(name, year, gender, star, preferredSex);
            currentTask.execute((Void) null);
        }
    }
    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, and every view in this window gives the
        // same one, so yearInput serves for the whole form.
        if (imm.isActive() && yearInput != null) {
            imm.hideSoftInputFromWindow(yearInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Accepts at most 14 characters after trimming; a 15-character name fails.
     */
    private boolean isNameLengthValid(String name) {

        return name.length() < 15;
    }

    private boolean isNameValid(String name) {

        // Rejects any name that contains an ampersand or a percent sign.
        return !name.contains("&") && !name.contains("%");
    }

    /**
     * Accepts 1900 through 2019. Non-numeric text makes Integer.valueOf throw, which is caught and
     * counted as invalid, e.g. "19x0" fails that way and "1899" fails the range.
     */
    private boolean isYearValid(String year) {

        try {
            Integer y = Integer.valueOf(year);
            return y > 1899 && y < 2020;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Reloads the session from preferences instead of using in-memory state. A logged-in user with
     * loaded data goes to MainActivity, a logged-in user without it gets a fresh copy of this
     * screen, and a logged-out user stays here.
     */
    private void routeByProfile() {
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs();
        if (session.isLoggedIn() && session.isDataLoaded()) {
            hideKeyboard();
            // finish comes before startActivity, so this screen leaves the back stack and back
            // from the next screen does not return to it.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else if (session.isLoggedIn() && !session.isDataLoaded()) {
            hideKeyboard();
            finish();
            startActivity(new Intent(this, SettagActivity.class));
        }
    }

    private void updateNextButton() {
        // Uses non-short-circuit & so all three tests run. It only checks that the fields are
        // non-empty and a gender is chosen; range and character checks are left to attemptSubmit.
        if ((nameInput.getText().length() > 0) & (yearInput.getText().length() > 0 )& !gender.equals("EMPTY")) {
            nextButton.setClickable(true);
            nextButton.setPressed(true);
        } else {
            nextButton.setClickable(false);
            nextButton.setPressed(false);
        }
    }

    /**
     * Shows the progress UI and hides the tag form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void crossfadeProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length is the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so each view ends in
            // the state that matches show.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are set before any listener can read them; "EMPTY" keeps next disabled until a
        // gender is chosen.
        gender = "EMPTY";
        star = 0;
        preferredSex = "N";
        setContentView(R.layout.activity_settag);

        nameInput = (EditText)findViewById(R.id.register_name);
        yearInput = (EditText)findViewById(R.id.register_year);

        // The twelve constellation buttons are gathered into one array so a single click handler
        // can keep them mutually exclusive.
        starButtons = new RadioButton[12];
        starButtons[0] = (RadioButton)findViewById(R.id.star_rb_1);
        starButtons[1] = (RadioButton)findViewById(R.id.star_rb_2);
        starButtons[2] = (RadioButton)findViewById(R.id.star_rb_3);
        starButtons[3] = (RadioButton)findViewById(R.id.star_rb_4);
        starButtons[4] = (RadioButton)findViewById(R.id.star_rb_5);
        starButtons[5] = (RadioButton)findViewById(R.id.star_rb_6);
        starButtons[6] = (RadioButton)findViewById(R.id.star_rb_7);
        starButtons[7] = (RadioButton)findViewById(R.id.star_rb_8);
        starButtons[8] = (RadioButton)findViewById(R.id.star_rb_9);
        starButtons[9] = (RadioButton)findViewById(R.id.star_rb_10);
        starButtons[10] = (RadioButton)findViewById(R.id.star_rb_11);
        starButtons[11] = (RadioButton)findViewById(R.id.star_rb_12);

        for(int i=0; i<12; i++){
            starButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the tapped button, unchecks the other eleven and records its index in
                    // star, e.g. the fifth button sets star to 4.
                    for(int i=0; i<12; i++){
                        if(starButtons[i] == v){
                            starButtons[i].setChecked(true);
                            star = i;
                        }else{
                            starButtons[i].setChecked(false);
                        }
                    }
                }
            });
        }
        sexGroup = (RadioGroup)findViewById(R.id.sex_type);
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only these two ids set gender, so any other checked id leaves it unchanged; the
                // next button is re-evaluated either way.
                if (checkedId == R.id.sex_rb_1){
                    gender = "M";
                }else if (checkedId == R.id.sex_rb_2){
                    gender = "F";
                }
                updateNextButton();
            }
        });

        setCustomActionBar(); //set custom actionbar

        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submit form
                attemptSubmit();
            }
        });

        // One watcher serves both fields because it only re-evaluates the button, whichever field
        // changed.
        InputWatcher watcher = new InputWatcher();
        nameInput.addTextChangedListener(watcher);
        yearInput.addTextChangedListener(watcher);

        formView = findViewById(R.id.tag_view);
        progressView = findViewById(R.id.settag_progress);

        // Any touch on the form moves focus to the name label and hides the keyboard; returning
        // false lets the touch go on to other handlers.
        formView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView temp = (TextView) findViewById(R.id.name_text);
                temp.setFocusable(true);
                temp.setFocusableInTouchMode(true);
                temp.requestFocus();
                hideKeyboard();
                return false;
            }
        });
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with RESULT_OK and an empty intent, without submitting anything.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Only onTextChanged does work, recomputing the next button on each edit.
     */
    public class InputWatcher implements TextWatcher {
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
     * Posts the user's tag settings in the background.
     */
    public class SetTagTask extends AsyncTask<Void, Void, Boolean> {

        private final String name;
        private final String year;
        private final String gender;
        /**
         * Stored as a 1-based string, e.g. index 0 becomes "1".
         */
        private final String constellation;
        private final String targetGender;
        /**
         * 0 while the request is pending, 1 on success, 2 on failure. It is volatile because the
         * callback thread writes it while doInBackground reads it on another thread.
         */
        private volatile int status;

        public SetTagTask(String name, String year, String gender, int constellation, String targetGender) {
            this.name = name;
            this.year = year;
            this.gender = gender;
            this.constellation = String.valueOf(constellation + 1);
            this.targetGender = targetGender ;
        }

        /**
         * Returns as soon as the request is handed to HttpRequests; the outcome arrives only
         * through the callback and the status field.
         */
        private void postTag(String name, String year, String gender, String constellation, String targetGender){
            try {
                Map<String, String> body = new HashMap<>();
                body.put("name", name);
                body.put("year", year);
                body.put("sex", gender);
                body.put("constellation", constellation);
                body.put("tsex", targetGender);
                HttpRequests.postWithToken("https://203.0.113.10/v1/user/settag", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException throwable) {
                        //error, toast
                        status = 2;
                        ToastUtil.showToast(SettagActivity.this,
                                getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // failed marks a response that could not be used at all, while statusCode
                        // separates success from an error reported by the server.
                        ApiResponse resp = new ApiResponse(response);

                        // Check bad response
                        if(resp.failed) {
                            status = 2;
                            ToastUtil.showToast(SettagActivity.this,
                                    getString(R.string.request_exception));
                            return;
                        }

                        // Any status below 300 counts as success: status is set first, then the
                        // tags are written to the session with avatar id 1 and saved.
                        if(resp.statusCode < 300) {
                            status = 1;

                            LoginSession.getInstance().setSessionDataWithAvatar(name, year,
                                    gender, constellation, targetGender, 1);
                            LoginSession.getInstance().saveUserInfo();

                        }else {
                            status = 2;
                            // Shows the server's own message instead of the generic error text.
                            ToastUtil.showToast(SettagActivity.this, resp.message);
                        }
                    }
                }, body, null);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on a background thread, so the blocking poll below does not freeze the UI.
         */
        @Override
        public Boolean doInBackground(Void... params) {

            postTag(name, year, gender, constellation, targetGender);

            // Waits 50 ms, then checks status every 10 ms until the callback sets it; an interrupt
            // during either sleep ends the task with false.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            while(true) {
                if(status != 0) {
                    // Turns the status into the task result: 1 gives true, 2 gives false.
                    return status == 1;
                }else {
                    try{
                        Thread.sleep(10);
                    }catch (InterruptedException e) {
                        return false;
                    }
                }
            }

        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clearing currentTask allows a new submission; after a failure the form returns for
            // editing, and the callback has already shown the error toast.
            currentTask = null;
            crossfadeProgress(false);

            // Routing happens only after a successful post.
            if (success) {
                // Route by profile settings
                routeByProfile();
            }
        }

        @Override
        public void onCancelled() {
            // Cancellation also clears the task and restores the form, but skips routing.
            currentTask = null;
            crossfadeProgress(false);
        }
    }
}
