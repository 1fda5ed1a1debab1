/*
 * Recycler adapter listing pending join requests, each showing the applicant's avatar and name,
 * the target group, the reason and the group logo, with pass and deny buttons. A button tap sends
 * an approve request carrying the chosen action and the request's collect id through the group
 * API. Start, success and failure are reported to the hosting activity, which must implement
 * ApproveActionListener. The adapter does not change or refresh its own list after a result.
 */
package com.caltato.cozyou.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.ApproveActionListener;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.ActionApproveEnum;
import com.caltato.cozyou.group.model.GroupActionApproveRequest;
import com.caltato.cozyou.group.model.GroupApproveDetail;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;

import app.common.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 入组申请列表：申请人、小组、理由，组长点 "通过" 或 "拒绝"；结果经 ApproveActionListener 告诉审核页面。
 */
public class GroupApproveAdapter extends RecyclerView.Adapter<GroupApproveAdapter.ViewHolder> {

    private List<GroupApproveDetail> approveList;
    private Activity activity;
    /**
     * A single Retrofit service, built in the constructor and reused for every approval call.
     */
    private GroupApi apiService;

    static class ViewHolder extends RecyclerView.ViewHolder {
        CozAvatarWithRing avatar;
        TextView userName;
        TextView groupTitle;
        TextView reason;
        ImageView groupLogo;
        Button pass;
        Button deny;

        ViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.approve_avatar);
            userName = v.findViewById(R.id.approve_user_name);
            groupTitle = v.findViewById(R.id.approve_group_title);
            reason = v.findViewById(R.id.approve_reason);
            groupLogo = v.findViewById(R.id.approve_group_logo);
            pass = v.findViewById(R.id.approve_pass);
            deny = v.findViewById(R.id.approve_deny);
        }
    }

    public GroupApproveAdapter(List<GroupApproveDetail> approveList, Activity activity) {
        this.approveList = approveList;
        this.activity = activity;
        this.apiService = ApiClient.getClient().create(GroupApi.class);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_approve_item_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupApproveDetail detail = approveList.get(position);
        // A null avatar id or ring is passed as 0 instead of being unboxed, which would throw.
        holder.avatar.showAvatar(detail.getAvatarId() == null ? 0 : detail.getAvatarId(), detail.getGender(),
                detail.getAvatarRing() == null ? 0 : detail.getAvatarRing());
        holder.userName.setText(detail.getUserName());
        holder.groupTitle.setText("申请加入：" + detail.getGroupTitle());
        holder.reason.setText(detail.getReason());
        // Only the first logo URL is loaded; when there are no logos the image view is left as it
        // is.
        if (detail.getGroupLogo() != null && detail.getGroupLogo().size() > 0) {
            Glide.with(activity).load(detail.getGroupLogo().get(0)).apply(AppUtils.defaultOptions).into(holder.groupLogo);
        }
        // Each listener captures this row's detail, so a recycled holder gets fresh listeners on
        // every bind.
        holder.pass.setOnClickListener(v -> approve(detail, ActionApproveEnum.APPROVE_PASS));
        holder.deny.setOnClickListener(v -> approve(detail, ActionApproveEnum.APPROVE_DENY));
    }

    @Override
    public int getItemCount() {
        return approveList.size();
    }

    private void approve(GroupApproveDetail detail, ActionApproveEnum action) {
        // The cast throws ClassCastException if the activity passed to the constructor does not
        // implement ApproveActionListener.
        ApproveActionListener listener = (ApproveActionListener) activity;
        // Start is reported before the request is queued; the enqueue callback then reports
        // exactly one success or failure.
        listener.onApproveStart();
        // The collect id is sent as a string; a null id throws here, before any request is made.
        GroupActionApproveRequest request = new GroupActionApproveRequest(action.getActionType(), detail.getCollectId().toString());
        apiService.approve(request).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Only a body whose status code is 200 counts as success; an HTTP error, an empty
                // body or any other code reports failure.
                if (response.body() != null && response.body().getStatusCode() == 200) {
                    listener.onApproveSuccess();
                } else {
                    listener.onApproveFailed();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network errors and response conversion failures both arrive here and report
                // failure.
                listener.onApproveFailed();
            }
        });
    }
}
