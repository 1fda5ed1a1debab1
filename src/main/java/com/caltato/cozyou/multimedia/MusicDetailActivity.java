/*
 * Shows one music article from the shared article cache: a header with title, artist, album art
 * and a play/pause button, the author's details, and a comment list that loads more pages on
 * pull-up, plus like, collect and comment actions. onCreate reads the article id from the intent,
 * loads the first page of comments, then builds the views, so the first page is in memory before
 * the footer hint is chosen. Each network action posts through HttpRequests.postWithToken with a
 * callback that sets a volatile result flag, and the calling method waits in 10 ms steps until
 * that flag is 1 (success) or 2 (failure). Playback goes through a MediaBrowserCompat bound to
 * MusicSimpleService, connected in onStart and disconnected in onStop; the controller it yields is
 * what the play/pause button drives.
 */
package com.caltato.cozyou.multimedia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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

import com.bumptech.glide.Glide;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.multimedia.model.MultiMediaArticle;
import com.caltato.cozyou.music.MusicSimpleService;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import com.caltato.cozyou.cache.ArticleCache;

import app.adapters.CommentAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.CommentStore;
import app.net.CommentStore.Comment;
import app.net.LoginSession;

import java.io.IOException;
import java.sql.Timestamp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicDetailActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 1;
    private static final String LOG_TAG = MusicDetailActivity.class.getSimpleName();

    /**
     * Comes from ArticleCache by the intent's id and stays null when the cache has no entry;
     * loadComments, bindData and onClick return early in that case.
     */
    private MultiMediaArticle article;

    /**
     * A new Dialog is built on every showCommentDialog call, so this always points to the most
     * recently opened input sheet.
     */
    private Dialog commentDialog;
    private ImageView commentIcon;
    private TextView commentCountView;

    private ImageView likeIcon;
    private TextView likeCountView;

    private ImageView collectIcon;
    private TextView collectCountView;

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageView playPauseView;

    private TextView contentView;
    private CozAvatarWithRing authorAvatar;
    private TextView authorName;
    private ImageView vipIcon;
    private TextView publishTimeView;

    private RelativeLayout authorInfoLayout;

    private View headerView;
    private View footerView;
    private TextView hintView;

    /**
     * The adapter is built on the same list object as commentData.comments, so adding to that list
     * and calling notifyDataSetChanged is enough to show new rows.
     */
    private CommentAdapter commentAdapter;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables such as
     * the delayed page load run on the UI thread.
     */
    private Handler handler = new Handler();
    private PulmListView commentList;
    private CommentStore commentData = new CommentStore();

    /**
     * Result flag shared with the publish callback: 0 while waiting, 1 on success, 2 on failure;
     * volatile so the waiting thread sees the callback thread's write.
     */
    private volatile int publishResult = 0;
    private Button sendButton;
    private EditText commentEdit;
    /**
     * Set from the publish response's comment_id and used as the id of the locally inserted
     * comment; if parsing fails it keeps its previous value.
     */
    private int newCommentId = 0;

    // collect/cancelCollect
    private volatile int collectResult = 0;
    private volatile int cancelCollectResult = 0;

    /**
     * Unsent comment text kept between dialog openings; an empty string means there is no draft to
     * restore.
     */
    private String draftText = "";
    private volatile int loadResult = 0;
    /**
     * Number of comments requested per page; a first load with fewer than this many is treated as
     * the whole list.
     */
    private final int pageSize = 10;
    private boolean isBusy = false;
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    /**
     * Local like and collect state, seeded from the cached article and flipped only after the
     * matching request succeeds.
     */
    private boolean liked = false;
    private boolean collected = false;

    /**
     * Row position of this article in the calling list, passed back by onBackClick; -1 when the
     * intent did not carry one.
     */
    private int listPosition = -1;
    private volatile int likeResult = 0;

    /**
     * Requests the next page of comments after the last one already held, appends them through
     * parseComments, and returns true only when the callback reported success. It does not return
     * until the callback has set loadResult, so the list already holds the new page when it
     * returns.
     */
    private boolean loadComments() {
        if (article == null) {
            return false;
        }
        try {
            Boolean requestResult = false;

            JSONObject object = new JSONObject();
            object.put("articleid", article.getArticleid());
            object.put("size", String.valueOf(pageSize));
            int size = commentData.comments.size();
            // Paging cursor: "0" for the first page, otherwise the id stored in the last comment's
            // articleId field, which parseComments fills from the response's commentid. For
            // example, with 10 comments held whose last has articleId "57", the request asks for
            // 10 comments after 57.
            object.put("lastid", size == 0 ? "0" : String.valueOf(commentData.comments.get(size - 1).articleId));

            loadResult = 0;
            // Size before the request, compared afterwards to tell whether any new comment
            // arrived.
            int count = commentData.comments.size();
            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/music/list", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadResult = 2;
                    ToastUtil.show(MusicDetailActivity.this,
                            getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);

                    if (apiResponse.failed) {
                        loadResult = 2;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.request_exception));
                        return;
                    }

                    if (apiResponse.statusCode < 300) {
                        loadResult = 1;
                        parseComments(apiResponse.data);
                    } else {
                        loadResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, object);

            // Waits here until one of the callback branches sets loadResult to 1 or 2; every path
            // in the callback sets it, so the loop ends once the request completes or fails.
            Thread.sleep(10);

            // 轮询等待请求回调写入结果
            while (true) {
                if (loadResult == 0)
                    Thread.sleep(10);
                else {
                    break;
                }
            }

            // A successful load that added nothing shows the footer hint. During onCreate
            // commentList is still null, so the first load skips this and initView picks the hint
            // instead.
            if (loadResult == 1 && commentData.comments.size() <= count && commentList != null) {
                TextView textView = (TextView) commentList.findViewById(R.id.footer_hint);
                textView.setVisibility(View.VISIBLE);
            }

            requestResult = loadResult == 1;
            return requestResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the text in commentEdit as a new comment, or as a reply when commentId is the list
     * index of an existing comment, and returns true only on success, after parseCommentId has
     * stored the server's new id.
     */
    private boolean publishComment(int commentId) {
        try {
            Boolean requestResult = false;

            JSONObject object = new JSONObject();
            // commentId is an index into the loaded list, not a server id; -1 or any out-of-range
            // value sends a top-level comment with base id "0" and base name "default".
            if (commentId > -1 && commentId < commentData.comments.size()) {
                object.put("baseCommentId", commentData.comments.get(commentId).articleId);
                object.put("baseUserName", commentData.comments.get(commentId).userName);
            } else {
                object.put("baseCommentId", "0");
                object.put("baseUserName", "default");
            }

            object.put("articleid", article.getArticleid());
            object.put("content", commentEdit.getText().toString().trim());
            publishResult = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/comments/music/publish", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    publishResult = 2;
                    ToastUtil.show(MusicDetailActivity.this,
                            getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        publishResult = 2;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.request_exception));
                        return;
                    }

                    if (apiResponse.statusCode < 300) {
                        parseCommentId(apiResponse.data);
                        publishResult = 1;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.comment_publish_success));
                    } else {
                        publishResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, object);

            Thread.sleep(10);

            // 轮询等待请求回调写入结果
            while (true) {
                if (publishResult == 0)
                    Thread.sleep(10);
                else
                    break;
            }

            requestResult = publishResult == 1;
            return requestResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a like (cancel false, class 1) or unlike (cancel true, class 2) for the given target
     * id with type 1, waits for the callback, and returns true only on a status below 300.
     */
    private boolean requestLike(String id, boolean cancel) {
        try {
            boolean requestResult = false;
            int reqClass = cancel ? 2 : 1;

            JSONObject object = new JSONObject();
            object.put("targetid", id);
            object.put("type", 1);
            object.put("class", reqClass);
            likeResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/up", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    likeResult = 2;
                    ToastUtil.show(MusicDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);

                    if (apiResponse.failed) {
                        likeResult = 2;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.request_exception));
                        return;
                    }

                    if (apiResponse.statusCode < 300) {
                        likeResult = 1;
                    } else {
                        likeResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, object);

            Thread.sleep(10);

            // 轮询等待请求回调写入结果
            while (true) {
                if (likeResult == 0)
                    Thread.sleep(10);
                else
                    break;
            }

            requestResult = likeResult == 1;
            return requestResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The selected state of the button stands for "playing": selecting it swaps to the pause icon
     * and asks the controller to play this article's id, deselecting swaps back and pauses. Before
     * the media browser connects the controller is null, so only the icon changes.
     */
    private void onPlayPauseClick(View view) {
        playPauseView.setSelected(!playPauseView.isSelected());
        if (playPauseView.isSelected()) {
            playPauseView.setImageDrawable(getResources().getDrawable(R.mipmap.music_pause));
            if (mMediaController != null) {
                mMediaController.getTransportControls().playFromMediaId(article.getArticleid() + "", null);
            }

        } else {
            playPauseView.setImageDrawable(getResources().getDrawable(R.mipmap.music_play));
            if (mMediaController != null) {
                mMediaController.getTransportControls().pause();
            }
        }
    }

    /**
     * Returns this article's list position with RESULT_OK so the caller can refresh that row, then
     * closes the screen.
     */
    private void onBackClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("position",listPosition);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }


    /**
     * Removes this article from the user's collection and waits for the callback; returns true
     * only on a status below 300, after the success toast has been shown.
     */
    private boolean cancelCollectRequest() {
        try {
            boolean requestResult = false;

            JSONObject object = new JSONObject();
            object.put("articleid", article.getArticleid());

            cancelCollectResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/cancelcollect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cancelCollectResult = 2;
                    ToastUtil.show(MusicDetailActivity.this,
                            getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        cancelCollectResult = 2;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.request_exception));
                        return;
                    }

                    if (apiResponse.statusCode < 300) {
                        cancelCollectResult = 1;
                        ToastUtil.show(MusicDetailActivity.this,
                                getString(R.string.article_cancelCollect_success));
                    } else {
                        cancelCollectResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, object);

            Thread.sleep(10);

            // 轮询等待请求回调写入结果
            while (true) {
                if (cancelCollectResult == 0) {
                    Thread.sleep(10);
                } else {
                    break;
                }
            }

            requestResult = cancelCollectResult == 1;
            return requestResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the article id (default -1) and list position from the intent and takes the article
     * from the in-memory cache; it must run before loadComments, which needs the article's id.
     */
    private void initData() {
        int articleId = getIntent().getIntExtra("articleId", -1);
        this.listPosition = getIntent().getIntExtra("position", -1);

        article = ArticleCache.INSTANCE.getArticle(articleId);
        if (article != null) {
            liked = article.isLiked();
            collected = article.isCollected();
        }
    }

    /**
     * Builds the list with the article header and the footer, wires row clicks and pull-up paging,
     * picks the footer hint from the first page's size, then fills all views through bindData.
     */
    private void initView() {
        commentIcon = (ImageView) findViewById(R.id.comment_image);
        commentCountView = (TextView) findViewById(R.id.comment_num);

        likeIcon = (ImageView) findViewById(R.id.like_image);
        likeCountView = (TextView) findViewById(R.id.like_num);

        collectIcon = (ImageView) findViewById(R.id.collect_image);
        collectCountView = (TextView) findViewById(R.id.collect_num);

        commentList = (PulmListView) findViewById(R.id.comment_pulm_lv);

        // The header holds the title, artist, album art and play button, so those views are looked
        // up on headerView; it takes list position 0, which shifts every comment row down by one.
        headerView = getLayoutInflater().inflate(R.layout.detail_music_content, null);
        titleView = headerView.findViewById(R.id.title);
        artistView = headerView.findViewById(R.id.artist);
        albumArtView = headerView.findViewById(R.id.album_art);
        playPauseView = headerView.findViewById(R.id.play_pause);

        commentList.addHeaderView(headerView);

        footerView = getLayoutInflater().inflate(R.layout.detail_list_footer, null);
        commentList.addFooterView(footerView);

        commentAdapter = new CommentAdapter(MusicDetailActivity.this, commentData.comments, true);
        commentList.setAdapter(commentAdapter);

        // Picks the footer state from the first page: no comments shows the first-comment prompt
        // and ends paging; 1 to 9 comments (below pageSize 10) shows the end-of-list text and ends
        // paging; exactly 10 leaves paging on.
        if (commentData.comments.size() == 0) {
            ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("来做第一个评论的人吧~");
            commentList.onFinishLoading(true, null, true);
        } else if (commentData.comments.size() < pageSize) {
            ((TextView) commentList.findViewById(R.id.footer_hint)).setVisibility(View.VISIBLE);
            ((TextView) commentList.findViewById(R.id.footer_hint)).setText("-已经到底了-");
            commentList.onFinishLoading(true, null, true);
        }

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header. With 3 comments, positions 1 to 3 open a reply to
                // indices 0 to 2, while position 4 is the footer and fails the getCount check.
                if (position == 0) {
                    return;
                }
                if (position <= commentAdapter.getCount()) {
                    showCommentDialog(position - 1);
                }
            }
        });

        commentList.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // The page load runs 2000 ms later on the UI thread through the handler, and
                // loadComments blocks that thread until the response arrives.
                MusicDetailActivity.this.handler.postDelayed(new Runnable() {
                    public void run() {
                        int start = commentData.comments.size();
                        loadComments();
                        int end = commentData.comments.size();
                        commentData.comments.subList(start, end);
                        // When the load added no rows, passes true so the list stops offering
                        // further pull-up loads.
                        boolean do_clear = end == start;
                        commentList.onFinishLoading(do_clear, null, false);
                        commentAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        // These views are looked up through commentList because they live in its attached rows,
        // while authorInfoLayout is found in the activity layout.
        contentView = commentList.findViewById(R.id.detail_content);
        authorAvatar = commentList.findViewById(R.id.author_img);
        authorName = commentList.findViewById(R.id.author_name);
        vipIcon = commentList.findViewById(R.id.vip_icon);
        publishTimeView = commentList.findViewById(R.id.publish_time);
        authorInfoLayout = findViewById(R.id.post_author_info);

        bindData();
    }

    /**
     * Makes the toolbar the action bar with no padding or insets, applies dark status-bar icons on
     * SDK versions above KitKat, sets the title text and routes the left button to onBackClick.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
        // This runs before initView adds the list header, so the lookup cannot land on the
        // header's view with the same id.
        TextView title = findViewById(R.id.title);
        title.setText("详情页");

        findViewById(R.id.left).setOnClickListener(v -> {
            onBackClick(v);
        });
    }


    /**
     * Puts a comment at the top of the list and scrolls there; the scroll is posted so it runs
     * after the list has laid out the new row.
     */
    public void addComment(Comment comment) {
        this.commentData.comments.add(0, comment);
        this.commentAdapter.notifyDataSetChanged();
        this.commentList.post(new Runnable() {
            public void run() {
                MusicDetailActivity.this.commentList.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Rejects text that is empty after trimming, so "   " counts as length 0 and shows the
     * empty-comment toast.
     */
    public boolean validateComment() {
        int length = this.commentEdit.getText().toString().trim().length();
        boolean valid = true;
        if (length < 1) {
            valid = false;
            Toast.makeText(this, "评论不能为空哦~", Toast.LENGTH_SHORT).show();
        }

        return valid;
    }


    /**
     * Copies the article's counts, author, title, artist, first image, VIP flag, like and collect
     * icons, time and content into the views, and wires the play and author clicks; does nothing
     * when the article is null.
     */
    public void bindData() {
        if (this.article == null) {
            return;
        }

        commentCountView.setText(String.valueOf(this.article.getCommentnum()));
        likeCountView.setText(String.valueOf(this.article.getUpnum()));
        collectCountView.setText(String.valueOf(this.article.getCollectnum()));

        authorAvatar.showAvatar(article.getAvatarId(), article.getGender(),
                article.getAvatar_ring());
        authorName.setText(article.getUname());

        titleView.setText(article.getTitle());
        artistView.setText(article.getArtist());
        // Uses the first entry of the image list as the album art; there is no check for an empty
        // list here.
        Glide.with(this)
                .load((String) article.getImglist().get(0))
                .apply(AppUtils.defaultOptions)
                .into(albumArtView);

        // vip
        if (article.getIs_vip() == 1) {
            vipIcon.setVisibility(View.VISIBLE);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        // 处理点赞和收藏
        collectIcon.setImageDrawable(collected ? getResources().getDrawable(R.drawable.collect_selected_new) : getResources().getDrawable(R.drawable.collect_unselected_new));
        likeIcon.setImageDrawable(liked ? getResources().getDrawable(R.drawable.like_selected_new) : getResources().getDrawable(R.drawable.like_unselected_new));

        // 播放和暂停
        playPauseView.setOnClickListener(this::onPlayPauseClick);
        // Opens the user's own moments screen when the author's uid matches the logged-in uid,
        // otherwise the author's zone with their id, name, gender and avatar as extras; a null uid
        // does nothing.
        authorInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (article.getUid() != null) {
                    if (article.getUid().equals(LoginSession.getInstance().getUid())) {
                        intent = new Intent(MusicDetailActivity.this, MyMomentsActivity.class);
                        startActivity(intent);
                    } else {
                        intent = new Intent(MusicDetailActivity.this, UserZoneActivity.class);
                        intent.putExtra("USERID", article.getUid());
                        intent.putExtra("USERNAME", article.getUname());
                        intent.putExtra("USERGENDER", article.getGender());
                        intent.putExtra("AVATARID", article.getAvatarId());
                        intent.putExtra("AVATARRING", article.getAvatar_ring());
                        startActivity(intent);
                    }

                }
            }
        });
        // Any failure while reading or formatting the time hides the time view instead of stopping
        // the rest of the binding.
        try {
            this.publishTimeView.setText(formatTime(this.article.getTime().getDate()));
        } catch (Exception e) {
            this.publishTimeView.setVisibility(View.INVISIBLE);
        }

        // Content is shown only when non-empty; otherwise the view keeps whatever visibility the
        // layout gives it.
        if (article.getContent().length() > 0) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(article.getContent());
        }
    }

    /**
     * Timestamp.valueOf only accepts the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
     * IllegalArgumentException otherwise; the epoch milliseconds are then formatted by
     * TimeUtil.getTimeShowString.
     */
    private String formatTime(String source) {
        Timestamp timestamp = Timestamp.valueOf(source);
        Long time = timestamp.getTime();
        return TimeUtil.getTimeShowString(time, true);
    }


    /**
     * Appends "length" comments from the response's "array" to commentData and returns whether a
     * full page (length at least pageSize) arrived. If an entry fails to parse, the entries before
     * it stay in the list and the rest are dropped.
     */
    public boolean parseComments(JSONObject jsonObject) {
        int length = 0;
        try {
            length = Integer.parseInt(jsonObject.getString("length"));
            JSONArray array = jsonObject.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                Comment comment = new Comment();
                JSONObject object = array.getJSONObject(i);
                // The fields follow this class's own mapping, which the rest of the file relies
                // on: articleId carries the comment id used for paging and replies, channel the
                // text, content the time, and time the base comment id.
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
                comment.time = object.getString("baseCommentId");
                comment.baseUserName = object.getString("baseUserName");
                comment.avatarId = object.getInt("avatarId");
                comment.avatarRing = object.getInt("avatar_ring");
                commentData.comments.add(comment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length >= pageSize;
    }

    /**
     * Stores the id the server gave a newly published comment.
     */
    public void parseCommentId(JSONObject jsonObject) {
        try {
            newCommentId = jsonObject.getInt("comment_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a bottom input sheet for a new comment (commentId -1) or a reply to the comment at
     * list index commentId, and wires sending, draft saving and the length counter.
     */
    public void showCommentDialog(final int commentId) {
        commentDialog = new Dialog(MusicDetailActivity.this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.detail_comment_input, null);
        commentDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Stretches the sheet to the full screen width before it is placed at the bottom.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        commentDialog.getWindow().setGravity(Gravity.BOTTOM);
        commentDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();

        // Cancelling, whether by tapping outside or through the send handler, saves the trimmed
        // text as the draft and hides the keyboard.
        commentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                draftText = commentEdit.getText().toString().trim();
                hideKeyboard();
            }
        });

        sendButton = (Button) commentDialog.findViewById(R.id.comment_send);
        // A saved draft enables sending straight away, since for a top-level comment it is put
        // back into the edit box below.
        if (!draftText.equals("")) {
            sendButton.setEnabled(true);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean validateResult = validateComment();
                if (validateResult) {
                    if (publishComment(commentId)) {
                        Comment newlyComment = new Comment();
                        newlyComment.articleId = String.valueOf(newCommentId);
                        newlyComment.sex = LoginSession.getInstance().getSex();
                        newlyComment.avatarId = LoginSession.getInstance().getAvatarId();
                        newlyComment.userName = LoginSession.getInstance().getUserName();
                        newlyComment.channel = commentEdit.getText().toString().trim();
                        newlyComment.upNum = 0;
                        newlyComment.liked = false;
                        newlyComment.content = "now";
                        // For a reply, the local copy records the base comment's id and author
                        // name in the same fields the server list uses, so it shows as a reply.
                        if (commentId > -1 && commentId < commentData.comments.size()) {
                            newlyComment.time = commentData.comments.get(commentId).articleId;
                            newlyComment.baseUserName = commentData.comments.get(commentId).userName;
                        }

                        commentIcon.setImageDrawable(getResources().getDrawable(R.mipmap.pinglun_sel));
                        // Adds one to the visible count and the cached article; for example, "4"
                        // becomes "5".
                        commentCountView.setText(String.valueOf((1 + Integer.parseInt(commentCountView.getText().toString()))));
                        article.setCommentnum(article.getCommentnum() + 1);
                        // A count of 1 means this is the first comment, so the first-comment
                        // prompt is replaced by the end-of-list text.
                        if (article.getCommentnum() == 1) {
                            TextView footerView = (TextView) commentList.findViewById(R.id.footer_hint);
                            footerView.setText("-已经到底了-");
                        }
                        addComment(newlyComment);
                        commentEdit.setText("");
                    } else {
                        draftText = commentEdit.getText().toString().trim();
                    }
                }
                // Cancelled on every path, which fires the cancel listener: after a successful
                // send the box was just cleared, so the saved draft becomes empty; after a failure
                // the unsent text stays as the draft.
                commentDialog.cancel();
            }
        });

        commentEdit = (EditText) commentDialog.findViewById(R.id.comment_edit);

        // A reply shows the target's name as a hint and does not restore the draft; only a
        // top-level comment gets the draft text back.
        if (commentId > -1 && commentId < commentData.comments.size()) {
            commentEdit.setHint("回复" + commentData.comments.get(commentId).userName + ":");
        } else if (!draftText.equals("")) {
            commentEdit.setText(draftText);
        }
        commentEdit.addTextChangedListener(new TextWatcher() {
            public CharSequence previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the counter shown against the 200-character limit and warns once the
                // length is above 199.
                TextView prompt = (TextView) commentDialog.findViewById(R.id.comment_size);
                prompt.setText(String.format("%d/200", previousText.length()));

                if (previousText.length() > 199) {
                    ToastUtil.show(MusicDetailActivity.this, "您最多能输入200个字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sending is enabled here but never disabled, so once enabled the button stays on
                // until the dialog is rebuilt.
                if (previousText.length() > 0) {
                    sendButton.setEnabled(true);
                }
            }
        });

    }

    /**
     * Hides the soft keyboard using the focused view's window token, or the decor view's when
     * nothing has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Adds this article to the user's collection and waits for the callback; returns true only on
     * a status below 300, after the success toast has been shown.
     */
    private boolean requestCollect() {
        try {
            boolean requestResult = false;
            JSONObject object = new JSONObject();
            object.put("articleid", this.article.getArticleid());

            this.collectResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/music/articles/collect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    collectResult = 2;
                    ToastUtil.show(MusicDetailActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        collectResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        collectResult = 1;
                        ToastUtil.show(MusicDetailActivity.this, getString(R.string.article_collect_success));
                    } else {
                        collectResult = 2;
                        ToastUtil.show(MusicDetailActivity.this, apiResponse.message);
                    }
                }
            }, null, object);

            Thread.sleep(10);

            // 轮询等待请求回调写入结果
            while (true) {
                if (collectResult == 0)
                    Thread.sleep(10);
                else
                    break;
            }
            requestResult = collectResult == 1;
            return requestResult;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Handles the comment, like and collect buttons by view id. A like or collect flips the local
     * flag and the cached article only after its request succeeds; a failed request hits break and
     * leaves icon, count and flag unchanged.
     */
    public void onClick(View v) {
        if (article == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.comment_view:
                showCommentDialog(-1);
                break;
            case R.id.like_view:
                // For example, with liked false and the count showing "12", a successful like
                // shows the selected icon and "13" and raises the cached upnum by one.
                if (!liked) {
                    if (requestLike(article.getArticleid() + "", false)) {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like_selected_new));
                        likeCountView.setText(String.valueOf(1 + Integer.parseInt(likeCountView.getText().toString())));
                        article.setUpnum(1 + article.getUpnum());
                    } else {
                        break;
                    }
                } else {
                    if (requestLike(article.getArticleid() + "", true)) {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like_unselected_new));
                        likeCountView.setText(String.valueOf(Integer.parseInt(likeCountView.getText().toString()) - 1));
                        article.setUpnum(-1 + article.getUpnum());
                    } else {
                        break;
                    }
                }
                // Both the local flag and the cached article are flipped, so other screens reading
                // the cache see the new state.
                liked = !liked;
                article.setLiked(!article.isLiked());
                break;
            case R.id.collect_view:
                // Same pattern as the like branch, using requestCollect to add and
                // cancelCollectRequest to remove.
                if (!collected) {
                    if (requestCollect()) {
                        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_selected_new));
                        collectCountView.setText(String.valueOf(1 + Integer.parseInt(collectCountView.getText().toString())));
                        article.setCollectnum(1 + article.getCollectnum());
                    } else {
                        break;
                    }
                } else {
                    if (cancelCollectRequest()) {
                        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_unselected_new));
                        collectCountView.setText(String.valueOf(Integer.parseInt(collectCountView.getText().toString()) - 1));
                        article.setCollectnum(-1 + article.getCollectnum());
                    } else {
                        break;
                    }
                }
                collected = !collected;
                article.setCollected(!article.isCollected());
                break;
            default:
                break;
        }
    }

    // MediaBrowserCompat 连接回调
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // On connection, builds the controller from the session token;
                    // onPlayPauseClick does nothing to playback until this has run.
                    if (mMediaBrowser.isConnected()) {
                        // 连接成功，创建一个媒体控制器，接下来就可以进行媒体播放了
                        Log.d(LOG_TAG, "===> 连接成功");
                        mMediaController = new MediaControllerCompat(MusicDetailActivity.this, mMediaBrowser.getSessionToken());
                    }
                }

                @Override
                public void onConnectionFailed() {
                    // On failure only a log line is written and the controller stays null.
                    Log.d(LOG_TAG, "===> 连接失败");
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);

        // 建立媒体浏览器，并通过连接回调来连接 MusicSimpleService
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicSimpleService.class), mConnectionCallback, null);

        // initData must come first so the article id is known, and loadComments before initView so
        // initView can pick the footer hint from the first page's size.
        initData();

        setCustomActionBar();

        loadComments();

        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the service binding limited to the
        // time the screen is visible.
        mMediaBrowser.connect();
    }


    @Override
    public void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }
}
