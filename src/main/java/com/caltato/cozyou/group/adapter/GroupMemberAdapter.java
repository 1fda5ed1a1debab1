/*
 * Shows group members with avatar and name, and lets a leader remove other members.
 * onBindViewHolder decides per row whether the remove button shows by comparing the member's uuid
 * with the logged-in uid. A tap opens a confirmation dialog, and only its positive button calls
 * the removal API. On status 200 the member object is removed from the shared list and every row
 * is redrawn. Other outcomes only show a toast.
 */
package com.caltato.cozyou.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.R;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.GroupMemberResponse;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;

import app.common.ToastUtil;
import app.net.LoginSession;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 小组成员列表。组长看列表时，别的成员那一行有 "移出" 按钮，确认后把该成员移出小组。
 */
public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.ViewHolder> {

    /**
     * This is the caller's list, mutated in place on a successful removal, so the caller sees the
     * removal too.
     */
    private ArrayList<GroupMemberResponse.MemberInfo> members;
    private Activity activity;
    /**
     * Fixed at construction. When false, no row ever shows the remove button.
     */
    private boolean isLeader;
    private String groupId;
    /**
     * Built once per adapter from the shared Retrofit client.
     */
    private GroupApi apiService;

    static class ViewHolder extends RecyclerView.ViewHolder {
        CozAvatarWithRing avatar;
        TextView name;
        Button remove;

        ViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.member_avatar);
            name = v.findViewById(R.id.member_name);
            remove = v.findViewById(R.id.member_remove);
        }
    }

    public GroupMemberAdapter(ArrayList<GroupMemberResponse.MemberInfo> members, Activity activity, boolean isLeader, String groupId) {
        this.members = members;
        this.activity = activity;
        this.isLeader = isLeader;
        this.groupId = groupId;
        this.apiService = ApiClient.getClient().create(GroupApi.class);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_item_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupMemberResponse.MemberInfo member = members.get(position);
        holder.avatar.showAvatar(member.getAvatarId(), member.getGender(), member.getAvatarRing());
        holder.name.setText(member.getUserName());
        // 组长不能移出自己
        boolean removable = isLeader && !member.getUuid().equals(LoginSession.getInstance().getUid());
        holder.remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden. The lambda captures this row's
        // member object rather than its position, so removal targets the right person after the
        // list changes.
        holder.remove.setOnClickListener(v -> confirmRemove(member));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    private void confirmRemove(GroupMemberResponse.MemberInfo member) {
        // The negative button only dismisses. No request is sent until the positive button is
        // tapped.
        new AlertDialog.Builder(activity)
                .setMessage("确定将 " + member.getUserName() + " 移出小组吗？")
                .setPositiveButton("确定", (dialog, which) -> removeMember(member))
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void removeMember(GroupMemberResponse.MemberInfo member) {
        apiService.removeMember(groupId, member.getUuid()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse body = response.body();
                // A null body covers unsuccessful HTTP replies as well as empty ones, because
                // Retrofit leaves body null for error responses.
                if (body == null) {
                    ToastUtil.show(activity, "请求失败，请稍后重试！");
                } else if (body.getStatusCode() == 200) {
                    ToastUtil.show(activity, "已移出该成员~");
                    // Removes by equals on the captured object, then redraws all rows because the
                    // removed index is not tracked.
                    members.remove(member);
                    notifyDataSetChanged();
                } else {
                    // Any status other than 200 shows the server's msg text.
                    ToastUtil.show(activity, body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtil.show(activity, "请求失败，请稍后重试！");
            }
        });
    }
}
