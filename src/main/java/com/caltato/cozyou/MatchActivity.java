/*
 * Shows a match summary between the logged-in user and one other account, whose id arrives as the
 * "targetAccid" intent extra. onCreate inflates the layout, sets up the toolbar and binds views,
 * then loadData hands that id and this activity to a MatchManager. When showContent runs,
 * bindMatchInfo copies the manager's fields into the avatars, names, counts, score and latest
 * post. It also wires taps that open the interaction and common lists, a chat or an audio call.
 * targetAccid and targetName are the shared state those actions read, and targetName stays null
 * until bindMatchInfo has run.
 */
package com.caltato.cozyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.donkingliang.labels.LabelsView;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.match.activity.CommonActivity;
import com.caltato.cozyou.match.activity.InteractActivity;
import com.caltato.cozyou.session.SessionHelper;

import app.common.AppUtils;
import app.common.ToastUtil;
import app.net.ArticleFeed;
import app.net.LoginSession;
import app.net.MatchManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.gyf.immersionbar.ImmersionBar;
import module.activity.stack.AppContext;

public class MatchActivity extends AppCompatActivity {

    private static final String TAG = MatchActivity.class.getSimpleName();

    public CozAvatarWithRing myAvatar;
    public CozAvatarWithRing friendAvatar;

    public TextView myName;
    public TextView commonNum;
    public TextView interactNum;
    public TextView matchScore;
    public TextView friendName;

    public ImageView momentImage;
    public TextView momentContent;
    public LabelsView momentLabels;

    private String targetAccid;
    private String targetName;
    public ScrollView scrollView;
    public ProgressBar loadingProgress;

    private ImageView callImage;
    private ImageView messageImage;
    private View errorView;
    private ImageView backButton;

    /**
     * The loader whose public fields bindMatchInfo reads; one instance lives as long as the
     * activity, so a retry from the error view reuses it rather than creating a new one.
     */
    public MatchManager matchLoader = new MatchManager();

    private void initData() {

        Intent intent = getIntent();
        targetAccid = intent.getStringExtra("targetAccid");

        // These three views must be found before loadData runs, because loadData toggles their
        // visibility straight away and would otherwise dereference null fields.
        loadingProgress = (ProgressBar) findViewById(R.id.loading_probar);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        errorView = (View) findViewById(R.id.errorView);

        friendAvatar = (CozAvatarWithRing) findViewById(R.id.friend_image);
        myAvatar = (CozAvatarWithRing) findViewById(R.id.my_image);
        friendName = (TextView) findViewById(R.id.friend_name);
        myName = (TextView) findViewById(R.id.my_name);
        commonNum = (TextView) findViewById(R.id.common_num);
        interactNum = (TextView) findViewById(R.id.interact_num);
        matchScore = (TextView) findViewById(R.id.match_score);

        loadData(targetAccid);

        callImage = (ImageView) findViewById(R.id.call_image);
        messageImage = (ImageView) findViewById(R.id.message_image);
    }

    private void initView() {

        // 朋友圈的内容
        momentImage = (ImageView) findViewById(R.id.moment_image);
        momentContent = (TextView) findViewById(R.id.moment_content);
        momentLabels = (LabelsView) findViewById(R.id.moment_labels);

        // 返回键
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK is set with an empty intent, so a caller that started this screen for
                // a result sees success but gets no extras back.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clearing padding and content insets lets the toolbar's own layout span its full width
        // instead of starting after the default inset.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    private void loadData(String targetAccid) {
        // Each load, including a retry, starts from the loading state: progress shown, content and
        // error both hidden until showContent or showError changes them.
        loadingProgress.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        matchLoader.start(this, targetAccid);

        // The progress bar is hidden as soon as start returns.
        loadingProgress.setVisibility(View.GONE);
    }

    public void startChat() {
        // targetName is only set inside bindMatchInfo, so a tap before data has been bound takes
        // this branch and shows the same network toast as being offline.
        if (targetAccid == null || targetName == null) {
            ToastHelper.showToast(this, R.string.network_is_not_available);
        } else {
            if (NetworkUtil.isNetAvailable(this)) {
                SessionHelper.startP2PSession(this, targetAccid);
            } else {
                ToastHelper.showToast(this, R.string.network_is_not_available);
            }
        }
    }

