/*
 * Shows the signed-in user's own posts as a paged list under a profile header, with follow counts,
 * a membership icon and a line giving days since registration. onCreate builds the toolbar and
 * header, then initData fetches the first page and fills in the follow counts. Later pages come
 * from pulling up the list, and a long press deletes a post both locally and on the server. Each
 * network call sets the shared requestState flag to 0 and polls it every 10 ms until its callback
 * writes 1, 2 or 3, so the calling thread waits for the whole request. The user id also names a
 * media browser subscription whose tracks feed the playback controls fragment.
 */
package com.caltato.cozyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;

import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.follower.ui.FolloweeActivity;
import com.caltato.cozyou.follower.ui.FollowerActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import app.music.list.MyZonePlaybackControlsFragment;
import com.caltato.cozyou.visitor.activity.VisitorHistoryActivity;

import app.adapters.MomentAdapter;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.music.list.BaseDetailActivity;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;

import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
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

public class MyMomentsActivity extends BaseDetailActivity {
    private static final String TAG = MyMomentsActivity.class.getSimpleName();

    /**
     * Built when the activity is constructed, so it posts to that thread's looper; the pull-up
     * loader uses it to delay work by 2000 ms.
     */
    private Handler handler = new Handler();
    /**
     * Stays true until the first successful loadPosts. It decides whether the VIP icon and list
     * are set up, and whether a failure shows the full error layout.
     */
    private boolean isFirstLoad = true;
    /**
     * Status code of the last reply at or above 300, read by loadPosts to tell the 302 empty case
     * apart from other errors.
     */
    private int errorCode = 0;
    private ArticleFeed momentsData = new ArticleFeed();
    private int followeeCount = 0;
    private int followerCount = 0;
    /**
     * Total post count from the last parsed page. Until a page is parsed it keeps its default 0.
     */
    private int totalCount;

    /**
     * Shared result flag for the current request: 0 pending, 1 success, 2 transport failure or
     * failed reply, 3 server status of 300 or more (delete uses 2 for that case). It is volatile
     * so the polling thread sees what the callback thread writes.
     */
    private volatile int requestState = 0;
    private int vipStatus=0;

    private MomentAdapter momentsAdapter;
    private PulmListView momentsListView;

    private View progressView;
    private View errorLayout;
    private View emptyLayout;
    private View headerView;
    private int pageCount;
    private ImageView unusedImage;
    private ImageView leftButton;
    private CardSlidePanel.CardSwitchListener unusedPanel;

