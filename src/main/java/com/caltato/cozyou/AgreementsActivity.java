/*
 * Shows one of two remote HTML pages in a WebView, picked by the "POLICY_TYPE" string extra, under
 * a custom action bar titled to match the page. onCreate must parse the intent before initView,
 * because setCustomActionBar reads mTitle and initView loads mUrl. It must also look up the
 * container first, since initView adds the WebView to it. onDestroy clears, detaches and destroys
 * the WebView. The back image ends the activity with RESULT_OK.
 */
package com.caltato.cozyou;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.common.HttpRequests;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;

public class AgreementsActivity extends AppCompatActivity {
    private Bundle bundle;
    private ImageView mBackImage;
    private FrameLayout webContainer;
    private String mUrl;
    private String mTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        onParseIntent();
        webContainer = (FrameLayout) findViewById(R.id.web_frame);
        initView();


    }

    private void onParseIntent () {
        Intent intent = getIntent();
        String type = intent.getStringExtra("POLICY_TYPE");
        // Only the exact value "AGREEMENTS" picks the first page; a missing extra (null) or any
        // other value falls to the second. The null check runs first so equals is never called on
        // null.
        if (type != null && type.equals("AGREEMENTS")) {
            mUrl = HttpRequests.url("http://203.0.113.10:8000/agreements.html");
            mTitle = "用户协议";
        } else {
            mUrl = HttpRequests.url("http://203.0.113.10:8000/privacy.html");
            mTitle = "隐私策略";
        }
    }

    private void initView() {
        setCustomActionBar();

        webView = new WebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // Every link navigation is loaded in this same WebView instead of leaving it; returning
        // true tells the WebView the client handled the URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("webview", "url: " + url);
                view.loadUrl(url);
                return true;
            }
        });

        // 禁止长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press keeps the WebView's own long-press handling from
                // running.
                return true;
            }
        });

        webContainer.addView(webView);
        webView.loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading empty content first stops the current page before the view is detached from
            // its parent and destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.setTag(null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            // Clearing the field makes any later pass through onDestroy skip the teardown.
            webView = null;
        }
        super.onDestroy();
    }

    private void setCustomActionBar() {
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.actionbar_without_elevation, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(mTitle);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(mCustomView, lp);
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        // The cast assumes the custom view is hosted directly in a Toolbar; zeroing its padding
        // and content insets lets the custom view span the full bar width.
        Toolbar parent =(Toolbar) mCustomView.getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();

        mBackImage = (ImageView) findViewById(R.id.left);
        // The back button returns RESULT_OK with an empty Intent to the caller and closes the
        // page.
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
