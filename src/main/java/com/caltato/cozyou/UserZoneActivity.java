/*
 * Shows one user's profile header and a paged list of their posts, with follow, unfollow, chat and
 * report actions and a playback bar fed by that user's published tracks. onCreate reads the intent
 * extras, sets up the toolbar and header views, then calls loadPostList. loadPostList posts a
 * request and polls a volatile state field until the okhttp callback sets it, then updates the
 * header, adapter and error or empty views. Follow and unfollow use the same post-then-poll
 * pattern with their own result fields. The media subscription is keyed by a URL built from userId
 * and starts from onMediaReady.
 */
package com.caltato.cozyou;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;

import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import app.music.list.MyZonePlaybackControlsFragment;
import com.caltato.cozyou.music.ui.PlaybackControlsFragment;
import com.caltato.cozyou.session.SessionHelper;

import com.gyf.immersionbar.ImmersionBar;

import app.adapters.MomentAdapter2;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.music.list.BaseDetailActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserZoneActivity extends BaseDetailActivity {
    private static final String TAG = UserZoneActivity.class.getSimpleName();

    private PulmListView listView;
    private View headerView;
    private View progressView;
    private View errorView;
    private View zeroView;
    private ImageView leftButton;
    private ImageView rightButton;

    // Handler
    private Handler handler = new Handler();

    /** View Data */
    private boolean firstLoad = true;       // 首次页面加载标识
    /**
     * HTTP status of the last post-list or user-info response that came back with a status of 300
     * or more; loadPostList checks it for 302 to tell an empty profile from an error.
     */
    private volatile int statusCode = 0;
    private MomentAdapter2 adapter;
    private ArticleFeed feedData = new ArticleFeed();
    /**
     * Polling loops in loadPostList and loadUserInfo wait while this is 0; volatile so writes from
     * the okhttp callback thread are seen by the waiting thread.
     */
    private volatile int loadState = 0;              // 0:初始化，1:success, 2:exception, 3:error

    /**
     * readIntentExtras overwrites these defaults with intent extras, which can be null; a null
     * userId makes requests send accid instead of uid.
     */
    private String userId = "default";            // 用户id
    private String userAccid = "default";         // 用户accid
    private String userName = "default";          // 发文者用户名
    private String userGender = "F";            // 用户性别
    private int avatarId;               // 用户头像
    private int avatarRing;
    /**
     * Stays -1 until a response is parsed; initFollowButtons shows the cancel button only when
     * this is 1.
     */
    private int isFollowed = -1;
    private int isVip = 0;
    /**
     * Total post count from the post-list response, shown in the header as the moment count.
     */
    private int totalNum;
    // button
    public LinearLayout followView;
    public LinearLayout cancelFollowView;
    /**
     * Both fields use 0 for pending, 1 for success and 2 for failure; volatile because the okhttp
     * callback writes them while requestFollow or requestUnfollow polls them.
     */
    private volatile int followResult = 0;
    private volatile int unfollowResult = 0;

    private CardSlidePanel.CardSwitchListener cardPanelListener;
    /**
     * Has no overrides; subscribeMedia registers it with the controller when one exists.
     */
    private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
    };

    private final MediaBrowserCompat.SubscriptionCallback mediaBrowserCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // Configures the controls fragment only when it exists and at least one track came
            // back; the cast expects a MyZonePlaybackControlsFragment, and any Throwable,
            // including a failed cast, is swallowed.
            try {
                int size = children.size();
                if (getControlsFragment() != null && size >0 ) {
                    MyZonePlaybackControlsFragment fragment = (MyZonePlaybackControlsFragment)getControlsFragment();
                    fragment.setGenre(getUserId(UserZoneActivity.this));
                    fragment.enableClicks();
                    fragment.setTrackCount(size);
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void onError(@NonNull String parentId) {
        }
    };

    /**
     * MediaBrowse订阅
     */
    public void subscribeMedia() {
        //换成新的音频列表
        String mediaId = buildPublishListUrl();
        // Unsubscribing the same id first leaves only mediaBrowserCallback attached when
        // subscribeMedia runs again.
        getMediaBrowser().unsubscribe(mediaId);
        getMediaBrowser().subscribe(mediaId, mediaBrowserCallback);

        // Returns null when no controller is set on this activity, so the callback is registered
        // only when one exists.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);

        if (mediaController != null) {
            mediaController.registerCallback(mediaControllerCallback);
        }
    }

    @Override
    public boolean isMediaEnabled() {
        return true;
    }

    @Override
    public void onMediaReady() {
        subscribeMedia();
    }

    /**
     * 获取audio列表链接
     */
    private String buildPublishListUrl() {
        // The media id is a URL built from userId; for userId "42" it ends with "?size=20&uid=42",
        // and a null userId becomes the text "null".
        String url = "https://203.0.113.1/v1/user/music/publishlist" + "?size=20" +"&uid=" + userId;
        return url;
    }

    /**
     * Posts followeeid and then sleeps in 10 ms steps on the calling thread until the callback
     * sets followResult. Returns true only for a status below 300. Any exception, such as a JSON
     * or interrupt error, returns false.
     */
    private boolean requestFollow() {
        try {
            boolean isSuccess = false;
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("followeeid", userId);
            // Reset before posting so the loop waits for this request and not an earlier result.
            followResult = 0;
            final String followUrl = "https://203.0.113.1/v1/user/follow/addfollow";
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    followResult = 2;
                    ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // check response
                    final ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        followResult = 2;
                        ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    // Status below 300 counts as success; otherwise the server message is toasted.
                    if (resp.statusCode < 300) {
                        followResult = 1;
                    } else {
                        // 通知错误
                        followResult = 2;
                        ToastUtil.show(UserZoneActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken(followUrl, callback, null, jsonParams);
            Thread.sleep(10);
            while (followResult == 0) {
                Thread.sleep(10);
            }
            if (followResult == 1) {
                isSuccess = true;
            }
            return isSuccess;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Static accessors let the anonymous listeners and runnables read and write this activity's
     * fields; each setter returns the value it was given.
     */
    public static String getUserId(UserZoneActivity activity) {
        return activity.userId;
    }

    public static int setStatusCode(UserZoneActivity activity, int code) {
        activity.statusCode = code;
        return code;
    }

    public static boolean isFirstLoad(UserZoneActivity activity) {
        return activity.firstLoad;
    }

    public static int setFollowResult(UserZoneActivity activity, int code) {
        activity.followResult = code;
        return code;
    }

    public static int setUnfollowResult(UserZoneActivity activity, int code) {
        activity.unfollowResult = code;
        return code;
    }

    public static PlaybackControlsFragment getPlaybackControlsFragment(UserZoneActivity activity) {
        return activity.getControlsFragment();
    }

    /**
     * Returns the same fragment as getPlaybackControlsFragment.
     */
    public static PlaybackControlsFragment getActivePlaybackControls(UserZoneActivity activity) {
        return activity.getControlsFragment();
    }

    /**
     * Same post-then-poll flow as requestFollow, using unfollowResult and the cancel endpoint;
     * true only for a status below 300.
     */
    private boolean requestUnfollow() {
        try {
            boolean isSuccess = false;
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("followeeid", userId);
            unfollowResult = 0;
            String unfollowUrl = "https://203.0.113.1/v1/user/follow/cancelfollow";
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    unfollowResult = 2;
                    ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // check response
                    final ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        unfollowResult = 2;
                        ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (resp.statusCode < 300) {
                        unfollowResult = 1;
                    } else {
                        // 通知错误
                        unfollowResult = 2;
                        ToastUtil.show(UserZoneActivity.this, resp.message);
                    }
                }
            };

            HttpRequests.postWithToken(unfollowUrl, callback, null, jsonParams);
            Thread.sleep(10);
            while (unfollowResult == 0) {
                Thread.sleep(10);
            }
            if (unfollowResult == 1) {
                isSuccess = true;
            }
            return isSuccess;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static ArticleFeed getFeedData(UserZoneActivity activity) {
        return activity.feedData;
    }
    public static void reloadPosts(UserZoneActivity activity) {
        activity.loadPostList();
    }
    public static int getLoadState(UserZoneActivity activity) {
        return activity.loadState;
    }

    public static int setLoadState(UserZoneActivity activity, int state) {
        activity.loadState = state;
        return state;
    }

    public static PulmListView getListView(UserZoneActivity activity) {
        return activity.listView;
    }

    public static MomentAdapter2 getAdapter(UserZoneActivity activity) {
        return activity.adapter;
    }

    public static Handler getHandler(UserZoneActivity activity) {
        return activity.handler;
    }

    private void hideKeyboard() {
        //隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // With a focused view the keyboard is hidden from its window token; otherwise
        // toggleSoftInput flips the keyboard state.
        if (this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 请求用户朋友圈列表
    private void loadPostList() {

        try {
            // 请求参数
            final Map<String, String> params = new HashMap<>();
            // accid is sent only when userId is null and accid was set to something other than
            // "default"; for example, opening with only USERACCID "abc" sends accid=abc. After a
            // successful parse sets userId, later pages send uid.
            if (userId == null && userAccid != null && !userAccid.equals("default")) {
                // 当前用户id无效，阅读其他用户仅替换参数
                params.put("accid", userAccid);
            } else {
                params.put("uid", userId);
            }
            params.put("size", "10");
            // Paging cursor: parsePostsResponse sets the last id to the id of the last article it
            // added, so each call asks for the page after it.
            params.put("start_id", feedData.getLastId());

            // Reset before posting so the wait loop below blocks until this request's callback
            // runs.
            loadState = 0;
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                    ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // check response
                    final ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        loadState = 2;
                        ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (resp.statusCode < 300) {
                        // 解析数据更新UI
                        parsePostsResponse(resp.data);
                        loadState = 1;
                    } else {
                        // 通知错误
                        setStatusCode(UserZoneActivity.this, resp.statusCode);
                        loadState = 3;
                        if (resp.statusCode == 302){
                            if (isFirstLoad(UserZoneActivity.this)) {
                            }
                        }
                        return;
                    }
                }
            };

            String postListUrl = "https://203.0.113.1/v1/user/postlist";
            HttpRequests.postWithToken(postListUrl, callback, params, null);
            Thread.sleep(10);
            while (loadState == 0) {
                Thread.sleep(10);
            }
            // Reached only after the callback has set loadState to a non-zero value.
            showProgress(false);
            if (loadState == 1) {
                // The VIP icon and adapter are set up only on the first successful load; later
                // pages reach the list through the pull-up runnable's notifyDataSetChanged.
                if (firstLoad) {
                    View vip = headerView.findViewById(R.id.vip_icon);
                    vip.setVisibility(isVip ==1? View.VISIBLE: View.GONE);
                    setupListAdapter();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);

            } else if (loadState == 2 || loadState == 3) {
                // A 302 on the first load is treated as a user with no posts: paging is marked
                // finished, an empty adapter is set, loadUserInfo fills the ids and follow state,
                // and the empty view is shown. loadUserInfo overwrites loadState with its own
                // result.
                if (firstLoad && statusCode == 302) {
                    listView.onFinishLoading(true, null, false);
                    setupListAdapter();
                    // 当前用户无内容
                    loadUserInfo();
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    // firstLoad stays true after a failed first load, so a retry from the error
                    // view repeats the first-load setup.
                    if (firstLoad) {
                        // 当前用户第一次进入request fail
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载用户信息
    private void loadUserInfo() {
        // Uses the same uid or accid rule as loadPostList, then blocks until parseUserInfo has
        // filled accid, uid and isFollowed; it changes no views itself.
        try {
            // 请求参数
            final Map<String, String> params = new HashMap<>();
            if (userId == null && userAccid != null && !userAccid.equals("default")) {
                // 当前用户id无效，阅读其他用户仅替换参数
                params.put("accid", userAccid);
            } else {
                params.put("uid", userId);
            }
            loadState = 0;
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                    ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // check response
                    final ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        loadState = 2;
                        ToastUtil.show(UserZoneActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    if (resp.statusCode < 300) {
                        // 解析数据更新UI
                        parseUserInfo(resp.data);
                        loadState = 1;
                    } else {
                        // 通知错误
                        loadState = 3;
                        setStatusCode(UserZoneActivity.this, resp.statusCode);
                        return;
                    }
                }
            };

            String userInfoUrl = "https://203.0.113.1/v1/user/userInfo";
            HttpRequests.postWithToken(userInfoUrl, callback, params, null);
            Thread.sleep(10);
            while (loadState == 0) {
                Thread.sleep(10);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// 显示进度条
    private void showProgress(boolean visible) {
        int flag = visible ? View.VISIBLE : View.GONE;
        progressView.setVisibility(flag);
    }

    public void onClick(View v) {
        // Only the error view is handled: it shows the progress bar and retries the post list.
        if (v.getId() == R.id.errorView) {
            showProgress(true);
            loadPostList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readIntentExtras runs before initView because the header shows the name, gender and
        // avatar. initView runs before initData because loadPostList uses the progress, header and
        // list views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_zone);
        readIntentExtras();
        // 状态栏设置为用户自定义栏
        setCustomActionBar();
        initView();
        initData();
    }

    private void initData() {
        // 初始加载数据
        showProgress(true);
        loadPostList();
        // Runs after loadPostList has returned, so the isFollowed value parsed from the first
        // response decides which follow button is shown.
        initFollowButtons();
    }

    private void initView() {

        progressView = findViewById(R.id.moments_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);

        // Inflated without a parent and added as the list header, so it takes list position 0; the
        // item click handler offsets for this.
        headerView = getLayoutInflater().inflate(R.layout.user_moments_header,null);

        listView = findViewById(R.id.id_pulm_lv);
        listView.addHeaderView(headerView);
        // 设置用户信息
        TextView userNameView = headerView.findViewById(R.id.username);
        userNameView.setText(userName);
        CozAvatarWithRing avatarView = headerView.findViewById(R.id.userimage);
        avatarView.showAvatar(avatarId, userGender, avatarRing);
        try {
            // totalNum is still 0 at this point, so the header reads 0 until setupListAdapter
            // rewrites it on the first load.
            String count = String.valueOf(totalNum) + "个瞬间";
            TextView countTextView= headerView.findViewById(R.id.history);
            countTextView.setText(count);
        }catch (Exception e){
        }


        /* control bar */
        leftButton = findViewById(R.id.left);
        // setCustomActionBar already set a listener on this view; this one, set later, replaces it
        // with the same behaviour.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        rightButton= findViewById(R.id.right);
        // Passes both ids to the report screen and finishes this activity, so returning from it
        // does not come back here.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到用户投诉页面
                Intent intent = new Intent(UserZoneActivity.this, UserReportActivity.class);
                intent.putExtra("USERACCID", getUserAccid(UserZoneActivity.this));
                intent.putExtra("USERID", getUserId(UserZoneActivity.this));
                startActivity(intent);
                finish();
            }
        });

    }

    private void setCustomActionBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setPadding(0,0,0,0);
        mToolbar.setContentInsetsAbsolute(0, 0);
        // Padding and insets are zeroed before the toolbar becomes the action bar, so the custom
        // layout fills it edge to edge.
        setSupportActionBar(mToolbar);

        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }

        // 返回按钮监听器
        ImageView leftButton = findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public static String getUserAccid(UserZoneActivity activity) {
        return activity.userAccid;
    }

    public void initFollowButtons() {
        followView = headerView.findViewById(R.id.follow_view);
        cancelFollowView = headerView.findViewById(R.id.cancel_follow_view);

        // Only one of the two buttons is made visible here, chosen by isFollowed.
        if (isFollowed == 1) {
            cancelFollowView.setVisibility(View.VISIBLE);
        } else {
            followView.setVisibility(View.VISIBLE);
        }

        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Blocks until the follow request finishes; on failure the buttons stay as
                    // they are and the callback shows a toast.
                    if(requestFollow()){
                        followView.setVisibility(View.GONE);
                        cancelFollowView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e){}
            }
        });

        cancelFollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(requestUnfollow()){
                        cancelFollowView.setVisibility(View.GONE);
                        followView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e){}
            }
        });

        LinearLayout chatView = headerView.findViewById(R.id.chat_view);
        chatView.setVisibility(View.VISIBLE);
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Chat opens only when accid is known; accid stays "default" when USERID was
                    // passed, until a response supplies it. A null accid throws inside the try and
                    // is ignored.
                    if (!getUserAccid(UserZoneActivity.this).equals("default")) {
                        SessionHelper.startP2PSession(UserZoneActivity.this, getUserAccid(UserZoneActivity.this));
                    }
                } catch (Exception e){}
            }
        });
    }

    public void readIntentExtras() {
        // 获取intent传递数据
        Intent intent =  getIntent();
        if (intent != null) {
            // Each getter returns null for a missing extra, so the default values are replaced
            // even when an extra is absent.
            userId = intent.getStringExtra("USERID");
            userName = intent.getStringExtra("USERNAME");
            userGender = intent.getStringExtra("USERGENDER");
            avatarId = intent.getIntExtra("AVATARID", 0);
            avatarRing = intent.getIntExtra("AVATARRING", 0);
            // accid is read only when USERID is missing, and then becomes the request parameter.
            if(userId == null) {userAccid = intent.getStringExtra("USERACCID");}
        }
    }

    public void parsePostsResponse(JSONObject jsonObject) {
        try {
            JSONArray array;
            // The loop is bounded by the "length" field, not by the array size; if length is
            // larger, getJSONObject throws and the remaining items are skipped by the catch. A
            // missing field before the loop means no articles are added.
            int length = Integer.parseInt(jsonObject.getString("length"));
            totalNum = Integer.parseInt(jsonObject.getString("totalNum"));
            userAccid = jsonObject.getString("accid");
            userId = jsonObject.getString("uid");
            isFollowed = Integer.parseInt(jsonObject.getString("is_followed"));
            array = jsonObject.getJSONArray("array");
            isVip = jsonObject.getInt("is_vip");

            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                ArticleFeed.Article article = ArticleFeed.parseArticleSimple(item, false);
                if (article != null) {
                    // Articles are appended in response order, and each one moves the last id
                    // forward, so the last item's id becomes the next start_id.
                    feedData.articles.add(article);
                    feedData.setLastId(article.articleId);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseUserInfo(JSONObject jsonObject) {
        try {

            // Any missing field stops the parse there, keeping the earlier values of the later
            // fields.
            userAccid = jsonObject.getString("accid");
            userId = jsonObject.getString("uid");
            isFollowed = Integer.parseInt(jsonObject.getString("is_followed"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupListAdapter() {

        // The adapter is given feedData.articles; later pages are appended to that list and shown
        // after notifyDataSetChanged in the pull-up runnable.
        adapter = new MomentAdapter2(this, feedData.articles);
        listView.setAdapter(adapter);

        /** 首次进入才写总瞬间数 */
        if(firstLoad ){
            try {
                String count = String.valueOf(totalNum) + "个瞬间";
                TextView textView= headerView.findViewById(R.id.history);
                textView.setText(count);
            }catch (Exception e){
            }
        }
        /**
         上拉加载更多
         */
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // Runs 2000 ms later through the activity's Handler. reloadPosts blocks until the
                // request ends, so the counts taken before and after compare one page. For
                // example, going from 20 to 25 articles is fewer than 10 new, but paging is marked
                // finished only if loadState is 3.
                getHandler(UserZoneActivity.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int oldCount = getFeedData(UserZoneActivity.this).articles.size();
                        reloadPosts(UserZoneActivity.this);
                        int newCount = getFeedData(UserZoneActivity.this).articles.size();
                        // 是否已加载全部数据？
                        boolean allLoaded = false;
                        if (newCount == oldCount || newCount - oldCount < 10) {
                            if (getLoadState(UserZoneActivity.this) == 3) {
                                allLoaded = true;
                            }
                        }
                        // Ends the loading state in the list and refreshes the rows from the
                        // shared article list.
                        getListView(UserZoneActivity.this).onFinishLoading(allLoaded, null, false);
                        getAdapter(UserZoneActivity.this).notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        /**
         * 设置点击监听器，跳转到详情页
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击头部
                if (position == 0) {
                    return;
                }

                // List positions are shifted by one for the header; for example, position 3 opens
                // the article at adapter index 2.
                if (position <= getAdapter(UserZoneActivity.this).getCount()) {
                    // 跳转帖子详情页
                    ArticleFeed.Article article = (ArticleFeed.Article)getAdapter(UserZoneActivity.this).getItem(position - 1);
                    Intent intent = new Intent(UserZoneActivity.this, ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    startActivity(intent);
                }
            }
        });
    }


}
