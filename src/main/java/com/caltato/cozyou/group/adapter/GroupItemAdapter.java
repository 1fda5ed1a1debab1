/*
 * Binds GroupItem rows into a RecyclerView and opens two screens for results from the host
 * Activity. onCreateViewHolder attaches the row and join-button listeners once per holder, and
 * they read the adapter position when clicked. onBindViewHolder fills the icon, title, member
 * count, up to two recent posts and the join label. A row click sends the item as JSON under
 * REQUEST_DETAIL, and the join button sends leader and group fields under REQUEST_JOIN. Both carry
 * the position, so the host's result handling can find the row.
 */
package com.caltato.cozyou.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.GroupDetailActivity;
import com.caltato.cozyou.group.model.CommentContent;
import com.caltato.cozyou.group.model.GroupItem;

import app.common.AppUtils;

import java.util.List;

/**
 * 小组列表（发现小组、小组广场各分类）：图标、名称、成员数、最近两条帖子和加入按钮。
 * 点行打开小组详情（请求码 12），点 "+加入/+申请" 打开 JoinPopActivity（请求码 11），
 * 两者都带上行号 position，返回时带回 position 和 joinState。
 */
public class GroupItemAdapter extends RecyclerView.Adapter<GroupItemAdapter.ViewHolder> {

    /**
     * Request codes the host Activity matches in its result handling to tell a join result from a
     * detail result. Both are passed to startActivityForResult below.
     */
    public static final int REQUEST_JOIN = 11;
    public static final int REQUEST_DETAIL = 12;

    /**
     * The list is held by reference, not copied. getItemCount, binding and both click handlers
     * read it directly, so it must not be null.
     */
    private List<GroupItem> groupList;
    private Activity activity;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView member;
        TextView comment1;
        TextView comment2;
        Button join;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.group_item_image);
            title = v.findViewById(R.id.group_item_title);
            member = v.findViewById(R.id.group_item_member);
            comment1 = v.findViewById(R.id.group_item_comment1);
            comment2 = v.findViewById(R.id.group_item_comment2);
            join = v.findViewById(R.id.group_item_join);
        }
    }

    public GroupItemAdapter(List<GroupItem> groupList, Activity activity) {
        this.groupList = groupList;
        this.activity = activity;
    }

    /**
     * Only swaps the reference. No notify call is made here, so the rows on screen change only
     * when the owner notifies the adapter.
     */
    public void setGroupList(List<GroupItem> groupList) {
        this.groupList = groupList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item_layout, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // Listeners are set once per holder and read getBindingAdapterPosition at click time, so a
        // recycled holder reports the row it shows now. That position can be -1, which both open
        // methods guard against.
        v.setOnClickListener(view -> openDetail(holder.getBindingAdapterPosition()));
        holder.join.setOnClickListener(view -> openJoin(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupItem item = groupList.get(position);
        Glide.with(activity).load(item.getImageUrl()).apply(AppUtils.defaultOptions).into(holder.image);
        holder.title.setText(item.getGroupTitle());
        holder.member.setText(item.getGroupMember() + "成员");
        List<CommentContent> comments = item.getCommentContentList();
        // A missing or short comment list hides the slot. With one comment, comment1 shows it, and
        // comment2 gets null and is hidden.
        showComment(holder.comment1, comments != null && comments.size() > 0 ? comments.get(0) : null);
        showComment(holder.comment2, comments != null && comments.size() > 1 ? comments.get(1) : null);
        holder.join.setText(joinText(item));
    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }

    /** 1 已加入，2 申请中，3 未加入（type 1 需审核） */
    static String joinText(GroupItem item) {
        // Example: state 3 with type 1 gives the apply label, and state 3 with any other type
        // gives the join label.
        if (item.getGroupJoinState() == 1) return "已加入";
        if (item.getGroupJoinState() == 2) return "申请中";
        return item.getGroupType() == 1 ? "+申请" : "+加入";
    }

    private void showComment(TextView view, CommentContent comment) {
        if (comment == null) {
            // Hiding is needed because a recycled view may still be visible from an earlier row.
            view.setVisibility(View.GONE);
            return;
        }
        String type = comment.getCommentType() == 2 ? "[音乐] " : comment.getCommentType() == 3 ? "[视频] " : "[图文] ";
        view.setVisibility(View.VISIBLE);
        // Type 2 maps to the music prefix, 3 to video, and anything else to image-text. For
        // example, type 3, title "A" and 5 comments give "[视频] A  5评论".
        view.setText(type + comment.getCommentTitle() + "  " + comment.getCommentNum() + "评论");
    }

    private void openDetail(int position) {
        // -1 is RecyclerView's no-position value, seen when the row was removed before the click
        // was handled.
        if (position < 0) return;
        Intent intent = new Intent(activity, GroupDetailActivity.class);
        // The detail screen gets the whole item as a Gson JSON string, plus the position so its
        // result can point back at this row.
        intent.putExtra("item", new Gson().toJson(groupList.get(position)));
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, REQUEST_DETAIL);
    }

    private void openJoin(int position) {
        if (position < 0) return;
        GroupItem item = groupList.get(position);
        // 已加入或申请中时按钮不响应
        if (item.getGroupJoinState() != 3) return;
        Intent intent = new Intent(activity, JoinPopActivity.class);
        intent.putExtra("user", item.getuName());
        intent.putExtra("title", item.getGroupTitle());
        intent.putExtra("intro", item.getIntroduction());
        intent.putExtra("type", item.getGroupType());
        intent.putExtra("groupId", item.getGroupId());
        // JoinPopActivity echoes position back in its result data together with the new joinState.
        intent.putExtra("position", position);
        intent.putExtra("avatarId", item.getAvatarId());
        intent.putExtra("avatarRing", item.getAvatarRing());
        intent.putExtra("gender", item.getGender());
        activity.startActivityForResult(intent, REQUEST_JOIN);
    }
}
