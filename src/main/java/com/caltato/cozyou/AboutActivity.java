/*
 * Shows the app's about screen in a WebView and a tappable line that opens the user agreement or
 * the privacy policy. onCreate sets the layout and looks up the web frame before initView, because
 * initView adds a WebView it creates in code to that frame. initView then sets up the toolbar,
 * loads the page and builds the two-link policy text. Each link starts AgreementsActivity with a
 * POLICY_TYPE extra. onDestroy detaches and destroys the WebView that initView created.
 */
package com.caltato.cozyou;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.common.HttpRequests;

import com.gyf.immersionbar.ImmersionBar;

public class AboutActivity extends AppCompatActivity {

    private ImageView backButton;
    private FrameLayout webContainer;
    private WebView webView;

    private Bundle extras;
    private TextView agreementsText;

    private void initView() {
        setCustomActionBar();
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);

        // Every navigation is loaded back into the same WebView and reported as handled, so tapped
        // links stay on this screen instead of going to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //使用WebView加载显示url
                view.loadUrl(url);
                //返回true
                return true;
            }
        });

        // 屏蔽长按
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press
                // handling, such as text selection, never starts.
                return true;
            }
        });

        // The container field must already be set by onCreate, or this call has nothing to add the
        // view to.
        webContainer.addView(webView);
        webView.loadUrl(HttpRequests.url("http://203.0.113.10:8000/aboutus.html"));
        agreementsText = findViewById(R.id.agreements_text);
        agreementsText.setText(createPolicyLinkText("用户协议 | 隐私政策"));
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; without it
        // the links are drawn but do nothing.
        agreementsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each label is found with indexOf, and the same range gets an underline, a click handler and
     * a color. For "用户协议 | 隐私政策" the first range is 0 to 4 and the second is 7 to 11. The text
     * must contain both labels, because a missing label gives begin -1, which setSpan rejects with
     * an exception.
     */
    private SpannableString createPolicyLinkText(String text) {
        SpannableString spanSendFriend = new SpannableString(text);

        int begin = text.indexOf("用户协议");
        int end = begin + "用户协议".length();

        spanSendFriend.setSpan(new UnderlineSpan(), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 注意这里是SPAN_EXCLUSIVE_EXCLUSIVE

        spanSendFriend.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AboutActivity.this, AgreementsActivity.class);
                intent.putExtra("POLICY_TYPE","AGREEMENTS");
                startActivity(intent);
            }
        }, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The eight-digit hex is read as alpha, red, green and blue, with alpha ff, so the color
        // is fully opaque.
        spanSendFriend.setSpan(new ForegroundColorSpan(Color.parseColor("#fffab148")), begin, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // begin and end are reused here for the second label. Only the POLICY_TYPE extra differs
        // between the two click handlers.
        begin = text.indexOf("隐私政策");
        end = begin + "隐私政策".length();

        spanSendFriend.setSpan(new UnderlineSpan(), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 注意这里是SPAN_EXCLUSIVE_EXCLUSIVE

        spanSendFriend.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AboutActivity.this, AgreementsActivity.class);
                intent.putExtra("POLICY_TYPE","PRIVACY");
                startActivity(intent);
            }
        }, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSendFriend.setSpan(new ForegroundColorSpan(Color.parseColor("#fffab148")), begin, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanSendFriend;
    }

    /**
     * The toolbar from the layout gets zero padding and zero content insets, so the custom title
     * and back view reach its edges.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // Dark status-bar icons are requested only on versions above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(AboutActivity.this).statusBarDarkFont(true, 0.2f).init();
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("关于Cozyou");
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                // Back returns RESULT_OK with an empty intent to the caller before closing.
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        webContainer = findViewById(R.id.web_frame);

        initView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Empty content is loaded and the history cleared before the view is detached. The
            // view must be removed from its parent before destroy() is called. The field is then
            // nulled, so a second pass skips this block.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.setTag(null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
