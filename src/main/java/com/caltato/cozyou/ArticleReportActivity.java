/*
 * Lets the user report or block an article or a user. onCreate sets the layout and then builds a
 * custom action bar with a title and a back button. onClick maps the tapped view's id to one of
 * four endpoint URLs. openReport forwards that URL to ReportActivity, together with the article
 * and user ids this activity was started with.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import app.common.AppUtils;

public class ArticleReportActivity extends AppCompatActivity {

    private ImageView backButton;

    private void setCustomActionBar() {
        // MATCH_PARENT with center gravity lets the custom view fill the action bar's width and
        // height.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        // With a null root the view has no parent or layout params until setCustomView attaches it with the
        // params built above.
        @SuppressLint("InflateParams") View actionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_without_elevation, null);

        TextView title = (TextView) actionbar.findViewById(R.id.title);
        title.setText("举报和屏蔽");

        // 配置自定义标题栏
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(actionbar, layout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Zero elevation removes the action bar's shadow.
        actionBar.setElevation(0);
        // getParent() is only non-null after setCustomView has attached the custom view, so this must stay
        // below that call.
        Toolbar parent = (Toolbar) actionbar.getParent();
        // 去掉Toolbar的边距
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ImmersionBar.with(ArticleReportActivity.this).statusBarDarkFont(true, 0.2f).init();
        // The back button is looked up on the activity, not on the inflated view, so it is only
        // found after setCustomView has put the custom view into the window.
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 按钮点击事件
     *
     * @param view
     */
    public void onClick(View view) {
        // A click is dropped when AppUtils.isFastClick() is true, so quick repeated taps don't
        // open several report screens.
        if (AppUtils.isFastClick()) return;
        int id = view.getId();
        // Ids other than these four reach default and do nothing.
        switch (id) {
            case R.id.report_article: // 举报文章
                openReport("https://203.0.113.10/v1/cms/report/article");
                break;
            case R.id.report_user: // 举报用户
                openReport("https://203.0.113.10/v1/cms/report/user");
                break;
            case R.id.filter_user: // 屏蔽用户
                openReport("https://203.0.113.10/v1/cms/filter/user");
                break;
            case R.id.filter_article: // 屏蔽文章
                openReport("https://203.0.113.10/v1/cms/filter/article");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_report);
        setCustomActionBar();
    }

    public void openReport(String url) {
        // The "default" values survive only when getIntent() returns null. When an intent lacks
        // these extras, getStringExtra returns null and that null is what gets forwarded.
        String articleId = "default";
        String userId = "default";
        Intent intent = getIntent();
        if (intent != null) {
            articleId = intent.getStringExtra("REPORTARTICLEID");
            userId = intent.getStringExtra("USERID");
        }
        // The variable is reused for the outgoing intent after the incoming extras have been read.
        intent = new Intent(this, ReportActivity.class);
        intent.putExtra("REPORTARTICLEID", articleId);
        intent.putExtra("USERID", userId);
        intent.putExtra("REPORTURL", url);
        startActivity(intent);
    }
}
