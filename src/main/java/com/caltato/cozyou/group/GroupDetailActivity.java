/*
 * Shows one group's header and a paged feed of its articles, and lets the user join, quit or post
 * to the group. onCreate parses the group from a JSON intent extra, builds the views and starts
 * the first load. loadArticles fetches pages keyed by the last loaded article id of each of three
 * media types, and a loading flag keeps one request in flight at a time. A MediaBrowserCompat
 * connected in onStart and disconnected in onStop gives its controller to the list adapter. The
 * join state is kept on groupItem, updated from dialogs and child results, and handed back with
 * the list position when the toolbar back button is tapped.
 */
package com.caltato.cozyou.group;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.PublishActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.adapter.JoinPopActivity;
import com.caltato.cozyou.group.model.GroupDetailLatestResponse;
import com.caltato.cozyou.group.model.GroupItem;
import com.caltato.cozyou.multimedia.adapter.MultiMediaArticlesAdapter;
import com.caltato.cozyou.multimedia.model.MultiMediaArticle;
import com.caltato.cozyou.music.MusicSimpleService;
import com.caltato.cozyou.music.ui.MusicShareActivity;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;
import com.caltato.cozyou.video.ui.VideoShareActivity;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.cache.ArticleCache;

import app.common.AppUtils;
import app.common.ToastUtil;
import app.net.ArticleFeed.Article;
import app.net.LoginSession;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupDetailActivity extends AppCompatActivity {
    private static final String TAG = GroupDetailActivity.class.getSimpleName();

    @BindView(R.id.group_find_image)
    public ImageView groupImage;

    @BindView(R.id.group_find_name)
    public TextView groupName;

    @BindView(R.id.group_find_num)
    public TextView groupMemberNum;

    @BindView(R.id.group_intro)
    public TextView groupIntro;

    @BindView(R.id.group_join)
    public Button joinButton;

    @BindView(R.id.group_to_member)
    public Button memberButton;

    @BindView(R.id.group_post_add)
    public ImageView postAdd;
    @BindView(R.id.group_post_close)
    public ImageView postClose;

    @BindView(R.id.group_post_text)
    public ImageView postText;

    @BindView(R.id.group_post_music)
    public ImageView postMusic;
    @BindView(R.id.group_post_video)
    public ImageView postVideo;

    @BindView(R.id.follow_swipe_refresh)
    public PullToRefreshLayout swipeRefreshLayout;

    @BindView(R.id.follow_listview)
    public RecyclerView mListView;

    @BindView(R.id.zeroView)
    public LinearLayout zeroView;

    /**
     * Created in onCreate from ApiClient and used both for article pages and for quitting the
     * group.
     */
    private GroupApi groupService;
    /**
     * Parsed from the "item" extra in onCreate; its join state is changed in place here and
     * returned to the caller on back.
     */
    private GroupItem groupItem;
    private MultiMediaArticlesAdapter adapter;
    /**
     * Set just before each page request and cleared in both callbacks; while true, loadArticles
     * returns at once.
     */
    private boolean loading = false;
    /**
     * Cleared only when a paging request gets status 302; a refresh sets it back to true.
     */
    private boolean hasMore = true;
    private final int pageSize = 10;
    /**
     * Paging cursors for media types 1, 2 and 3; each is sent as 0 when no article of that type is
     * loaded.
     */
    private int lastId1 = 0;
    private int lastId2 = 0;
    private int lastId3 = 0;
    /**
     * Duration in milliseconds of the post-menu slide animations.
     */
    private int animDuration = 300;
    /**
     * The adapter is built over this same list, so every change here must be followed by a notify
     * call to show up.
     */
    private ArrayList<MultiMediaArticle> articles = new ArrayList<>();

    /**
     * Index of this group in the caller's list, from the "position" extra (default -1); sent back
     * unchanged on back.
     */
    private int position = -1;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    /**
     * Once connected, a controller is built from the session token, gets controllerCallback and is
     * passed to the adapter; the adapter exists by then because initView runs in onCreate, before
     * onStart connects.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback(){
        @Override
        public void onConnected() {
            if (mediaBrowser.isConnected()){
                Log.d(TAG, "===> 连接成功");
                mediaController = new MediaControllerCompat(GroupDetailActivity.this, mediaBrowser.getSessionToken());
                mediaController.registerCallback(controllerCallback);
                adapter.setMediaController(mediaController);
            }
        }

        @Override
        public void onConnectionFailed() {
            Log.d(TAG, "===> 连接失败");
        }
    };
    /**
     * Only logs metadata and playback changes; nothing on screen depends on it.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "===> play state metadata: " + metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // States other than playing, paused and none match no case and are not logged.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:{
                    Log.d(TAG, "===> play state playing");
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED:{
                    Log.d(TAG, "===> play state paused");
                    break;
                }
                case PlaybackStateCompat.STATE_NONE:{
                    Log.d(TAG, "===> play state none");
                    break;
                }
            }
        }
    };

    /**
     * Scales by densityDpi/160, the density of a 160 dpi screen; at 480 dpi, 50 dp gives 50 × 3 =
     * 150 px.
     */
    private float dpToPx(float dp) {
        float densityDpi = (float)(getResources().getDisplayMetrics().densityDpi);
        return dp * (densityDpi / 160f);
    }

    private void loadArticles(boolean init) {
        // Only one request runs at a time. Once a paging call gets status 302, hasMore stays false
        // and later paging calls return here until a refresh resets it.
        if (loading) return;
        if (!init && !hasMore) return;
        if (init) {
            lastId1 = lastId2 = lastId3 = 0;
            hasMore = true;
            articles.clear();
            adapter.notifyDataSetChanged();
        } else {
            // paging continues from the last loaded article of each media type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<MultiMediaArticle> t = articles.stream().filter(a -> a.getMedia_type() == 1)
                        .collect(Collectors.toList());
                if (t != null && t.size() > 0) {
                    lastId1 = t.get(t.size() - 1).getArticleid();
                } else lastId1 = 0;
                t = articles.stream().filter(a -> a.getMedia_type() == 2)
                        .collect(Collectors.toList());
                if (t != null && t.size() > 0) {
                    lastId2 = t.get(t.size() - 1).getArticleid();
                } else lastId2 = 0;
                t = articles.stream().filter(a -> a.getMedia_type() == 3)
                        .collect(Collectors.toList());
                if (t != null && t.size() > 0) {
                    lastId3 = t.get(t.size() - 1).getArticleid();
                } else lastId3 = 0;
            } else {
                lastId1 = lastId2 = lastId3 = 0;
                for (MultiMediaArticle a : articles) {
                    if (a.getMedia_type() == 1) lastId1 = a.getArticleid();
                    else if (a.getMedia_type() == 2) lastId2 = a.getArticleid();
                    else if (a.getMedia_type() == 3) lastId3 = a.getArticleid();
                }
            }
        }

        // The group id string is parsed with Integer.parseInt, so it must be numeric.
        loading = true;
        groupService.getGroupLatestArticles(Integer.parseInt(groupItem.getGroupId()), pageSize, lastId1, lastId2, lastId3)
                .enqueue(new Callback<GroupDetailLatestResponse>() {
                    @Override
                    public void onResponse(Call<GroupDetailLatestResponse> call, Response<GroupDetailLatestResponse> response) {
                        // A missing body is sent through onFailure, so flag reset, view toggling
                        // and the error toast stay in one place.
                        if (response.body() == null) {
                            onFailure(call, new Exception("HTTP " + response.code()));
                            return;
                        }
                        if (response.body().getStatusCode() == 200) {
                            // The page is appended to the shared list; on SDK N and up, its media
                            // type 2 articles are also saved to ArticleCache, while older devices
                            // cache nothing.
                            articles.addAll(response.body().getData().getArray());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ArrayList<MultiMediaArticle> cache = response.body().getData().getArray().stream().filter(a -> a.getMedia_type() == 2)
                                        .collect(Collectors.toCollection(ArrayList::new));
                                ArticleCache.INSTANCE.save(cache);
                            }
                        } else if (response.body().getStatusCode() == 302) {
                            // no-more-results
                            if (!init) hasMore = false;
                        } else ToastUtil.show(GroupDetailActivity.this, response.body().getMsg());
                        // Reached for every status code, so the list redraws, the flag clears and
                        // the refresh spinner stops even after an error toast.
                        adapter.notifyDataSetChanged();
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        // The empty view replaces the list whenever no articles are loaded, e.g.
                        // after a refresh that returns none.
                        if (articles.size() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                            zeroView.setVisibility(View.GONE);
                        } else {
                            mListView.setVisibility(View.GONE);
                            zeroView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupDetailLatestResponse> call, Throwable t) {
                        // Only a refresh redraws and stops the spinner here; a failed paging
                        // request keeps the loaded list as it is.
                        if (init) {
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (articles.size() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                            zeroView.setVisibility(View.GONE);
                        } else {
                            mListView.setVisibility(View.GONE);
                            zeroView.setVisibility(View.VISIBLE);
                        }
                        // Clearing the flag lets the next scroll or pull retry; hasMore is left as
                        // it was.
                        loading = false;
                        ToastUtil.show(GroupDetailActivity.this, "请求失败，请稍后重试！");
                    }
                });
    }

    /**
     * The three post buttons are shown and slid up by 50, 100 and 150 dp so they stack above the
     * add button. Setting the listener to null removes the end listener that collapsePostMenu put
     * on postVideo's reused animator; without this, that listener would hide the buttons again
     * when the expand animation ends.
     */
    private void expandPostMenu(View v) {
        postAdd.setVisibility(View.GONE);
        postClose.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);
        postMusic.setVisibility(View.VISIBLE);
        postVideo.setVisibility(View.VISIBLE);
        postText.animate().translationYBy(dpToPx(-50)).setDuration(animDuration).setListener(null);
        postMusic.animate().translationYBy(dpToPx(-100)).setDuration(animDuration).setListener(null);
        postVideo.animate().translationYBy(dpToPx(-150)).setDuration(animDuration).setListener(null);
    }

    /**
     * Slides the buttons back by the same amounts; they are hidden only when postVideo's animation
     * ends, and since all three use the same duration, the others have finished by then.
     */
    private void collapsePostMenu(View v) {
        postText.animate().translationYBy(dpToPx(50)).setDuration(animDuration);
        postMusic.animate().translationYBy(dpToPx(100)).setDuration(animDuration);
        postVideo.animate()
                .translationYBy(dpToPx(150))
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        postAdd.setVisibility(View.VISIBLE);
                        postClose.setVisibility(View.GONE);
                        postText.setVisibility(View.GONE);
                        postMusic.setVisibility(View.GONE);
                        postVideo.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Passes the group id, title and channel to the publish screen; the music and video share
     * screens below get only the group id.
     */
    private void openPublish(View v) {
        Intent intent = new Intent(GroupDetailActivity.this, PublishActivity.class);
        intent.putExtra("groupId", groupItem.getGroupId());
        intent.putExtra("groupTitle", groupItem.getGroupTitle());
        intent.putExtra("groupChannel", groupItem.getChannel());
        startActivity(intent);
    }

    private void openMusicShare(View v) {
        Intent intent = new Intent(GroupDetailActivity.this, MusicShareActivity.class);
        intent.putExtra("groupId", groupItem.getGroupId());
        startActivity(intent);
    }

    private void openVideoShare(View v) {
        Intent intent = new Intent(GroupDetailActivity.this, VideoShareActivity.class);
        intent.putExtra("groupId", groupItem.getGroupId());
        startActivity(intent);
    }

    private void onGroupImageClick(View v) {
        go2IntroDetail();
    }

    private void onMemberCountClick(View v) {
        go2MemberList();
    }

    private void onJoinClick(View v) {
        // State 1 (joined): the user whose uid equals the group's uid gets a toast saying
        // dissolving is not supported, and anyone else gets a quit confirmation. State 3 opens the
        // join popup, whose result comes back under request code 11. Any other state, such as 2
        // (pending), does nothing.
        if (groupItem.getGroupJoinState() == 1) {
            // The group's uid is the one go2MemberList passes as groupLeader.
            if (LoginSession.getInstance().getUid().equals(groupItem.getUid())) {
                ToastUtil.show(GroupDetailActivity.this, "暂不支持解散小组~");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailActivity.this);
                builder.setMessage("确定退出该小组吗？");
                builder.setCancelable(true);
                builder.setPositiveButton("确定", (dialog, id) -> onQuitConfirmed(dialog, id));
                builder.setNegativeButton("取消", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (groupItem.getGroupJoinState() == 3) {
            Intent intent = new Intent(v.getContext(), JoinPopActivity.class);
            intent.putExtra("user", groupItem.getuName());
            intent.putExtra("title", groupItem.getGroupTitle());
            intent.putExtra("intro", groupItem.getIntroduction());
            intent.putExtra("type", groupItem.getGroupType());
            intent.putExtra("groupId", groupItem.getGroupId());
            intent.putExtra("position", -1);
            intent.putExtra("avatarId", groupItem.getAvatarId());
            intent.putExtra("avatarRing", groupItem.getAvatarRing());
            intent.putExtra("gender", groupItem.getGender());
            startActivityForResult(intent, 11);
        }
    }

    /**
     * On status 200 the post menu is hidden, the state becomes 3 (not joined) and the button label
     * is set again from the group type, as initView does.
     */
    private void onQuitConfirmed(DialogInterface dialog, int id) {
        groupService.quitGroup(groupItem.getGroupId()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // A missing body is treated like a network failure and only shows the retry toast.
                if (response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                if (response.body().getStatusCode() == 200) {
                    ToastUtil.show(GroupDetailActivity.this, "已退出该小组~");
                    setPostMenuVisible(false);
                    groupItem.setGroupJoinState(3);
                    if (groupItem.getGroupType() == 1) joinButton.setText("+申请");
                    else joinButton.setText("+加入");
                } else ToastUtil.show(GroupDetailActivity.this, response.body().getMsg());
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtil.show(GroupDetailActivity.this, "请求失败，请稍后重试！");
            }
        });
    }

    /**
     * Returns the list position and the current join state so the caller can update its row for
     * this group.
     */
    private void onBackClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.putExtra("joinState", groupItem.getGroupJoinState());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the add button follows the flag; the close button and the three post buttons are always
     * hidden, leaving the menu collapsed.
     */
    private void setPostMenuVisible(boolean visible) {
        postAdd.setVisibility(visible ? View.VISIBLE : View.GONE);
        postClose.setVisibility(View.GONE);
        postText.setVisibility(View.GONE);
        postMusic.setVisibility(View.GONE);
        postVideo.setVisibility(View.GONE);
    }

    /**
     * setContentView and ButterKnife.bind must run before any bound view is used. The adapter is
     * also created here, so initView has to run before loadArticles and before the media browser
     * connects.
     */
    private void initView() {
        setContentView(R.layout.group_detail_layout);
        ButterKnife.bind(this);
        setCustomActionBar();
        postAdd.setOnClickListener(v -> {
            expandPostMenu(v);
        });
        postClose.setOnClickListener(v -> {
            collapsePostMenu(v);
        });
        postText.setOnClickListener(v -> {
            openPublish(v);
        });
        postMusic.setOnClickListener(v -> {
            openMusicShare(v);
        });
        postVideo.setOnClickListener(v -> {
            openVideoShare(v);
        });

        // Clicks on the image and the member count go through onGroupImageClick and
        // onMemberCountClick to the same screens as the @OnClick methods.
        Glide.with(GroupDetailActivity.this).load(groupItem.getImageUrl()).apply(AppUtils.defaultOptions).into(groupImage);
        groupImage.setOnClickListener(v -> onGroupImageClick(v));
        groupName.setText(groupItem.getGroupTitle());
        groupMemberNum.setText(groupItem.getGroupMember() + "成员");
        groupIntro.setText("小组简介：" + groupItem.getIntroduction());
        groupMemberNum.setOnClickListener(v -> onMemberCountClick(v));
        // Group type 1 gets the apply label and other types the join label; the join-state checks
        // below can then overwrite it.
        if (groupItem.getGroupType() == 1) joinButton.setText("+申请");
        else joinButton.setText("+加入");
        // State 2 shows the pending label and state 1 the joined label with the post menu; any
        // other state keeps the type label and hides the menu.
        if (groupItem.getGroupJoinState() == 2) {
            joinButton.setText("申请中");
            setPostMenuVisible(false);
        }
        else
        if (groupItem.getGroupJoinState() == 1) {
            joinButton.setText("已加入");
            setPostMenuVisible(true);
        } else {
            setPostMenuVisible(false);
        }
        joinButton.setOnClickListener(v -> onJoinClick(v));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(linearLayoutManager);
        // The last argument tells the adapter whether the logged-in user's uid equals the group's
        // uid.
        adapter = new MultiMediaArticlesAdapter(articles, this, LoginSession.getInstance().getUid().equals(groupItem.getUid()));
        mListView.setAdapter(adapter);

        // Pull-up is turned off because paging is driven by the scroll listener; pull-down does a
        // full refresh.
        swipeRefreshLayout.setPullUpEnable(false);
        swipeRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                loadArticles(true);
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                if (layoutManager == null) return;
                // With 10 loaded articles, reaching item 9 requests the next page. When the list
                // is empty, both sides are -1 (NO_POSITION), so a scroll callback then also asks
                // for a page. The loading and hasMore checks inside loadArticles stop repeated
                // calls.
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                // load the next page once the last item is reached
                if (lastItemPosition == articles.size() - 1) {
                    loadArticles(false);
                }

            }
        });

    }

    /**
     * Puts the toolbar in place with no insets, turns on a dark status bar font on releases after
     * KitKat, sets the title text and links the left icon to onBackClick.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // dark status bar font
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }

        TextView customTitle = findViewById(R.id.title);
        customTitle.setText("小组");

        ImageView buttonHome = findViewById(R.id.left);
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
    }

    /**
     * The service and media browser are created before initView, and groupItem must be parsed
     * before initView reads it. The first load passes false: with an empty list every cursor works
     * out to 0 and hasMore starts true, so it fetches the first page without a refresh reset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupService = ApiClient.getClient().create(GroupApi.class);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicSimpleService.class), connectionCallback, null);
        String intent1 = getIntent().getStringExtra("item");
        // The "item" extra must hold a JSON-encoded GroupItem.
        groupItem = new Gson().fromJson(intent1, GroupItem.class);
        position = getIntent().getIntExtra("position", -1);
        initView();
        loadArticles(false);
    }

    /**
     * ButterKnife.bind installs this as the image's click handler, but initView then sets a new
     * listener on the same view, which still reaches here through onGroupImageClick.
     */
    @OnClick(R.id.group_find_image)
    public void go2IntroDetail() {
        Intent intent = new Intent(GroupDetailActivity.this, GroupIntroActivity.class);
        intent.putExtra("uname", groupItem.getuName());
        intent.putExtra("uid", groupItem.getUid());
        intent.putExtra("intro", groupItem.getIntroduction());
        intent.putExtra("avatarId", groupItem.getAvatarId());
        intent.putExtra("avatarRing", groupItem.getAvatarRing());
        intent.putExtra("gender", groupItem.getGender());
        startActivity(intent);
    }

    /**
     * Opens the member list and passes the group's uid as groupLeader; the click is wired the same
     * way as go2IntroDetail.
     */
    @OnClick(R.id.group_find_num)
    public void go2MemberList() {
        Intent intent = new Intent(GroupDetailActivity.this, GroupMemberActivity.class);
        intent.putExtra("groupId", groupItem.getGroupId());
        intent.putExtra("groupLeader", groupItem.getUid());
        startActivity(intent);
    }

    /**
     * Results without data are ignored. Code 1 syncs counts from a returned Article, code 2 only
     * redraws a row, and code 11 applies the join popup's outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;

        if (requestCode == 1) {
            // The local position shadows the field of the same name, and a value outside the list
            // is ignored.
            Article result = (Article) data.getSerializableExtra("article");
            int position = data.getIntExtra("position", -1);
            if (position < 0 || position >= articles.size()) return;
            MultiMediaArticle item = articles.get(position);
            boolean changed = false;
            // The comment count is simply copied; the liked and collected flags are inferred below
            // from the direction in which each count moved.
            if (result.commentNum != item.getCommentnum()) {
                item.setCommentnum(result.commentNum);
                changed = true;
            }
            // If local upNum is 4 and the result has 5, this check fails and the next one sets
            // liked true and upNum 5; a drop from 5 to 4 sets liked false. Equal counts leave the
            // flag as it is.
            if (result.upNum < item.getUpnum()) {
                item.setLiked(false);
                item.setUpnum(result.upNum);
                changed = true;
            }
            if (result.upNum > item.getUpnum()) {
                item.setLiked(true);
                item.setUpnum(result.upNum);
                changed = true;
            }
            // Collected follows the same rule, using the collect count.
            if (result.collectNum < item.getCollectnum()) {
                item.setCollected(false);
                item.setCollectnum(result.collectNum);
                changed = true;
            }
            if (result.collectNum > item.getCollectnum()) {
                item.setCollected(true);
                item.setCollectnum(result.collectNum);
                changed = true;
            }
            // Only the changed row is redrawn, and only when some count differed.
            if (changed) {
                adapter.notifyItemChanged(position);
            }
        }

        if (requestCode == 2)
        {
            // Validated against the list size like code 1, then only that row is redrawn.
            int postion = data.getIntExtra("position", -1);
            if (postion < 0 || postion >= articles.size()) return;
            adapter.notifyItemChanged(postion);
        }

        if (requestCode == 11) //join
        {
            // 2 means the request is pending and 1 means joined, which also shows the post menu;
            // any other value, including the -1 default, leaves the state unchanged.
            int joinState = data.getIntExtra("joinState", -1);
            if (joinState == 2) {
                groupItem.setGroupJoinState(joinState);
                joinButton.setText("申请中");
            }
            if (joinState == 1) {
                groupItem.setGroupJoinState(joinState);
                joinButton.setText("已加入");
                setPostMenuVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects; onConnected then builds a new controller and hands it to the
        // adapter.
        mediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is removed before disconnecting; the old controller stays in the field
        // until the next connection replaces it.
        MediaControllerCompat controller = mediaController;
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

}
