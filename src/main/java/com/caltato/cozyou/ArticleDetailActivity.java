/*
 * Shows one article with its comment thread, like, collect, comment and share actions, and an
 * optional banner ad. The article comes serialized in the launching intent or, when the intent
 * carries a data URI, is fetched by its id query parameter; onCreate then loads the first comment
 * page, finds the views and binds the article. Each server call posts through HttpRequests and
 * polls a volatile status field every 10 ms until the OkHttp callback writes 1 (success) or 2
 * (failure), so it returns a plain boolean. Comments live in one CommentStore list that the
 * adapter shows. Back and the left button return the updated article and its list position.
 */
package com.caltato.cozyou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.donkingliang.labels.LabelsView;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;

import app.feed.DisplayUtils;
import app.adapters.CommentAdapter;
import app.config2.AdSdkInitializer;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed.Article;
import app.net.CommentStore;
import app.net.LoginSession;
import app.articlestate.ArticleStateManager;
import app.common.AdConfig;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ScreenUtils;
import app.common.ToastUtil;
import app.dislike.DislikeDialog;
import app.core.common.base.LoadingDialog;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleDetailActivity extends AppCompatActivity {
    private static final String TAG = ArticleDetailActivity.class.getSimpleName();
    public static final int RESULT_UPDATED = 1;

    // 底边栏
    private ImageView commentImage, likeImage, collectImage;
    private TextView commentNum, likeNum, collectNum;
    // 帖子内容
    private ImageView headerImage;
    private ImageView detailImage;
    private LabelsView labelsView;
    private TextView detailContent;
    // 评论区
    private PulmListView commentList;
    private View contentHeader, listFooter;
    // 评论发布
    private Button sendButton;
    private EditText commentEdit;

    /**
     * Start from the ArticleStateManager id sets in initView and flip in onClick only after the
     * matching server call succeeds, so they track the server state rather than the tap.
     */
    public boolean liked, collected;
    /**
     * Set by the reload hint's click handler just before reloadImage runs; reloadImage itself
     * loads only imageUrl.
     */
    public int imageMode;
    /**
     * List position handed in by the launching screen, or -1 when the extra is absent or the
     * article came from a data URI; it is sent back unchanged with the result so the caller can
     * find the entry to update.
     */
    private int position = -1;
    private int replyTarget;
    public String imageUrl;
    private LoadingDialog loadingHelper;
    private TextView reloadHint;
    private ProgressBar loadingBar;
    private boolean pendingFlag;
    private boolean isFromRead;
    private TextView titleText;
    private RelativeLayout postAuthorInfo;
    private TextView readTitle, readAuthorName;

    private CozAvatarWithRing authorAvatar;
    private ImageView vipIcon;
    private TextView authorName;
    private TextView publishTime;

    public CardSlidePanel slidePanel;
    public ViewPager viewPager;
    private CardSlidePanel.CardSwitchListener slideCallback;

    private ImageView leftButton, rightButton;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the pull-up
     * loader uses it to delay the next comment page.
     */
    private Handler handler = new Handler();

    /**
     * Replaced by a new Dialog on every showCommentDialog call; the TextWatcher and the send
     * handler always reach the newest one through this field.
     */
    private Dialog commentDialog;
    private int draftState;
    /**
     * Trimmed comment text saved whenever the comment dialog is cancelled; the empty string means
     * there is no draft to restore or to enable the send button for.
     */
    private String draftText = "";
    /**
     * Built in the constructor so loadComments can append to its list before initView creates the
     * adapter over that same list.
     */
    private CommentStore commentData;
    private CommentAdapter commentAdapter;

    /**
     * These status fields are written on the OkHttp callback thread and read by the polling loop
     * on the calling thread; volatile makes each write visible to the loop. 0 means pending, 1
     * success, 2 failure.
     */
    private volatile int publishResult = 0;
    /**
     * Written by parseCommentId before publishResult is set to 1; because the volatile write comes
     * after it and the poll reads publishResult first, the send handler sees this value once
     * publishComment returns true.
     */
    private int commentId = 0;
    private volatile int collectResult = 0;
    private volatile int cancelCollectResult = 0;
    /**
     * Shared by fetchArticle and loadComments, which both reset it to 0 and wait on it, so the two
     * must not be waiting at the same time.
     */
    private volatile int loadResult = 0;
    private boolean isInit = false;
    /**
     * Sent as the page size to the comment list request and used by parseComments to report
     * whether a full page came back.
     */
    private final int pageSize = 10;

    private View placeholderView;
    private FrameLayout expressContainer;

    private Article article;

    /**
     * Holds one reply group: the comment id, a user name, image URLs and a reply count. Being an
     * inner class, each instance needs an enclosing activity, and the image list starts empty
     * rather than null.
     */
    public class ReplyGroup {
        public String commentId;
        public String userName;
        public ArrayList<String> images;
        public int replyCount;

        public ReplyGroup() {
            images = new ArrayList<String>();
        }
    }

    /**
     * Plain holder for a tag entry; the constructor's tag argument is stored in kind.
     */
    public static class ArticleTag {
        public String title;
        public int count;
        public int kind;
        public String label;

        public ArticleTag(String title, int count, int tag, String label) {
            this.title = title;
            this.count = count;
            this.kind = tag;
            this.label = label;
        }
    }

    private ArrayList<ReplyGroup> replies;

    /**
     * Creates the comment store and reply list up front, before onCreate, so later code can rely
     * on both being non-null.
     */
    public ArticleDetailActivity() {
        super();
        commentData = new CommentStore();
        replies = new ArrayList<ReplyGroup>();
    }

    private void emptyHook() {}

    private List<ArticleTag> labels;

    /**
     * Latches on the first download-progress callback of a download-type ad and is never reset
     * here, so later progress callbacks do nothing.
     */
    private boolean downloadStarted = false;

    // 广告相关
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;
    private TTAdDislike dislike;

    /**
     * Must run before loadBannerAd, which clears this container first and later adds the rendered
     * ad view to it.
     */
    private void initExpressContainer() {
        expressContainer = findViewById(R.id.express_container);
    }

    /**
     * Wires a loaded express ad: rendering success puts the ad view into the container, dislike
     * handling removes it, and download-type ads also get a progress listener.
     */
    private void bindExpressAd(TTNativeExpressAd expressAd) {
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Clears whatever the container held before, so a re-render replaces the old ad
                // view instead of stacking a second one.
                expressContainer.removeAllViews();
                expressContainer.addView(view);
            }
        });
        // Always asks for the custom dialog style, so the SDK's own dislike callback branch in
        // configureDislike is not used from here.
        configureDislike(expressAd, true);
        // 4: download-type ad
        if (expressAd.getInteractionType() != 4) return;
        expressAd.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Returns early on every call after the first, so the first active-download
                // callback is the only one that changes state.
                if (downloadStarted) return;
                downloadStarted = true;
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }

    /**
     * With customStyle, builds a DislikeDialog from the ad's filter words, and choosing one
     * empties the ad container; without customStyle, the SDK dislike callback does the same on
     * selection and does nothing on cancel.
     */
    private void configureDislike(TTNativeExpressAd expressAd, boolean customStyle) {
        if (customStyle) {
            List<com.bytedance.sdk.openadsdk.FilterWord> filterWords = expressAd.getFilterWords();
            // When the ad offers no filter words, no dislike dialog is attached and the method
            // still returns below, skipping the SDK callback branch as well.
            if (filterWords != null && !filterWords.isEmpty()) {
                DislikeDialog dislikeDialog = new DislikeDialog(this, filterWords);
                dislikeDialog.setCallback(
                        new DislikeDialog.DislikeCallback() {
                            @Override
                            public void onSelected(com.bytedance.sdk.openadsdk.FilterWord filterWord) {
                                expressContainer.removeAllViews();
                            }
                        });
                expressAd.setDislikeDialog(dislikeDialog);
            }
            return;
        }
        expressAd.setDislikeCallback(
                this,
                new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        expressContainer.removeAllViews();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Needs the ad SDK to be set up through AdSdkInitializer first; loadBannerAd uses the adNative
     * created here.
     */
    private void initAdNative() {
        adNative = AdSdkInitializer.getAdManager().createAdNative(this);
    }

    /**
     * Requests a single express banner of the given accepted size for codeId; on error the
     * container is emptied, and on success the first ad is kept, bound and rendered.
     */
    private void loadBannerAd(String codeId, float width, float height) {
        expressContainer.removeAllViews();
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(width, height)
                .build();
        adNative.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                expressContainer.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result leaves the container empty, as cleared at the start of
                // this method.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Only the first ad is used even though the slot asks for one; it is kept in a
                // field so it stays referenced after this callback returns.
                expressAd = ads.get(0);
                // 30 * 1000 = 30000 ms between banner slides.
                expressAd.setSlideIntervalTime(30 * 1000);
                bindExpressAd(expressAd);
                expressAd.render();
            }
        });
    }

    /**
     * Fills the header views and bottom counters from the article, sets up the author link, the
     * publish time, the read-mode or post-mode layout, the tag labels, and then the text/image
     * body chosen by the article's content.
     */
    public void bindArticle(Article article) {
        commentNum.setText(String.valueOf(article.commentNum));
        likeNum.setText(String.valueOf(article.upNum));
        collectNum.setText(String.valueOf(article.collectNum));

        authorAvatar.showAvatar(article.avatarId, article.sex, article.avatarRing);
        vipIcon.setVisibility(article.isVip == 1 ? View.VISIBLE : View.GONE);
        authorName.setText(article.uname);
        postAuthorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads uid from the activity's field; in this code bindArticle is called only
                // with that same object, so the check and the comparison below look at one
                // article.
                if (ArticleDetailActivity.this.article.uid == null) {
                    return;
                }
                // Tapping one's own author row opens the personal moments screen; any other author
                // opens their user zone with id, name, gender, avatar and ring passed as extras.
                if (article.uid.equals(LoginSession.getInstance().getUid())) {
                    Intent intent = new Intent(ArticleDetailActivity.this, MyMomentsActivity.class);
                    ArticleDetailActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(ArticleDetailActivity.this, UserZoneActivity.class);
                    intent.putExtra("USERID", article.uid);
                    intent.putExtra("USERNAME", article.uname);
                    intent.putExtra("USERGENDER", article.sex);
                    intent.putExtra("AVATARID", article.avatarId);
                    intent.putExtra("AVATARRING", article.avatarRing);
                    ArticleDetailActivity.this.startActivity(intent);
                }
                return;
            }
        });
        // Fallback text used when parsing fails before time is reassigned; the read-mode author
        // line below uses whatever value time holds at that point.
        String time = "今天";
        try {
            // The value "now" stands for the current moment and is formatted in the yyyy-MM-dd
            // HH:mm:ss shape that Timestamp.valueOf accepts; any other value is parsed as JSON and
            // its date field is used.
            if (article.time.equals("now")) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            } else {
                time = JsonUtils.parseObject(article.time).getString("date");
            }
            // Timestamp.valueOf throws for text not in yyyy-[m]m-[d]d hh:mm:ss[.f...] form; the
            // catch below then hides the time view, and time keeps the raw date string for the
            // read-mode line.
            time = TimeUtil.getTimeShowString(Timestamp.valueOf(time).getTime(), true);
            publishTime.setText(time);
        } catch (Exception e) {
            // INVISIBLE rather than GONE keeps the time view's space in the header layout.
            publishTime.setVisibility(View.INVISIBLE);
        }

        // Read mode, set from the launching intent, shows a title and an author line, uses the
        // column title in the toolbar and larger body text, and hides the author row and tags;
        // post mode does the reverse.
        if (isFromRead) {
            readTitle.setText(article.articleTitle);
            // publishType 5 picks the first of the two prefix phrases; every other type picks the
            // second, followed by the time string computed above.
            readAuthorName.setText("文/" + article.authorName + "    "
                    + ((article.publishType == 5) ? "收录于" : "发布于") + time);
            titleText.setText(article.columnTitle);
            detailContent.setTextSize(16);
            readTitle.setVisibility(View.VISIBLE);
            readAuthorName.setVisibility(View.VISIBLE);
            postAuthorInfo.setVisibility(View.GONE);
            labelsView.setVisibility(View.GONE);
        } else {
            readTitle.setVisibility(View.GONE);
            readAuthorName.setVisibility(View.GONE);
            postAuthorInfo.setVisibility(View.VISIBLE);
            labelsView.setVisibility(View.VISIBLE);
        }

        ArrayList<String> labels = new ArrayList<String>();
        labels = article.tagList;
        labelsView.setMaxLines(2);
        labelsView.setLabels(labels);

        // The reload hint starts hidden; only a failed image load shows it again.
        reloadHint.setVisibility(View.GONE);

        // Picks the body layout. imgNum 2 with content "hi" gives 1 (text and image); imgNum 0
        // gives 2 even when content is empty; imgNum 2 with empty content fails both tests and
        // gives 3 (image only).
        int type = 0;
        if (article.imgNum > 0 && article.content.length() > 0) {
            type = 1;
        } else if (article.content.length() > 0 || article.imgNum <= 0) {
            type = 2;
        } else {
            type = 3;
        }
        String t = String.valueOf(System.currentTimeMillis());
        switch (type) {
            case 1:
                // Text plus image: the progress bar stays up until Glide reports success or
                // failure for the first image URL.
                loadingBar.setVisibility(View.VISIBLE);
                detailContent.setVisibility(View.VISIBLE);
                detailContent.setText(article.content);
                detailImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showImageError();
                                hideLoading();

                                // The retry click copies the first image URL into imageUrl and
                                // records mode 1, then reloadImage loads that URL again.
                                reloadHint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        imageUrl = article.imgList.get(0);
                                        imageMode = 1;
                                        reloadImage();
                                    }
                                });
                                // Returning false lets Glide go on to notify the target, so any
                                // error drawable from the applied options is still shown.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                hideLoading();
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(detailImage);
                break;
            case 2:
                // Text only: nothing loads, so the progress bar is hidden at once and the image
                // view is collapsed.
                hideLoading();
                detailContent.setVisibility(View.VISIBLE);
                detailImage.setVisibility(View.GONE);
                detailContent.setText(article.content);
                reloadHint.setVisibility(View.GONE);
                break;
            case 3:
                // Image only: the text view is collapsed and the progress bar waits for Glide's
                // result.
                loadingBar.setVisibility(View.VISIBLE);
                detailContent.setVisibility(View.GONE);
                detailImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showImageError();
                                hideLoading();
                                // On failure the image view gets full-width, wrap-content layout
                                // params with 32 dp side margins, so the error image sits inset
                                // rather than edge to edge.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                int margin = DisplayUtils.dpToPx(ArticleDetailActivity.this, 32.0F);
                                lp.setMargins(margin, 0, margin, 0);
                                detailImage.setLayoutParams(lp);

                                reloadHint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        imageMode = 3;
                                        imageUrl = article.imgList.get(0);
                                        reloadImage();
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                hideLoading();
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(detailImage);
                break;
        }
    }

    /**
     * Called from both Glide listeners and from case 2, so the progress bar is gone whichever path
     * the body takes.
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Chooses the article source. An intent with a data URI, or no intent, takes the deep-link
     * path and fetches by the id query parameter; any other intent supplies the article, position
     * and read-mode flag as extras.
     */
    private void initData() {
        Intent intent = this.getIntent();
        if (intent == null || intent.getData() != null) {
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String articleId = uri.getQueryParameter("id");
                    // Finishing here makes onCreate stop right after initData, since it checks
                    // isFinishing before touching any view.
                    if (!fetchArticle(articleId) || article == null) {
                        finish();
                    }
                }
            }
        } else {
            // position and isFromRead are only read on this path, so a deep-linked article keeps
            // position -1 and post mode.
            article = (Article) getIntent().getSerializableExtra("article");
            position = getIntent().getIntExtra("position", -1);
            isFromRead = getIntent().getBooleanExtra("isFromRead", false);
        }
    }

    /**
     * Blocks the calling thread until the article info request completes; on success the parsed
     * article is stored in the field and true is returned, while any failure or exception gives
     * false.
     */
    private boolean fetchArticle(String articleId) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", articleId);

            // Reset before posting so the poll below waits for this request's callback and not an
            // earlier result.
            loadResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/info", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        loadResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        // The article is assigned before loadResult becomes 1, so the volatile
                        // write publishes it to the waiting thread.
                        article = ArticleFeed.parseArticle(result.data, false);
                        loadResult = 1;
                    } else {
                        loadResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            // The loop ends only once a callback writes 1 or 2; an interrupt or any exception goes
            // to the catch and returns false.
            Thread.sleep(10);
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            return loadResult == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the bottom bar, comment list and header views, wires their listeners, binds the
     * article, and shows or hides the topic row; it needs article set by initData and titleText
     * set by setCustomActionBar.
     */
    private void initView() {

        commentImage = (ImageView) findViewById(R.id.comment_image);
        commentNum = (TextView) findViewById(R.id.comment_num);
        likeImage = (ImageView) findViewById(R.id.like_image);
        likeNum = (TextView) findViewById(R.id.like_num);
        collectImage = (ImageView) findViewById(R.id.collect_image);
        collectNum = (TextView) findViewById(R.id.collect_num);

        // Initial like and collect states come from the in-memory id sets, not from the article
        // object.
        liked = ArticleStateManager.likedArticleIds.contains(article.articleId);
        collected = ArticleStateManager.collectedArticleIds.contains(article.articleId);

        updateActionIcons(liked, collected);

        commentList = (PulmListView) findViewById(R.id.comment_pulm_lv);

        // The content header is added as list header, so it occupies list position 0 and every
        // comment sits one position later than its adapter index.
        contentHeader = getLayoutInflater().inflate(R.layout.detail_content, null);
        commentList.addHeaderView(contentHeader);

        listFooter = getLayoutInflater().inflate(R.layout.detail_list_footer, null);
        commentList.addFooterView(listFooter);

        // The adapter wraps commentData.comments itself, so every add or remove on that list shows
        // up after notifyDataSetChanged.
        commentAdapter = new CommentAdapter(this, commentData.comments);
        commentList.setAdapter(commentAdapter);
        // Zero comments shows the first-comment prompt and fewer than 10 shows the end-of-list
        // text; both also tell the list all items are loaded, so pull-up loading only stays active
        // after a full first page.
        if (commentData.comments.size() == 0) {
            ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("来做第一个评论的人吧~");
            commentList.onFinishLoading(true, null, true);
        } else if (commentData.comments.size() < 10) {
            ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
            commentList.onFinishLoading(true, null, true);
        }

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Position 0 is the content header; positions 1 to getCount map to comments, and
                // footer positions beyond that are ignored. Tapping position 3 opens a reply to
                // adapter index 2.
                if (index == 0) 
                    return;
                else if (index <= commentAdapter.getCount()) {
                    int i = index - 1;
                    showCommentDialog(i);
                }
            }
        });

        // Long-pressing a comment offers deletion only to the comment's author or the article's
        // author; returning true in every case consumes the press so the normal click handler does
        // not also fire.
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long l) {
                if (index == 0 || index > commentAdapter.getCount()) {
                    return true;
                } else {
                    final CommentStore.Comment comment = (CommentStore.Comment) commentAdapter.getItem(index - 1);
                    String userid = LoginSession.getInstance().getUid();
                    if (userid != null) {
                        if (userid.equals(comment.userId) || (userid.equals(article.uid))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ArticleDetailActivity.this);
                            builder.setMessage("确认删除该评论吗？");
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Deletion runs only while the list still has comments; a
                                    // failed server delete leaves the list and counts untouched,
                                    // and the dialog is dismissed either way.
                                    if (commentData.comments.size() > 0) {
                                        String commentid = comment.commentId;
                                        if (deleteComment(commentid)) {
                                            // When the deleted comment is the store's base
                                            // comment, the base moves to the comment above it, or
                                            // to "0" when it was the only one.
                                            if (commentData.getBaseCommentId().equals(commentid)) {
                                                if (commentData.comments.size() == 1) {
                                                    commentData.setBaseCommentId("0");
                                                } else {
                                                    commentData.setBaseCommentId(commentData.comments.get(index - 2).articleId);
                                                }
                                            }
                                            // index is the list position, so index - 1 is the
                                            // adapter index of the pressed comment.
                                            commentData.comments.remove(index - 1);
                                            // The shared article's count is decremented too, so
                                            // the result sent back on leaving carries the new
                                            // total.
                                            article.commentNum--;
                                            if (article.commentNum < 1) {
                                                ((TextView) commentList.findViewById(R.id.footer_hint)).setText("来做第一个评论的人吧~");
                                            }
                                            commentNum.setText(String.valueOf(article.commentNum));
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    dialogInterface.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                return true;
            }
        });

        // A pull-up waits 2000 ms, fetches the next page after the last loaded comment, and tells
        // the list all items are loaded when the page added nothing.
        commentList.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final int oldCount = commentData.comments.size();
                        loadComments();
                        final int newCount = commentData.comments.size();
                        List newComments = commentData.comments.subList(oldCount, newCount);
                        // Equal sizes mean the server returned no further comments, which ends
                        // pull-up loading.
                        boolean hasLoadedAllItems = (newCount == oldCount) ? true : false;
                        commentList.onFinishLoading(hasLoadedAllItems, null, false);
                        commentAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        // These header views are found through the list because they live in the inflated header
        // added above, not in the activity layout.
        labelsView = (LabelsView) commentList.findViewById(R.id.detail_labels);
        detailImage = (ImageView) commentList.findViewById(R.id.detail_image);
        detailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (article == null || article.imgList == null) {
                    return;
                }
                Intent intent = new Intent(ArticleDetailActivity.this, WatchImageActivity.class);
                intent.putExtra("url", article.imgList.get(0));
                startActivity(intent);
            }
        });
        detailContent = (TextView) commentList.findViewById(R.id.detail_content);
        reloadHint = (TextView) commentList.findViewById(R.id.hint_reload);
        loadingBar = (ProgressBar) commentList.findViewById(R.id.detail_loading_bar);

        authorAvatar = (CozAvatarWithRing) commentList.findViewById(R.id.author_img);

        authorName = (TextView) commentList.findViewById(R.id.author_name);
        publishTime = (TextView) commentList.findViewById(R.id.publish_time);
        vipIcon = (ImageView) commentList.findViewById(R.id.vip_icon);
        postAuthorInfo = (RelativeLayout) findViewById(R.id.post_author_info);
        readTitle = (TextView) findViewById(R.id.read_title);
        readAuthorName = (TextView) findViewById(R.id.read_author_name);

        // Runs only after every view it writes to, including titleText from setCustomActionBar,
        // has been found.
        bindArticle(article);

        leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same result as the back key: result code -1 with the article and its list
                // position, so the caller can refresh that entry.
                Intent intent = new Intent();
                intent.putExtra("article", article);
                intent.putExtra("position", position);
                setResult(-1, intent);
                finish();
            }
        });
        rightButton = (ImageView) findViewById(R.id.right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the report screen with the article and author ids and finishes this
                // screen, so no result is set on this path.
                Intent intent = new Intent(ArticleDetailActivity.this, ArticleReportActivity.class);
                intent.putExtra("REPORTARTICLEID", article.articleId);
                intent.putExtra("USERID", article.uid);
                startActivity(intent);
                finish();
            }
        });

        // Publish types 5 and 6 hide the report button but keep its space with INVISIBLE.
        if (article.publishType == 5 || article.publishType == 6) {
            rightButton.setVisibility(View.INVISIBLE);
        }

        RelativeLayout topicInfo = (RelativeLayout) this.findViewById(R.id.topic_info);
        TextView topic_title = (TextView) this.findViewById(R.id.topic_title);
        // A topicId of 0 or less means no topic, and the topic row is removed from the layout.
        if (article.topicId > 0) {
            topic_title.setText(article.topicTitle);
            topicInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ArticleDetailActivity.this, TopicDetailActivity.class);
                    intent.putExtra("topicId", article.topicId);
                    startActivity(intent);
                }
            });
        } else {
            topicInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates against commentList so the root gets list layout params, but passes false so it is
     * not attached.
     */
    private View createLoadMoreView() {
        return LayoutInflater.from(this).inflate(R.layout.custom_load_more_view, commentList, false);
    }

    private volatile int deleteResult;

    /**
     * Blocks until the delete request completes and returns true only for a response below status
     * 300; this call passes the id in the map argument and null for the JSON argument, unlike the
     * other requests here.
     */
    private boolean deleteComment(String commentId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("commentId", commentId);

            deleteResult = 0;
            String url = "https://203.0.113.10/v1/comments/delete";
            HttpRequests.postWithToken(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deleteResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        deleteResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        deleteResult = 1;
                    } else {
                        deleteResult = 2;
                    }
                }
            }, params, null);
            // If the wait is interrupted, the method falls through and returns whatever
            // deleteResult holds at that moment.
            Thread.sleep(10);
            while (deleteResult == 0) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteResult == 1;
    }

    /**
     * Picks the selected or unselected drawable for each of the two icons from the given flags; it
     * changes no state.
     */
    private void updateActionIcons(boolean liked, boolean collected) {
        if (liked) {
            likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_selected_new));
        } else {
            likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_unselected_new));
        }
        if (collected) {
            collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_selected_new));
        } else {
            collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_unselected_new));
        }
    }

    /**
     * Fetches the next page of comments after the last one loaded and appends them through
     * parseComments; blocks until the callback runs and returns true on a successful response.
     */
    private boolean loadComments() {
        try {
            JSONObject json = new JSONObject();
            json.put("articleid", article.articleId);
            json.put("size", String.valueOf(pageSize));
            // lastid is the commentId of the last comment in the list, or "0" for an empty list.
            // New local comments are prepended, so they change lastid only when the list was
            // empty.
            int L = commentData.comments.size();
            String lastCommentId = L == 0 ? "0"
                    : String.valueOf(commentData.comments.get(L - 1).commentId);
            json.put("lastid", lastCommentId);

            loadResult = 0;
            // Taken before the request so the size after the wait shows whether anything was
            // appended.
            int oldSize = commentData.comments.size();
            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/list", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        loadResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        parseComments(result.data);
                        loadResult = 1;
                    } else {
                        loadResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            Thread.sleep(10);
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            if (loadResult == 1) {
                // An empty page reveals the footer hint; the null check matters because onCreate
                // calls this before initView has found commentList.
                if (commentData.comments.size() <= oldSize && commentList != null) {
                    TextView hint = (TextView) commentList.findViewById(R.id.footer_hint);
                    hint.setVisibility(View.VISIBLE);
                }
            }
            return loadResult == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a centered error toast and makes the reload hint visible so the user can retry.
     */
    private void showImageError() {
        Toast toast = Toast.makeText(this,
                getString(R.string.error_invalid_image),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        reloadHint.setVisibility(View.VISIBLE);
    }

    /**
     * Retries imageUrl with the progress bar up; a failure shows the hint again and rewires it to
     * call this method, so the user can retry any number of times.
     */
    private void reloadImage() {
        reloadHint.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // Software layer type for the image view is set on every retry attempt before the new load
        // starts.
        detailImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String t = String.valueOf(System.currentTimeMillis());
        Glide.with(this)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        hideLoading();
                        reloadHint.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showImageError();
                        hideLoading();
                        reloadHint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reloadImage();
                            }
                        });
                        return false;
                    }
                })
                .apply(AppUtils.defaultOptions)
                .into(detailImage);
    }

    /**
     * Sets the toolbar as action bar with zero padding and content insets, and on SDK versions
     * above 19 switches the status bar to dark icons through ImmersionBar.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
        // Found here rather than in initView; bindArticle writes the column title to it in read
        // mode, so this must run first.
        titleText = (TextView) findViewById(R.id.title);
    }

    private volatile int likeResult = 0;

    /**
     * Sends a like (class 1) when flag is false and a cancel (class 2) when flag is true for the
     * given target id with type 1; blocks until the callback and returns true on a successful
     * response.
     */
    private boolean likeArticle(String articleid, boolean flag) {
        int c = flag ? 2 : 1;

        try {
            JSONObject json = new JSONObject();
            json.put("targetid", articleid);
            json.put("type", 1);
            json.put("class", c);

            likeResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/up", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    likeResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        likeResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        likeResult = 1;
                    } else {
                        likeResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            Thread.sleep(10);
            while (likeResult == 0) {
                Thread.sleep(10);
            }
            return likeResult == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the current article from the user's collection, toasting success or the server
     * message, and blocks until the callback; returns true only on a successful response.
     */
    private boolean cancelCollect() {
        try {
            JSONObject json = new JSONObject();
            json.put("articleid", article.articleId);

            cancelCollectResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/cancelcollect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cancelCollectResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        cancelCollectResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        cancelCollectResult = 1;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.article_cancelCollect_success));
                    } else {
                        cancelCollectResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            Thread.sleep(10);
            while (cancelCollectResult == 0) {
                Thread.sleep(10);
            }
            return cancelCollectResult == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the current article to the user's collection with the same blocking wait and toasts as
     * cancelCollect.
     */
    private boolean collectArticle() {
        try {
            JSONObject json = new JSONObject();
            json.put("articleid", article.articleId);

            collectResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/collect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    collectResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        collectResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        collectResult = 1;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.article_collect_success));
                    } else {
                        collectResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            Thread.sleep(10);
            while (collectResult == 0) {
                Thread.sleep(10);
            }
            return collectResult == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rejects text that is empty after trimming, so "   " counts as length 0 and shows the
     * empty-comment toast.
     */
    public boolean validateCommentInput() {
        int s = commentEdit.getText().toString().trim().length();
        if (s < 1) {
            Toast.makeText(this, "评论不能为空哦~", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Handles bottom bar clicks. Visitors get the login dialog and nothing else; like and collect
     * toggle only after the server call succeeds, comment opens a top-level comment dialog, and
     * share opens the share screen.
     */
    public void onClick(View view) {
        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_general));
            return;
        }
        switch (view.getId()) {
            case R.id.like_view:
                // On success the id joins the in-memory set, and is written through addRecord only
                // when the state manager has finished loading.
                if (!liked) {
                    if (likeArticle(article.articleId, false)) {
                        liked = true;
                        ArticleStateManager.likedArticleIds.add(article.articleId);
                        if (ArticleStateManager.getInstance().loaded)
                            ArticleStateManager.getInstance().addRecord(this, "articleLike", article.articleId);
                        likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_selected_new));
                        // The new count is the displayed number plus one, so 12 on screen becomes
                        // 13, and upNum is bumped in step.
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) + 1));
                        article.upNum++;
                    }
                } else {
                    if (likeArticle(article.articleId, true)) {
                        liked = false;
                        ArticleStateManager.likedArticleIds.remove(article.articleId);
                        if (ArticleStateManager.getInstance().loaded)
                            ArticleStateManager.getInstance().removeRecord(this, "articleLike", article.articleId);
                        likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_unselected_new));
                        // The decrement is skipped when upNum is already 0, so the shown and
                        // stored counts never go below zero.
                        if (article.upNum > 0) {
                            likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) - 1));
                            article.upNum--;
                        }
                    }
                }
                break;
            case R.id.collect_view:
                if (!collected) {
                    // Mirrors the like branch with the collect endpoints and record type.
                    if (collectArticle()) {
                        collected = true;
                        ArticleStateManager.collectedArticleIds.add(article.articleId);
                        if (ArticleStateManager.getInstance().loaded)
                            ArticleStateManager.getInstance().addRecord(this, "articleCollect", article.articleId);
                        collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_selected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) + 1));
                        article.collectNum++;
                    }
                } else {
                    if (cancelCollect()) {
                        collected = false;
                        ArticleStateManager.collectedArticleIds.remove(article.articleId);
                        if (ArticleStateManager.getInstance().loaded)
                            ArticleStateManager.getInstance().removeRecord(this, "articleCollect", article.articleId);
                        collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_unselected_new));
                        // As with likes, a count of 0 is left as it is.
                        if (article.collectNum > 0) {
                            collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) - 1));
                            article.collectNum--;
                        }
                    }
                }
                break;
            case R.id.comment_view:
                // -1 is outside any comment index, so the dialog makes a top-level comment.
                showCommentDialog(-1);
                break;
            case R.id.share_image:
                Intent intent = new Intent(this, PostShareActivity.class);
                intent.putExtra("article", article);
                startActivity(intent);
                break;
        }
    }

    /**
     * Order matters: initData sets the article, the toolbar provides titleText, comments load
     * before initView so the adapter and footer see the first page, and the ad views are found
     * before the banner request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        initData();
        // initData finishes the activity when a deep-linked article cannot be loaded; returning
        // here avoids binding a null article.
        if (isFinishing()) {
            return;
        }
        setCustomActionBar();
        // The first comment page is fetched before the list exists, which is why loadComments
        // checks commentList for null.
        loadComments();

        initView();

        // The banner block runs only when AdConfig.isArticle is positive.
        if (AdConfig.isArticle > 0) {
            initExpressContainer();
            initAdNative();
            float amplifier = 1f;
            // The ad size is the screen width as ScreenUtils reports it, with half that height; a
            // width of 1080 gives 1080 by 540.
            float expectExpressWidth = ScreenUtils.getScreenWidth(this) * amplifier;
            float expectExpressHeight = expectExpressWidth / 2f;
            String codeId = "AD_CODE_ID_PLACEHOLDER";
            loadBannerAd(codeId, expectExpressWidth, expectExpressHeight);
        }
    }

    /**
     * The back key returns result code -1 with the article and position, then finishes; other keys
     * return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("article", article);
            intent.putExtra("position", position);
            setResult(-1, intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Appends comments read from the response's array, taking the count from its length field;
     * returns true when that count reaches pageSize (a length of "10" gives true).
     */
    public boolean parseComments(JSONObject response) {
        int count = 0;
        try {
            // length arrives as a string and is parsed; a non-numeric value throws, nothing is
            // appended, and count stays 0.
            count = Integer.parseInt(response.getString("length"));

            JSONArray ary = response.getJSONArray("array");
            // The loop trusts length; if the array is shorter, getJSONObject throws on the missing
            // index and the comments added before it stay in the list.
            for (int i = 0; i < count; i++) {
                CommentStore.Comment comment = new CommentStore.Comment();
                JSONObject childJson = ary.getJSONObject(i);
                // commentid fills both articleId and commentId; the base-comment bookkeeping on
                // delete reads articleId.
                comment.articleId = childJson.getString("commentid");
                comment.commentId = childJson.getString("commentid");
                comment.userId = childJson.getString("uid");
                comment.userName = childJson.getString("uname");
                comment.sex = childJson.getString("sex");
                comment.avatarId = childJson.getInt("avatarId");
                // Fields are stored in these slots as they stand: content text goes to channel,
                // time to content and baseCommentId to time; the send handler fills the same slots
                // the same way for local comments.
                comment.channel = childJson.getString("content");
                comment.content = childJson.getString("time");
                comment.commentNum = childJson.getInt("commentnum");
                comment.upNum = childJson.getInt("upnum");
                comment.shareNum = childJson.getInt("sharenum");
                comment.collectNum = childJson.getInt("collectnum");
                comment.time = childJson.getString("baseCommentId");
                comment.baseUserName = childJson.getString("baseUserName");
                comment.avatarRing = childJson.getInt("avatar_ring");
                commentData.comments.add(comment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count >= pageSize;
    }

    /**
     * Stores the new comment's id for the send handler; a missing or non-integer field leaves the
     * previous commentId in place.
     */
    public void parseCommentId(JSONObject response) {
        try {
            commentId = response.getInt("comment_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the text from commentEdit as a reply when index is a valid comment index, or as a
     * top-level comment otherwise; blocks until the callback and returns true only on a successful
     * response.
     */
    private boolean publishComment(int index) {
        try {
            JSONObject json = new JSONObject();

            if (index > -1 && index < commentData.comments.size()) {
                json.put("baseCommentId",
                        commentData.comments.get(index).commentId);
                json.put("baseUserName",
                        commentData.comments.get(index).userName);
            } else {
                // Top-level comments use base id "0" and base user name "default".
                json.put("baseCommentId", "0");
                json.put("baseUserName", "default");
            }
            json.put("articleid",
                    article.articleId);
            json.put("content", commentEdit.getText().toString()
                    .trim());

            publishResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/publish", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    publishResult = 2;
                    ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        publishResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        parseCommentId(result.data);
                        publishResult = 1;
                        ToastUtil.showToast(ArticleDetailActivity.this, getString(R.string.comment_publish_success));
                    } else {
                        publishResult = 2;
                        ToastUtil.showToast(ArticleDetailActivity.this, result.message);
                    }
                }
            }, null, json);
            Thread.sleep(10);
            while (publishResult == 0) {
                Thread.sleep(10);
            }
            if (publishResult == 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens a bottom dialog for writing a comment: a valid index makes it a reply to that comment,
     * any other value a top-level comment. Every call rebuilds the dialog and rebinds sendButton
     * and commentEdit to its views.
     */
    public void showCommentDialog(final int index) {
        commentDialog = new Dialog(this, R.style.BottomDialog);
        final View view = LayoutInflater.from(this).inflate(R.layout.detail_comment_input, null);
        commentDialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Stretches the dialog content to the full display width in pixels.
        layoutParams.width = dm.widthPixels;
        view.setLayoutParams(layoutParams);
        commentDialog.getWindow().setGravity(Gravity.BOTTOM);
        commentDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();

        // Any cancel, including the one the send button triggers, saves the current trimmed text
        // as the draft and hides the keyboard.
        commentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                draftText = commentEdit.getText().toString().trim();
                hideKeyboard();
            }
        });
        sendButton = (Button) commentDialog.findViewById(R.id.comment_send);
        // A saved draft enables send at once, since no text change happens to trigger
        // afterTextChanged.
        if (!draftText.equals("")) {
            sendButton.setEnabled(true);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send flow: validate, publish, then build a local comment and prepend it. On
                // success the field is cleared, so the cancel below saves an empty draft; on
                // failure the text stays and is saved as the draft.
                if (validateCommentInput()) {
                    if (publishComment(index)) {
                        CommentStore.Comment comment = new CommentStore.Comment();

                        // Uses the id the server returned through parseCommentId.
                        comment.commentId = String.valueOf(commentId);
                        comment.articleId = comment.commentId;
                        comment.userId = LoginSession.getInstance().getUid();
                        comment.sex = LoginSession.getInstance().getSex();
                        comment.avatarId = LoginSession.getInstance().getAvatarId();
                        comment.userName = LoginSession.getInstance().getUserName();
                        comment.channel = commentEdit.getText().toString().trim();
                        comment.upNum = 0;
                        comment.liked = false;
                        // "now" in this slot marks a just-created comment; in bindArticle the same
                        // value means the current time.
                        comment.content = "now";
                        if (index > -1 && index < commentData.comments.size()) {
                            comment.time = commentData.comments.get(index).commentId;
                            comment.baseUserName = commentData.comments.get(index).userName;
                        }

                        // The comment icon switches to its selected image after the user's first
                        // successful comment.
                        commentImage.setImageDrawable(getResources().getDrawable(
                                R.mipmap.pinglun_sel));
                        commentNum.setText(String.valueOf(Integer.parseInt(
                                commentNum.getText().toString()) + 1));
                        article.commentNum++;
                        // When this comment is the article's first, the footer switches from the
                        // first-comment prompt to the end-of-list text.
                        if (article.commentNum == 1) {
                            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
                        }

                        addComment(comment);
                        commentEdit.setText("");
                    } else {
                        draftText = commentEdit.getText().toString().trim();
                    }
                }
                // Runs after every click, so the dialog closes whether validation or publishing
                // failed or succeeded.
                commentDialog.cancel();
            }
        });

        commentEdit = (EditText) commentDialog.findViewById(R.id.comment_edit);
        // A reply shows the target user's name as hint and does not restore the draft; only
        // top-level dialogs bring the draft text back.
        if (index > -1 && index < commentData.comments.size()) {
            commentEdit.setHint("回复" + commentData.comments.get(index).userName
                    + ":");
        } else if (!draftText.equals("")) {
            commentEdit.setText(draftText);
        }
        // Keeps the character counter and the send button in step with the text; the button is
        // only ever enabled here, never disabled again.
        commentEdit.addTextChangedListener(new TextWatcher() {
            public CharSequence previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView numText = (TextView) commentDialog.findViewById(R.id.comment_size);
                // The counter shows previousText's length as n/200, and a length above 199 toasts
                // the 200-character limit.
                numText.setText(String.format("%d/200", previousText.length()));
                if (previousText.length() > 199) {
                    ToastUtil.showToast(ArticleDetailActivity.this, "您最多能输入200个字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (previousText.length() > 0) {
                    sendButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * New comments go to index 0 so they appear at the top, right under the content header.
     */
    public void addComment(CommentStore.Comment comment) {
        commentData.comments.add(0, comment);
        commentAdapter.notifyDataSetChanged();
        // Posted to the list so the scroll runs after the adapter change has been laid out.
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Uses the focused view's window token when a view has focus, falling back to the decor view's
     * token when none does.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        else
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
