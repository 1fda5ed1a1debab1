/*
 * Runs the phone sign-up screen. It collects a phone number, password and six-digit code, asks a
 * server to send that code, and then submits the registration in a background task that moves to
 * the next screen on success. A second path, started from the next button, gets the phone-state
 * permission and then runs a guest login task. The click handlers and the two AsyncTask subclasses
 * share several activity fields: status integers written inside network callbacks, sendCodeMessage
 * holding the server's rejection text, and task references that keep one registration and one
 * guest login running at a time. showProgress swaps the form and the spinner before and after each
 * task.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.CodeCountdownTimer;
import app.common.CryptoUtils;
import app.common.DeviceInfo;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginHelper;
import app.net.LoginSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Implements the EasyPermissions callbacks so that the result of the permission request made in
 * setPermissionsState comes back to onPermissionsGranted or onPermissionsDenied.
 */
public class RegisterActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String[] TEST_ACCOUNTS = new String[]{
        "foo@demo.example:hello",
        "bar@demo.example:world"
    };

    /**
     * Starting value for sendCodeStatus and for the status fields of both tasks; the send-code
     * click handler keeps waiting while its status still equals this value.
     */
    private final static int STATUS_PENDING = 0;
    // 0 pending, 1 success, 2 request error, 3 rejected by server, 4 invalid phone
    private volatile int sendCodeStatus;
    /**
     * Server rejection text. It is written by the send-code, register and guest-login callbacks
     * whenever they set status 3, and read by whichever toast reports that rejection.
     */
    private String sendCodeMessage;

    /**
     * Non-null only while a registration is running. attemptRegister returns early when it is set,
     * and onPostExecute or onCancelled clears it.
     */
    private RegisterTask registerTask = null;
    /**
     * Same guard for the guest login: startTouristLogin ignores calls while this is set.
     */
    private TouristLoginTask touristLoginTask = null;

    private View scrollView;
    private View progressView;
    private EditText phoneInput;
    private EditText passwordInput;
    private EditText vericodeInput;
    private Button signUpButton;
    private Button switchSignInButton;
    private TextView getCodeText;
    private TextView nextButton;
    private TextView agreementsText;
    private TextView privacyText;

    /**
     * Permission set requested under request code 0, which ties it to setPermissionsState and
     * onPermissionsGranted.
     */
    private static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        phoneInput = findViewById(R.id.register_phone);
        vericodeInput = findViewById(R.id.vericode);

        setCustomActionBar();
        passwordInput = findViewById(R.id.register_password);

        signUpButton = findViewById(R.id.sign_up_button);
        // Stays disabled until FormTextWatcher sees text in all three inputs.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        scrollView = findViewById(R.id.register_scroll);
        progressView = findViewById(R.id.register_progress);

        switchSignInButton = findViewById(R.id.switch_sign_in_button);
        switchSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing here swaps this screen for the login screen instead of stacking the
                // two.
                finish();
            }
        });

        getCodeText = findViewById(R.id.getcode);
        getCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resets the status so a value left over from an earlier tap cannot end the wait
                // loop at once.
                sendCodeStatus = STATUS_PENDING;
                requestSendCode();
                // Polls every 10 ms until a callback in requestSendCode, or its own early return,
                // moves the status away from 0. For example, an invalid phone sets 4 before the
                // HTTP call is made, so the loop is never entered. An interrupted sleep counts as
                // a request error (2).
                while(sendCodeStatus == STATUS_PENDING) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        sendCodeStatus = 2;
                    }
                }

                // Status 4 has no branch here because requestSendCode already showed its own
                // toast. Status 3 with a null message also shows nothing.
                if(sendCodeStatus == 1) {

                    // Starts a countdown on the get-code label: 30 seconds in total, ticking once
                    // per second.
                    CodeCountdownTimer timer = new CodeCountdownTimer(getCodeText, 30*1000, 1*1000);
                    timer.start();
                    ToastUtil.showToast(
                            RegisterActivity.this, getString(R.string.sendcode_success)
                    );

                } else if(sendCodeStatus == 2) {

                    ToastUtil.showToast(
                            RegisterActivity.this,
                            getString(R.string.request_exception)
                    );

                } else if(
                        sendCodeStatus == 3 &&
                                sendCodeMessage != null
                ){

                    ToastUtil.showToast(
                            RegisterActivity.this, sendCodeMessage
                    );

                }

            }
        });

        // One watcher serves all three inputs, so an edit to any field re-checks the whole form.
        FormTextWatcher formTextWatcher = new FormTextWatcher();
        phoneInput.addTextChangedListener(formTextWatcher);
        passwordInput.addTextChangedListener(formTextWatcher);
        vericodeInput.addTextChangedListener(formTextWatcher);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Moves focus onto the welcome text so that no input keeps it while the keyboard
                // is hidden.
                TextView tv = findViewById(R.id.welcome_text);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.requestFocus(); // 强制取消焦点以隐藏软键盘
                hideSoftInput();
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
                return false;
            }
        });

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPermissionsState();
            }
        });

        agreementsText = findViewById(R.id.agreements_text);
        // Builds the label from HTML font tags so its two parts show in grey and blue within one
        // TextView.
        agreementsText.setText(Html.fromHtml(
                "<font color=\"#777777\">点击注册即默认同意</font>" +
                "<font color=\"#0066CC\">用户协议</font>"
        ));
        agreementsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, AgreementsActivity.class);
                // AgreementsActivity receives the same screen for both links; this extra picks the
                // text, AGREEMENTS here and PRIVACY for the link below.
                intent.putExtra("POLICY_TYPE", "AGREEMENTS");
                startActivity(intent);
            }
        });

        privacyText = findViewById(R.id.privacy_text);
        privacyText.setText(Html.fromHtml(
                "<font color=\"#777777\">及</font>" +
                "<font color=\"#0066CC\">隐私策略</font>"
        ));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, AgreementsActivity.class);
                intent.putExtra("POLICY_TYPE", "PRIVACY");
                startActivity(intent);
            }
        });

    }

    private void hideSoftInput(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        // Uses the password field's window token. The hide request is skipped when the input
        // method is not active or the field has not been bound yet.
        if(inputManager.isActive() && passwordInput != null) {
           inputManager.hideSoftInputFromWindow(
                   passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
           );
        }
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the toolbar's padding and content insets so the custom title layout can span its
        // full width.
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // Only API levels above 19 get the dark status-bar icons from ImmersionBar; older devices
        // keep the default bar.
        if(Build.VERSION.SDK_INT > 19) { // after KitKat
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }

        TextView titleTextView = findViewById(R.id.actionbar_title);
        titleTextView.setText("注册");
    }

    private boolean isPasswordValid(String password) {
        // More than five characters are needed, so "abcde" fails and "abcdef" passes.
        return password.length() > 5;
    }

    private boolean isVericodeValid(String vericode) {
        // Exactly six characters, so both "12345" and "1234567" are rejected.
        return vericode.length() == 6;
    }

    private void attemptRegister() {
        if (registerTask != null) {
            return;
        }

        View focusView = null;
        boolean cancel = false;

        // Reset errors.
        phoneInput.setError(null);
        passwordInput.setError(null);
        vericodeInput.setError(null);

        // Store values at the time of the register attempt.
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String vericode = vericodeInput.getText().toString();

        // An empty password or code passes these checks, since only non-empty values are
        // length-checked. The button is enabled only when all three fields have text, so empty
        // values do not normally reach this point.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            Toast toast = Toast.makeText(
                    this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = passwordInput;
            cancel = true;
        }

        if (!TextUtils.isEmpty(vericode) && !isVericodeValid(vericode)) {
            Toast toast = Toast.makeText(
                    this, getString(R.string.error_invalid_vericode), Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = vericodeInput;
            cancel = true;
        }

        // The checks run in this order and each failing one overwrites focusView. When several
        // fields fail, focus ends on the phone field first, then on the code, then on the
        // password. Each failure still shows its own toast.
        if (TextUtils.isEmpty(phone)) {
            Toast toast = Toast.makeText(
                    this, getString(R.string.error_field_required), Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = phoneInput;
            cancel = true;
        } else if (!AppUtils.isPhoneNumber(phone)) {
            Toast toast = Toast.makeText(
                    this, getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = phoneInput;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // The raw phone and password are passed in; RegisterTask encrypts them on the
            // background thread before sending.
            registerTask = new RegisterTask(phone, password, vericode);
            registerTask.execute((Void) null);
        }

    }

    private void requestSendCode() {

        try {
            String phone = phoneInput.getText().toString();
            // Sets status 4 and shows its own toast, which lets the waiting click handler stop
            // without trying the network.
            if (!AppUtils.isPhoneNumber(phone)) {
                sendCodeStatus = 4;
                ToastUtil.showToast(
                        this, getString(R.string.error_invalid_phone)
                );
                return;
            }

            // The phone number is encrypted before it is sent; the plain value is used only for
            // the format check above.
            phone = CryptoUtils.encrypt(this, phone);
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);

            HttpRequests.postForm(
                    "https://203.0.113.10/v1/login/sendcode",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            sendCodeStatus = 2;
                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {

                            ApiResponse apiResponse = new ApiResponse(response);

                            // A response that ApiResponse marks as failed counts as a request
                            // error, the same as a transport failure.
                            if (apiResponse.failed) {
                                sendCodeStatus = 2;
                                return;
                            }

                            // Codes below 300 count as success. For example, 200 gives 1, while
                            // 400 gives 3 and saves the server's message for the toast.
                            if(apiResponse.statusCode < 300) {
                                sendCodeStatus = 1;
                            } else {
                                sendCodeStatus = 3;
                                sendCodeMessage = apiResponse.message;
                            }

                        }
                    },
                    params
            );
        }

        catch (Exception e) {
            // Any exception while encrypting or sending also ends the wait as a request error.
            sendCodeStatus = 2;
            e.printStackTrace();
        }

    }

    private boolean navigateIfLoggedIn(){
        LoginSession session = LoginSession.getInstance();
        // Reloads the session from preferences so the login data just written by the register
        // callback is seen.
        session.loadFromPrefs();

        // A logged-in user whose data has loaded goes to MainActivity. A logged-in user without
        // loaded data goes to SettagActivity instead. Otherwise nothing happens and false is
        // returned.
        if(session.isLoggedIn() && session.isDataLoaded()) {
            hideSoftInput();
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else if(session.isLoggedIn() && !session.isDataLoaded()) {
            hideSoftInput();
            finish();
            startActivity(new Intent(this, SettagActivity.class));
        } else {
            return false;
        }

        return true;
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
            // The system's short animation duration, used for both fades so they run in step.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and again when it ends, so the final state
            // holds even if the animation is skipped.
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            scrollView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner fades in reverse to the form, which gives a cross-fade between the two.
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
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public class FormTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The non-short-circuit & evaluates all three lengths. The button turns on only when
            // every field has text, for example phone "1", password "x" and code "9", and off as
            // soon as any one is cleared.
            boolean texts = (phoneInput.getText().length() > 0)
                    & (passwordInput.getText().length() > 0)
                    & (vericodeInput.getText().length() > 0);
            if (texts) {
                signUpButton.setEnabled(true);
            } else {
                signUpButton.setEnabled(false);
            }
            return;
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Represents an asynchronous registration task used to register
     * the user.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written by the HTTP callback, using the same codes as sendCodeStatus (1 success, 2
         * error, 3 rejected), and read in doInBackground and onPostExecute.
         */
        private int registerStatus;
        private final String phoneNumber;
        private final String password;
        private final String vericode;

        public RegisterTask(String phone, String pw, String vc) {
            phoneNumber = phone;
            password = pw;
            vericode = vc;
            registerStatus = STATUS_PENDING;
        }

        private void requestRegister(
                String phone, String password, String vericode
        ){
            try {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("password", password);
                params.put("vericode", vericode);

                // The verification code is sent as typed; only the phone and password arrive here
                // already encrypted.
                HttpRequests.postFormSync(
                    "https://203.0.113.10/v1/login/register",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            registerStatus = 2;
                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {
                            ApiResponse apiResponse = new ApiResponse(response);
                            if(apiResponse.failed) {
                                registerStatus = 2;
                                return;
                            }

                            if(apiResponse.statusCode < 300) {

                                // On success, the returned user data is stored through LoginHelper
                                // before the article state is initialised, and only then is status
                                // 1 set.
                                LoginHelper.loginWithUserInfo(
                                    apiResponse.data,
                                    apiResponse.statusCode,
                                    LoginHelper.STATUS_SUCCESS
                                );

                                ArticleStateManager manager =
                                        ArticleStateManager.getInstance()
                                ;
                                manager.init(RegisterActivity.this);

                                registerStatus = 1;

                            } else {
                                registerStatus = 3;
                                sendCodeMessage = apiResponse.message;
                            }
                        }
                    },
                    params
                );
            }

            catch(Exception e) {
                registerStatus = 2;
            }

        }

        @Override
        public Boolean doInBackground(Void... params) {

            // Encryption runs here, on the background thread, rather than in attemptRegister.
            requestRegister(
                    CryptoUtils.encrypt(RegisterActivity.this, phoneNumber),
                    CryptoUtils.encrypt(RegisterActivity.this, password),
                    vericode
            );
            // Reads the status right after requestRegister returns, so this is true only if the
            // callback had already set it to 1 by that point.
            return registerStatus == 1;

        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clears the guard first so a failed attempt can be retried straight away.
            registerTask = null;
            showProgress(false);

            if (success) {

                // Chooses MainActivity or SettagActivity from the freshly stored session.
                navigateIfLoggedIn();

            } else if(registerStatus == 2) {

                ToastUtil.showToast(
                        RegisterActivity.this,
                        getString(R.string.request_exception)
                );

            } else if(registerStatus == 3) {

                ToastUtil.showToast(
                        RegisterActivity.this,
                        sendCodeMessage
                );

            }

        }

        @Override
        public void onCancelled() {
            registerTask = null;
            showProgress(false);
        }

    }

    public class TouristLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Uses the same codes as registerStatus.
         */
        private int loginStatus;

        public TouristLoginTask() {
            loginStatus = STATUS_PENDING;
        }

        private void requestTouristLogin() {
            Map<String, String> params = new HashMap<>();
            // Device details go in as form fields. If reading any of them throws, the catch below
            // refills every field, blank except the app version, so the request is still sent.
            try {
                String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
                String appVersion = "1.2.5";
                String deviceVersion = DeviceInfo.getDeviceBrand() + "__" + DeviceInfo.getDeviceModel();
                String osVersion = DeviceInfo.getOsVersion();

                params.put("deviceid", deviceId);
                params.put("appversion", appVersion);
                params.put("deviceversion", deviceVersion);
                params.put("osversion", osVersion);
            } catch (Exception e) {
                params.put("deviceid", "");
                params.put("appversion", "1.2.5");
                params.put("deviceversion", "");
                params.put("osversion", "");
            }

            try {
                HttpRequests.postFormSync(
                        "https://203.0.113.10/v1/login/loginTourist",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                loginStatus = 2;
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse = new ApiResponse(response);

                                // A response that ApiResponse marks as failed counts as a request
                                // error.
                                if(apiResponse.failed) {
                                    loginStatus = 2;
                                    return;
                                }

                                int statusCode = apiResponse.statusCode;
                                if(statusCode < 300) {

                                    // A guest success goes through LoginHelper.refreshLogin, not
                                    // loginWithUserInfo, and does not initialise the article
                                    // state.
                                    LoginHelper.refreshLogin(
                                            apiResponse.data,
                                            statusCode,
                                            LoginHelper.STATUS_SUCCESS
                                    );

                                    loginStatus = 1;
                                } else {
                                    loginStatus = 3;
                                    sendCodeMessage = apiResponse.message;
                                }
                            }
                        },
                        params
                );
            } catch (Exception e) {
                loginStatus = 2;
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            requestTouristLogin();
            return (loginStatus == 1);
        }

        @Override
        public void onPostExecute(final Boolean success) {
            touristLoginTask = null;
            showProgress(false);

            if (success) {
                // A guest login goes straight to MainActivity without the session check that
                // registration uses.
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if(loginStatus == 2) {
                ToastUtil.showToast(
                        RegisterActivity.this,
                        getString(R.string.request_exception)
                );
            } else if(loginStatus == 3) {
                ToastUtil.showToast(
                        RegisterActivity.this,
                        sendCodeMessage
                );
            }
        }

        @Override
        public void onCancelled() {
            touristLoginTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the spinner and starts the guest task, unless one is already running. This matters
     * because both the granted callback and the annotated setPermissionsState can reach this
     * method after one grant.
     */
    public void startTouristLogin() {
        if(touristLoginTask != null) {
            return;
        }
        showProgress(true);
        touristLoginTask = new TouristLoginTask();
        touristLoginTask.execute((Void) null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and re-runs methods marked with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, RegisterActivity.this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only request code 0, the guest-login phone-state request, starts a login.
        if(requestCode == 0) {
            startTouristLogin();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // When the user has permanently refused, the system no longer shows its prompt, so the
        // app-settings dialog is offered instead; otherwise a toast explains why the permission is
        // needed.
        if (EasyPermissions.somePermissionPermanentlyDenied(RegisterActivity.this, perms)) {
            new AppSettingsDialog.Builder(RegisterActivity.this).build().show();
        } else {
            ToastUtil.showToast(RegisterActivity.this, "游客登录需要您的授权");
        }
    }

    /**
     * Marked for request code 0, so EasyPermissions calls this again after that permission is
     * granted; the second pass then finds the permission and starts the guest login.
     */
    @AfterPermissionGranted(0)
    public void setPermissionsState() {
        if (EasyPermissions.hasPermissions(RegisterActivity.this, Manifest.permission.READ_PHONE_STATE)) {
            startTouristLogin();
        } else {
            // The rationale text is shown before the system prompt when EasyPermissions decides
            // one is needed. The request code 0 links the answer back to the callbacks above.
            EasyPermissions.requestPermissions(
                    RegisterActivity.this,
                    "游客登录需要您的授权",
                    0,
                    PHONE_PERMISSIONS
            );
        }
    }

}
