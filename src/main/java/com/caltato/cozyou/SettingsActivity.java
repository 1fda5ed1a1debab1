/*
 * Shows the settings screen: a custom action bar with a back arrow, and a set of rows whose
 * clicks, wired from the layout to onClick, open other screens, log out, or start account
 * deletion. Account deletion goes through a confirmation dialog. unregister then posts the request
 * and loops until the request callback writes an outcome into the shared unregisterResult field.
 * Only a success logs the user out and opens the login screen. The back arrow finishes with
 * RESULT_OK and an empty intent.
 */
package com.caltato.cozyou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import app.net.ApiResponse;
import com.caltato.cozyou.model.LogoutHelper;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    // 调用后台注销接口结果
    private volatile int unregisterResult = 0;
    /* button */
    private ImageView mBackImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setCustomActionBar();
    }

    /**
     *  加载自定义ActionBar
     */
    private void setCustomActionBar() {
        // Match-parent width and height, centered, so the custom view spans the whole bar; the
        // title text is set in code after inflating.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View actionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_without_elevation, null);
        TextView title = (TextView) actionbar.findViewById(R.id.title);
        title.setText("设置");
        ActionBar supportActionBar = getSupportActionBar();
        // Only the custom view is shown: the default title is turned off so it does not draw
        // beside the custom title, and elevation 0 removes the shadow under the bar.
        supportActionBar.setCustomView(actionbar, layoutParams);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setElevation(0);
        // The cast shows the custom view's parent is the Toolbar hosting the bar; clearing its
        // padding and content insets lets the custom view reach both edges instead of being
        // indented at the start.
        Toolbar parent =(Toolbar) actionbar.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        // Dark status bar icons; 0.2f is the status bar alpha argument ImmersionBar takes
        // alongside that flag.
        ImmersionBar.with(this).statusBarDarkFont(true,0.2f).init();
        // Looked up through the activity after the custom view has been attached to the bar.
        mBackImage = (ImageView) findViewById(R.id.left);
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // A caller started for a result sees RESULT_OK with no extras, however this screen
                // was left.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    /**
     * Responds to button clicks from the xml.
     *
     * @param v The View button is Button.
     */
    public void onClick(View v) {
        // Public with a View parameter so the layout's onClick attributes can call it. A click
        // that AppUtils.isFastClick reports as too soon is ignored, so a double tap does not start
        // two activities.
        if(AppUtils.isFastClick()) {
            return;
        }
        Intent intent;
        // Each case matches the clicked row's id; an id not listed here falls through and does
        // nothing.
        switch(v.getId()) {
            case R.id.avatar:
                intent = new Intent(this, SetAvatarActivity.class);
                startActivity(intent);
                break;
            case R.id.profile:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.match_setting:
                intent = new Intent(this, MatchSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.suggestion:
                intent = new Intent(this, SuggestionActivity.class);
                startActivity(intent);
                break;
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.exit:
                // Clears the login state through LogoutHelper before opening the login screen;
                // this activity is not finished here.
                LogoutHelper.logout();
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.unregister:
                // Deletion needs confirmation: the negative button only closes the dialog, and the
                // positive one calls unregister.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("注销");
                builder.setMessage("愿你在Cozyou度过了一段美好的时光。" +
                        "如有任何不顺心的事可以向小C倾诉一下。" +
                        "山高水长，衷心祝愿你万事胜意。\n" +
                        "点击确定即可注销");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // unregister returns only after the request callback has set an outcome,
                        // so this handler waits for the server. Logout and the login screen follow
                        // only on success.
                        if (unregister()) {
                            LogoutHelper.logout();
                            Intent tmpIntent = new Intent(SettingsActivity.this, LoginActivity.class);
                            startActivity(tmpIntent);
                        }
                        return;
                    }
                });
                builder.create().show();
        }
    }


    /**
     * 注销账号
     */
    private boolean unregister() {
        try {
            // The request body is an empty JSON object; no account identifier is put into it here.
            JSONObject data = new JSONObject();

            // Reset to 0 (no answer) before sending. The callback writes 1 for success or 2 for
            // any failure. The field is volatile, so the polling loop below sees that write.
            unregisterResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/unreg", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    unregisterResult = 2;
                    ToastUtil.show(SettingsActivity.this, SettingsActivity.this.getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse httpResult = new ApiResponse(response);
                    // A response that ApiResponse marks as failed counts as a failure with the
                    // generic request error toast, before the status code is examined.
                    if (httpResult.failed) {
                        unregisterResult = 2;
                        ToastUtil.show(SettingsActivity.this, SettingsActivity.this.getString(R.string.request_exception));
                        return;
                    }
                    // A status below 300 is success, e.g. 200 stores 1. A status of 300 or above,
                    // e.g. 403, stores 2 and shows the server's message.
                    if (httpResult.statusCode < 300) {
                        unregisterResult = 1;
                        ToastUtil.show(SettingsActivity.this, SettingsActivity.this.getString(R.string.unregister_success));
                    } else {
                        unregisterResult = 2;
                        ToastUtil.show(SettingsActivity.this, httpResult.message);
                    }
                }
            }, null, data);

            // Polls every 10 ms until the callback moves the field off 0; there is no timeout.
            Thread.sleep(10L);
            while (unregisterResult == 0) {// 等待结果，直到返回结果为成功和失败
                Thread.sleep(10L);
            }
            // Maps the stored outcome to the return value: 1 gives true, 2 gives false.
            if (unregisterResult == 1) return true;
            return false;
        } catch (Exception e) {
            // Any exception, including an interrupt during the sleeps, is printed and ends in
            // false below.
            e.printStackTrace();
        }
        return false;
    }
}
