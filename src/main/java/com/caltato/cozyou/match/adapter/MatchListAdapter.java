/*
 * Binds a list of matched users to rows and wires three per-row actions: starting a match, opening
 * the user's zone screen and starting a one-to-one chat. getView inflates a row only when no
 * recycled view is passed in, and keeps the looked-up child views in a ViewHolder stored as the
 * view's tag. Each call then re-binds that holder to the user at the requested position, so
 * recycled rows never keep the previous user's text or click targets.
 */
package com.caltato.cozyou.match.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;
import com.zhengyi.library.c_2;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.match.model.TargetUser;
import com.caltato.cozyou.session.SessionHelper;
import com.caltato.cozyou.util.CommonUtils;

import java.util.List;

public class MatchListAdapter extends c_2<TargetUser> {

    private LayoutInflater inflater;
    private Context context;

    /**
     * The inflater and the context come from the same Context, which also launches every activity
     * started from a row.
     */
    public MatchListAdapter(Context context, List<TargetUser> datas) {
        super(datas);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so the findViewById lookups
        // happen only once per inflated view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.match_lv_item_layout, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.user_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.moment_time);
            holder.matchButton = (LinearLayout) convertView.findViewById(R.id.match_button);
            holder.zoneButton = (LinearLayout) convertView.findViewById(R.id.zone_button);
            holder.chatButton = (LinearLayout) convertView.findViewById(R.id.chat_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView nameText;
        TextView timeTextView;
        LinearLayout matchButton;
        LinearLayout zoneButton;
        LinearLayout chatButton;

        /**
         * Listeners are replaced on every bind, and each captures the final target, so a click on
         * a recycled row acts on the user bound last.
         */
        public void bind(final TargetUser target) {
            // The avatar helper gets avatarId minus one (3 becomes 2), while the zone screen below
            // gets the unchanged avatarId.
            CommonUtils.setAvatar(target.avatarId - 1, imageView, target.gender);
            nameText.setText(target.name);
            // Only the first 16 characters of the time string are shown after the label, and a
            // string shorter than that throws StringIndexOutOfBoundsException.
            timeTextView.setText(String.format("匹配于：%s", target.time.substring(0, 16)));
            matchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses an implicit intent by action string, so any activity that declares this
                    // action can receive the target's accid.
                    Intent intent = new Intent("cozyou.intent.action.startMatch");
                    intent.putExtra("targetAccid", target.accid);
                    context.startActivity(intent);
                }
            });
            zoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserZoneActivity.class);
                    intent.putExtra("USERID", target.uuid);
                    intent.putExtra("USERNAME", target.name);
                    intent.putExtra("USERGENDER", target.gender);
                    intent.putExtra("AVATARID", target.avatarId);
                    context.startActivity(intent);
                }
            });
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chat session opens only when a network is available; otherwise the user
                    // sees a toast and nothing starts.
                    if(NetworkUtil.isNetAvailable(context)){
                        SessionHelper.startP2PSession(context, target.accid);
                    } else {
                        ToastHelper.showToast(context, R.string.network_is_not_available);
                    }
                }
            });

        }
    }
}
