/*
 * Binds a list of matched users to reusable row views, each showing an avatar with its ring, a
 * name, the match time and three action buttons. getView inflates a row only when no recycled view
 * is passed in, caching the row's child views in an ItemViewHolder stored as the view's tag. bind
 * then fills the row from the UserItem at that position. The buttons start a match through an
 * intent action, open the user's zone page, or open a one-to-one chat session when the network is
 * up.
 */
package app.interact.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.session.SessionHelper;

import app.userlist.UserItem;

import java.util.List;

/**
 * 匹配列表适配器
 */
public class InteractListAdapter extends app.config.ListAdapter<UserItem> {

    private Context context;

    private LayoutInflater inflater;

    /**
     * The inflater comes from the given context, which is also kept so the row buttons can start
     * activities.
     */
    public InteractListAdapter(Context context, List<UserItem> items) {
        super(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = inflater.inflate(R.layout.match_lv_item_layout, parent, false);
            holder.avatarView = (CozAvatarWithRing) convertView.findViewById(R.id.user_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.moment_time);
            holder.matchButton = (LinearLayout) convertView.findViewById(R.id.match_button);
            holder.zoneButton = (LinearLayout) convertView.findViewById(R.id.zone_button);
            holder.chatButton = (LinearLayout) convertView.findViewById(R.id.chat_button);
            // Storing the holder as the tag lets a recycled view skip the findViewById lookups on
            // later calls.
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // Every call rebinds, so a recycled row never keeps the previous user's text or click
        // listeners.
        holder.bind(items.get(position));
        return convertView;
    }

    /**
     * Holds the child views of one row; the fields are set once in getView and reused whenever
     * that view is recycled.
     */
    public class ItemViewHolder {

        public CozAvatarWithRing avatarView;
        public TextView nameView;
        public TextView timeView;
        public LinearLayout matchButton;
        public LinearLayout zoneButton;
        public LinearLayout chatButton;

        public void bind(final UserItem entry){
            avatarView.showAvatar(entry.avatarId, entry.gender, entry.avatarRing);
            nameView.setText(entry.name);
            // entry.date must have at least 16 characters or substring throws. Only the first 16
            // are shown after the label.
            timeView.setText("匹配于：" + entry.date.substring(0, 16));

            matchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("cozyou.intent.action.startMatch");
                    // The match and chat buttons identify the target by accid, while the zone page
                    // receives uid.
                    intent.putExtra("targetAccid", entry.accid);
                    context.startActivity(intent);
                }
            });
            zoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserZoneActivity.class);
                    intent.putExtra("USERID", entry.uid);
                    intent.putExtra("USERNAME", entry.name);
                    intent.putExtra("USERGENDER", entry.gender);
                    intent.putExtra("AVATARID", entry.avatarId);
                    intent.putExtra("AVATARRING", entry.avatarRing);
                    context.startActivity(intent);
                }
            });
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no network a toast is shown and no session is started.
                    if (!NetworkUtil.isNetAvailable(context)) {
                        ToastHelper.showToast(context, R.string.network_is_not_available);
                        return;
                    }
                    SessionHelper.startP2PSession(context, entry.accid);
                }
            });
        }
    }
}
