/*
 * Login screen for phone and password: it checks the fields, runs LoginTask in the background, and
 * then either opens the next screen or shows why login failed. LoginTask posts the encrypted
 * credentials with HttpRequests.postFormSync, so its callback has finished and set status before
 * doInBackground returns. onPostExecute then reads that status on the main thread. The loginTask
 * field is set when a login starts and cleared when it ends, which allows only one login at a
 * time.
 */
package com.caltato.cozyou;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltato.cozyou.model.LogoutHelper;
import com.gyf.immersionbar.ImmersionBar;

import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.CryptoUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginHelper;
import app.net.LoginSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 手机号 + 密码登录。也是 HTTP 401 (extra TOKENVALID = "401") 与退出登录后的去处。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phoneInput;
    private EditText passwordInput;
    private View progressView;
    private View formView;

    /**
     * Non-null exactly while a login is running; attemptLogin uses it to ignore further taps.
     */
    private LoginTask loginTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // The immersive status bar with dark text is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }

        phoneInput = findViewById(R.id.login_phone);
        passwordInput = findViewById(R.id.login_password);
        progressView = findViewById(R.id.login_progress);
        formView = findViewById(R.id.login_form);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView forgetText = findViewById(R.id.forget_password);
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ResetActivity.class));
            }
        });

        // 登录已失效(HTTP 401)：清掉本地的登录状态，重新登录
        if ("401".equals(getIntent().getStringExtra("TOKENVALID"))) {
            LogoutHelper.logout();
            ToastUtil.show(this, "登录已失效，请重新登录");
        }
    }

    private void attemptLogin() {
        // A second tap while a request is out is dropped instead of starting a second task.
        if (loginTask != null) {
            return;
        }
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Checks run in order and stop at the first failure, which shows a toast and focuses its
        // field. For example, a valid phone with a five-character password reaches the third
        // branch.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(this, getString(R.string.error_field_required));
            phoneInput.requestFocus();
        } else if (!AppUtils.isPhoneNumber(phone)) {
            ToastUtil.show(this, getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
        } else if (password.length() < 6) {
            ToastUtil.show(this, getString(R.string.error_invalid_password));
            passwordInput.requestFocus();
        } else {
            // The form stays hidden behind the progress view until onPostExecute or onCancelled
            // restores it.
            showProgress(true);
            loginTask = new LoginTask(phone, password);
            loginTask.execute((Void) null);
        }
    }

    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void navigateOnLogin() {
        LoginSession session = LoginSession.getInstance();
        // The checks below use the state just loaded from preferences. When the session is not
        // logged in, neither branch runs and the screen stays as it is.
        session.loadFromPrefs();
        if (session.isLoggedIn() && session.isDataLoaded()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else if (session.isLoggedIn()) {
            finish();
            startActivity(new Intent(this, SettagActivity.class));
        }
    }

    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String phone;
        private final String password;
        // 0 pending, 1 success, 2 request error, 3 rejected by server
        private int status;
        private String message;

        public LoginTask(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Map<String, String> body = new HashMap<>();
            body.put("phone", CryptoUtils.encrypt(LoginActivity.this, phone));
            body.put("password", CryptoUtils.encrypt(LoginActivity.this, password));

            // The synchronous variant is needed because status is read on the very next statement,
            // which an asynchronous call could reach before any callback had run.
            HttpRequests.postFormSync("https://203.0.113.10/v1/login/login", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    status = 2;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        status = 2;
                        return;
                    }
                    // Any status below 300 counts as success; 300 and above is a rejection, and
                    // the server's message is kept for the toast.
                    if (resp.statusCode < 300) {
                        LoginHelper.loginWithUserInfo(resp.data, resp.statusCode, LoginHelper.STATUS_FAILED);
                        ArticleStateManager.getInstance().init(LoginActivity.this);
                        status = 1;
                    } else {
                        status = 3;
                        message = resp.message;
                    }
                }
            }, body);
            // Only status 1 is success; statuses 2 and 3 are told apart again in onPostExecute.
            return status == 1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Cleared before anything else so that a new attempt is accepted as soon as this
            // result is handled.
            loginTask = null;
            showProgress(false);
            // A false result with status still 0 shows no message.
            if (success) {
                navigateOnLogin();
            } else if (status == 2) {
                ToastUtil.show(LoginActivity.this, getString(R.string.request_exception));
            } else if (status == 3) {
                ToastUtil.show(LoginActivity.this, message);
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task also clears the field and restores the form, so the user can try
            // again.
            loginTask = null;
            showProgress(false);
        }
    }
}
