/*
 * Shows a list of users where each row holds an avatar, a name and either a follow button or a
 * cancel button, chosen by the item's followed flag. getView inflates a row or reuses one, then
 * hands the item at that position to the row's holder. The holder's bind fills the views and
 * attaches click handlers that call follow or unfollow. Those methods post the uid as JSON, then
 * poll a volatile state field that the HTTP callback sets to 1 on success or 2 on failure, and
 * return true only for 1. On success the handler flips the item's followed flag and swaps which
 * button is visible.
 */
package com.caltato.cozyou.follower.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhengyi.library.ItemListAdapter;
import com.caltato.cozyou.R;
import com.caltato.cozyou.follower.model.FolloweeList;
import com.caltato.cozyou.model.HttpResult;
import com.caltato.cozyou.util.CommonUtils;
import com.caltato.cozyou.util.HttpUtils;
import com.caltato.cozyou.util.ToastUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class FolloweeAdapter extends ItemListAdapter<FolloweeList.FolloweeUser>{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Outcome of the latest follow request: 0 while pending, 1 on success, 2 on failure. It is
     * volatile so the poll loop in follow sees the value the callback writes.
     */
    private volatile int followState = 0;
    /**
     * Same 0, 1 and 2 meanings as followState, but for unfollow requests, so the two kinds of
     * request never share a field.
     */
    private volatile int unfollowState = 0;
    public FolloweeAdapter(Context context, List<FolloweeList.FolloweeUser> datas) {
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
        // Ids are positions, so row 3 has id 3 whichever user it holds.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        FolloweeViewHolder holder;
        // A row is inflated only when there is no recycled view. The holder kept as the view's tag
        // lets later reuse skip the findViewById lookups.
        if(convertView == null) {
            holder = new FolloweeViewHolder();
            view = inflater.inflate(R.layout.follower_list_item, parent, false);
            holder.imageView = (ImageView) view.findViewById(R.id.avatar);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.followButton = (TextView) view.findViewById(R.id.follow_button);
            holder.cancelButton = (TextView) view.findViewById(R.id.cancel_button);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (FolloweeViewHolder) view.getTag();
        }

        // Binding runs for new and recycled rows alike, so a reused row always shows the item at
        // this position.
        holder.bind(items.get(position));
        return view;
    }


    private boolean follow(String uid) {
        // Every path below overwrites this default. Any exception, for example a JSONException
        // from put or an InterruptedException from sleep, ends with false.
        boolean result = true;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("followeeid", uid);
            // Reset before sending so that a 1 or 2 left over from an earlier request cannot end
            // the wait at once.
            followState = 0;
            HttpUtils.postJson(
                    "https://203.0.113.1/v1/user/follow/addfollow",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            followState = 2;
                            ToastUtils.showCustomToast(context, context.getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            HttpResult result = new HttpResult(response);
                            // A result with hasError gets the generic request_exception toast
                            // rather than a server message.
                            if(result.hasError) {
                                followState = 2;
                                ToastUtils.showCustomToast(context, context.getString(R.string.request_exception));
                            }else {
                                // Any status below 300 counts as success. For example, 200 sets
                                // state 1, while 404 sets state 2 and toasts the server's msg.
                                if(result.statusCode < 300) {
                                    followState = 1;
                                }else {
                                    followState = 2;
                                    ToastUtils.showCustomToast(context, result.msg);
                                }
                            }
                        }
                    },
                    null,
                    jsonObject);
            // Blocks until the callback has set followState
            Thread.sleep(10);
            while (followState==0){
                Thread.sleep(10);
            }
            // Only state 1 is success. State 2, from either failure path, returns false.
            result = followState==1;

        }catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private boolean unfollow(String uid) {
        boolean result = true;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("followeeid", uid);
            // Same protocol as follow, applied to unfollowState and the cancelfollow endpoint.
            unfollowState = 0;
            HttpUtils.postJson(
                    "https://203.0.113.1/v1/user/follow/cancelfollow",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            unfollowState = 2;
                            ToastUtils.showCustomToast(context, context.getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            HttpResult result = new HttpResult(response);
                            if(result.hasError) {
                                unfollowState = 2;
                                ToastUtils.showCustomToast(context, context.getString(R.string.request_exception));
                            }else {
                                if(result.statusCode < 300) {
                                    unfollowState = 1;
                                }else {
                                    unfollowState = 2;
                                    ToastUtils.showCustomToast(context, result.msg);
                                }
                            }
                        }
                    },
                    null,
                    jsonObject);
            // Blocks until the callback has set unfollowState
            Thread.sleep(10);
            while (unfollowState==0){
                Thread.sleep(10);
            }
            // True only when the callback stored 1.
            result = unfollowState==1;
        }catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Caches one row's four views. Each inflated row keeps one instance in its tag.
     */
    private class FolloweeViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView followButton;
        TextView cancelButton;

        public void bind(final FolloweeList.FolloweeUser followeeUser) {
            // Passes avatarId minus one, so an avatarId of 1 reaches setAvatar as 0, together with
            // the gender.
            CommonUtils.setAvatar(followeeUser.avatarId - 1, imageView, followeeUser.gender);
            nameView.setText(followeeUser.name);
            // Both branches set both buttons, because a recycled row may still show the previous
            // item's buttons.
            if(followeeUser.followed) {
                cancelButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);
            }else {
                cancelButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
            }

            // Listeners are replaced on every bind, so a recycled row's buttons act on this item
            // and not on the one the row showed before.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(follow(followeeUser.uid)) {
                        // The flag is written back into the list item so a later getView redraws
                        // the row in its new state. On failure nothing changes here, and the
                        // callback shows a toast.
                        followeeUser.followed = true;
                        cancelButton.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.GONE);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(unfollow(followeeUser.uid)) {
                        // Only a successful unfollow clears the flag and brings the follow button
                        // back.
                        followeeUser.followed = false;
                        followButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


}
