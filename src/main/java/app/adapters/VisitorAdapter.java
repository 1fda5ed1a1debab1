/*
 * Lists users, each row showing an avatar, a name, a timestamp and two buttons. getView inflates a
 * row once, caches its children in a VisitorViewHolder tag and rebinds it for each position. bind
 * also replaces both click listeners so that a recycled row acts on its current user. The zone
 * button opens UserZoneActivity with the user's id, name, gender and avatar as extras. The chat
 * button starts a one-to-one session by accid when the network is available, and otherwise shows a
 * toast.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ListAdapter;
import app.userlist.UserItem;

import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.session.SessionHelper;

import java.util.List;

public class VisitorAdapter extends ListAdapter<UserItem> {
    private Context context;
    private LayoutInflater inflater;

    public VisitorAdapter(Context ctx, List<UserItem> visitors) {
        super(visitors);
        inflater = LayoutInflater.from(ctx);
        context = ctx;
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
        // Positions double as row ids.
        return position;
    }

    /**
     * Caches a row's child views; bind must run on every getView so that the text, avatar and
     * listeners match the current item.
     */
    public class VisitorViewHolder {
        public CozAvatarWithRing avatar;
        public TextView nameView;
        public TextView timeView;
        public LinearLayout zoneButton;
        public LinearLayout chatButton;

        public void bind(final UserItem item) {
            avatar.showAvatar(item.avatarId, item.gender, item.avatarRing);
            nameView.setText(item.name);
            // Requires date to hold at least 16 characters. Only the first 16 are shown, after a
            // fixed label prefix.
            timeView.setText("匹配于：" + item.date.substring(0, 16));
            // A fresh listener on each bind overwrites the one set for the row's previous user,
            // and it captures the current item.
            zoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserZoneActivity.class);
                    intent.putExtra("USERID", item.uuid);
                    intent.putExtra("USERNAME", item.name);
                    intent.putExtra("USERGENDER", item.gender);
                    intent.putExtra("AVATARID", item.avatarId);
                    intent.putExtra("AVATARRING", item.avatarRing);
                    context.startActivity(intent);
                }
            });
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked at tap time, not at bind time, so the same row can
                    // open a chat once the network comes back.
                    if (NetworkUtil.isNetAvailable(context)) {
                        SessionHelper.startP2PSession(context, item.accid);
                    } else {
                        ToastHelper.showToast(context, R.string.network_is_not_available);
                    }
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VisitorViewHolder holder;
        if (convertView == null) {
            holder = new VisitorViewHolder();
            convertView = inflater.inflate(R.layout.visitor_history_item_layout, parent, false);
            holder.avatar = (CozAvatarWithRing) convertView.findViewById(R.id.user_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
            // Inside this row layout, the timestamp view is found under the moment_time id.
            holder.timeView = (TextView) convertView.findViewById(R.id.moment_time);
            holder.zoneButton = (LinearLayout) convertView.findViewById(R.id.zone_button);
            holder.chatButton = (LinearLayout) convertView.findViewById(R.id.chat_button);
            convertView.setTag(holder);
        } else {
            holder = (VisitorViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }


}
