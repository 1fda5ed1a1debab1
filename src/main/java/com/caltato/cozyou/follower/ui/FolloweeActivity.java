/*
 * Shows the users the signed-in user follows. On creation it styles the toolbar, posts one list
 * request and waits until the network callback records an outcome, then builds the list or shows
 * the empty or error view. The callback and the waiting loop share loadState and errorCode, which
 * the callback writes through the static setters. parseUsers appends each returned user to
 * userStore, whose list the adapter is given on the first successful load. Tapping a row opens
 * that user's zone with the row's fields as extras.
 */
package com.caltato.cozyou.follower.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;

import com.gyf.immersionbar.ImmersionBar;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.follow.list.FollowListAdapter;
import com.caltato.cozyou.follower.model.FolloweeList;
import app.net.ApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolloweeActivity extends AppCompatActivity {
    private static final String TAG = FolloweeActivity.class.getSimpleName();

    private Handler handler = new Handler();

    /**
     * True until a load succeeds. It decides whether the list view is built and whether failure
     * views may appear, so only a failure before any success can reveal the empty or error view.
     */
    private boolean firstLoad = true;

    private FolloweeList userStore = new FolloweeList();
    private FollowListAdapter adapter;

    private PulmListView listView;
    private View progressView;
    private View errorView;
    private View zeroView;

    /**
     * Outcome of the latest request: 0 pending, 1 success, 2 transport or response failure, 3
     * status of 300 or more. It is volatile because the OkHttp callback writes it on another
     * thread while loadData polls it.
     */
    private volatile int loadState = 0;
    /**
     * HTTP status of the last state-3 response; other outcomes leave it unchanged.
     */
    private int errorCode = 0;

    private int pageCount;

    private ImageView leftButton;

    public TextView titleView;

    /**
     * The layout must be set first because every later step finds views in it. initData runs
     * loadData, which returns only after the request has finished, so initView runs after the
     * first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower);
        setCustomActionBar();
        initData();
        initView();
    }

    private void initView(){
        leftButton = findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_OK,data);
                finish();
            }
        });
    }

    /**
     * The progress, error and empty views are looked up here, before setProgressVisible and
     * loadData use them.
     */
    private void initData() {
        userStore.setCursor("0");

        progressView = findViewById(R.id.collects_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);

        setProgressVisible(true);
        loadData();
    }

    private void setCustomActionBar() {
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        actionBarToolbar.setPadding(0, 0, 0, 0);
        actionBarToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(actionBarToolbar);
        // Status bar styling through ImmersionBar is applied only above API level 19; the title is
        // set either way.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("我关注的人");

    }

    //data loading
    private void loadData() {
        try {

            // Only the page size of 10 is sent with this request.
            Map<String, String> params = new HashMap<String, String>();
            params.put("size", "10");
            //status set
            loadState = 0;

            // loadState was reset to 0 just above so the wait loop below cannot exit on the
            // previous request's outcome.
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/follow/followee/list", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    FolloweeActivity.setLoadState(FolloweeActivity.this, 2);
                    ToastUtil.show(FolloweeActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse res = new ApiResponse(response);
                    // A failed ApiResponse counts as state 2 like a transport error. A status
                    // under 300 is parsed before state 1 is set, so the waiting loop sees the
                    // users already stored.
                    if (res.failed) {
                        FolloweeActivity.setLoadState(FolloweeActivity.this, 2);
                        ToastUtil.show(FolloweeActivity.this, getString(R.string.request_exception));
                    } else if (res.statusCode < 300) {
                        parseUsers(res.data);
                        FolloweeActivity.setLoadState(FolloweeActivity.this, 1);
                    } else {
                        // Statuses of 300 or more set state 3 and keep the status in errorCode,
                        // which the failure branch below checks for 302.
                        FolloweeActivity.setLoadState(FolloweeActivity.this, 3);
                        FolloweeActivity.setErrorCode(FolloweeActivity.this, res.statusCode);
                        if (res.statusCode == 302) {
                            FolloweeActivity.isFirstLoad(FolloweeActivity.this);
                        }
                    }
                }
            }, params, null);

            //判断加载状态
            Thread.sleep(10);
            // Polls every 10 ms until the callback moves loadState off 0, so loadData does not
            // return before the request ends.
            while (loadState == 0) {
                Thread.sleep(10);
            }
            setProgressVisible(false);
            // On success the list view and adapter are built only the first time; later successes
            // rely on the list parseUsers appends to.
            if (loadState == 1) {
                //加载成功
                if (firstLoad) {
                    initListView();
                }
                firstLoad = false;
                //隐藏error view
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (loadState == 2 || loadState == 3) {
                //加载失败
                if (firstLoad && errorCode == 302) {
                    // A first response with status 302 sets state 3 and errorCode 302, so zeroView
                    // appears and errorView is hidden. errorCode is written only for state 3, so a
                    // state-2 failure is judged by the code an earlier load left, 0 at start.
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    // Other failures show the error view only before any successful load;
                    // afterwards the current list stays on screen.
                    if (firstLoad) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化listview相关
    private void initListView() {

        listView = (PulmListView) findViewById(R.id.follower_listview);

        // The adapter is handed userStore.followees, the list that parseUsers appends to.
        adapter = new FollowListAdapter(this, userStore.followees);

        listView.setAdapter(adapter);

        //点击查看用户
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions at or past the adapter's count are ignored, so only rows backed by a
                // user open a user zone.
                if (position < getAdapter(FolloweeActivity.this).getCount()) {

                    FolloweeList.FolloweeUser user;
                    user = (FolloweeList.FolloweeUser) getAdapter(FolloweeActivity.this).getItem(position);

                    Intent intent = new Intent(FolloweeActivity.this, UserZoneActivity.class);

                    // The extras pass the row's id, name, gender and avatar fields to
                    // UserZoneActivity under these keys.
                    intent.putExtra("USERID", user.uid);
                    intent.putExtra("USERNAME", user.name);
                    intent.putExtra("USERGENDER", user.gender);
                    intent.putExtra("AVATARID", user.avatarId);
                    intent.putExtra("AVATARRING", user.avatarRing);

                    startActivity(intent);
                }
            }
        });
    }

    private void setProgressVisible(boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    //加载用户json数据
    public void parseUsers(JSONObject response) {
        try {
            // The count comes from the string field length, not from the array's size, and the
            // loop reads that many entries.
            int length = Integer.parseInt(response.getString("length"));

            JSONArray posts;
            posts = response.getJSONArray("array");

            // With length "3" and three entries, three users are appended and the cursor ends at
            // the third uuid. If length exceeds the array, getJSONObject throws, the exception is
            // caught, and users added before it stay.
            for (int i = 0; i < length; i++) {
                FolloweeList.FolloweeUser user = new FolloweeList.FolloweeUser();

                JSONObject object = posts.getJSONObject(i);

                //set item
                user.uid = object.getString("uuid");
                user.name = object.getString("uname");
                user.gender = object.getString("gender");
                user.avatarId = object.getInt("avatarId");
                // Every user from this request is marked followed; the follower screen reads the
                // flag from the response instead.
                user.followed = true;
                user.avatarRing = object.getInt("avatar_ring");

                userStore.followees.add(user);

                //set last Id
                userStore.setCursor(user.uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor used by the row click handler; it returns null until initListView has run.
     */
    public static FollowListAdapter getAdapter(FolloweeActivity instance) {
        return instance.adapter;
    }

    /**
     * A click on the error view shows the progress view and runs loadData again; other ids are
     * ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.errorView:
                setProgressVisible(true);
                loadData();
                break;
        }
    }

    /**
     * Stores the outcome the wait loop polls and returns the same value, which the callbacks
     * ignore.
     */
    public static int setLoadState(FolloweeActivity instance, int state) {
        instance.loadState = state;
        return state;
    }

    /**
     * Stores the status that the failure branch compares with 302 and returns it unchanged.
     */
    public static int setErrorCode(FolloweeActivity instance, int code) {
        instance.errorCode = code;
        return code;
    }

    /**
     * Returns firstLoad without changing it.
     */
    public static boolean isFirstLoad(FolloweeActivity instance) {
        return instance.firstLoad;
    }
}
