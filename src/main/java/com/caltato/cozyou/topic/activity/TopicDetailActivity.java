/*
 * Shows one topic: a header with its title, counts, summary, author and follow toggle sits above a
 * paged list of the topic's articles, with an optional banner ad. onCreate runs initView,
 * readIntent and then findViews, which adds the header and calls initData before binding it,
 * because fetchArticles waits until the network callback has set loadState and parseArticles has
 * replaced topic from the response's topicInfo. Paging works by cursor: each parsed article's id
 * becomes articleStore's last id, which is sent as "start" on the next request, and reloadContent
 * resets it to "0". The follow buttons wait on collectResult and cancelResult in the same way, and
 * article detail screens report updated counts back through onActivityResult.
 */
package com.caltato.cozyou.topic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.common.AdConfig;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ScreenUtils;
import app.common.ToastUtil;
import app.config2.AdSdkInitializer;
import app.moments.adapter.PostListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;
import app.net.TopicList;
import app.dislike.DislikeDialog;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetailActivity extends AppCompatActivity {

    public LinearLayout followView, cancelFollowView;
    /**
     * Plain value holder; the constructor stores counter into count and extra into value, so the
     * field names differ from the parameter names.
     */
    public static class ContentHolder {
        public ContentHolder(String name, int code, int counter, String extra) {
            this.name = name; this.code = code; this.count = counter; this.value = extra;
        }
        public String name; public int code, count; public String value;
    }
    public int counter = 0;
    public String extraText;

    private Handler handler = new Handler();

    private TextView topicTitleView, topicInfoView;
    private TextView topicSummaryView;
    private CozAvatarWithRing authorAvatar;
    private TextView authorNameView, publishTimeView;
    private RelativeLayout authorInfoLayout;

    private PulmListView listView;
    private PostListAdapter adapter;
    private View progressView, errorView, zeroView;
    /**
     * True until the first successful fetch, so setupList builds the adapter once, and a 302 on
     * the very first request is shown as the empty view instead of an error.
     */
    private boolean firstLoad = true;

    private PullToRefreshLayout refreshLayout;

    private TopicList.Topic topic;
    /**
     * Owns the article list the adapter shows and the last article id used as the paging cursor.
     */
    private ArticleFeed articleStore = new ArticleFeed();
    /**
     * loadState: 0 while a request is pending, 1 on success, 2 on failure, 3 on failure with the
     * server message already shown. It is volatile because the HTTP callback writes it while
     * fetchArticles reads it in its wait loop.
     */
    private volatile int loadState = 0, errorCode = 0;
    private int pageIndex = 0, topicId;
    /**
     * Position of the topic in the caller's list, or -2 when the screen was opened by topicId
     * alone.
     */
    private int position;

    private View headerView;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                ArticleFeed.Article tmp = (ArticleFeed.Article) data.getSerializableExtra("article");
                int index = data.getIntExtra("position", -1);
                ArticleFeed.Article old = articleStore.articles.get(index);
                if (index > -1 && (tmp.upNum != old.upNum || tmp.commentNum != old.commentNum || tmp.collectNum != old.collectNum)) {
                    articleStore.articles.get(index).upNum = tmp.upNum;
                    articleStore.articles.get(index).commentNum = tmp.commentNum;
                    articleStore.articles.get(index).collectNum = tmp.collectNum;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        // Called for every result, including cancelled ones, so the superclass still sees them
        // all.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be set before findViews looks up views, and readIntent
        // must fill topic, position and topicId before findViews triggers the first fetch.
        initView();
        readIntent();
        findViews();
    }

    private void initView() {
        setContentView(R.layout.activity_topic_detail);
        // Removes the action bar's shadow on API 21 and above so it blends with the white status
        // bar set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getSupportActionBar().setElevation(0);
        setCustomActionBar();
        int sdk = Build.VERSION.SDK_INT;
        // ImmersionBar styling only runs above API 19; it paints the bars white and uses dark
        // status-bar text so it stays readable.
        if (sdk > 19) {
            ImmersionBar.with(this).barColor(R.color.white).statusBarDarkFont(true, 0.2f).init();
        }
    }
    private void readIntent() {
        Intent intent = getIntent();
        // An intent that carries a data URI is not handled here and the screen closes at once.
        if (intent == null || intent.getData() != null) {
            finish();
        } else {
            topic = (TopicList.Topic) getIntent().getSerializableExtra("topic");
            // -2 is the default for a missing "position" extra and marks the by-id entry path;
            // fetchArticles and the back button both rely on it.
            position = getIntent().getIntExtra("position", -2);
            if (position == -2) {
                topicId = getIntent().getIntExtra("topicId", 0);
            }
        }
    }
    private void findViews() {
        progressView = findViewById(R.id.follow_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);
        listView =  (PulmListView) findViewById(R.id.follow_listview);

        // The topic header is a list header, so it scrolls with the articles and takes list
        // position 0.
        headerView = getLayoutInflater().inflate(R.layout.topic_detail_content, null);
        listView.addHeaderView(headerView);
        // Blocks until the first page has been answered; when opened by id, topic is set only by
        // parseArticles during this call.
        initData();
        if (topic == null) {   // opened by topicId and the topic could not be loaded: there is no header to show
            finish();
            return;
        }

        topicTitleView = (TextView) listView.findViewById(R.id.topic_title);
        topicInfoView = (TextView) listView.findViewById(R.id.topic_info);
        topicSummaryView = (TextView) listView.findViewById(R.id.topic_summary);

        authorAvatar = (CozAvatarWithRing) listView.findViewById(R.id.author_img);
        authorNameView = (TextView) listView.findViewById(R.id.author_name);
        publishTimeView = (TextView) listView.findViewById(R.id.publish_time);
        // Looked up on the activity rather than the list; bindTopicInfo looks these views up again
        // in the same way.
        authorInfoLayout = findViewById(R.id.post_author_info);

        setupFollowButtons();
        bindTopicInfo(topic);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.follow_swipe_refresh);
        // Only pull-down refresh is used here; loading more pages is handled by the list's own
        // pull-up listener set in setupList.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                reloadContent();
            }

            @Override
            public void onPullUpToRefresh() {

            }
        });

        ImageView left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the possibly updated topic, such as a changed follow state, back to the
                // caller along with its list position.
                Intent data = new Intent();
                data.putExtra("topic", topic);
                data.putExtra("position", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        ImageView topicPostAdd = (ImageView) findViewById(R.id.topic_post_add);
        topicPostAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Visitors get a login prompt instead of the publish screen.
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(TopicDetailActivity.this, getString(R.string.error_visitor_publish));
                } else {
                    Intent intent = new Intent(TopicDetailActivity.this, TopicPostPublishActivity.class);
                    intent.putExtra("topic", topic);

                    startActivity(intent);
                }
            }
        });

        // The banner is requested only when AdConfig.isRead is positive. Its size is the screen
        // width in dp with half that height, so a 360 dp screen asks for 360 by 180.
        if (AdConfig.isRead>0){
            expressContainer = findViewById(R.id.express_container);
            createAdNative2();
            float Width = ScreenUtils.getScreenWidthDp((Activity)TopicDetailActivity.this);
            loadBannerAd("AD_CODE_ID_PLACEHOLDER", Width, Width / 2.0f);
        }
    }
    private void initData(){
        // The progress view stays visible until fetchArticles hides it after the response arrives.
        setProgressVisible(true);
        fetchArticles();
    }
    private FrameLayout expressContainer;
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;
    /**
     * Static accessors like this one read or write the activity's ad and download fields for the
     * listener callbacks.
     */
    public static FrameLayout getExpressContainer(TopicDetailActivity topicDetailActivity) {
        return topicDetailActivity.expressContainer;
    }
    private void createAdNative2() {
        adNative = AdSdkInitializer.getAdManager().createAdNative(this);
    }
    private void loadBannerAd(String codeId, float expressViewWidth, float expressViewHeight) {
        // Clears any earlier banner before a new request, so at most one ad view sits in the
        // container.
        expressContainer.removeAllViews();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                // On a load error the container is emptied, so no space is left for an ad that
                // never arrived.
                TopicDetailActivity.getExpressContainer(TopicDetailActivity.this).removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty or null result leaves the container as it is.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                TopicDetailActivity.setExpressAd(TopicDetailActivity.this, ads.get(0));
                // 30 * 1000 ms gives a 30-second rotation interval between banner creatives.
                TopicDetailActivity.getExpressAd(TopicDetailActivity.this).setSlideIntervalTime(30 * 1000);
                TopicDetailActivity.showExpressAd(TopicDetailActivity.this, TopicDetailActivity.getExpressAd(TopicDetailActivity.this));

                //调用render方法开始渲染广告.
                TopicDetailActivity.getExpressAd(TopicDetailActivity.this).render();
            }
        });
    }
    public static TTNativeExpressAd getExpressAd(TopicDetailActivity topicDetailActivity) {
        return topicDetailActivity.expressAd;
    }
    private boolean downloadStarted = false;
    public static void showExpressAd(TopicDetailActivity topicDetailActivity, TTNativeExpressAd ad) {
        topicDetailActivity.bindExpressAd(ad);
    }
    public static TTNativeExpressAd setExpressAd(TopicDetailActivity topicDetailActivity, TTNativeExpressAd ad) {
        topicDetailActivity.expressAd = ad;
        return topicDetailActivity.expressAd;
    }
    public static boolean isDownloadStarted(TopicDetailActivity topicDetailActivity) {
        return topicDetailActivity.downloadStarted;
    }
    public static boolean setDownloadStarted(TopicDetailActivity topicDetailActivity, boolean data) {
        topicDetailActivity.downloadStarted = data;
        return topicDetailActivity.downloadStarted;
    }
    /**
     * Wires the ad's callbacks: the rendered view is placed in the container only once rendering
     * succeeds, the dislike handling is attached, and for interaction type 4 the download listener
     * is added.
     */
    private void bindExpressAd(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) { }

            @Override
            public void onRenderFail(View view, String message, int code) { }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Replaces whatever the container holds, so a re-render after rotation does not
                // stack views.
                TopicDetailActivity.getExpressContainer(TopicDetailActivity.this).removeAllViews();
                TopicDetailActivity.getExpressContainer(TopicDetailActivity.this).addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, true);

        // only interaction type 4 comes with an app download
        if (ad.getInteractionType() != 4) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Records that a download has begun; only the first active progress event changes
                // the flag.
                if (!TopicDetailActivity.isDownloadStarted(TopicDetailActivity.this)) {
                    TopicDetailActivity.setDownloadStarted(TopicDetailActivity.this, true);
                }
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
     * With customStyle, the app's DislikeDialog lists the ad's filter words and picking one
     * removes the banner; with no filter words no dislike handler is set at all. Otherwise the
     * SDK's own dislike callback does the same removal.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            List<FilterWord> words = ad.getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(this, words);
            dislikeDialog.setCallback(new DislikeDialog.DislikeCallback() {
                @Override
                public void onSelected(FilterWord filterWord) {
                    TopicDetailActivity.getExpressContainer(TopicDetailActivity.this).removeAllViews();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        ad.setDislikeCallback(this, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                TopicDetailActivity.getExpressContainer(TopicDetailActivity.this).removeAllViews();
            }

            @Override
            public void onCancel() { }
        });
    }
    /**
     * Requests one page of up to 10 articles for the topic, starting after articleStore's last id,
     * then blocks the calling thread, polling every 10 ms until the callback moves loadState off
     * 0. After that it hides the progress view and picks which of the list, empty and error views
     * to show.
     */
    private void fetchArticles() {

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("size", "10");

            // Opened by id, the request uses the int topicId from the intent; otherwise it uses
            // the id carried by the topic object.
            if (position == -2) {
                params.put("topicId", String.valueOf(topicId));
            } else {
                params.put("topicId", topic.topicId);
            }
            params.put("start", articleStore.getLastId());

            // Reset before sending so the wait loop below cannot return early on a state left from
            // an earlier request.
            loadState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/topic/articles/latest", new Callback() {
                @Override
                public void onFailure(Call arg0, final IOException arg1) {
                    loadState = 2;
                    ToastUtil.show(TopicDetailActivity.this, getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call arg0, Response arg1)
                        throws IOException {
                    ApiResponse response = new ApiResponse(arg1);
                    if (response.failed) {
                        loadState = 2;
                        ToastUtil.show(TopicDetailActivity.this,  getString(R.string.request_exception));
                    } else {
                        // Any status below 300 counts as success; parseArticles adds the page and
                        // updates topic before loadState becomes 1, so the waiting thread sees the
                        // complete data.
                        if (response.statusCode < 300) {
                            parseArticles(response.data);
                            loadState = 1;
                        } else {
                            loadState = 2;
                            errorCode = response.statusCode;
                            // A 302 on the first load stays at state 2 with no toast and later
                            // shows the empty view. Every other error, such as a 500 or a 302 on a
                            // later page, becomes state 3 with the server message shown; the
                            // pull-up handler uses state 3 to end paging.
                            if (response.statusCode != 302 || !firstLoad)
                            {
                                loadState = 3;
                                ToastUtil.show(TopicDetailActivity.this, response.message);
                            }
                        }
                    }

                }}, params, null);

            Thread.sleep(10);
            while(loadState == 0){
                Thread.sleep(10);
            }

            setProgressVisible(false);

            if (loadState == 1) {
                if (firstLoad) setupList();
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (loadState > 1) {
                // The empty view wins when the first request got a 302 or nothing has been loaded
                // at all. Otherwise the error view appears only on the first load, so a failed
                // later page leaves the shown articles in place.
                if((firstLoad && errorCode == 302) || articleStore.articles.size() == 0){
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }else{
                    zeroView.setVisibility(View.GONE);
                    if(firstLoad){
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Pull-down refresh starts over: the list is emptied and the cursor reset to "0" so the next
     * request begins from the newest articles.
     */
    private void reloadContent() {
        articleStore.articles.clear();
        articleStore.setLastId("0");
        fetchArticles();
        if (adapter != null) adapter.notifyDataSetChanged();
        Handler handler = new Handler();
        // Closes the refresh indicator 200 ms after the blocking fetch has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }
    private void setupList() {
        adapter = new PostListAdapter(this, articleStore.articles);
        // The adapter shows articles in read-only mode on this screen.
        adapter.makeReadOnly();
        listView.setAdapter(adapter);

        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {

            @Override
            public void onPullUpLoadMore() {
                // Waits 2 seconds before fetching the next page, then compares the list size
                // before and after the blocking fetch.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int startpos = articleStore.articles.size();
                        fetchArticles();
                        int endpos = articleStore.articles.size();
                        articleStore.articles.subList(startpos, endpos);

                        // Loading ends only when the request failed with state 3 and fewer than 10
                        // articles arrived; for example going from 20 to 25 articles with
                        // loadState 3 ends paging, while the same count with loadState 1 does not.
                        boolean b = (endpos == startpos || endpos - startpos < 10) && loadState == 3;

                        listView.onFinishLoading(b, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View arg1, final int position, long arg3) {
                // Position 0 is the header, so position p maps to article p - 1; with 5 articles,
                // positions 1 to 5 open articles 0 to 4 and anything else is ignored.
                if ((position > adapter.getCount()) || (position <= 0)) {
                    return;
                } else {
                    ArticleFeed.Article article = (ArticleFeed.Article) adapter.getItem(position - 1);
                    Intent intent = new Intent(TopicDetailActivity.this, ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("position", position - 1);
                    // Request code 1 with the article's index lets onActivityResult find the entry
                    // to update.
                    startActivityForResult(intent, 1);
                }
            }
        });

    }
    private void setProgressVisible(boolean val) {
        progressView.setVisibility(val ? View.VISIBLE : View.GONE);
    }
    /**
     * Fills the header from a topic: title, article and view counts, summary, avatar, author name
     * and publish time, plus the author click target.
     */
    public void bindTopicInfo(final TopicList.Topic topic) {


        topicTitleView = (TextView) listView.findViewById(R.id.topic_title);
        topicInfoView = (TextView) listView.findViewById(R.id.topic_info);
        topicSummaryView = (TextView) listView.findViewById(R.id.topic_summary);

        authorAvatar = (CozAvatarWithRing) listView.findViewById(R.id.author_img);
        authorNameView = (TextView) listView.findViewById(R.id.author_name);
        publishTimeView = (TextView) listView.findViewById(R.id.publish_time);
        authorInfoLayout = (RelativeLayout) findViewById(R.id.post_author_info);

        topicTitleView.setText(topic.title);
        topicInfoView.setText(String.valueOf(topic.articleNum)+ "篇内容  " + String.valueOf(topic.browseNum) + "次浏览");
        // A null or empty introduction hides the summary view completely.
        if(topic.introduction != null && topic.introduction.length() >= 1){
            topicSummaryView.setText(topic.introduction);
        }else{
            topicSummaryView.setVisibility(View.GONE);
        }

        authorAvatar.showAvatar(topic.avatarId, topic.gender, topic.avatarRing);
        authorNameView.setText(topic.userName);

        authorInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null userId makes the author row do nothing; the current user's own id opens
                // their moments screen, any other id opens that user's zone with name, gender and
                // avatar details.
                if (topic.userId != null){
                    if(topic.userId != null && topic.userId.equals(LoginSession.getInstance().getUid())){
                        Intent intent = new Intent(TopicDetailActivity.this, MyMomentsActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(TopicDetailActivity.this, UserZoneActivity.class);
                        intent.putExtra("USERID", topic.userId);
                        intent.putExtra("USERNAME", topic.userName);
                        intent.putExtra("USERGENDER", topic.gender);
                        intent.putExtra("AVATARID", topic.avatarId);
                        intent.putExtra("AVATARRING", topic.avatarRing);
                        startActivity(intent);
                    }
                }
            }
        });
        try {
            String fuck = "";
            // The special time value "now" uses the current moment; otherwise the time is a JSON
            // string whose "date" field holds the text to parse.
            if (topic.time.equals("now")) {
                fuck = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            } else {
                org.json.JSONObject tm = JsonUtils.parseJsonObject(topic.time);
                fuck = tm.getString("date");
            }


            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form, which the "now" branch
            // produces; any other text throws and reaches the catch.
            Timestamp timestamp = Timestamp.valueOf(fuck);
            fuck = TimeUtil.getTimeShowString(timestamp.getTime(), true);
            publishTimeView.setText(fuck);
        } catch (Exception ex) {
            // INVISIBLE rather than GONE keeps the header layout the same when the time can't be
            // shown.
            publishTimeView.setVisibility(View.INVISIBLE);
        }
    }
    public void setupFollowButtons(){
        followView = (LinearLayout) headerView.findViewById(R.id.follow_view);
        cancelFollowView = (LinearLayout) headerView.findViewById(R.id.cancel_follow_view);

        // Exactly one of the two buttons is made visible from isFollowed, where 1 means already
        // followed.
        if (topic.isFollowed == 1) {
            cancelFollowView.setVisibility(View.VISIBLE);
        } else {
            followView.setVisibility(View.VISIBLE);
        }

        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // collectTopic blocks until the server answers; the buttons swap only when it
                    // reports success, so a failed request leaves the current state showing.
                    if (collectTopic(TopicDetailActivity.this)) {
                        followView.setVisibility(View.GONE);
                        cancelFollowView.setVisibility(View.VISIBLE);
                    }
                }catch (Exception ex){}
            }
        });
        cancelFollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cancelCollectTopic(TopicDetailActivity.this)) {
                        cancelFollowView.setVisibility(View.GONE);
                        followView.setVisibility(View.VISIBLE);
                    }
                }catch (Exception ex){}
            }
        });
    }
    /**
     * Same states as loadState for the follow and unfollow requests: 0 pending, 1 success, 2
     * failure.
     */
    private volatile int collectResult = 0, cancelResult = 0;
    /**
     * Sends topicId, title and channel as a JSON object in the last argument of postWithToken,
     * where the feed request passes a string map instead, then waits for the callback and returns
     * true only on a status below 300.
     */
    private boolean sendCollect()
    {
        try {

            JSONObject params = new JSONObject();
            params.put("topicId", topic.topicId);
            params.put("title", topic.title);
            params.put("channel", topic.channel);

            collectResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/topic/collect", new Callback() {
                @Override
                public void onFailure(Call arg0, final IOException arg1) {
                    collectResult = 2;
                    ToastUtil.show(TopicDetailActivity.this, getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    ApiResponse response = new ApiResponse(arg1);
                    if (response.failed) {
                        collectResult = 2;
                        ToastUtil.show(TopicDetailActivity.this, getString(R.string.request_exception));
                    } else {
                        if (response.statusCode < 300) {
                            collectResult = 1;
                        } else {
                            collectResult = 2;
                            ToastUtil.show(TopicDetailActivity.this, response.message);
                        }
                    }

                }}, null, params);

            Thread.sleep(10);
            while(collectResult == 0){
                Thread.sleep(10);
            }

            return collectResult == 1 ? true : false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Mirror of sendCollect against the cancelCollect endpoint, with its own cancelResult flag so
     * the two requests do not overwrite each other's state.
     */
    private boolean sendCancelCollect(){
        try {

            JSONObject params = new JSONObject();
            params.put("topicId", topic.topicId);
            params.put("title", topic.title);
            params.put("channel", topic.channel);

            cancelResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/topic/cancelCollect", new Callback() {
                @Override
                public void onFailure(Call arg0, final IOException arg1) {
                    cancelResult = 2;
                    ToastUtil.show(TopicDetailActivity.this, getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    ApiResponse response = new ApiResponse(arg1);
                    if (response.failed) {
                        cancelResult = 2;
                        ToastUtil.show(TopicDetailActivity.this, getString(R.string.request_exception));
                    } else {
                        if (response.statusCode < 300) {
                            cancelResult = 1;
                        } else {
                            cancelResult = 2;
                            ToastUtil.show(TopicDetailActivity.this, response.message);
                        }
                    }

                }}, null, params);

            Thread.sleep(10);
            while(cancelResult == 0){
                Thread.sleep(10);
            }

            return cancelResult == 1 ? true : false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    public static boolean collectTopic(TopicDetailActivity topicDetailActivity) {
        return topicDetailActivity.sendCollect();
    }
    public static boolean cancelCollectTopic(TopicDetailActivity topicDetailActivity) {
        return topicDetailActivity.sendCancelCollect();
    }
    public static int setCollectResult(TopicDetailActivity topicDetailActivity, int data) {
        topicDetailActivity.collectResult = data;
        return topicDetailActivity.collectResult;
    }
    public static int setCancelResult(TopicDetailActivity topicDetailActivity, int data) {
        topicDetailActivity.cancelResult = data;
        return topicDetailActivity.cancelResult;
    }
    /**
     * Replaces topic with the response's topicInfo on every page, then parses "length" entries
     * from "array". Articles that parse to null are skipped; each added article moves the paging
     * cursor to its id, so the cursor ends on the last valid article. An exception stops the loop
     * but keeps the articles already added.
     */
    public void parseArticles(JSONObject data){
        try{
            topic = TopicList.parseTopic(data.getJSONObject("topicInfo"));
            int length = Integer.parseInt(data.getString("length"));
            JSONArray array = data.getJSONArray("array");
            for(int i=0; i < length; i++){
                final ArticleFeed.Article tmp = ArticleFeed.parseArticle(array.getJSONObject(i), false);
                if(tmp != null){
                    articleStore.articles.add(tmp);
                    articleStore.setLastId(tmp.articleId);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the custom title bar to fill the whole action bar; display option 16 is
     * ActionBar.DISPLAY_SHOW_CUSTOM.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        LayoutInflater li = LayoutInflater.from(this);
        View customActionActionBar = li.inflate(R.layout.actionbar_topic_detail, null);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setCustomView(customActionActionBar, layout);
        mActionBar.setDisplayOptions(16);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        // The custom view's parent is the support Toolbar; clearing its padding and content insets
        // lets the bar reach both screen edges.
        Toolbar parent = (Toolbar) customActionActionBar.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

    }
}
