/*
 * Shows a paged list of recent visitors, loading ten per request and stopping at fifty entries.
 * LoadHistoryTask calls requestRecentVisitors on a background thread. The response callback stores
 * loadState, responseCode and either responseJson or errorMessage in activity fields, and
 * onPostExecute reads them back. The first successful page builds the list view and adapter. Each
 * later page, triggered by a pull-up and run after a two-second delay, appends to the shared
 * visitorList and refreshes the adapter. Server codes 301, 302 and 303 choose between the empty
 * view, a toast and a membership dialog. A non-null loadTask blocks overlapping loads.
 */
package com.caltato.cozyou.visitor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.VipCenterActivity;

import app.adapters.VisitorAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.userlist.UserItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorHistoryActivity extends AppCompatActivity {

    private static final String TAG = VisitorHistoryActivity.class.getSimpleName();

    private VisitorAdapter adapter;
    private PulmListView listView;
    private ImageView backButton;
    private Handler handler = new Handler();
    /**
     * Stays true until a page parses successfully. While true, listView and adapter have not been
     * created, and several branches check it before touching them.
     */
    private boolean firstPage = true;
    private ArticleFeed requestState = new ArticleFeed();
    private int loadState = 0;  // 0 pending, 1 success, 2 request failed, 3 server returned an error code
    /**
     * startLoad never resets this field, so onPostExecute reads it only when the request did not
     * fail outright.
     */
    private int responseCode = 0;
    private View progressView;
    private View errorView;
    private View zeroView;
    public JSONObject responseJson;
    public String errorMessage;
    private List<UserItem> visitorList = new ArrayList();
    private LoadHistoryTask loadTask = null;


    /**
     * Asks for ten entries and sends the uids already shown. For example, uids 7 and 9 become
     * "[7,9]", and an empty list sends "[]". An exception here is only printed and leaves
     * loadState at 0, so the task reports success but no branch in onPostExecute matches.
     */
    private void requestRecentVisitors() {

        try {
            Map<String, String> queryData = new HashMap<>();
            queryData.put("size", "10");
            ArrayList<String> uploadedUserList = UserItem.extractUids(visitorList);
            String uploadedUsers = "[]";
            if (uploadedUserList.size() > 0) {
                uploadedUsers = "[" + TextUtils.join(",", uploadedUserList) + "]";
            }
            queryData.put("uploadedUserList", uploadedUsers);

            // doInBackground reads loadState as soon as this call returns, so the callback must
            // have run by then.
            HttpRequests.postWithTokenSync("https://203.0.113.10/v1/user/recentVisitor", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        loadState = 2;
                        return;
                    }

                    // Only 200 is treated as data. Any other code is kept together with the server
                    // message for onPostExecute.
                    responseCode = apiResponse.statusCode;
                    if (responseCode == 200) {
                        loadState = 1;
                        responseJson = apiResponse.data;
                    } else {
                        loadState = 3;
                        errorMessage = apiResponse.message;
                    }
                }
            }, queryData, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once, after the first page is parsed. The adapter wraps visitorList itself, so later
     * appends only need notifyDataSetChanged. A pull-up waits 2000 ms before loading, and
     * startLoad ignores the request while a load is running.
     */
    private void initList() {
        listView = (PulmListView) findViewById(R.id.match_list);
        adapter = new VisitorAdapter(VisitorHistoryActivity.this, visitorList);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLoad();
                    }
                }, 2000);

            }
        });
    }

    /**
     * The positive button opens the VIP centre. The message text comes from the server.
     */
    private void showVipDialog(String content) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { // 跳转到会员中心
                Intent intent = new Intent(VisitorHistoryActivity.this, VipCenterActivity.class);
                VisitorHistoryActivity.this.startActivity(intent);
            }
        };
        AppUtils.showConfirmDialog(this, content, this.getString(R.string.goto_vip), positiveListener);
    }

    public class LoadHistoryTask extends AsyncTask<Void, Void, Boolean> {
        private LoadHistoryTask() {
        }

        @Override
        public Boolean doInBackground(Void... params) {


            // The cap is checked before any request is sent. At 50 or more entries the footer
            // loading is ended on the UI thread. Returning false then also makes onPostExecute
            // show the generic request error.
            if (visitorList.size() >= 50) {
                runOnUiThread(() -> listView.onFinishLoading(true, null,false));
                ToastUtil.showToast(VisitorHistoryActivity.this, "您最多可查看50条记录");
                return false;
            } else {
                requestRecentVisitors();
            }
            // Only a failed request (2) yields false. A refused request (3) returns true so that
            // onPostExecute can act on responseCode.
            return loadState != 2;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            loadTask = null;
            setProgressShown(false);
            // A later page that failed or was refused ends the footer's loading, so the user can pull up again.
            if (!firstPage && loadState >= 2) listView.onFinishLoading(false, null,false);
            if (success) {

                // For later pages, the footer is closed with true once the list reaches the cap,
                // and with false otherwise. For example, 40 entries plus 10 gives 50, which ends
                // further loading with the cap toast.
                if (loadState == 1) {
                    parseVisitors(responseJson);
                    if (firstPage) {
                        initList();
                    } else {

                        if (visitorList.size() >= 50) {
                            listView.onFinishLoading(true, null,false);
                            ToastUtil.showToast(VisitorHistoryActivity.this, "您最多可查看50条记录");
                        } else {
                            listView.onFinishLoading(false, null,false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    firstPage = false;
                    errorView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.GONE);
                }

                // These codes only occur with loadState 3, because a 200 never matches them. 301
                // shows the empty view, 302 shows the server message, and 303 offers the
                // membership dialog.
                if (responseCode == 301) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else if (responseCode == 302) {
                    ToastUtil.showToast(VisitorHistoryActivity.this, errorMessage);
                    zeroView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    // On the first page, listView and adapter are still null, so the footer and
                    // adapter are touched only after a page has loaded.
                    if (!firstPage) {
                        listView.onFinishLoading(true, null,false);
                        adapter.notifyDataSetChanged();
                    }
                } else if (responseCode == 303) {
                    showVipDialog(errorMessage);
                }
            } else {
                ToastUtil.showToast(VisitorHistoryActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        public void onCancelled() {
            loadTask = null;
            setProgressShown(false);
        }
    }

    /**
     * loadState is reset to 0 so an old outcome cannot leak into the new task.
     */
    private void startLoad() {
        if (loadTask != null) {
            return;
        }

        setProgressShown(true);
        loadState = 0;
        loadTask = new LoadHistoryTask();
        loadTask.execute((Void) null);
    }

    private void setProgressShown(boolean bShow) {
        progressView.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }


    /**
     * The views must be looked up before startLoad, because setProgressShown uses progressView
     * straight away.
     */
    private void initData() {
        progressView = findViewById(R.id.match_record_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);
        startLoad();
    }

    private void initView() {
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_history);
        setCustomActionBar();
        initData();
        initView();
    }

    /**
     * Inflates the title layout, hides its right-hand text and sets the title. The toolbar that
     * hosts the custom view then has its padding and content insets cleared so the layout spans
     * the full width.
     */
    private void setCustomActionBar() {

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar_match_record, null);

        if (actionView != null) {
            TextView rightText = (TextView) actionView.findViewById(R.id.next);
            rightText.setVisibility(View.GONE);
            TextView titleView = (TextView) actionView.findViewById(R.id.title);
            titleView.setText("谁访问了我");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(actionView, layoutParams);
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        Toolbar parent = (Toolbar) actionView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    /**
     * "length" is parsed as a number and controls the loop. Items for which fromJson returns null
     * are skipped. If "length" is 3 but the array holds two items, the third lookup throws, and
     * the two items already added stay in the list.
     */
    public void parseVisitors(JSONObject rawUserList) {

        try {

            int length = Integer.parseInt(rawUserList.getString("length"));
            JSONArray users = rawUserList.getJSONArray("array");
            for (int i = 0; i < length; ++i) {
                JSONObject tempUser = users.getJSONObject(i);
                UserItem userItem = UserItem.fromJson(tempUser);
                if (userItem != null) {
                    visitorList.add(userItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Retries the load only for the error view; any other view is ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.errorView) {
            startLoad();
        }
    }
}
