/*
 * Lets a logged-in user edit a profile of name, birth year, sex and one of twelve star choices,
 * starting from the values held in LoginSession. The original values are copied into fields on
 * create. Every edit (a text change, a sex radio change or a star click) calls refreshNextState,
 * which makes the next view clickable only while some value differs from its original. Tapping
 * next runs attemptSave, which validates year and name and then starts SaveProfileTask. The task
 * posts the values, waits on a volatile result set by the HTTP callback, and on success writes
 * them back into LoginSession. Only one save runs at a time, because saveTask stays non-null until
 * the task finishes or is cancelled; after that the progress view is hidden and, on success,
 * navigateAfterSave picks the next screen.
 */
package com.caltato.cozyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Screen for editing the user's profile: nickname, birth year, sex and star sign.
 */
public class ProfileActivity extends AppCompatActivity{

    /**
     * UI references.
     */
    private TextView nextView;
    /**
     * Form container that showProgress swaps with progressView while a save is running.
     */
    private View tagView;
    private View progressView; //加载
    private ImageView backButton;

    private EditText nameInput; //昵称
    private EditText yearInput; //生日

    private RadioGroup sexGroup;
    /**
     * Current sex code, set to "M" or "F" once a sex radio is picked. It starts as the session
     * value so refreshNextState can compare it with originalSex.
     */
    private String sex; //性别

    private RadioGroup spareGroup;
    private Button submitButton;

    //星座
    private RadioButton[] starButtons;
    /**
     * Zero-based index into starButtons of the current choice. The session and the server use the
     * one-based value, so a stored 3 becomes index 2.
     */
    private int starIndex; //星座选择

    /**
     * Snapshot of the session values at load time. refreshNextState compares the form against
     * these to decide whether there is anything to save.
     */
    private String originalSex;
    private int originalStarIndex;
    private String originalName;
    private String originalYear;

    public interface DataProjection {
        String[] PROJECTION = {"data1", "is_primary"};

        int INDEX_DATA = 0;
        int INDEX_IS_PRIMARY = 1;
    }

    /**
     * Non-null only while a save is in flight. attemptSave returns early while it is set, and
     * onPostExecute and onCancelled clear it.
     */
    private SaveProfileTask saveTask = null;

    /**
     * Reads the profile from the LoginSession singleton. The star value is parsed as an integer,
     * so a non-numeric value throws NumberFormatException and onCreate fails; a stored "12"
     * becomes index 11.
     */
    private void loadUserInfo() {
        originalName = LoginSession.getInstance().getUserName();
        originalSex = LoginSession.getInstance().getSex();
        originalStarIndex = Integer.parseInt(LoginSession.getInstance().getStar()) - 1;
        originalYear = LoginSession.getInstance().getYear();
        sex = originalSex;
        starIndex = originalStarIndex;
    }

