/*
 * Runs a password reset screen where the user enters a phone number, a verification code and a new
 * password. Tapping the code label sends the encrypted phone to the resend-code endpoint, then
 * waits on the shared resultCode field before showing a toast and starting a countdown. The reset
 * button is enabled only once all three fields hold text. It validates the form and starts
 * ResetPasswordTask, which posts the encrypted phone and password with the code. A successful
 * reset logs the user in from the response and routes to MainActivity or SettagActivity by the
 * stored session state.
 */
package com.caltato.cozyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import app.common.AppUtils;
import app.common.CodeCountdownTimer;
import app.common.CryptoUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.articlestate.ArticleStateManager;
import app.net.ApiResponse;
import app.net.LoginHelper;
import app.net.LoginSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ResetActivity extends AppCompatActivity {

  private TextView codeTextView;

  private EditText vericodeInput;

  private AutoCompleteTextView phoneInput;
  private EditText passwordInput;

  private View progressView;
  private View scrollView;

  private Button signUpButton;

  private ImageView leftButton;

  /**
   * Non-null while a reset request is running; attemptReset returns early in that state, and
   * onPostExecute or onCancelled set it back to null so the form can be submitted again.
   */
  private ResetPasswordTask resetTask = null;

  // Result of request verification code
  private volatile int resultCode;

  // Error message of request verification code
  private String errorMessage;

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset);
    // Set up the reset form.
    phoneInput = (AutoCompleteTextView) findViewById(R.id.register_phone);

    vericodeInput = (EditText) findViewById(R.id.vericode);

    // Runs after setContentView because it looks up the toolbar in the inflated layout.
    setCustomActionBar();

    passwordInput = (EditText) findViewById(R.id.register_password);

    signUpButton = (Button) findViewById(R.id.sign_up_button);
    // Starts disabled; SignUpTextWatcher enables it once phone, password and code all hold text.
    signUpButton.setEnabled(false);
    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptReset();
      }
    });

    scrollView = (View) findViewById(R.id.register_scroll);
    progressView = (View) findViewById(R.id.register_progress);

    codeTextView = (TextView) findViewById(R.id.getcode);

    codeTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Marks the request as pending; requestVericode or its HTTP callback replaces the 0 with 1
        // (sent), 2 (request failed) or 3 (rejected or invalid phone).
        resultCode = 0;
        requestVericode();
        // Polls every 10 ms on the thread handling the click until the callback thread writes a
        // non-zero code; resultCode is volatile so that write is seen here. An interrupted sleep
        // ends the wait with code 2.
        while (resultCode == 0) {
          try {
            Thread.sleep(10);
          } catch (Exception e) {
            resultCode = 2;
          }
        }

        if (resultCode == 1) {
          // 30000 ms in total with 1000 ms steps, created only after the server accepted the
          // request.
          CodeCountdownTimer timer = new CodeCountdownTimer(codeTextView, 30000, 1000);
          timer.start();
          ToastUtil.show(ResetActivity.this, getString(R.string.sendcode_success));
        } else if (resultCode == 2) {
          ToastUtil.show(ResetActivity.this, getString(R.string.request_exception));
        } else if (resultCode == 3) {
          // Code 3 from the server carries its message in errorMessage; the local phone check sets
          // code 3 after showing its own toast, so a null message shows nothing more here.
          if (errorMessage != null) {
            ToastUtil.show(ResetActivity.this, errorMessage);
          }
        }
      }
    });

    SignUpTextWatcher watcher = new SignUpTextWatcher();
    phoneInput.addTextChangedListener(watcher);
    passwordInput.addTextChangedListener(watcher);
    vericodeInput.addTextChangedListener(watcher);

    scrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Touching the form moves focus to the welcome text and hides the keyboard; returning
        // false lets the scroll view still handle the touch.
        TextView textView = (TextView) findViewById(R.id.welcome_text);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
        hideKeyboard();
        return false;
      }
    });

    leftButton = (ImageView) findViewById(R.id.left);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent to the caller before closing.
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
  }

  /**
   * Attempts to reset the password of the account specified by the form.
   * If there are form errors (invalid phone, missing fields, etc.), the
   * errors are presented and no actual reset attempt is made.
   */
  private void attemptReset() {
    // Ignores taps while a reset is still running.
    if (resetTask != null) {
      return;
    }
    // Reset errors.
    phoneInput.setError(null);
    passwordInput.setError(null);
    vericodeInput.setError(null);

    // Store values at the time of the reset attempt.
    String phone = phoneInput.getText().toString();
    String password = passwordInput.getText().toString();
    String vericode = vericodeInput.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password, if the user entered one.
    if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
      Toast toast = Toast.makeText(ResetActivity.this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      focusView = passwordInput;
      cancel = true;
    }

    // Check for a valid vericode
    if (!TextUtils.isEmpty(vericode) && !isVericodeValid(vericode)) {
      Toast toast = Toast.makeText(ResetActivity.this, getString(R.string.error_invalid_vericode), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      focusView = vericodeInput;
      cancel = true;
    }

    // Check for a valid phone address.
    if (TextUtils.isEmpty(phone)) {
      Toast toast = Toast.makeText(ResetActivity.this, getString(R.string.error_field_required), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      focusView = phoneInput;
      cancel = true;
    } else if (!AppUtils.isPhoneNumber(phone)) {
      Toast toast = Toast.makeText(ResetActivity.this, getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      focusView = phoneInput;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt reset and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user reset attempt.
      showProgress(true);
      // resetTask is set before execute, so a second tap during the request is stopped by the
      // guard at the top.
      resetTask = new ResetPasswordTask(phone, password, vericode);
      resetTask.execute((Void) null);
    }
  }

  private void hideKeyboard() {
    InputMethodManager inputMethodManager =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Acts only when an input method is active; passwordInput's window token identifies the window
    // whose keyboard is hidden.
    if (inputMethodManager.isActive() && passwordInput != null) {
      inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private boolean isPasswordValid(String password) {
    // Requires at least 6 characters: "abcde" fails, "abcdef" passes.
    return password.length() > 5;
  }

  private boolean isVericodeValid(String vericode) {
    // A code must be exactly 6 characters long; no digit check is made.
    return vericode.length() == 6;
  }

  public class SignUpTextWatcher implements TextWatcher {

    public SignUpTextWatcher() {
      super();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The non-short-circuit & evaluates all three lengths; the result is true only when none of
      // the fields is empty, so phone and code filled with an empty password keeps the button
      // disabled.
      boolean canCommit = true & (phoneInput.getText().length() > 0) &
              (passwordInput.getText().length() > 0) & (vericodeInput.getText().length() > 0);

      if (canCommit) {
        signUpButton.setEnabled(true);
      } else {
        signUpButton.setEnabled(false);
      }

    }

    public void afterTextChanged(Editable s) {

    }
  }

  /**
   * Request verification code.
   */
  private void requestVericode() {

    // Sets resultCode here only for an invalid phone (3) or a thrown exception (2); otherwise the
    // value arrives later from the HTTP callback thread, which the click handler waits for.
    try {
      String phone = phoneInput.getText().toString();
      if (!AppUtils.isPhoneNumber(phone)) {
        Toast toast = Toast.makeText(ResetActivity.this, getString(R.string.error_invalid_phone),
            Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        resultCode = 3;
        return;
      }

      // The plain number is checked first; only the encrypted form is sent.
      String ecphone = CryptoUtils.encrypt(ResetActivity.this, phone);
      Map<String, String> mapData = new HashMap<String, String>();

      mapData.put("phone", ecphone);

      String url = "https://203.0.113.10/v1/login/resendcode";

      HttpRequests.requestAsync(url, new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          resultCode = 2;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          ApiResponse resp = new ApiResponse(response);
          if (resp.failed) {
            resultCode = 2;
            return;
          }

          // Any status below 300 counts as sent; a higher status stores the server message for the
          // click handler to show.
          if (resp.statusCode < 300) {
            resultCode = 1;

          } else {
            resultCode = 3;
            errorMessage = resp.message;
          }
        }
      }, mapData);

    } catch (Exception e) {
      resultCode = 2;
    }

  }

  /**
   * Navigate After login，
   * If the user's data is already loaded then navigate to MainActivity
   * else navigate to SettagActivity
   */
  private void navigateOnLogin() {
    // If already sign in, then navigate to MainActivity
    LoginSession session = LoginSession.getInstance();
    // Reads the session from stored preferences before checking it. When the user is not logged
    // in, neither branch runs and the reset screen stays open.
    session.loadFromPrefs();
    if (session.isLoggedIn() && session.isDataLoaded()) {
      hideKeyboard();
      // finish comes before startActivity, so Back from the next screen does not return here.
      finish();
      Intent mainIntent = new Intent(ResetActivity.this, MainActivity.class);
      startActivity(mainIntent);
    } else if (session.isLoggedIn() && !session.isDataLoaded()) {
      hideKeyboard();
      finish();
      Intent intent = new Intent(ResetActivity.this, SettagActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Shows the progress UI and hides the login form.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    // for very easy animations. If available, use these APIs to fade-in
    // the progress spinner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // Visibility is set at once and again in onAnimationEnd, so the final state holds after the
      // fade.
      scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
      scrollView.animate().setDuration(shortAnimTime).alpha(
          show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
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
      scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  public interface ContactQuery {
    /**
     * DATA_INDEX and IS_PRIMARY_INDEX are the positions of the two columns in PROJECTION.
     */
    String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
    };
    int DATA_INDEX = 0;
    int IS_PRIMARY_INDEX = 1;
  }

  /**
   * Holds the form values captured at submit time. Its own resultCode field hides the activity's
   * one, while errorMessage is the activity's field, shared with the code request.
   */
  public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

    private final String phone;
    private final String password;
    private final String vericode;

    // Result of request
    private int resultCode;

    public ResetPasswordTask(String phone, String password, String vericode) {
      this.phone = phone;
      this.password = password;
      this.vericode = vericode;
      // 0 means no result yet; the callbacks use 1 for success, 2 for failure and 3 for a rejected
      // request.
      this.resultCode = 0;
    }

    private void resetPassword(String phone, String password, String vericode) {
      try {

        Map<String, String> mapData = new HashMap<String, String>();

        mapData.put("phone", phone);
        mapData.put("password", password);
        mapData.put("vericode", vericode);

        String url = "https://203.0.113.10/v1/login/resetpwd";

        // The callback writes this task's resultCode and, on rejection, the activity's
        // errorMessage.
        HttpRequests.submitAsync(url, new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            resultCode = 2;
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            ApiResponse resp = new ApiResponse(response);
            if (resp.failed) {
              resultCode = 2;
              return;
            }

            if (resp.statusCode < 300) {
              // On success the response data logs the user in, then article state is initialised
              // for this activity before the code is set to 1.
              LoginHelper.loginWithUserInfo(resp.data, resp.statusCode, LoginHelper.STATUS_FAILED);
              ArticleStateManager.getInstance().init(ResetActivity.this);
              resultCode = 1;
            } else {
              resultCode = 3;
              errorMessage = resp.message;
            }
          }
        }, mapData);

      } catch (Exception e) {
        resultCode = 2;
      }
    }


    @Override
    public Boolean doInBackground(Void... params) {
      // Phone and password are encrypted here, off the UI thread; the verification code is sent as
      // entered.
      String ecphone = CryptoUtils.encrypt(ResetActivity.this, phone);
      String ecpassword = CryptoUtils.encrypt(ResetActivity.this, password);

      resetPassword(ecphone, ecpassword, vericode);

      // Success is reported only for code 1; codes 0, 2 and 3 all lead to the failure branch of
      // onPostExecute.
      return resultCode == 1;

    }

    @Override
    public void onPostExecute(final Boolean success) {
      // Runs on the UI thread; clearing resetTask first allows a new submission, and the form
      // reappears before any toast or navigation.
      resetTask = null;
      showProgress(false);

      if (success) {
        navigateOnLogin();
      } else {
        // Code 0 matches neither branch, so no toast is shown.
        if (resultCode == 2) {
          ToastUtil.show(ResetActivity.this, getString(R.string.request_exception));
        } else if (resultCode == 3) {
          ToastUtil.show(ResetActivity.this, errorMessage);
        }
      }
    }

    @Override
    public void onCancelled() {
      // Same cleanup as onPostExecute, so a cancelled task still unlocks the form.
      resetTask = null;
      showProgress(false);
    }
  }

  private void setCustomActionBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
    toolbar.setContentInsetsAbsolute(0, 0);
    setSupportActionBar(toolbar);
    // The dark status bar font via ImmersionBar is applied only above API 19.
    if (Build.VERSION.SDK_INT > 19) {
      ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
    }
  }
}
