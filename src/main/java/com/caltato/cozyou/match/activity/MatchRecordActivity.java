/*
 * Loads a capped list of match records page by page and shows them in a pull-up-to-load list.
 * onCreate sets up the toolbar, then initData finds the status views and starts the first load.
 * Each load runs a RecordLoadTask, which makes a blocking POST through fetchRecords and sends the
 * IDs already shown. The network callback writes loadStatus, resultCode, responseData and
 * errorMessage, and onPostExecute reads them on the UI thread. The first successful page builds
 * the list view, and later pages only append and refresh the adapter.
 */
package com.caltato.cozyou.match.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;

import androidx.appcompat.app.AppCompatActivity;
import com.gyf.immersionbar.ImmersionBar;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.interact.adapter.InteractListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.userlist.UserItem;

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

public class MatchRecordActivity extends AppCompatActivity {

    private static final String TAG = MatchRecordActivity.class.getSimpleName();

    private InteractListAdapter adapter;

    private PulmListView listView;

    private Handler handler = new Handler();

    private View progressView;

    private View errorView;
    private View zeroView;

    /**
     * Stays true until the first page with status 1 has been added; it decides whether
     * onPostExecute builds the list or updates its footer.
     */
    private boolean initialLoad = true;

    private ArticleFeed requestHelper = new ArticleFeed();
    // 1: loaded, 2: request failed, 3: server answered with an error
    private int loadStatus = 0;
    /**
     * Holds the status code of the last response that arrived; loadRecords does not reset it.
     */
    private int resultCode = 0;

    /**
     * Written by the network callback and read later in onPostExecute, so each load overwrites the
     * previous page's values.
     */
    public JSONObject responseData;
    public String errorMessage;
    private List<UserItem> records = new ArrayList<>();

    /**
     * Non-null while a load is running and cleared in onPostExecute or onCancelled.
     */
    private RecordLoadTask loadTask = null;


    private void loadRecords() {
        // Ignores a second request while one is still in flight, so pages are never fetched twice
        // at once.
        if (loadTask != null) {
            return;
        }
        showProgress(true);
        // Clears the previous outcome so an old status cannot be mistaken for this request's
        // result.
        loadStatus = 0;

        loadTask = new RecordLoadTask();
        loadTask.execute((Void) null);
    }

    private void fetchRecords() {
        try {
            Map<String, String> formData = new HashMap<>();
            formData.put("size", "10");
            // Records already loaded are sent back, for example UIDs 3 and 7 become "[3,7]", so
            // the server can leave them out of the next page of 10.
            ArrayList ids = UserItem.extractUids(this.records);
            String json;
            if(ids.size() > 0)
                json = "[" + TextUtils.join(",", ids) + "]";
            else
                json = "[]";
            formData.put("uploadedUserList", json);
            // doInBackground reads loadStatus as soon as this method returns, so the callback's
            // fields are expected to be set by then.
            HttpRequests.postWithTokenSync("https://203.0.113.10/v1/user/myMatch", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadStatus = 2;
                }

                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse entity = new ApiResponse(response);
                    // A response that could not be parsed counts as a request failure (2), the
                    // same as a network error.
                    if (entity.failed) {
                        loadStatus = 2;
                    } else {
                        resultCode = entity.statusCode;
                        // Only code 200 yields data; any other code keeps its message for
                        // onPostExecute, which handles 301 and 302.
                        if (entity.statusCode == 200) {
                            loadStatus = 1;
                            responseData = entity.data;
                        } else {
                            loadStatus = 3;
                            errorMessage = entity.message;
                        }
                    }
                }
            }, formData, null);
        } catch (Exception e) {
            // Errors thrown while building or sending the request also count as failures (2).
            loadStatus = 2;
            e.printStackTrace();
        }
    }

    private void initListView() {
        listView = findViewById(R.id.match_list);
        // The adapter shares the records list itself, so addRecords followed by
        // notifyDataSetChanged is enough to show new rows.
        adapter = new InteractListAdapter(this, records);
        listView.setAdapter(adapter);
        listView
            .setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
                @Override
                public void onPullUpLoadMore() {

                    // Waits 2000 ms before loading, so the footer's loading state stays visible.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadRecords();
                        }
                    }, 2000);
                }
            });

    }


    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);


    }

    private void initData() {
        progressView = findViewById(R.id.match_record_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);
        loadRecords();
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0 ,0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);
        // The dark status-bar font is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
        ImageView left = findViewById(R.id.left);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Returns RESULT_OK with an empty intent to the caller.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MatchRecordActivity.this);
                builder.setMessage(R.string.match_tips);
                builder.setTitle("了解匹配");
                builder.setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    public void addRecords(JSONObject response) {
        try {
            // The loop count comes from the "length" string rather than the array size.
            int len = Integer.parseInt(response.getString("length"));
            JSONArray array = response.getJSONArray("array");
            for (int i = 0; i < len; i++) {
                UserItem r = UserItem.fromJson(array.getJSONObject(i));
                // Entries that UserItem.fromJson rejects are skipped.
                if (r != null) this.records.add(r);
            }
        } catch (Exception e) {
            // A parse error stops the loop, and entries added before it remain in the list.
            e.printStackTrace();
        }
    }

    public class RecordLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int recordCount = records.size();
            // The list is capped at 50 records: no request is made, and the footer is told there
            // is no more.
            if (recordCount >= 50) {
                runOnUiThread(() -> listView.onFinishLoading(true, null, false));
                ToastUtil.show(MatchRecordActivity.this, "您最多可查看50条记录");
                return false;
            }
            fetchRecords();
            // Statuses 1 and 3 both count as success here; only 2 goes to the generic error toast.
            return loadStatus != 2;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a pull-up or retry can start a new load right away.
            loadTask = null;
            showProgress(false);
            // A later page that failed or was refused ends the footer's loading, so the user can pull up again.
            if (!initialLoad && loadStatus >= 2) listView.onFinishLoading(false, null, false);
            if (success) {
                if (loadStatus == 1) {
                    addRecords(responseData);
                    if (initialLoad) {
                        // The first page creates the list and its pull-up listener; until then no
                        // further page can be requested.
                        initListView();
                    } else {
                        // Example: 40 records plus a page of 10 reaches 50, so the footer is
                        // closed for good.
                        if(records.size() >= 50) {
                            listView.onFinishLoading(true, null, false);
                            ToastUtil.show(MatchRecordActivity.this, "您最多可查看50条记录");
                        } else {
                            listView.onFinishLoading(false, null,false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    initialLoad = false;
                    errorView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.GONE);
                }
                // 301: nothing to show; 302: server refused with a message
                if (resultCode == 301) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else if(resultCode == 302) {
                    ToastUtil.show(MatchRecordActivity.this, errorMessage);
                    zeroView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    if(!initialLoad) {
                        // A refusal after the first page ends further paging.
                        listView.onFinishLoading(true, null,false);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Reached on a request failure and also when the 50-record cap stops the task.
                ToastUtil.show(MatchRecordActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task must also release the guard and hide the progress view, or later
            // loads would be ignored.
            loadTask = null;
            showProgress(false);
        }
    }

    public void onClick(View v) {
        // Tapping the error view retries the load, and the same overlap guard applies.
        if (v.getId() == R.id.errorView) {
            loadRecords();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_record);

        setCustomActionBar();
        // The toolbar is set up first, then initData finds the views that loadRecords and the task
        // need before it starts loading.
        initData();
    }
}
