/*
 * Shows whether the app may post notifications as a switch and sends the user to system settings
 * to change it. The switch only mirrors NotificationManagerCompat's answer. initSwitch runs in
 * onCreate and again in onResume, so when the user returns from settings the switch shows the new
 * state and its listener is replaced.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.gyf.immersionbar.ImmersionBar;

public class NotificationSettingActivity extends AppCompatActivity {
    public SwitchCompat switchMsg;
    public Boolean checkNotificationEnable;

    private void initSwitch() {
        switchMsg = (SwitchCompat) findViewById(R.id.msg_switch);
        // Rechecked on every call, so the switch state comes from the system, not from the
        // switch's own toggling.
        checkNotificationEnable=NotificationManagerCompat.from(NotificationSettingActivity.this).areNotificationsEnabled();//判断是否开启通知权限
       if(checkNotificationEnable) {
           switchMsg.setChecked(true);
       }
       else {
           switchMsg.setChecked(false);
       }
        // A click doesn't change the permission; it opens the app's notification settings, and
        // onResume later resets the switch to what the system reports.
        switchMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                        // 跳转到App通知设置页面
                        Intent intent = new Intent();
                        // The first two extras use platform key names and the last two carry the
                        // same package and uid under plain keys; the channel extra is given the
                        // app uid.
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);

                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);

                        startActivity(intent);


                } catch (Exception e) {
                    // If no activity handles that action, startActivity throws, and the app's
                    // details settings page opens instead, addressed by a package: URI.
                    e.printStackTrace();
                    // 出现异常则跳转到app设置界面
                    Intent intent = new Intent();

                    //下面这种方案是直接跳转到当前应用的设置界面。
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setPadding(0, 0, 0, 0);//removes the start padding
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);

        // Dark status bar text is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar immersionBar=ImmersionBar.with(this);

            immersionBar.statusBarDarkFont(true,0.2f).init();

        }

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(R.string.notification_reminder);


        // Returns RESULT_OK with an empty intent and closes.
        ImageView leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_setting);
        setCustomActionBar();
        initSwitch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the switch after the user comes back from the settings screen.
        initSwitch();
    }
}
