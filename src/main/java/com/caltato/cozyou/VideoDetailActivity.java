/*
 * Shows one video article in a WebView, with a floating panel for liking, collecting and
 * commenting, and a sliding comment list that supports replies. onCreate calls initData to read
 * the article from the intent, then initView, which loads the first page of comments and wires up
 * every view. Each network method resets its own volatile state flag to 0 and posts through
 * HttpRequests.postWithToken. It then blocks the calling thread, polling until the callback writes
 * 1 or 2, and returns a boolean. The comment list, the adapter, parseComments, addComment and the
 * dialog all share commentData.comments.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.video.ui.VideoFloatingView;

import app.adapters.CommentAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed2;
import app.net.CommentStore;
import app.net.LoginSession;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Activity's layout wires the floating controls to the public onClick, which dispatches on the
 * clicked view's id.
 */
public class VideoDetailActivity extends AppCompatActivity {

    /**
     * The footer_hint TextView is looked up through this list after the footer view has been added
     * to it, so loadComments only touches it once the list exists.
     */
    private PulmListView commentList;
    private View footerView; // 列表底部视图
    private ImageView backButton;
    private Dialog commentDialog;
    private ImageView closeImage;
    private RelativeLayout commentPanel;
    private TextView commentNumView;
    private TextView likeNumView;
    private TextView collectNumView;
    private WebView webView;
    private ImageView authorAvatar;
    private int commentId = 0; // 发布评论后服务器返回的评论ID

    private ArticleFeed2.ArticleItem article;
    /**
     * Holds every loaded and locally added comment in display order; the adapter is built on this
     * same list, so changes show after notifyDataSetChanged.
     */
    private CommentStore commentData = new CommentStore();
    /**
     * The value is 0 while a request is in flight, 1 on success and 2 on failure. It is volatile
     * because the OkHttp callback thread writes it and the blocked calling thread reads it.
     */
    private volatile int loadState = 0; // 加载评论的网络状况
    /**
     * Used both as the page size sent to the server and as the threshold for deciding whether a
     * page was full.
     */
    private final int pageSize = 10;
    /**
     * Created during construction on the main thread, so the delayed load-more runnable runs on
     * the UI thread.
     */
    private Handler handler = new Handler();

    // 评论控件中的参数, 为该评论的数据
    private CommentAdapter commentAdapter;
    private EditText commentEdit;
    private Button commentSendButton;
    private volatile int publishState = 0; // 0代表请求中，1代表成功，2代表失败
    /**
     * Trimmed draft text kept when the comment dialog is cancelled or a publish fails; a new
     * dialog uses it to enable the send button and refill the box.
     */
    private String pendingComment = "";

    private ImageView floatingAdd;
    private ImageView floatingClose;
    private ImageView floatingBkg;
    /**
     * liked and collected start false, so the first click on like or collect sends the add request
     * rather than the cancel request.
     */
    public boolean liked;
    public boolean collected;
    /**
     * likeState, collectState and cancelCollectState follow the same 0 / 1 / 2 scheme as
     * publishState and are volatile for the same cross-thread polling.
     */
    private volatile int likeState=0;
    private volatile int collectState = 0;
    private volatile int cancelCollectState = 0;

    /**
     * Asks the server to remove this article from the user's collection, blocking until the
     * callback reports back. It returns true only when the response is not failed and its status
     * is below 300; a thrown exception, including an interrupt during sleep, gives false.
     */
    private boolean requestCancelCollect() {
        try {
            JSONObject body = new JSONObject();
            body.put("articleid", article.articleId);
            int requestState;
            // 请求回调更新他们的状态值, 初始值为0
            cancelCollectState = 0;

            // Every branch in the callback sets cancelCollectState to 1 or 2 and shows a toast: a
            // generic error text on network or parse failure, and the server message on a status
            // of 300 or above.
            HttpRequests.postWithToken("https://203.0.113.10/v1/video/articles/cancelcollect",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            cancelCollectState = 2;
                            ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse apiResponse = new ApiResponse(response);
                            if (apiResponse.failed) {
                                cancelCollectState = 2;
                                ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                                return;
                            }
                            if (apiResponse.statusCode < 300) {
                                cancelCollectState = 1;
                                ToastUtil.show(VideoDetailActivity.this, getString(R.string.article_cancelCollect_success));
                            } else {
                                cancelCollectState = 2;
                                ToastUtil.show(VideoDetailActivity.this, apiResponse.message);
                            }
                        }
                    }, null, body);
            // The calling thread polls every 10 ms until the callback moves the flag off 0; if
            // this runs on the UI thread, the screen stays frozen until the response arrives.
            Thread.sleep(10);
            while (cancelCollectState == 0)
                Thread.sleep(10);
            requestState = cancelCollectState;

