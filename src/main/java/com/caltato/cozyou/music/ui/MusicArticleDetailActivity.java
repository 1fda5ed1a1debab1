/*
 * Shows one music post from an in-memory article cache together with its paged comment list, and
 * lets the signed-in user comment, reply, like and collect it. onCreate reads the article id and
 * genre from the intent, fetches the first comment page, then builds the views; later pages arrive
 * through the list's pull-up listener. Every server call posts JSON, then polls a volatile result
 * field that its OkHttp callback sets to 1 on success or 2 on failure, so each caller gets a plain
 * boolean back. Count changes are written into the shared article object, which is stored back in
 * the cache when leaving the screen. Playback controls are filled once the media browser reports
 * the item whose track id matches this article.
 */
package com.caltato.cozyou.music.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.gyf.immersionbar.ImmersionBar;

import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.adapters.CommentAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.music.list.BaseDetailActivity;
import app.music.util.MediaIdCodec;
import app.net.ApiResponse;
import app.net.ArticleCache;
import app.net.CommentStore;
import app.net.LoginSession;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 听听详情页
 */
public class MusicArticleDetailActivity extends BaseDetailActivity {
    private static final String TAG = MusicArticleDetailActivity.class.getSimpleName();

    /**
     * Delays the pull-up load by 2000 ms. It is bound to the looper of the thread that creates the
     * activity, so posted work runs on that thread.
     */
    private Handler handler = new Handler();

    // 界面布局和交互
    private ImageView commentImage;
    private TextView commentNum;
    private ImageView likeImage;
    private TextView likeNum;
    private ImageView collectImage;
    private TextView collectNum;
    private PulmListView commentList;
    private TextView titleView;
    private ImageView extraImage;
    private ImageView backButton;
    private ImageView moreImage;
    private TextView detailContent;
    private CozAvatarWithRing authorAvatar;
    private ImageView vipIcon;
    private TextView authorName;
    private TextView publishTime;
    private RelativeLayout authorInfoLayout;
    private View headerView;
    private View footerView;
    private CommentAdapter commentAdapter;

    /**
     * showCommentDialog builds a new dialog, with new views for commentEdit and commentSendButton,
     * on every call, so these fields always refer to the latest dialog.
     */
    private Dialog commentDialog;
    private EditText commentEdit;
    private Button commentSendButton;

    // 界面数据
    private CommentStore commentData = new CommentStore();
    /**
     * Media browser parent id that bindPlayback subscribes to, taken from the intent.
     */
    private String genre;
    /**
     * The object read from the cache entry; like, collect and comment counts are changed on it
     * directly.
     */
    private ArticleCache.Track article;
    /**
     * All result fields follow one protocol: reset to 0 before a request, then set to 1
     * (SUCCESS_CODE) or 2 by the callback on the network thread. They are volatile so the waiting
     * loop sees that write.
     */
    private volatile int publishResult = 0;
    /**
     * Id of the comment just published, as returned by the server; it is read right after
     * publishReply succeeds to label the local copy.
     */
    private int commentId = 0;
    private volatile int collectResult = 0;
    private volatile int cancelCollectResult = 0;
    public final static int SUCCESS_CODE = 1;
    /**
     * Draft text kept when the input dialog closes, so the next dialog for the article can restore
     * it and enable the send button.
     */
    private String pendingReply = "";
    private volatile int loadResult = 0;
    private boolean flagUnused = false;
    /**
     * Like and collect state start unset on every opening, so the first tap always sends a like or
     * collect request, never a cancel.
     */
    private boolean isLiked = false;
    private boolean isCollected = false;
    private volatile int likeResult = 0;

    // 分页加载
    private final int PAGE_SIZE = 10;

    // 播放
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {};