    private void selectSexRadio() {
        // Any sex code other than "F", including "M" or an unexpected value, checks the first
        // radio.
        if (originalSex.equals("F")) {
            ((RadioButton)findViewById(R.id.sex_rb_1)).setChecked(false);
            ((RadioButton)findViewById(R.id.sex_rb_2)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.sex_rb_1)).setChecked(true);
            ((RadioButton)findViewById(R.id.sex_rb_2)).setChecked(false);
        }
    }

    private void selectStarRadio() {
        // Checks only the button at originalStarIndex, so an index outside 0 to 11 leaves all
        // twelve unchecked.
        for (int i = 0; i < 12; ++i) {
            if (i == originalStarIndex) {
                starButtons[i].setChecked(true);
                starIndex = i;
            } else {
                starButtons[i].setChecked(false);
            }
        }
    }

    public void refreshNextState() {
        // Name and year are compared after trimming, so adding a trailing space to an unchanged
        // name does not count as an edit. setPressed serves as the visual enabled state alongside
        // setClickable.
        boolean b1 = !nameInput.getText().toString().trim().equals(originalName);
        boolean b2 = !yearInput.getText().toString().trim().equals(originalYear);
        boolean b3 = !sex.equals(originalSex);
        boolean b4 = starIndex != originalStarIndex;
        if (b1 || b2 || b3 || b4) {
            nextView.setClickable(true);
            nextView.setPressed(true);
        } else {
            nextView.setClickable(false);
            nextView.setPressed(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must run before the views are filled, since the inputs and radios are set from the
        // original values it loads.
        loadUserInfo();

        nameInput = findViewById(R.id.register_name);
        nameInput.setText(originalName);

        yearInput = findViewById(R.id.register_year);
        yearInput.setText(originalYear);

        starButtons = new RadioButton[12];
        starButtons[0] = (RadioButton) findViewById(R.id.star_rb_1);
        starButtons[1] = (RadioButton) findViewById(R.id.star_rb_2);
        starButtons[2] = (RadioButton) findViewById(R.id.star_rb_3);
        starButtons[3] = (RadioButton) findViewById(R.id.star_rb_4);
        starButtons[4] = (RadioButton) findViewById(R.id.star_rb_5);
        starButtons[5] = (RadioButton) findViewById(R.id.star_rb_6);
        starButtons[6] = (RadioButton) findViewById(R.id.star_rb_7);
        starButtons[7] = (RadioButton) findViewById(R.id.star_rb_8);
        starButtons[8] = (RadioButton) findViewById(R.id.star_rb_9);
        starButtons[9] = (RadioButton) findViewById(R.id.star_rb_10);
        starButtons[10] = (RadioButton) findViewById(R.id.star_rb_11);
        starButtons[11] = (RadioButton) findViewById(R.id.star_rb_12);
        sexGroup = (RadioGroup) findViewById(R.id.sex_type);
        // The radios are set before any listener is attached, so this initial selection fires no
        // refreshNextState call.
        selectSexRadio();
        selectStarRadio();

        // Each star button handles its own click, checking itself and unchecking the other eleven,
        // so the twelve act as a single choice.
        for (int i = 0; i < 12; ++i) {
            starButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int originalIndex = starIndex;
                    for (int i = 0; i < 12; ++i) {
                        if (starButtons[i] == v) {
                            starButtons[i].setChecked(true);
                            starIndex = i;
                        } else {
                            starButtons[i].setChecked(false);
                        }
                    }
                    // Refreshes only when the choice actually moved; clicking the already selected
                    // star changes nothing.
                    if (starIndex != originalIndex) {
                        refreshNextState();
                    }
                }
            });
        }

        RadioGroup.OnCheckedChangeListener sexRadioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id other than the two sex radios leaves sex as it was.
                switch (checkedId) {
                    case R.id.sex_rb_1:
                        sex = "M";
                        break;
                    case R.id.sex_rb_2:
                        sex = "F";
                        break;
                }
                refreshNextState();
            }
        };
        sexGroup.setOnCheckedChangeListener(sexRadioListener);

        setCustomActionBar();

        nextView = findViewById(R.id.next);
        // Next only does work once refreshNextState has made it clickable, that is, after at least
        // one field differs from its original.
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        ProfileTextWatcher extext = new ProfileTextWatcher();
        nameInput.addTextChangedListener(extext);
        yearInput.addTextChangedListener(extext);

        tagView = findViewById(R.id.tag_view);
        progressView = findViewById(R.id.settag_progress);

        // Touching the background moves focus to the name label and hides the keyboard. Returning
        // false leaves the event unconsumed, so other touch handling still runs.
        tagView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView focusView = findViewById(R.id.name_text);

                focusView.setFocusable(true);
                focusView.setFocusableInTouchMode(true);
                focusView.requestFocus();
                hideKeyboard();
                return false;
            }
        });

        backButton = findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button always reports RESULT_OK with an empty intent, whether or not
                // anything was saved.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Validates the profile form and, if it is valid, starts saving it.
     * If there are form errors (missing or invalid fields), the errors are
     * presented and no save attempt is made.
     */
    private void attemptSave() {
        // Ignores repeated taps while a save is in progress.
        if (saveTask != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Reads sex from the group again so the saved value matches the radio that is checked at
        // the moment of saving.
        int checkid = sexGroup.getCheckedRadioButtonId();
        switch (checkid) {
            case R.id.sex_rb_1:
                sex = "M";
                break;
            case R.id.sex_rb_2:
                sex = "F";
                break;
        }

        // Reset errors.
        nameInput.setError(null);
        yearInput.setError(null);

        // Store values at the time of the save attempt.
        String name = nameInput.getText().toString().trim();
        String year = yearInput.getText().toString().trim();

        // 检查出生年份
        if (TextUtils.isEmpty(year)) {
            cancel = true;
            Toast toast = Toast.makeText(this, getString(R.string.error_year_required), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = yearInput;
        } else if(!isYearValid(year)) {
            cancel = true;
            Toast toast = Toast.makeText(this, getString(R.string.error_invalid_year), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = yearInput;
        }

        // 检查昵称
        if (TextUtils.isEmpty(name)) {
            Toast toast = Toast.makeText(this, getString(R.string.error_name_required), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            cancel = true;
            focusView = nameInput;
        } else if(!isLengthValid(name)) {
            Toast toast = Toast.makeText(this, getString(R.string.error_long_name), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            cancel = true;
            focusView = nameInput;
        } else if(!hasValidChars(name)) {
            Toast toast = Toast.makeText(this, getString(R.string.error_invalid_name), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            cancel = true;
            focusView = nameInput;
        }

        // focusView is non-null here, because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt save and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user save attempt.
            showProgress(true);
            // The values are captured now as immutable strings and an int, so edits made while the
            // task runs do not change what is sent.
            saveTask = new SaveProfileTask(name, year, sex, starIndex);
            saveTask.execute((Void) null);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the year input's window token to hide the keyboard for the window, so the call does
        // not depend on which input holds focus.
        if (imm.isActive() && yearInput != null){
            imm.hideSoftInputFromWindow(yearInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isLengthValid(String name) {
        // Allows at most 14 UTF-16 characters after trimming. For example, "abcdefghijklmno" has
        // 15 and is rejected.
        return name.length() < 15;
    }

    private boolean hasValidChars(String name) {
        return !name.contains("&") && !name.contains("%");
    }

    /**
     * Accepts whole numbers from 1900 to 2019 inclusive. "1899" and "2020" fail the range check.
     * Non-numeric text such as "19a0" throws, and the exception is caught so the method returns
     * false.
     */
    private boolean isYearValid(String password) {
        try {
            int year = Integer.valueOf(password);
            return year > 1899 && year < 2020;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asynchronous task that sends the edited profile to the server and waits
     * for the response.
     */
    public class SaveProfileTask extends AsyncTask<Void, Void, Boolean> {
        private final String name;
        private final String year;
        private final String sex;
        private final String starSign;
        // 0: pending, 1: success, 2: failure
        private volatile int result = 0;

        /**
         * Converts the zero-based index back to the one-based value sent to the server: index 4 is
         * sent as "5".
         */
        public SaveProfileTask(String name, String year, String sex, int starIndex) {
            this.name = name;
            this.year = year;
            this.sex = sex;
            this.starSign = String.valueOf(starIndex+1);
        }

        /**
         * Sends the four values as form parameters through HttpRequests.postWithToken. The
         * callback reports back only through result, which doInBackground waits on.
         */
        private void postProfile(final String name, final String year, final String sex, final String constellation) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("year", year);
                params.put("sex", sex);
                params.put("constellation", constellation);
                Callback responseHandler = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        result = 2;
                        ToastUtil.show(ProfileActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        // When ApiResponse reports failed, the response is treated like a network
                        // error: result becomes 2 and the same toast is shown.
                        if (apiResponse.failed) {
                            result = 2;
                            ToastUtil.show(ProfileActivity.this, getString(R.string.request_exception));
                            return;
                        }
                        // Any status below 300 counts as success. Only then is the session updated
                        // and persisted, so a rejected save leaves the stored profile untouched.
                        if (apiResponse.statusCode < 300) {
                            result = 1;
                            LoginSession.getInstance().setSessionData(name, year, sex, constellation, "F");
                            LoginSession.getInstance().saveProfile();
                        } else {
                            result = 2;
                            ToastUtil.show(ProfileActivity.this, apiResponse.message);
                        }
                    }
                };
                String url = "https://203.0.113.10/v1/user/settag";
                HttpRequests.postWithToken(url, responseHandler, params, null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            postProfile(name, year, sex, starSign);
            try {
                // Wait until the request callback has set a result.
                Thread.sleep(50);
                // Blocks the background thread until a callback sets result to 1 or 2, checking
                // every 10 ms. Because result is volatile, a write from the callback's thread is
                // seen here. An interrupt ends the wait and reports failure.
                while (result == 0) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return false;
            }

            return result == 1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Runs on the UI thread. Clearing saveTask lets attemptSave start another save after a
            // failure.
            saveTask = null;
            showProgress(false);

            // Failures already showed a toast from the callback, so only success needs further
            // action.
            if (success) {
                navigateAfterSave();
            }
        }

        @Override
        public void onCancelled() {
            saveTask = null;
            showProgress(false);
        }
    }

    /**
     * Reloads the session from stored preferences first, so the checks use what saveProfile just
     * wrote. If the user is logged in with data loaded, MainActivity opens. If logged in without
     * data loaded, this screen reopens. If not logged in, the user stays here.
     */
    private void navigateAfterSave() {
        LoginSession loginSession = LoginSession.getInstance();
        loginSession.loadFromPrefs();
        if (loginSession.isLoggedIn() && loginSession.isDataLoaded()) {
            finish();
            Intent intent=new Intent(ProfileActivity.this, MainActivity.class);
            startActivity(intent);
        } else if (loginSession.isLoggedIn() && !loginSession.isDataLoaded()) {
            finish();
            Intent intent=new Intent(ProfileActivity.this, ProfileActivity.class);
            startActivity(intent);
        }
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);//存在默认内边距，在这里将它去掉
        int contentInsetStart = 0;
        toolbar.setContentInsetsAbsolute(contentInsetStart, 0);
        setSupportActionBar(toolbar);

        // ImmersionBar is applied only above KitKat; older devices keep the default status bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f) //原理：如果当前设备支持状态栏字体变色，会设置状态栏字体为黑色，
                    .init(); //如果当前设备不支持状态栏字体变色，会使当前状态栏加上透明度，
        }

        TextView mTitleTv = findViewById(R.id.title);
        mTitleTv.setText("修改资料");
    }

    /**
     * Passing true hides tagView and shows progressView; passing false does the reverse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state holds
            // even if the animation is skipped or cut short.
            tagView.setVisibility(show ? View.GONE : View.VISIBLE);
            tagView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tagView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            tagView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * One watcher serves both inputs. Every change to either input re-runs refreshNextState, which
     * rereads both fields.
     */
    public class ProfileTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshNextState();
        };

    }
}
