/*
 * Binds the user's groups into a RecyclerView as icon, title and captain badge, and opens the
 * group detail screen on a row click. The row listener is attached once per holder and reads the
 * bound position when clicked. Unlike GroupItemAdapter, detail is started with plain startActivity
 * and no position, so no result comes back to this list.
 */
package com.caltato.cozyou.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.GroupDetailActivity;
import com.caltato.cozyou.group.model.GroupItem;

import app.common.AppUtils;

import java.util.List;

/**
 * "我的小组" 横向列表：图标和名称，组长的小组标 "组长"。点一项打开小组详情。
 */
public class MineGroupAdapter extends RecyclerView.Adapter<MineGroupAdapter.ViewHolder> {

    /**
     * Held by reference and read on every bind and click, so it must stay non-null.
     */
    private List<GroupItem> groupList;
    private Activity activity;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView captain;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.group_mine_image);
            title = v.findViewById(R.id.group_mine_title);
            captain = v.findViewById(R.id.group_mine_captain);
        }
    }

    public MineGroupAdapter(List<GroupItem> groupList, Activity activity) {
        this.groupList = groupList;
        this.activity = activity;
    }

    /**
     * Swaps the reference only. No notify call is made here, so the rows change only when the
     * owner notifies the adapter.
     */
    public void setGroupList(List<GroupItem> groupList) {
        this.groupList = groupList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_mine_item_layout, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // Reading the position at click time keeps a recycled holder pointing at the row it shows
        // now.
        v.setOnClickListener(view -> openDetail(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupItem item = groupList.get(position);
        Glide.with(activity).load(item.getImageUrl()).apply(AppUtils.defaultOptions).into(holder.image);
        holder.title.setText(item.getGroupTitle());
        // Set both ways on every bind so a recycled view does not keep the badge from another
        // group.
        holder.captain.setVisibility(item.isCaptain() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }

    private void openDetail(int position) {
        // -1 means the holder is no longer bound to a row, so the click is dropped.
        if (position < 0) return;
        Intent intent = new Intent(activity, GroupDetailActivity.class);
        // Same JSON extra as GroupItemAdapter, built with Gson from the GroupItem.
        intent.putExtra("item", new Gson().toJson(groupList.get(position)));
        activity.startActivity(intent);
    }
}
