/*
 * Popup Activity that shows the group leader, title and introduction from the launching Intent and
 * submits a join request. The Intent extras are read once in onCreate, and type decides whether a
 * reason field is shown and sent. On a 200 reply, the joinState from data goes back with the
 * caller's position through setResult, and the activity finishes. On any failure the popup stays
 * open with the button enabled again.
 */
package com.caltato.cozyou.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltato.cozyou.R;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.GroupJoinResponse;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.network.ApiClient;

import app.common.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 加入小组的弹窗：显示组长、小组名和简介；需审核的小组（type 1）填写申请理由后提交申请，
 * 其余直接加入。返回 position（调用方传入的行号）和 joinState（1 已加入 / 2 申请中）。
 */
public class JoinPopActivity extends Activity {

    private GroupApi apiService;
    private String groupId;
    /**
     * Row index from the caller, -1 when absent. It is returned unchanged so the caller can update
     * that row.
     */
    private int position;
    /**
     * 0 when the extra is missing, which takes the direct-join path.
     */
    private int type;
    private EditText reasonEdit;
    private Button joinButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_pop_layout);
        apiService = ApiClient.getClient().create(GroupApi.class);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        position = intent.getIntExtra("position", -1);
        type = intent.getIntExtra("type", 0);

        CozAvatarWithRing avatar = findViewById(R.id.join_leader_avatar);
        avatar.showAvatar(intent.getIntExtra("avatarId", -1), intent.getStringExtra("gender"), intent.getIntExtra("avatarRing", 0));
        ((TextView) findViewById(R.id.join_leader_name)).setText(intent.getStringExtra("user"));
        ((TextView) findViewById(R.id.join_group_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.join_group_intro)).setText(intent.getStringExtra("intro"));
        reasonEdit = findViewById(R.id.join_reason);
        joinButton = findViewById(R.id.join_submit);
        // 需审核的小组填写理由并 "申请"，其余直接 "加入"
        reasonEdit.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        joinButton.setText(type == 1 ? "申请加入" : "加入小组");
        joinButton.setOnClickListener(v -> join());
        // Cancel finishes without setResult, so the caller receives RESULT_CANCELED.
        findViewById(R.id.join_cancel).setOnClickListener(v -> finish());
    }

    private void join() {
        // Only type 1 sends the typed reason, trimmed. Other types send an empty string. An empty
        // reason is not blocked here.
        String reason = type == 1 ? reasonEdit.getText().toString().trim() : "";
        // Disabled while the request is in flight so repeated taps do not send duplicate joins.
        // Both callbacks enable it again.
        joinButton.setEnabled(false);
        apiService.joinGroup(groupId, reason).enqueue(new Callback<GroupJoinResponse>() {
            @Override
            public void onResponse(Call<GroupJoinResponse> call, Response<GroupJoinResponse> response) {
                joinButton.setEnabled(true);
                if (response.body() == null) {
                    ToastUtil.show(JoinPopActivity.this, "请求失败，请稍后重试！");
                    return;
                }
                if (response.body().getStatusCode() == 200) {
                    // joinState 1 picks the joined toast. Any other value picks the pending-review
                    // toast.
                    int joinState = response.body().getData().getJoinState();
                    ToastUtil.show(JoinPopActivity.this, joinState == 1 ? "已加入该小组~" : "申请已提交，等待组长审核~");
                    Intent data = new Intent();
                    data.putExtra("position", position);
                    data.putExtra("joinState", joinState);
                    // RESULT_OK with position and joinState is the only result path. Every other
                    // outcome leaves the popup open.
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    ToastUtil.show(JoinPopActivity.this, response.body().getMsg());
                }
            }

            @Override
            public void onFailure(Call<GroupJoinResponse> call, Throwable t) {
                joinButton.setEnabled(true);
                ToastUtil.show(JoinPopActivity.this, "请求失败，请稍后重试！");
            }
        });
    }
}