    /**
     * Receives the items under the genre subscription and fills the playback controls for the one
     * whose media id decodes to this article's id.
     */
    private final MediaBrowserCompat.SubscriptionCallback browserCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // Any exception thrown here is swallowed, so a malformed item or an empty image list
            // leaves the controls as they were instead of crashing the screen.
            try {
                if (children.isEmpty()) {
                    return;
                }
                for(MediaBrowserCompat.MediaItem item: children) {
                    MediaDescriptionCompat description = item.getDescription();

                    // 正常应该先判断是否是符合的musicId，然后再显示
                    String mediaId = description.getMediaId();
                    if(mediaId != null) {
                        // A media id carries more than the track id, so it is decoded before
                        // comparing with article.articleId; items for other tracks are ignored.
                        String trackId = MediaIdCodec.extractTrackId(mediaId);
                        if(getControlsFragment() != null && article.articleId.equals(trackId)) {
                            DetailPlaybackControlsFragment controlsFragment = (DetailPlaybackControlsFragment)getControlsFragment();
                            controlsFragment.setMediaId(mediaId);
                            controlsFragment.setExpectedMediaId(article.articleId);
                            controlsFragment.showTitleAndArtist(article.title, article.artist);
                            // Album art falls back to the article's first image URL.
                            controlsFragment.updateAlbumArt(item, article.imgUrls.get(0));
                            // After the click handlers are enabled, the current playback state is
                            // pushed once so play/pause reflects a track that was already playing
                            // before the screen opened.
                            controlsFragment.enableClicks();
                            // 更新一次播放状态
                            controlsFragment.updatePlaybackState(MediaControllerCompat.getMediaController(MusicArticleDetailActivity.this).getPlaybackState());
                        }
                    }
                }
            }
            catch (Throwable ignored) {
            }
        }

        @Override
        public void onError(@NonNull String parentId) {

        }
    };

    private void initData() {
        // The article must already be in ArticleCache under this id; nothing is fetched here.
        // initData has to run before loadComments, initView and onStart, which all read article.
        String articleId = getIntent().getStringExtra("MusicArticleId");
        article = ArticleCache.getInstance().entries.get(articleId);
        genre = getIntent().getStringExtra("MusicGenre");
    }

    private void initView() {
        commentImage = (ImageView)findViewById(R.id.comment_image);
        commentNum = (TextView)findViewById(R.id.comment_num);
        likeImage = (ImageView)findViewById(R.id.like_image);
        likeNum = (TextView)findViewById(R.id.like_num);
        collectImage = (ImageView)findViewById(R.id.collect_image);
        collectNum = (TextView)findViewById(R.id.collect_num);
        commentList = (PulmListView)findViewById(R.id.comment_pulm_lv);
        // The article body layout is added as the list header, so it scrolls with the comments and
        // takes adapter position 0.
        headerView = getLayoutInflater().inflate(R.layout.detail_music_content, null);
        commentList.addHeaderView(headerView);

        // 上拉加载的footer
        footerView = getLayoutInflater().inflate(R.layout.detail_list_footer, null);
        commentList.addFooterView(footerView);
        // The adapter wraps the same list instance that commentData holds, so every change to
        // commentData.comments must be followed by notifyDataSetChanged.
        commentAdapter = new CommentAdapter(this, commentData.comments, true);
        commentList.setAdapter(commentAdapter);
        // loadComments ran in onCreate before this, so the size reflects the first page. 0 shows
        // the first-comment hint and 1 to 9 shows the end marker; both call onFinishLoading with
        // true, the same flag the pull-up path passes as noMoreData. 10 or more leaves loading on.
        if(commentData.comments.size() == 0) {
            ((TextView)commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView)commentList.findViewById(R.id.footer_hint)).setText("来做第一个评论的人吧~");
            commentList.onFinishLoading(true, null, true);
        }
        else if(commentData.comments.size() < 10) {
            ((TextView)commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView)commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
            commentList.onFinishLoading(true, null, true);
        }
        // setOnItemClickListener是针对listView的
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header. Comments occupy 1 to getCount(), and the footer comes
                // after them, so the upper bound excludes it. With 3 comments, tapping position 2
                // opens a reply to comment index 1, and position 4 (the footer) does nothing.
                if (position == 0)
                    return;
                else if(position <= commentAdapter.getCount()){
                    showCommentDialog(position - 1);
                }
            }
        });
        commentList.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // After the 2000 ms delay, loadComments blocks until its request finishes, so the
                // size read right after it already includes the new page.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Size before loading. If it is unchanged afterwards, nothing came back:
                        // 20 before and 20 after gives noMoreData true.
                        int index = commentData.comments.size();
                        boolean noMoreData;
                        // 最新的数据
                        loadComments();
                        // 总数
                        int size = commentData.comments.size();
                        // 最新获得的数据
                        List<CommentStore.Comment> comments = commentData.comments.subList(index, size);
                        // 大小相等，说明没有数据
                        noMoreData = (size == index) ? true : false;
                        // 加载完成
                        commentList.onFinishLoading(noMoreData, null, false);
                        // 刷新列表
                        commentAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        // Header views are looked up through the list because the header layout lives inside it;
        // the author row is found from the activity's own view.
        detailContent = (TextView)commentList.findViewById(R.id.detail_content);
        authorAvatar = (CozAvatarWithRing) commentList.findViewById(R.id.author_img);
        authorName = (TextView)commentList.findViewById(R.id.author_name);
        vipIcon = (ImageView)commentList.findViewById(R.id.vip_icon);
        publishTime = (TextView)commentList.findViewById(R.id.publish_time);
        authorInfoLayout = (RelativeLayout)findViewById(R.id.post_author_info);

        // Must run after all the lookups above, since bindArticle writes to every one of those
        // views.
        bindArticle(article);

        backButton = (ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow and the back key both store the article back before finishing.
                cacheArticle(article);
                finish();
            }
        });
    }

    private void setCustomActionBar() {
        // The custom bar view is laid out to fill the whole action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_with_elevation, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customActionBarView, lp);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The custom view sits inside a Toolbar whose default padding and content insets would
        // leave a gap at the start; both are set to zero.
        Toolbar parent = (Toolbar)customActionBarView.getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0, 0);

        // Found only after setCustomView has attached the custom layout to the window.
        titleView = (TextView) findViewById(R.id.title);
    }

    /**
     * 把一条新添加的评论显示到最顶部
     * */
    public void addComment(CommentStore.Comment comment) {
        // Inserted at index 0 so local comments appear above loaded ones. The paging cursor reads
        // the last item, so this insert does not move it.
        commentData.comments.add(0, comment);
        commentAdapter.notifyDataSetChanged();
        // 滚动到头部
        commentList.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after the list has laid out the new row.
                commentList.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * 显示评论、点赞、收藏数量以及作者信息、发布时间和内容
     * */
    public void bindArticle(final ArticleCache.Track track) {
        // Counts come from the track. Later taps change these labels by parsing their text and
        // adding or subtracting one.
        commentNum.setText(String.valueOf(track.commentNum));
        likeNum.setText(String.valueOf(track.upNum));
        collectNum.setText(String.valueOf(track.collectNum));
        authorAvatar.showAvatar(track.avatarId, track.gender, track.avatarRing);
        authorName.setText(track.uname);
        // Only an isVip of exactly 1 shows the badge; any other value hides it without keeping its
        // space.
        int visible = track.isVip == 1 ? View.VISIBLE : View.GONE;
        vipIcon.setVisibility(visible);
        authorInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the author opens the user's own moments page when the uid matches the
                // logged-in user; otherwise it opens that user's zone with name, gender and avatar
                // extras. A null uid does nothing.
                if(track.uid != null) {
                    if (track.uid.equals(LoginSession.getInstance().getUid())) {
                        Intent intent1 = new Intent(MusicArticleDetailActivity.this, MyMomentsActivity.class);
                        MusicArticleDetailActivity.this.startActivity(intent1);
                    }
                    else {
                        Intent intent = new Intent(MusicArticleDetailActivity.this, UserZoneActivity.class);
                        intent.putExtra("USERID", track.uid);
                        intent.putExtra("USERNAME", track.uname);
                        intent.putExtra("USERGENDER", track.gender);
                        intent.putExtra("AVATARID", track.avatarId);
                        intent.putExtra("AVATARRING", track.avatarRing);
                        MusicArticleDetailActivity.this.startActivity(intent);
                    }
                }
            }
        });
        // A missing key, a bad format or any other parse failure hides the time but keeps its
        // space (INVISIBLE) instead of showing a wrong value.
        try {
            String timeString = "";
            // track.time is either the literal "now", meaning the current time, or a JSON string
            // whose "date" field holds the timestamp text.
            String triple = track.time;
            if(triple.equals("now")) {
                timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            }
            else {
                JSONObject timeObj = JsonUtils.parseJsonObject(triple);
                timeString = timeObj.getString("date");
            }
            // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form, which the
            // "now" branch produces through its SimpleDateFormat pattern.
            Timestamp timestamp = java.sql.Timestamp.valueOf(timeString);
            String timeShowString = TimeUtil.getTimeShowString(timestamp.getTime(), true);
            publishTime.setText(timeShowString);
        }
        catch (Exception e){
            // 时间显示
            publishTime.setVisibility(View.INVISIBLE);
        }
        // Body text is set and shown only when non-empty; otherwise the view keeps its layout
        // default.
        if(track.content.length() > 0) {
            detailContent.setVisibility(View.VISIBLE);
            detailContent.setText(track.content);
        }
    }

    private void cacheArticle(ArticleCache.Track article) {
        // Stores the article back under its id, so the cache holds the updated counts after this
        // screen closes.
        ArticleCache.getInstance().entries.put(article.articleId, article);
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Prefers the focused view's window token and falls back to the decor view when nothing
        // has focus.
        if(getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }else {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 评论内容校验
     */
    public boolean validateCommentInput() {
        // Trimmed, so input made only of whitespace counts as empty and is rejected with a toast.
        String content = commentEdit.getText().toString().trim();
        if(content.length() < 1) {
            Toast.makeText(this, "评论不能为空哦~", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void bindPlayback() {
        // Unsubscribing first keeps a single subscription for the genre when the browser connects
        // again; subscribe then delivers the children to browserCallback.
        getMediaBrowser().unsubscribe(genre);
        getMediaBrowser().subscribe(genre, browserCallback);

        // The controller may not exist yet, and registration is skipped in that case.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null){
            controller.registerCallback(controllerCallback);
        }
    }

    /**
     * 解析评论列表
     * @return 返回的条数是否达到一页
     */
    public boolean parseComments(JSONObject jsonObject) {
        // count stays 0 if "length" is missing or not an integer, which also makes the method
        // return false.
        int count = 0;
        try {
            // The server sends the item count as a string, and the loop trusts it. A count above
            // the array size throws partway through, and the items already added stay in the list.
            count = Integer.parseInt(jsonObject.getString("length"));
            JSONArray array = jsonObject.getJSONArray("array");
            for (int i = 0; i < count; i++) {
                CommentStore.Comment comment = new CommentStore.Comment();
                JSONObject object = array.getJSONObject(i);
                comment.commentId = object.getString("articleid");
                comment.articleId = object.getString("commentid");
                comment.userId = object.getString("uid");
                comment.userName = object.getString("uname");
                comment.sex = object.getString("sex");
                comment.channel = object.getString("content");
                comment.content = object.getString("time");
                comment.commentNum = object.getInt("commentnum");
                comment.upNum = object.getInt("upnum");
                comment.shareNum = object.getInt("sharenum");
                comment.collectNum = object.getInt("collectnum");
                // 被回复评论的id和用户名
                comment.time = object.getString("baseCommentId");
                comment.baseUserName = object.getString("baseUserName");
                comment.avatarId = object.getInt("avatarId");
                comment.avatarRing = object.getInt("avatar_ring");
                // Appended after the existing items, in server order.
                commentData.comments.add(comment);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Compared with PAGE_SIZE (10): a length of 10 returns true because another page may
        // exist, and 7 returns false.
        return (count < PAGE_SIZE) ? false : true;
    }

    /**
     * 解析刚编辑完成的评论Id
     */
    public void parseCommentId(JSONObject jsonObject) {
        try {
            // Left at its previous value if "comment_id" is missing; the caller uses whatever
            // value is there.
            commentId = jsonObject.getInt("comment_id");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载更多评论
     */
    private boolean loadComments() {
        try {
            JSONObject jsonBody = new JSONObject();
            // size is sent as a string. lastid is the cursor: "0" for the first page, otherwise
            // the articleId field of the last loaded comment, so each call asks for the page that
            // follows the current list.
            jsonBody.put("articleid", article.articleId);
            jsonBody.put("size", String.valueOf(PAGE_SIZE));
            int length = commentData.comments.size();
            String lastId = (length == 0) ? "0" : String.valueOf(commentData.comments.get(length - 1).articleId);
            jsonBody.put("lastid", lastId);

            // Reset before sending; the loop below waits for the callback to move it off 0.
            loadResult = 0;
            // Remembered to tell afterwards whether this call added anything.
            int index = commentData.comments.size();

            Callback httpCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadResult = 2;
                    ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    // A failed response and a status of 300 or above both end as 2, with different
                    // toasts; only a status below 300 parses the page.
                    if (resp.failed) {
                        loadResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this,
                                getString(R.string.request_exception));
                    } else if (resp.statusCode < 300) {
                        loadResult = 1;
                        parseComments(resp.data);
                    } else {
                        loadResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/music/list", httpCallback, null, jsonBody);

            Thread.sleep(10);
            // Blocks the calling thread in 10 ms steps until the callback sets 1 or 2. There is no
            // timeout, so the method returns only after OkHttp reports success or failure.
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            // A successful empty page shows the footer hint. During onCreate commentList is still
            // null, so this step is skipped and initView sets the hint itself.
            if (loadResult == SUCCESS_CODE && commentData.comments.size() <= index) {
                if (commentList != null) {
                    TextView desc = (TextView) commentList.findViewById(R.id.footer_hint);
                    desc.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // True only when the request succeeded, even if it returned no comments.
        return loadResult == SUCCESS_CODE;
    }

    /**
     * 发布回复
     */
    private boolean publishReply(int position) {
        try {
            JSONObject jsonBody = new JSONObject();
            // A valid list index makes this a reply that carries the target comment's articleId
            // field and user name. -1 or any out-of-range index posts a top-level comment with
            // base id "0" and name "default".
            if(position > -1 && position < commentData.comments.size()) {
                jsonBody.put("baseCommentId", commentData.comments.get(position).articleId);
                jsonBody.put("baseUserName", commentData.comments.get(position).userName);
            }
            else {
                jsonBody.put("baseCommentId", "0");
                jsonBody.put("baseUserName", "default");
            }
            jsonBody.put("articleid", article.articleId);
            jsonBody.put("content", commentEdit.getText().toString().trim());

            // Same wait protocol as loadComments: 0 while pending, 1 on success, 2 on failure.
            publishResult = 0;

            Callback httpCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    publishResult = 2;
                    ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        publishResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this,
                                getString(R.string.request_exception));
                    } else if (resp.statusCode < 300) {
                        // The new id is parsed before the result flips to 1, so commentId is
                        // already set when the waiting caller reads it.
                        parseCommentId(resp.data);
                        publishResult = 1;
                        ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.comment_publish_success));
                    } else {
                        publishResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/music/publish", httpCallback, null, jsonBody);

            Thread.sleep(10);
            // Blocks until the callback sets the result. The caller reads the text from
            // commentEdit again after this returns, so it must still be there.
            while (publishResult == 0) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return publishResult == SUCCESS_CODE;
    }

    /**
     * 显示评论输入框
     * position：被回复的评论位置
     */
    public void showCommentDialog(final int position) {
        // Each call builds a fresh bottom dialog and reassigns commentEdit and commentSendButton;
        // the previous dialog's views are no longer referenced.
        commentDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.detail_comment_input, null);
        commentDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Forces the dialog content to the full screen width.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        commentDialog.getWindow().setGravity(Gravity.BOTTOM);
        commentDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();
        // Every close, including the send button's own cancel call, saves the trimmed draft and
        // hides the keyboard.
        commentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingReply = commentEdit.getText().toString().trim();
                hideKeyboard();
            }
        });
        // 发送
        commentSendButton = (Button)commentDialog.findViewById(R.id.comment_send);
        // The button is enabled up front only when a draft exists; otherwise the text watcher
        // enables it on the first input.
        if(!pendingReply.equals("")) {
            commentSendButton.setEnabled(true);
        }
        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input skips the request, but the dialog is still closed below.
                if(validateCommentInput()) {
                    if (publishReply(position)) {
                        // The local copy uses the same field layout that parseComments fills:
                        // channel holds the text, content the time marker "now", time the replied
                        // comment's id, and articleId the new comment's id.
                        CommentStore.Comment comment = new CommentStore.Comment();
                        comment.articleId = String.valueOf(commentId);
                        comment.sex = LoginSession.getInstance().getSex();
                        comment.avatarId = LoginSession.getInstance().getAvatarId();
                        comment.userName = LoginSession.getInstance().getUserName();
                        comment.channel = commentEdit.getText().toString().trim();
                        comment.upNum = 0;
                        comment.liked = false;
                        comment.content = "now";
                        // Same range check as publishReply, so the local copy points at the same
                        // comment the server request named.
                        if(position > -1 && position < commentData.comments.size()) {
                            comment.time = commentData.comments.get(position).articleId;
                            comment.baseUserName = commentData.comments.get(position).userName;
                        }

                        commentImage.setImageDrawable(getResources().getDrawable(R.mipmap.pinglun_sel));
                        // The label and the article count both go up by one. When the count
                        // reaches 1, this was the first comment, so the footer's first-comment
                        // hint is replaced by the end marker.
                        commentNum.setText(String.valueOf(Integer.parseInt(commentNum.getText().toString()) + 1));
                        article.commentNum += 1;
                        if(article.commentNum == 1) {
                            ((TextView)commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
                        }

                        addComment(comment);
                        // Cleared before cancel runs, so the cancel listener stores an empty draft
                        // after a successful send.
                        commentEdit.setText("");
                    } else {
                        // On failure the text is kept as a draft, so reopening the dialog can
                        // restore it.
                        pendingReply = commentEdit.getText().toString().trim();
                    }
                }
                // Runs for every click outcome, and it also fires the cancel listener.
                commentDialog.cancel();
            }
        });

        // 评论输入框
        commentEdit = (EditText)commentDialog.findViewById(R.id.comment_edit);
        // 如果被回复的评论位置不对，说明是对主文章评论，不需要显示修改提示语
        if(position > -1 && position < commentData.comments.size()) {
            // For a reply the hint names the target user and no draft is restored; a draft comes
            // back only for a top-level comment.
            String hint = "回复" + commentData.comments.get(position).userName + ":";
            commentEdit.setHint(hint);
        }
        else {
            if(!pendingReply.equals("")) {
                commentEdit.setText(pendingReply);
            }
        }
        commentEdit.addTextChangedListener(new TextWatcher() {
            // Set in beforeTextChanged and read by the two later callbacks of the same edit.
            public CharSequence previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView sizeTV = (TextView)commentDialog.findViewById(R.id.comment_size);
                // Shows previousText's length against the 200 limit and warns once it passes 199;
                // the watcher itself does not cut the text.
                sizeTV.setText(String.format("%d/200", previousText.length()));
                if(previousText.length() > 199) {
                    ToastUtil.show(MusicArticleDetailActivity.this, "您最多能输入200个字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only enables the button; clearing the text does not disable it again.
                if(previousText.length() > 0)
                    commentSendButton.setEnabled(true);
            }
        });
    }

    /**
     * 取消收藏
     */
    private boolean cancelCollect() {
        // Same JSON body and wait protocol as collectArticle, sent to the cancel endpoint. Success
        // lets onClick reset the collect state.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("articleid", article.articleId);

            cancelCollectResult = 0;

            Callback httpCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cancelCollectResult = 2;
                    ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        cancelCollectResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this,
                                getString(R.string.request_exception));
                    } else if (resp.statusCode < 300) {
                        cancelCollectResult = 1;
                        ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.article_cancelCollect_success));
                    } else {
                        cancelCollectResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/cancelcollect", httpCallback, null, jsonBody);

            Thread.sleep(10);
            while (cancelCollectResult == 0) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return cancelCollectResult == SUCCESS_CODE;
    }

    /**
     * 当前听听收藏
     */
    private boolean collectArticle() {
        // Sends only the article id, blocks until the callback sets collectResult, and returns
        // true only on success.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("articleid", article.articleId);

            collectResult = 0;

            Callback httpCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    collectResult = 2;
                    ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        collectResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this,
                                getString(R.string.request_exception));
                    } else if (resp.statusCode < 300) {
                        collectResult = 1;
                        ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.article_collect_success));
                    } else {
                        collectResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/collect", httpCallback, null, jsonBody);

            Thread.sleep(10);
            while (collectResult == 0) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return collectResult == SUCCESS_CODE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters. initData sets article before the list request uses it, and loadComments
        // runs before initView so the first page is already in commentData when the footer hint is
        // chosen.
        setContentView(R.layout.activity_music_detail);
        initData();

        // Removes the bar shadow on API 21 and above, where ActionBar elevation applies.
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            getSupportActionBar().setElevation(0);
        }
        this.setCustomActionBar();
        if(android.os.Build.VERSION.SDK_INT > 19) {
            // Above API 19 the status bar is switched to dark text through ImmersionBar.
            ImmersionBar immersionBarWithTitleBar = ImmersionBar.with(MusicArticleDetailActivity.this);
            immersionBarWithTitleBar.statusBarDarkFont(true, 0.2f).init();
        }

        loadComments();
        initView();
    }

    public void onClick(View v) {
        // Visitors get the login dialog before any action, so the cases below never run for them.
        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_general));
            return;
        }
        switch (v.getId()) {
            // Opens the dialog with -1, which marks a top-level comment on the article rather than
            // a reply.
            case R.id.comment_view:
                // 加载评论窗口，标记此次评论为针对文章，而非评论
                this.showCommentDialog(-1);
                break;
            case R.id.like_view:
                // 赞
                if(!isLiked) {
                    // The label, the article count and the flag change only after the server
                    // confirms; a failed request leaves all three unchanged. For example, a label
                    // of "12" becomes "13" after a like and goes back to "12" after the cancel.
                    if(likeArticle(article.articleId, false)) {
                        likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_selected_new));
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) + 1));
                        article.upNum += 1;
                        isLiked = true;
                    }
                }
                else {
                    if(likeArticle(article.articleId, true)) {
                        likeImage.setImageDrawable(getResources().getDrawable(R.drawable.like_unselected_new));
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) - 1));
                        article.upNum -= 1;
                        isLiked = false;
                    }
                }
                break;
            case R.id.collect_view:
                // 收藏
                if(!isCollected) {
                    // Collect follows the same pattern as like, with separate requests for adding
                    // and removing.
                    if(collectArticle()) {
                        collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_selected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) + 1));
                        article.collectNum += 1;
                        isCollected = true;
                    }
                }
                else {
                    if(cancelCollect()) {
                        collectImage.setImageDrawable(getResources().getDrawable(R.drawable.collect_unselected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) - 1));
                        article.collectNum -= 1;
                        isCollected = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves the article to the cache and finishes; other keys return false without
        // calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cacheArticle(article);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the controls show this article's title and artist and expect its
        // id before the browser's children arrive.
        if (getControlsFragment() != null) {
            DetailPlaybackControlsFragment controlsFragment = (DetailPlaybackControlsFragment)getControlsFragment();
            controlsFragment.setExpectedMediaId(article.articleId);
            controlsFragment.showTitleAndArtist(article.title, article.artist);
        }
    }

    /**
     * 点赞或取消点赞
     */
    private boolean likeArticle(String id, boolean cancel) {
        try {
            // class 1 requests a like and 2 removes it; type is always 1 here.
            int sign = cancel ? 2 : 1;
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("targetid", id);
            jsonBody.put("type", 1);
            jsonBody.put("class", sign);

            // Same wait protocol as the other requests; success shows no toast, and failures show
            // the generic error or the server's message.
            likeResult = 0;

            Callback httpCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    likeResult = 2;
                    ToastUtil.show(MusicArticleDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        likeResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this,
                                getString(R.string.request_exception));
                    } else if (resp.statusCode < 300) {
                        likeResult = 1;
                    } else {
                        likeResult = 2;
                        ToastUtil.show(MusicArticleDetailActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/up", httpCallback, null, jsonBody);

            Thread.sleep(10);
            while (likeResult == 0) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return likeResult == SUCCESS_CODE;
    }

    @Override
    public void onMediaConnected() {
        // The browser is connected at this point, which both the subscribe call and the media
        // controller lookup in bindPlayback rely on.
        bindPlayback();
    }
}
