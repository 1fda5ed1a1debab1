/*
 * Lists the members of one group fetched over the network. onCreate reads the group id and leader
 * uid from the intent, then builds the list and adapter around a shared members list. It then
 * starts an asynchronous request whose callback refills that list and refreshes the adapter. The
 * adapter is told at construction whether the logged-in user is the leader, so the extras must be
 * read before initView runs.
 */
package com.caltato.cozyou.group;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.adapter.GroupMemberAdapter;
import com.caltato.cozyou.group.model.GroupMemberResponse;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.group.api.GroupApi;

import androidx.annotation.Nullable;

import app.common.ToastUtil;
import app.net.LoginSession;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMemberActivity extends AppCompatActivity {
  private static final String TAG = GroupMemberActivity.class.getSimpleName();
  
  private GroupApi apiService;
  
  private ProgressBar progressBar;
  
  private GroupMemberAdapter memberAdapter;
  
  /**
   * Shared with the adapter by reference, so updates must change this list in place rather than
   * replace it.
   */
  private ArrayList<GroupMemberResponse.MemberInfo> members = new ArrayList<>();
  
  private String groupLeader = "";
  
  private String groupId = "";
  
  private void setLoading(boolean flag) {
    // 0 and 8 are View.VISIBLE and View.GONE, so hiding removes the bar from layout instead of
    // leaving an empty gap.
    this.progressBar.setVisibility(flag ? 0 : 8);
  }
  
  private void initView() {
    setCustomActionBar();
    this.progressBar = (ProgressBar)findViewById(R.id.status_progress);
    RecyclerView groupList = (RecyclerView)findViewById(R.id.group_member_list);
    groupList.setLayoutManager(new LinearLayoutManager(this));
    // The leader check is computed once here and is not redone if the session changes later.
    this.memberAdapter = new GroupMemberAdapter(this.members, this, this.groupLeader.equals(LoginSession.getInstance().getUid()), this.groupId);
    groupList.setAdapter(this.memberAdapter);
  }
  
  private void setCustomActionBar() {
    Toolbar topBar = (Toolbar)findViewById(R.id.toolbar);
    topBar.setPadding(0, 0, 0, 0);
    topBar.setContentInsetsAbsolute(0, 0);
    setSupportActionBar(topBar);
    // Dark status bar text is applied only on API levels above 19.
    if (Build.VERSION.SDK_INT > 19)
      ImmersionBar.with(this).statusBarDarkFont(true, 0.2F).init(); 
    TextView title = (TextView)findViewById(R.id.title);
    title.setText("小组成员");
    View left = findViewById(R.id.left);
    left.setOnClickListener(v -> onBackClick(v));
  }
  
  private void loadMembers() {
    setLoading(true);
    Call<GroupMemberResponse> call = this.apiService.getGroupMembers(this.groupId);
    // Retrofit runs the request off the main thread and delivers these callbacks on it, so the
    // list and adapter can be touched here.
    call.enqueue(new Callback<GroupMemberResponse>() {
          @Override
          public void onResponse(Call<GroupMemberResponse> call2, Response<GroupMemberResponse> response) {
            // A null body covers any non-2xx reply. It is handled like a network failure and hides
            // the spinner before returning.
            if (response.body() == null) {
              ToastUtil.showToast(GroupMemberActivity.this, "请求失败，请稍后重试！");
              GroupMemberActivity.this.setLoading(false);
              return;
            }
            // This is the status code inside the response body, not the HTTP code. Any other value
            // shows the server's message and keeps the current list.
            if (response.body().getStatusCode() == 200) {
              GroupMemberActivity.this.members.clear();
              GroupMemberActivity.this.members.addAll(response.body().getData());
              GroupMemberActivity.this.memberAdapter.notifyDataSetChanged();
            } else {
              ToastUtil.showToast(GroupMemberActivity.this, response.body().getMsg());
            } 
            GroupMemberActivity.this.setLoading(false);
          }
          
          @Override
          public void onFailure(Call<GroupMemberResponse> call2, Throwable t) {
            ToastUtil.showToast(GroupMemberActivity.this, "请求失败，请稍后重试！");
            GroupMemberActivity.this.setLoading(false);
          }
        });
  }
  
  private void onBackClick(View v) {
    Intent intent = new Intent();
    // -1 is RESULT_OK, returned with an empty intent.
    setResult(-1, intent);
    finish();
  }
  
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_members);
    this.groupLeader = getIntent().getStringExtra("groupLeader");
    this.groupId = getIntent().getStringExtra("groupId");
    this.apiService = ApiClient.getClient().create(GroupApi.class);
    initView();
    loadMembers();
  }
}
