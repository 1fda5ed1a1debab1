/*
 * Shows the list of group applications awaiting review and reloads it on resume, on pull-down, on
 * the toolbar's right button and after each review callback. Loading takes two chained requests:
 * the first returns entries whose collect ids are gathered, and the second fetches the approval
 * list for those ids into the list shared with GroupApproveAdapter. The activity hands itself to
 * the adapter as the ApproveActionListener; those callbacks toggle a separate progress bar and
 * start a reload.
 */
package com.caltato.cozyou.group;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.adapter.GroupApproveAdapter;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.GroupApproveDetail;
import com.caltato.cozyou.group.model.GroupApproveListRequest;
import com.caltato.cozyou.group.model.GroupApproveResponse;
import com.caltato.cozyou.network.ApiClient;
import com.gyf.immersionbar.ImmersionBar;

import app.common.JsonUtils;
import app.common.ToastUtil;
import app.music.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupApproveActivity extends AppCompatActivity implements ApproveActionListener {

    private static final String TAG = Logger.makeLogTag(GroupApproveActivity.class);
    private GroupApi apiService;
    private PullToRefreshLayout refreshLayout;
    /**
     * The same list object is handed to the adapter; it is cleared and refilled in place, then
     * notifyDataSetChanged redraws.
     */
    private List<GroupApproveDetail> approveList = new ArrayList<>();
    private GroupApproveAdapter adapter;
    private ProgressBar progressBar;

    private void onBackClicked(View v) {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void onRefreshClicked(View v) {
        refreshApproveList();
    }

    /**
     * Every branch of the callbacks stops the refresh spinner, and rows are replaced only after a
     * successful second request or an empty first one, so other failures keep the rows already
     * shown.
     */
    private void refreshApproveList() {
        refreshLayout.setRefreshing(true);
        // The first request sends 50 and an empty id list; the second sends 50 with the ids
        // gathered from this reply.
        GroupApproveListRequest requestBody = new GroupApproveListRequest(50, new ArrayList<>());
        apiService.getCollectIdList(requestBody).enqueue(new Callback<GroupApproveResponse>() {
            @Override
            public void onFailure(Call<GroupApproveResponse> call, Throwable t) {
                Log.e(TAG, "fail to get collectIdList", t);
                ToastUtil.show(GroupApproveActivity.this, getString(R.string.request_exception));
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Call<GroupApproveResponse> call, Response<GroupApproveResponse> response) {
                GroupApproveResponse collectIdListResponse = response.body();
                // A missing body or any status other than 200 stops here with a toast.
                if (collectIdListResponse == null || collectIdListResponse.getStatusCode() != 200) {
                    Log.e(TAG, "fail to get collect id,response error,response:" + JsonUtils.toJson(collectIdListResponse));
                    ToastUtil.show(GroupApproveActivity.this, getString(R.string.request_exception));
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // When the data is empty, the list is emptied and shown empty, and no second
                // request is made.
                if (CollectionUtils.isEmpty(collectIdListResponse.getData())) {
                    refreshLayout.setRefreshing(false);
                    approveList.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
                List<String> collectIdList = new ArrayList<>();
                for (GroupApproveDetail detail : collectIdListResponse.getData()) {
                    // One id string per entry of the first reply, in the same order.
                    collectIdList.add(detail.getCollectId().toString());
                }
                GroupApproveListRequest listRequest = new GroupApproveListRequest(50, collectIdList);
                apiService.getApproveList(listRequest).enqueue(new Callback<GroupApproveResponse>() {
                    @Override
                    public void onFailure(Call<GroupApproveResponse> call, Throwable t) {
                        Log.e(TAG, "fail to get approve list", t);
                        ToastUtil.show(GroupApproveActivity.this, getString(R.string.request_exception));
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(Call<GroupApproveResponse> call, Response<GroupApproveResponse> response) {
                        // Stopped first, so the spinner ends whether or not the body is usable.
                        refreshLayout.setRefreshing(false);
                        GroupApproveResponse approveResponse = response.body();
                        if (approveResponse == null || approveResponse.getStatusCode() != 200) {
                            ToastUtil.show(GroupApproveActivity.this, getString(R.string.request_exception));
                            Log.e(TAG, "fail to get approve list,response error,response:" + JsonUtils.toJson(approveResponse));
                            return;
                        }
                        approveList.clear();
                        // The rows are replaced wholesale rather than merged with what was shown.
                        approveList.addAll(approveResponse.getData());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-up is turned off, so only the pull-down callback does anything and the pull-up one is
     * left empty.
     */
    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.action_approve_progress);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.group_apply_swipe_refresh);
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                refreshApproveList();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
        TextView title = this.findViewById(R.id.title);
        title.setText("小组申请审核");
        this.findViewById(R.id.left).setOnClickListener(v -> onBackClicked(v));
        this.findViewById(R.id.right).setOnClickListener(v -> onRefreshClicked(v));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_approve);
        setCustomActionBar();
        initView();
        // The service and adapter are both ready before the first refresh, which comes from
        // onResume after onCreate returns.
        apiService = ApiClient.getClient().create(GroupApi.class);
        RecyclerView recyclerView = findViewById(R.id.group_apply_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GroupApproveAdapter(approveList, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reloads each time the screen comes back to the foreground, including right after it is
     * created.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshApproveList();
    }

    @Override
    public void onApproveStart() {
        setProgressVisible(true);
    }

    /**
     * Success and failure both hide the progress bar and reload, so the list is refetched after
     * every review attempt.
     */
    @Override
    public void onApproveSuccess() {
        setProgressVisible(false);
        ToastUtil.show(this, "审核成功");
        refreshApproveList();
    }

    @Override
    public void onApproveFailed() {
        setProgressVisible(false);
        ToastUtil.show(this, getString(R.string.request_exception));
        refreshApproveList();
    }
}