    public void onClick(View v) {
        // Only the error view is handled; tapping it reloads with the id kept from the intent, and
        // any other view id falls through without effect.
        switch (v.getId()) {
            case R.id.errorView:
                loadData(this.targetAccid);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView and initData, since both look up views by id and
        // would get null otherwise.
        setContentView(R.layout.activity_match);
        setCustomActionBar();
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Glide's clearMemory must run on the main thread, so the call is skipped off it.
        if (Util.isOnMainThread())
            Glide.get(this).clearMemory();
    }

    public void bindMatchInfo(MatchManager loader) {
        friendAvatar.showAvatar(loader.targetAvatarId, loader.targetGender, loader.targetAvatarRing);
        myAvatar.showAvatar(LoginSession.getInstance().getAvatarId(), LoginSession.getInstance().getSex(), LoginSession.getInstance().getAvatarRing());
        friendName.setText(loader.targetName);
        myName.setText(LoginSession.getInstance().getUserName());
        commonNum.setText(String.valueOf(loader.commonNum));
        interactNum.setText(String.valueOf(loader.interactNum));
        // The score is treated as a fraction and truncated, not rounded: 0.876 becomes 87.6,
        // intValue gives 87, and the label reads "87%".
        Double temp_double = loader.matchScore * 100.0;
        int temp_int = temp_double.intValue();
        matchScore.setText(String.valueOf(temp_int) + "%");
        targetName = loader.targetName;

        ArticleFeed.Article article = loader.article;
        // The image is made visible first so that a rebind can show it again after an earlier bind
        // hid it.
        momentImage.setVisibility(View.VISIBLE);
        // Only the first entry of imgList is loaded; if the context is no longer alive the load is
        // skipped and the view keeps whatever it showed before.
        if (article.imgNum > 0 && Util.isOnMainThread()) {
            Context context = momentImage.getContext();
            if (AppUtils.isActivityAlive(context)) {
                Glide.with(context).load(article.imgList.get(0)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false from both callbacks leaves Glide to put the drawable, or
                        // its failure handling from defaultOptions, into momentImage as usual.
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).apply(AppUtils.defaultOptions).into(momentImage);
            }
        } else {
            momentImage.setVisibility(View.GONE);
        }
        // content must be non-null here; an empty string hides the text view rather than showing a
        // blank line.
        if (article.content.length() > 0) {
            momentContent.setText(article.content);
            momentContent.setVisibility(View.VISIBLE);
        } else {
            momentContent.setVisibility(View.GONE);
        }
        if (article.tagNum > 0) {
            momentLabels.setLabels(article.tagList);
        } else {
            momentLabels.setVisibility(View.GONE);
        }

        // The check on interactNum guards all four listeners, so repeated binds do not attach them
        // again. They read the id and name through the static getters at click time, so they still
        // see the latest targetName.
        if (!interactNum.hasOnClickListeners()) {
            interactNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MatchActivity.this, InteractActivity.class);
                    intent.putExtra("targetAccid", getTargetAccid(MatchActivity.this));
                    intent.putExtra("targetName", getTargetName(MatchActivity.this));
                    startActivity(intent);
                }
            });
            commonNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MatchActivity.this, CommonActivity.class);
                    intent.putExtra("targetAccid", getTargetAccid(MatchActivity.this));
                    intent.putExtra("targetName", getTargetName(MatchActivity.this));
                    startActivity(intent);
                }
            });

            callImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAudioCall();
                }
            });

            messageImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startChat();
                }
            });
        }
    }

    /**
     * Static accessors that take the activity explicitly; the anonymous listeners above use them
     * to read the current fields.
     */
    public static String getTargetAccid(MatchActivity activity) {
        return activity.targetAccid;
    }

    public static String getTargetName(MatchActivity activity) {
        return activity.targetName;
    }

    public void showError() {
        // The progress bar is left as it is; only the content and error views swap.
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        //展示接口数据
        bindMatchInfo(matchLoader);
        errorView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    public void setLoading(final boolean loading) {
        // On newer APIs the visibility is set at once, then alpha fades over the platform's short
        // animation time to 1 or 0, and the same visibility is applied again when the fade ends.
        // Older APIs just toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            loadingProgress.animate().setDuration(shortAnimTime).alpha(
                    loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 发起通话
     */
    public void startCall(AVChatType type) {
        // Calls are refused in order: first for system accounts, then while the shared AppContext
        // inCall flag says a call is already running; only then is the outgoing call placed with
        // the enum's int value.
        if (NimUIKit.isSystemId(targetAccid)) {
            ToastHelper.showToast(this,"小C：暂不方便接听，想撩我还是发信息吧~");
            return;
        }

        // 已在通话中时不再发起
        if (AppContext.getInstance().inCall) {
            ToastUtil.show(this,"一音不能二用，先结束当前通话吧");
            return;
        }

        // 走音视频开启流程
        AVChatKit.outgoingCall(this, targetAccid, targetName, type.getValue(), 1);
    }

    /**
     * Uses the same guards as startChat, so a tap before bindMatchInfo has set targetName shows
     * the network toast instead of calling.
     */
    public void startAudioCall() {
        if (targetAccid == null || targetName == null) {
            ToastHelper.showToast(this, R.string.network_is_not_available);
        } else {
            if (NetworkUtil.isNetAvailable(this)) {
                startCall(AVChatType.AUDIO);
            } else {
                ToastHelper.showToast(this, R.string.network_is_not_available);
            }
        }
    }
}