    /**
     * Attached by updateFollowCounts to the follee_num and follee_text views.
     */
    public View.OnClickListener followerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Click followers
            Intent intent = new Intent(MyMomentsActivity.this, FollowerActivity.class);
            MyMomentsActivity.this.startActivity(intent);
        }
    };
    /**
     * Attached by updateFollowCounts to the follower_num and follower_text views.
     */
    public View.OnClickListener followeeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Click followees
            Intent intent = new Intent(MyMomentsActivity.this, FolloweeActivity.class);
            MyMomentsActivity.this.startActivity(intent);
        }
    };


    /**
     * With a focused view, hides the keyboard from that view's window; with no focus, it toggles
     * the soft input instead.
     */
    private void hideKeyboard() {
        InputMethodManager imm =(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        else
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posts the article id to the delete endpoint and blocks until the callback sets requestState.
     * A status of 300 or more records errorCode and sets 2, the same value a transport failure
     * gives. The caller has already removed the post from the list, so a failure here does not put
     * it back.
     */
    private void sendDeleteRequest(String articleId){
        try{
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("articleid", articleId);
            requestState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/delete", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestState = 2;
                    ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (!result.failed) {
                        if (result.statusCode < 300) {
                            requestState = 1;
                        } else {
                            requestState = 2;
                            errorCode = result.statusCode;
                        }
                    } else {
                        requestState = 2;
                        ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                    }
                }
            }, requestParams, null);
            // The first sleep gives the callback a chance to run; the loop then keeps polling
            // every 10 ms for as long as the flag stays 0.
            Thread.sleep(10l);
            while(requestState == 0) {
                Thread.sleep(10l);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Includes the current uid, so each user gets a separate subscription id when
     * connectMediaBrowser uses this string.
     */
    private String buildPublishListUrl() {
        return "https://203.0.113.10/v1/user/music/publishlist?size=20&uid=" + LoginSession.getInstance().getUid();
    }

    /**
     * Fetches the next 10 posts after start_id and waits for the reply. It then hides the progress
     * view and picks which layout to show. State 1 sets up the list once and clears isFirstLoad.
     * States 2 and 3 show either the empty view (first load with 302) or the error view (first
     * load, any other failure); later failures leave the current list on screen.
     */
    private void loadPosts() {
        try {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("size", "10");
            // the last post held: a pin from the row menu moves the last loaded one to the top
            requestParams.put("start_id", momentsData.articles.isEmpty() ? "0" : momentsData.articles.get(momentsData.articles.size() - 1).articleId);

            requestState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/postlist", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestState = 2;
                    ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (!result.failed) {
                        if (result.statusCode < 300) {
                            // The data is parsed before requestState becomes 1, so the polling
                            // thread sees the new articles as soon as the loop ends.
                            parsePosts(result.data);
                            requestState = 1;
                        } else {
                            requestState = 3;
                            errorCode = result.statusCode;
                            if(result.statusCode==302){
                                if(isFirstLoad){}
                            }
                        }
                    } else {
                        requestState = 2;
                        ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                    }
                }
            }, requestParams, null);
            Thread.sleep(10l);
            while(requestState == 0) {
                Thread.sleep(10l);
            }
            setProgressVisible(false);
            if (requestState == 1) {
                // Only the first successful page reads vipStatus into the header and creates the
                // adapter. Later pages add to the same articles list, which the pull-up handler
                // refreshes with notifyDataSetChanged.
                if(isFirstLoad){
                    View viewv = headerView.findViewById(R.id.vip_icon);
                    viewv.setVisibility(vipStatus==1?View.VISIBLE:View.GONE);
                    setupListView();

                }
                isFirstLoad = false;
                errorLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            } else if (requestState == 2 || requestState==3) {

                // On a first load, a 302 is treated as "no posts yet". The list is still set up so
                // pull-up works, and loadUserInfo fetches the follow counts that parsePosts never
                // received. That fetch finishes before initData calls updateFollowCounts.
                if (isFirstLoad && errorCode == 302) {
                    momentsListView.onFinishLoading(true, null, false);
                    setupListView();
                    loadUserInfo();
                    emptyLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    if (isFirstLoad) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same blocking pattern as loadPosts. It sends no parameters and on success only updates
     * followeeCount and followerCount.
     */
    private void loadUserInfo() {
        try {
            Map<String, String> requestParams = new HashMap<>();

            requestState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/userInfo", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestState = 2;
                    ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (!result.failed) {
                        if (result.statusCode < 300) {
                            parseUserInfo(result.data);
                            requestState = 1;
                        } else {
                            requestState = 3;
                            errorCode = result.statusCode;
                        }
                    } else {
                        requestState = 2;
                        ToastUtil.show(MyMomentsActivity.this, getString(R.string.request_exception));
                    }
                }
            }, requestParams, null);
            Thread.sleep(10l);
            while(requestState == 0) {
                Thread.sleep(10l);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressVisible(boolean flag) {
        if (flag) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here: loadPosts blocks until the counts have been parsed from the posts page
     * or the user info, and only after that does updateFollowCounts write them into the header.
     */
    private void initData() {
        setProgressVisible(true);
        loadPosts();
        updateFollowCounts();
    }

    /**
     * Needs setContentView to have run. It inflates the header and adds it as list position 0,
     * which is why the list handlers subtract 1 from positions.
     */
    private void initView() {
        progressView = findViewById(R.id.moments_progress);
        errorLayout = findViewById(R.id.errorView);
        emptyLayout = findViewById(R.id.zeroView);
        headerView = getLayoutInflater().inflate(R.layout.my_moments_header, null);
        momentsListView = (PulmListView) findViewById(R.id.id_pulm_lv);
        momentsListView.addHeaderView(headerView);
        ((TextView) headerView.findViewById(R.id.username)).setText(LoginSession.getInstance().getUserName());
        CozAvatarWithRing cozAvatarWithRing = (CozAvatarWithRing) headerView.findViewById(R.id.userimage);
        // Read but not used; showAvatar reads the ring value again.
        int avatarRing = LoginSession.getInstance().getAvatarRing();
        cozAvatarWithRing.showAvatar(LoginSession.getInstance().getAvatarId(), LoginSession.getInstance().getSex(), LoginSession.getInstance().getAvatarRing());
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Takes the first 16 characters of the "date" field, matching the "yyyy-MM-dd HH:mm"
            // pattern. A shorter or badly formed value throws, and the empty catch leaves the
            // history text as it was.
            Date registerTime = formatter.parse(JsonUtils.parseJsonObject(LoginSession.getInstance().getRegisterTime()).getString("date").substring(0, 16));
            Date currentTime = new Date();
            // Whole days, truncated. For example, 2 days and 5 hours in milliseconds divided by
            // 1000, 60, 60 and 24 gives 2.
            long interval = (currentTime.getTime() - registerTime.getTime()) / 1000 / 60 / 60 / 24;
            // totalCount is still its default 0 when this runs from onCreate, so the line reads
            // "N天，0个瞬间" until setupListView rewrites it after the first page.
            String intervalStr = String.valueOf(interval) + "天，" + String.valueOf(totalCount) + "个瞬间";
            TextView historyView = (TextView) headerView.findViewById(R.id.history);
            historyView.setText(intervalStr);
        } catch (Exception e) {
        }

        // Runs after setCustomActionBar, so this listener replaces the one set there; both return
        // RESULT_OK and finish.
        leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);//removes the start padding
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);
        // The dark status bar font is only applied above API 19; 0.2f is passed to ImmersionBar
        // along with it.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar immersionBar=ImmersionBar.with(this);

            immersionBar.statusBarDarkFont(true,0.2f).init();

        }
        ImageView leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });

        // The view with id next opens the visitor history screen.
        View unusedImage = findViewById(R.id.next);
        unusedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click visitor history
                Intent intent = new Intent(MyMomentsActivity.this, VisitorHistoryActivity.class);
                MyMomentsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Drops any existing subscription for the publish-list id before subscribing again with
     * browserCallback. If a media controller is already attached to this activity, it also
     * registers controllerCallback.
     */
    public void connectMediaBrowser() {
        String genre = buildPublishListUrl();
        getMediaBrowser().unsubscribe(genre);
        getMediaBrowser().subscribe(genre, browserCallback);
        MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(MyMomentsActivity.this);
        if (mediaControllerCompat != null) {
            mediaControllerCompat.registerCallback(controllerCallback);
        }
    }

    /**
     * Reads the counts and the VIP flag before the article loop, so a missing field there stops
     * the parse before any article is added. The loop runs to the reply's "length" field rather
     * than the array size. Articles that parse to null are skipped, and lastId follows the last
     * one added.
     */
    public void parsePosts(JSONObject obj) {
        try {
            int length = Integer.parseInt(obj.getString("length"));
            int totalNum = Integer.parseInt(obj.getString("totalNum"));
            totalCount = totalNum;
            followeeCount = obj.getInt("followeesize");
            followerCount =  obj.getInt("followersize");
            JSONArray jsArray = obj.getJSONArray("array");

            vipStatus=obj.getInt("is_vip");
            for (int i = 0; i < length; i++) {
                JSONObject momentsObj = jsArray.getJSONObject(i);
                ArticleFeed.Article article = ArticleFeed.parseArticleSimple(momentsObj,false);
                if (article != null) {
                    momentsData.articles.add(article);
                    momentsData.setLastId(article.articleId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseUserInfo(JSONObject obj) {
        try {
            followeeCount = obj.getInt("followeesize");
            followerCount =  obj.getInt("followersize");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a new adapter to the shared articles list and, on the first load, rewrites the history
     * line with the now-parsed totalCount. It then installs the pull-up, click and long-press
     * handlers.
     */
    public void setupListView() {
        momentsAdapter = new MomentAdapter(MyMomentsActivity.this, momentsData.articles);
        momentsListView.setAdapter(momentsAdapter);
        if (isFirstLoad) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date registerTime = formatter.parse(JsonUtils.parseJsonObject(LoginSession.getInstance().getRegisterTime()).getString("date").substring(0, 16));
                Date currentTime = new Date();
                long interval = (currentTime.getTime() - registerTime.getTime()) / 1000 / 60 / 60 / 24;
                String intervalStr = String.valueOf(interval) + "天，" + String.valueOf(totalCount) + "个瞬间";
                TextView historyView = (TextView) headerView.findViewById(R.id.history);
                historyView.setText(intervalStr);
            } catch (Exception e) {
            }
        }

        momentsListView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener()
        {
            @Override
            public void onPullUpLoadMore()
            {
                // 在这里添加一些后台操作,如加载更多数据,以及填充数据之后通知加载完毕
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After a 2000 ms delay, loadPosts blocks on this thread. The loader
                        // reports the end of the list only if the request came back with state 3
                        // and added fewer than 10 posts. For example, 20 posts before, still 20
                        // after, and state 3 gives noMoreContent true. A successful reply that
                        // adds 4 posts leaves it false.
                        boolean noMoreContent = false;
                        int size = momentsData.articles.size();
                        loadPosts();
                        int new_size = momentsData.articles.size();
                        if((new_size == size || (new_size - size) < 10) && (requestState == 3)){
                            noMoreContent = true;
                        }
                        momentsListView.onFinishLoading(noMoreContent, null, false);
                        momentsAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }

        });

        momentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the header. Position p maps to adapter item p - 1, and the bound
                // check keeps p - 1 inside the adapter's count.
                if(position == 0){
                    return;
                }
                if (position <= MyMomentsActivity.this.momentsAdapter.getCount()) {
                    ArticleFeed.Article article = (ArticleFeed.Article) MyMomentsActivity.this.momentsAdapter.getItem(position - 1);
                    Intent intent = new Intent(MyMomentsActivity.this, ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    MyMomentsActivity.this.startActivity(intent);
                }
            }
        });
        momentsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning true for the header consumes the long press without opening the
                // dialog.
                if(position == 0){
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyMomentsActivity.this);
                builder.setMessage("确认删除该瞬间吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the deleted post is the one lastId points at, lastId moves back one
                        // article, or to "0" when it was the only post. For example, long-pressing
                        // position 3 of [a, b, c] removes c and sets lastId to b.
                        if(momentsData.articles.size()>0){
                            String id = momentsData.articles.get(position - 1).articleId;
                            if(momentsData.getLastId().equals(id)){
                                int size = momentsData.articles.size();
                                if(size == 1){
                                    momentsData.setLastId("0");
                                }else{
                                    momentsData.setLastId(momentsData.articles.get(position - 2).articleId);
                                }
                            }
                            momentsData.articles.remove(position - 1);
                            // make the network request for deleting the post
                            sendDeleteRequest(id);
                        }
                        momentsAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }
        });
    }

    /**
     * The view with id follower_num shows followeeCount and opens the followee screen, and
     * follee_num shows followerCount and opens the follower screen. The text labels next to them
     * get the same listeners.
     */
    public void updateFollowCounts() {
        TextView followeeCountView = (TextView) headerView.findViewById(R.id.follower_num);
        TextView followeeTextView = (TextView) headerView.findViewById(R.id.follower_text);
        followeeCountView.setText(String.valueOf(followeeCount));
        followeeCountView.setOnClickListener(followeeClickListener);
        followeeTextView.setOnClickListener(followeeClickListener);
        TextView followerCountView = (TextView) headerView.findViewById(R.id.follee_num);
        TextView followerTextView = (TextView) headerView.findViewById(R.id.follee_text);
        followerCountView.setText(String.valueOf(followerCount));
        followerCountView.setOnClickListener(followerClickListener);
        followerTextView.setOnClickListener(followerClickListener);
    }

    /**
     * Retries the posts request when the error view is clicked, showing the progress view while it
     * blocks.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.errorView) {
            setProgressVisible(true);
            loadPosts();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout, toolbar, header and data are set up in that order; initData needs the views that
        // initView looks up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_moments);
        setCustomActionBar();
        initView();
        initData();
    }

    @Override
    public void connectPlayback() {
       // Playback is wired through the media browser subscription keyed by the user's publish-list
       // id.
       connectMediaBrowser();
    }

    @Override
    public boolean shouldShowPlayback() {
        return true;
    }

    /**
     * Registered in connectMediaBrowser; it overrides none of the callback methods.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

    };

    private final MediaBrowserCompat.SubscriptionCallback browserCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String key, @NonNull List<MediaBrowserCompat.MediaItem> mediaItems) {
            try{
                int musicCount = mediaItems.size();
                MyZonePlaybackControlsFragment fragment;
                // The fragment is updated only when it exists and the subscription returned at
                // least one track. The cast and the calls sit inside a catch of Throwable, so any
                // error there is dropped without effect.
                if (getPlaybackControlsFragment() != null && musicCount>0) {
                    fragment=((MyZonePlaybackControlsFragment) getPlaybackControlsFragment());
                    fragment.setGenre(LoginSession.getInstance().getUid());
                    fragment.enableClicks();
                    fragment.setTrackCount(musicCount);
                }
            } catch (Throwable t) {
            }

        }

        @Override
        public void onError(@NonNull String key) {
        }
    };

}