            if (requestState == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Hides the soft keyboard using the focused view's window token, or the decor view's token
     * when nothing has focus, since the dialog's edit box may already have lost focus on cancel.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Adds the article to the user's collection with the same reset, post and poll pattern as
     * requestCancelCollect, returning true only when the status is below 300.
     */
    private boolean requestCollect() {
        try {
            JSONObject body = new JSONObject();
            body.put("articleid", article.articleId);
            int requestState;

            // 请求回调更新他们的状态值, 初始值为0
            collectState = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/video/articles/collect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    collectState = 2;
                    ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        collectState = 2;
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        collectState = 1;
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.article_collect_success));
                    } else {
                        collectState = 2;
                        ToastUtil.show(VideoDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, body);

            Thread.sleep(10);
            while (collectState == 0)
                Thread.sleep(10);
            requestState = collectState;
            if (requestState == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the next page of comments after the last one held and appends them through
     * parseComments. It returns true on success, and on a successful request that added nothing it
     * reveals the footer hint.
     */
    private boolean loadComments() {

        try {
            JSONObject body = new JSONObject();
            body.put("articleid", article.articleId);
            body.put("size", String.valueOf(pageSize));
            // lastid is "0" for the first page; otherwise it is the last comment's articleId
            // field, which parseComments fills from the server's commentid. For example, with 10
            // comments held, the 10th comment's id is sent.
            int lastId = commentData.comments.size();
            body.put("lastid", lastId == 0 ? "0" : String.valueOf(commentData.comments.get(lastId - 1).articleId));

            int requestState;
            // 请求回调更新他们的状态值, 初始值为0
            loadState = 0;
            // Recorded before the request so that afterwards an unchanged size shows the server
            // returned no more comments.
            final int countBefore = commentData.comments.size();

            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/video/list", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                    ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        loadState = 2;
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        // parseComments runs on the callback thread and appends to the shared list
                        // before loadState becomes 1, so the polling thread sees the new items
                        // when it wakes.
                        parseComments(apiResponse.data);
                        loadState = 1;
                    } else {
                        loadState = 2;
                        ToastUtil.show(VideoDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, body);

            Thread.sleep(10);
            while (loadState == 0)
                Thread.sleep(10);
            requestState = loadState;

            // When initView calls this method, commentList is still null, so the footer update is
            // skipped there and initView sets the hint itself after building the list.
            if (requestState == 1 && commentData.comments.size() <= countBefore) {
                if (commentList != null)
                    ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            }
            if (requestState == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Publishes the text in commentEdit as a new comment on the article, or as a reply when
     * position indexes an existing comment. On success, parseCommentId stores the server's new id
     * in commentId before publishState becomes 1, so the caller can read commentId as soon as this
     * returns true.
     */
    private boolean publishCommentRequest(int position) {

        try {
            JSONObject body = new JSONObject();
            // A position of -1, or any index outside the list, makes this a top-level comment,
            // with baseCommentId "0" and baseUserName "default"; otherwise the parent's articleId
            // field and userName are sent.
            if(position>-1&&position<commentData.comments.size())
            {
                body.put("baseCommentId", commentData.comments.get(position).articleId);
                body.put("baseUserName", commentData.comments.get(position).userName);
            }else
            {
                body.put("baseCommentId", "0");
                body.put("baseUserName", "default");
            }body.put("articleid", String.valueOf(article.articleId));
            // The content is trimmed here exactly as validateComment trims it, so text the
            // validator accepted is what gets sent.
            body.put("content", commentEdit.getText().toString().trim());

            int requestState;
            // 请求回调更新他们的状态值, 初始值为0
            publishState = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/video/publish", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    publishState = 2;
                    Log.d("videocomment","0");
                    ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        publishState = 2;
                        Log.d("videocomment","1");
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        parseCommentId(apiResponse.data);
                        publishState = 1;
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.comment_publish_success));
                    } else {
                        publishState = 2;
                        ToastUtil.show(VideoDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, body);
            Thread.sleep(10);
            while (publishState == 0)
                Thread.sleep(10);
            requestState = publishState;
            if (requestState == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a like or an unlike for the given article id with the same blocking poll pattern. The
     * "type" is fixed at 1, and "class" is 1 when enabled is false (like) or 2 when enabled is
     * true (cancel). For example, onClick on an already liked item passes true, so class 2 is
     * sent.
     */
    private boolean requestLike(String articleId, boolean enabled) {
        try {

            int state = 1;
            if (enabled)
                state = 2;
            JSONObject body = new JSONObject();
            body.put("targetid", articleId);
            body.put("type", 1);
            body.put("class", state);
            int requestState;
            // 请求回调更新他们的状态值, 初始值为0
            likeState = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/video/articles/up", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    likeState = 2;
                    ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        likeState = 2;
                        ToastUtil.show(VideoDetailActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        likeState = 1;
                    } else {
                        likeState = 2;
                        ToastUtil.show(VideoDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, body);
            Thread.sleep(10);
            while (likeState == 0)
                Thread.sleep(10);
            requestState = likeState;
            if (requestState == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Reads the article from the "video" serializable extra. It finishes the Activity when there
     * is no intent or the intent carries a data URI, and onCreate then skips initView.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null || intent.getData() != null)
            finish();
        else
            article = (ArticleFeed2.ArticleItem) getIntent().getSerializableExtra("video");
    }

    /**
     * Builds the screen for the article set by initData, so article must not be null here.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initView() {
        setCustomActionBar();
        // Runs before the list exists and blocks until the first page arrives, so commentData is
        // already filled when the adapter and footer logic below read it.
        loadComments();
        VideoFloatingView flv= findViewById(R.id.video_floating_view);
        floatingClose = findViewById(R.id.video_floating_close);
        floatingAdd = findViewById(R.id.video_floating_add);
        floatingBkg = findViewById(R.id.video_floating_bkg);

        RelativeLayout likeLayout = findViewById(R.id.layout_like);
        RelativeLayout collectLayout = findViewById(R.id.layout_collect);
        RelativeLayout commentLayout = findViewById(R.id.layout_comment);
        RelativeLayout headLayout= findViewById(R.id.layout_head);


        commentPanel = findViewById(R.id.comment_pannel);
        closeImage = findViewById(R.id.close_image);
        // For articles with channel 1, a mask is shown over the content; its empty click listener
        // consumes taps so they do not reach the views beneath it.
        if(article.channel==1)
        {
            ImageView maskl=findViewById(R.id.douyin_mask);
            maskl.setVisibility(View.VISIBLE);
            maskl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }



        //小物件状态改变事件绑定
        floatingAdd.setOnClickListener(new View.OnClickListener() {
            // Opening the floating panel shows its background, close button and the like, collect,
            // comment and author rows, and hides the add button; the close listener reverses each
            // of these.
            public void onClick(View v) {
                floatingBkg.setVisibility(View.VISIBLE);
                floatingClose.setVisibility(View.VISIBLE);
                likeLayout.setVisibility(View.VISIBLE);
                collectLayout.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.VISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                floatingAdd.setVisibility(View.GONE);
            }});
        floatingClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                floatingAdd.setVisibility(View.VISIBLE);
                floatingBkg.setVisibility(View.GONE);
                floatingClose.setVisibility(View.GONE);
                likeLayout.setVisibility(View.GONE);
                collectLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                headLayout.setVisibility(View.GONE);
            }});


        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        // Navigations are kept inside this WebView. URLs containing "top_banner" or "open_app", or
        // starting with "snssdk", are swallowed by returning true without loading. Any other URL
        // is loaded here. A null url throws inside the try and returns false, leaving the WebView
        // to handle it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains("top_banner")) {
                        return true; // Blocked, not loaded
                    } else if(url.startsWith("snssdk")){
                        return true; // Blocked, not loaded
                    }else if(url.contains("open_app")){
                        return true; // Blocked, not loaded
                    }
                }catch (Exception e)
                {
                    return false;
                }
                view.loadUrl(url);
                return true;
            }
        });

        // Returning true consumes every long press, so the WebView shows no default long-press
        // menu or text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                return true;
            }
        });
        // The page address is the article's mp3Url field, passed through HttpRequests.url before
        // loading.
        String url= article.mp3Url;
        webView.loadUrl(HttpRequests.url(url));



        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                commentPanel.setVisibility(View.VISIBLE);
            }
        });

        commentList = findViewById(R.id.comment_pulm_lv);
        // The footer is inflated with no parent and added to the list before setAdapter, and the
        // lookups of footer_hint through commentList depend on it being attached.
        footerView = getLayoutInflater().inflate(R.layout.detail_list_footer, null);
        commentList.addFooterView(footerView);
        // The adapter shares the commentData.comments list rather than a copy, so appends by
        // loadComments and inserts by addComment appear after notifyDataSetChanged.
        commentAdapter = new CommentAdapter(this, commentData.comments, false,true);
        commentList.setAdapter(commentAdapter);
        // With no comments, the footer invites a first comment. With fewer than pageSize (10), for
        // example 4, the footer says the end was reached. In both cases load-more is finished, so
        // pulling up does nothing; with a full page it stays active.
        if (commentData.comments.size() == 0) {
            ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("来做第一个评论的人吧~");
            commentList.onFinishLoading(true, null, true);
        } else {
            if (commentData.comments.size() < pageSize ) {
                ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
                ((TextView) commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
                commentList.onFinishLoading(true, null, true);
            }
        }
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter's count, such as the footer row, are ignored;
                // any other tap opens the dialog as a reply to that comment.
                if (position >= commentAdapter.getCount()) return;
                showCommentDialog(position);
            }
        });
        commentList.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // The load runs 2000 ms after the pull on the main thread and then blocks it while
                // loadComments polls. The list is told there is no more data only when the count
                // did not grow.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int countBefore = commentData.comments.size();

                        loadComments();
                        int countAfter = commentData.comments.size();
                        commentData.comments.subList(countBefore, countAfter);
                        boolean noMore = (countAfter == countBefore);
                        commentList.onFinishLoading(noMore, null, false);
                        commentAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        // Tapping the input bar opens the dialog for a top-level comment, since -1 is never a
        // valid index.
        findViewById(R.id.edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog(-1);
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentPanel.setVisibility(View.GONE);

            }
        });



        collectNumView = flv.findViewById(R.id.video_collect_num);
        likeNumView = flv.findViewById(R.id.video_like_num);
        commentNumView = flv.findViewById(R.id.video_comment_num);
        collectNumView.setText(String.valueOf(article.collectNum));
        likeNumView.setText(String.valueOf(article.upNum));
        commentNumView.setText(String.valueOf(article.commentNum));

        authorAvatar = flv.findViewById(R.id.author_img);
        AppUtils.setAvatar(article.avatarId - 1, authorAvatar, article.gender);

        authorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing when the article has no uid. The viewer's own uid opens
                // MyMomentsActivity; any other uid opens UserZoneActivity with that author's id,
                // name, gender and avatar id as extras.
                if (article.uid != null) {
                    if (article.uid.equals(LoginSession.getInstance().getUid())) {
                        Intent ik = new Intent(VideoDetailActivity.this, MyMomentsActivity.class);
                        startActivity(ik);

                    } else {
                        Intent i = new Intent(VideoDetailActivity.this, UserZoneActivity.class);
                        i.putExtra("USERID", article.uid);
                        i.putExtra("USERNAME", article.uname);
                        i.putExtra("USERGENDER", article.gender);
                        i.putExtra("AVATARID", article.avatarId);
                        startActivity(i);
                    }
                }
            }
        });
    }


    /**
     * Installs the layout's toolbar with zero padding and insets as the action bar, and uses dark
     * status-bar text via ImmersionBar only above KitKat.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
        ((TextView) findViewById(R.id.title)).setText("视频详情页");
        backButton = findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back returns RESULT_OK with an empty intent, so the caller gets a result without
                // extras before this Activity finishes.
                Intent portrait = new Intent();
                setResult(RESULT_OK, portrait);
                finish();
            }
        });

    }
    /**
     * Inserts a comment at the top of the shared list and refreshes the adapter. The scroll to the
     * first row is posted so it runs after the list has laid out the new data.
     */
    public void addComment(CommentStore.Comment comment) {
        commentData.comments.add(0, comment);
        commentAdapter.notifyDataSetChanged();
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.smoothScrollToPosition(0);
            }
        });
    }


    /**
     * Rejects input that is empty after trimming, so whitespace-only text shows a toast and
     * returns false without a request.
     */
    public boolean validateComment() {
        if (commentEdit.getText().toString().trim().length() < 1) {
            Toast.makeText(this, "评论不能为空哦~", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Appends each entry of res "array" to the shared list, using the integer parsed from res
     * "length" as the count. The server keys go to fields under different names: articleid goes to
     * commentId, commentid to articleId, content to channel, time to content, and baseCommentId to
     * time. showCommentDialog builds local comments with the same layout. It returns true when a
     * full page (10 or more) was reported.
     */
    public boolean parseComments(JSONObject res) {

        int size = 0;
        try {
            // "length" arrives as a string and is parsed. A missing key, a non-number or an array
            // shorter than the count throws, and the catch stops the loop while keeping entries
            // already appended.
            size = Integer.parseInt(res.getString("length"));
            JSONArray array = res.getJSONArray("array");
            for (int i = 0; i < size; i++) {
                CommentStore.Comment comment = new CommentStore.Comment();
                JSONObject ja = array.getJSONObject(i);
                comment.commentId = ja.getString("articleid");
                comment.articleId = ja.getString("commentid");
                comment.userId = ja.getString("uid");
                comment.userName = ja.getString("uname");
                comment.sex = ja.getString("sex");
                comment.avatarId = ja.getInt("avatarId");
                comment.channel = ja.getString("content");
                comment.content = ja.getString("time");
                comment.commentNum = ja.getInt("commentnum");
                comment.upNum = ja.getInt("upnum");
                comment.shareNum = ja.getInt("sharenum");
                comment.collectNum = ja.getInt("collectnum");
                comment.time = ja.getString("baseCommentId");
                comment.baseUserName=ja.getString("baseUserName");
                commentData.comments.add(comment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (size >= pageSize);

    }

    /**
     * Stores the id the server gave a newly published comment. If "comment_id" is missing or not
     * an int, commentId keeps its previous value, which is 0 before any successful publish.
     */
    public void parseCommentId(JSONObject res) {

        try {
            commentId = res.getInt("comment_id");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens a full-width bottom dialog for writing a comment. It is a reply when position indexes
     * an existing comment and a top-level comment when position is -1. A fresh Dialog and EditText
     * are created on every call, and the listeners below read commentEdit only when they fire,
     * after it is assigned further down.
     */
    public void showCommentDialog(int position) {
        commentDialog = new Dialog(this, R.style.BottomDialog);
        View root = LayoutInflater.from(this).inflate(R.layout.detail_comment_input, null);
        commentDialog.setContentView(root);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        root.setLayoutParams(layoutParams);
        commentDialog.getWindow().setGravity(Gravity.BOTTOM);
        commentDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();

        // Cancelling keeps the trimmed text as the draft. Because the send handler always ends
        // with cancel(), this also runs after sending: on success the box was cleared, so the
        // draft becomes empty.
        commentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingComment = commentEdit.getText().toString().trim();
                hideKeyboard();
            }
        });

        commentSendButton = commentDialog.findViewById(R.id.comment_send);
        // A non-empty draft from an earlier dialog enables sending straight away; otherwise the
        // text watcher enables the button once text is present.
        if (!pendingComment.equals("")) {
            commentSendButton.setEnabled(true);
        }
        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateComment()) {
                    // publishCommentRequest blocks until the server answers. On success, a local
                    // comment is built with the server's id and the session user's details, so it
                    // appears at once without reloading the list.
                    if (publishCommentRequest(position)) {
                        CommentStore.Comment comment = new CommentStore.Comment();
                        comment.articleId = String.valueOf(commentId);
                        comment.userId = LoginSession.getInstance().getUid();
                        comment.sex = LoginSession.getInstance().getSex();
                        comment.avatarId = LoginSession.getInstance().getAvatarId();
                        comment.userName = LoginSession.getInstance().getUserName();
                        comment.channel = commentEdit.getText().toString().trim();
                        comment.upNum = 0;
                        comment.liked = false;
                        // Mirrors parseComments' field layout: the text goes in channel, "now"
                        // stands in the content field that holds the time, and for replies the
                        // parent's id goes in time along with its userName.
                        comment.content = "now";
                        if(position>-1&&position<commentData.comments.size())
                        {
                            comment.time = commentData.comments.get(position).articleId;
                            comment.baseUserName=commentData.comments.get(position).userName;
                        }
                        // The visible count is parsed and increased, for example "12" becomes
                        // "13", and article.commentNum is kept in step with it.
                        commentNumView.setText(String.valueOf(Integer.parseInt(commentNumView.getText().toString()) + 1));
                        article.commentNum += 1;
                        // A first comment replaces the footer's invitation to comment with the
                        // end-of-list text.
                        if (article.commentNum == 1) {
                            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
                        }
                        addComment(comment);
                        commentEdit.setText("");
                    } else {
                        // On a failed publish, the text is kept as the draft; the cancel listener
                        // then saves the same text again.
                        pendingComment = commentEdit.getText().toString().trim();
                    }
                }
                commentDialog.cancel();
            }
        });


        commentEdit = commentDialog.findViewById(R.id.comment_edit);
        // A reply shows the parent author's name in the hint and does not restore the draft; only
        // a top-level dialog refills the box from pendingComment.
        if(position>-1&&position<commentData.comments.size()) {
            commentEdit.setHint("回复"+commentData.comments.get(position).userName +":");
        }
        else if(!pendingComment.equals("")) {
            commentEdit.setText(pendingComment);
        }
        // beforeTextChanged keeps the text as it was before each edit, and the other callbacks
        // measure that earlier text.
        commentEdit.addTextChangedListener(new TextWatcher() {
            public CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence oldText, int i, int i1, int i2) {
                previousText = oldText;
            }
            // The counter and the 200-character toast use the length before the current edit, so
            // typing a fifth character shows "4/200", and the toast appears once the earlier text
            // exceeds 199 characters.
            @Override
            public void onTextChanged(CharSequence newText, int start, int before, int count) {
                ((TextView) commentDialog.findViewById(R.id.comment_size)).setText(String.format("%d/200", previousText.length()));
                if (previousText.length() > 199)
                    ToastUtil.show(VideoDetailActivity.this, "您最多能输入200个字");
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled once the text before an edit was non-empty, for example
                // from the second character typed.
                if (previousText.length() > 0)
                    commentSendButton.setEnabled(true);
            }
        });
    }



    /**
     * Before super.onDestroy, the WebView is emptied, its history cleared, removed from its parent
     * and destroyed. The field is then nulled so no later code reaches the destroyed view.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.setTag(null);
            webView.clearHistory();
            if (webView.getParent() != null)
                ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    /**
     * The content view is set before initData, and if initData finished the Activity, initView is
     * skipped because article was never read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        initData();
        if (isFinishing()) {
            return;
        }
        initView();
    }
    /**
     * Visitors get the login dialog and no request. Other users toggle collect or like by the
     * clicked view's id. Each toggle blocks on its request and changes the flag and count only
     * when it succeeds.
     */
    public void onClick(View view) {
        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_general));
            return;
        }
        int n;
        switch (view.getId()) {
            case R.id.layout_collect:
                // A successful collect adds one to the shown count, for example "5" becomes "6",
                // and to article.collectNum. A successful cancel lowers both only while collectNum
                // is above 0, so the count does not go below zero.
                if (!collected) {
                    if (requestCollect()) {                        // collect
                        collected = true;
                        n = Integer.parseInt(collectNumView.getText().toString());
                        collectNumView.setText(String.valueOf(n + 1));
                        article.collectNum++;
                    }
                }else if (requestCancelCollect()) {                          // cancel collect
                    collected = false;
                    if (article.collectNum > 0) {
                        n = Integer.parseInt(collectNumView.getText().toString());
                        collectNumView.setText(String.valueOf(n - 1));
                        article.collectNum--;
                    }
                }
                break;
            case R.id.layout_like:
                // Liking sends enabled=false (class 1) and unliking sends true (class 2). The
                // shown count and article.upNum rise on a like and fall on an unlike only while
                // upNum is above 0.
                if (!liked) {
                    if (requestLike(String.valueOf(article.articleId), false)) {                                 // up
                        liked = true;
                        n = Integer.parseInt(likeNumView.getText().toString());
                        likeNumView.setText(String.valueOf(n + 1));
                        article.upNum++;
                    }
                } else if(requestLike(String.valueOf(article.articleId), true)){                                                             // cancel up
                    liked = false;
                    if (article.upNum > 0) {
                        n = Integer.parseInt(likeNumView.getText().toString());
                        likeNumView.setText(String.valueOf(n - 1));
                        article.upNum--;
                    }
                }
                break;

            // The comment control here opens a top-level comment dialog.
            case R.id.layout_comment:
                showCommentDialog(-1);
                break;
            default:
                break;

        }

    }



}
