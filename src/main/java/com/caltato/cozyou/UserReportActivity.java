/*
 * Shows a screen with two choices about another user: reporting them or blacklisting them. Both
 * choices go through openReport with a different endpoint. openReport forwards the USERID and
 * USERACCID extras this screen received, plus that endpoint as REPORTURL, to ReportActivity. The
 * action bar is a custom titled bar with no shadow or insets, and its back arrow finishes with
 * RESULT_OK.
 */
package com.caltato.cozyou;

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
import app.common.AppUtils;

public class UserReportActivity extends AppCompatActivity {
    /* button */
    private ImageView mBackImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_report);
        setCustomActionBar();
    }

    /**
     *  加载自定义ActionBar
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View actionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_without_elevation, null);
        TextView title = (TextView) actionbar.findViewById(R.id.title);
        title.setText("举报和黑名单");
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(actionbar, layoutParams);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setElevation(0);
        // The custom view's parent Toolbar has its padding and content insets cleared so the
        // custom view spans the full width.
        Toolbar parent =(Toolbar) actionbar.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        ImmersionBar.with(this).statusBarDarkFont(true,0.2f).init();
        mBackImage = (ImageView) findViewById(R.id.left);
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                // Finishing with an empty RESULT_OK intent tells a caller waiting for a result
                // only that the screen closed.
                finish();
            }
        });
    }

    public void onClick(View v) {
        // Public with a View parameter so layout onClick attributes can reach it; clicks that
        // AppUtils.isFastClick flags as too quick are dropped.
        if(AppUtils.isFastClick()) {
            return;
        }
        switch(v.getId()) {
            case R.id.report_user:
                // The two rows differ only in the endpoint URL, which ReportActivity receives as
                // REPORTURL.
                openReport("https://203.0.113.10/v1/cms/report/user");
                break;
            case R.id.forbid_user:
                openReport("https://203.0.113.10/v1/cms/blacklist/user");
                break;
        }
    }

    /**
     * Open the report window.
     */
    public void openReport(String urlStr) {
        Intent intent = getIntent();
        // "default" is used only when getIntent returns null. If the intent lacks an extra,
        // getStringExtra returns null and that null is forwarded.
        String userId = "default", userAccid = "default";
        if (intent != null) {
            userId = intent.getStringExtra("USERID");
            userAccid = intent.getStringExtra("USERACCID");
        }
        // This screen is not finished, so going back from ReportActivity returns here.
        Intent intent2 = new Intent(this, ReportActivity.class);
        intent2.putExtra("USERID", userId);
        intent2.putExtra("USERACCID", userAccid);
        intent2.putExtra("REPORTURL", urlStr);
        startActivity(intent2);
    }


}
