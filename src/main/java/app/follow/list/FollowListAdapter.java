/*
 * Shows a list of followee users as rows with an avatar, a name and one of two buttons, and lets a
 * tap on a button follow or unfollow that user through an authenticated POST. getView inflates a
 * row or reuses one, keeps the row's child views in a holder stored as the view's tag, and has the
 * holder bind the item at that position. Each button's listener calls a send method that starts
 * the request and then sleeps in 10 ms steps until the OkHttp callback sets a shared volatile
 * state field. Only on success does it flip the item's followed flag and swap which button is
 * visible.
 */
package app.follow.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltato.cozyou.R;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.common.HttpRequests;
import app.common.ToastUtil;
import com.caltato.cozyou.follower.model.FolloweeList.FolloweeUser;
import app.net.ApiResponse;

import app.config.ListAdapter;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class FollowListAdapter extends ListAdapter<FolloweeUser> {
    /**
     * Kept so the request callbacks can look up strings and show toasts.
     */
    private Context context;
    private LayoutInflater inflater;

    public FollowListAdapter(Context context, List<FolloweeUser> items) {
        super(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    // Request state: 0 pending, 1 succeeded, 2 failed
    private volatile int followState = 0;
    /**
     * Volatile because a callback thread writes these and the clicking thread polls them. There is
     * one field per action for the whole adapter, and each request resets it to 0 before sending.
     */
    private volatile int unfollowState = 0;

    /**
     * Returns true only when the callback reports a status below 300. It returns false when the
     * call fails, when the status is 300 or higher, or when any exception is thrown. For example,
     * status 201 sets the state to 1 and gives true, while status 404 sets 2, shows the server's
     * message and gives false.
     */
    private boolean sendFollow(String userid){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("followeeid", userid);
            // Reset before sending so the loop below waits for this request's outcome, not a value
            // left over from the last one.
            followState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/follow/addfollow",
                    new Callback(){
                        @Override
                        public void onFailure(Call call, IOException e) {
                            followState = 2;
                            ToastUtil.show(context, context.getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response res) throws IOException {
                            ApiResponse apiResponse = new ApiResponse(res);
                            // The wrapper's failed flag is checked before the status code, so a
                            // response marked failed shows the generic message whatever its
                            // status.
                            if (apiResponse.failed) {
                                followState = 2;
                                ToastUtil.show(context, context.getString(R.string.request_exception));
                                return;
                            }
                            // Any status below 300 counts as success, for example 200 or 204; 300
                            // and up falls through to the server-message branch.
                            if (apiResponse.statusCode < 300) {
                                followState = 1;
                                return;
                            }
                            followState = 2;
                            ToastUtil.show(context, apiResponse.message);
                        }
                    },
                    null, jsonObject);
            Thread.sleep(10);
            // The caller stays here, rechecking every 10 ms, and goes on only after one of the
            // callbacks has written 1 or 2.
            while (followState==0) {Thread.sleep(10);}
            if (followState ==1)
                return true;
        } catch (Exception e) {
            // Exceptions from put, the post call or sleep end up here, and the method returns
            // false without touching the item.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors sendFollow against the cancel endpoint, with the same body key and the same 0/1/2
     * states held in unfollowState.
     */
    private boolean sendUnfollow(String userid){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("followeeid", userid);
            unfollowState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/follow/cancelfollow",
                    new Callback(){
                        @Override
                        public void onFailure(Call call, IOException e) {
                            unfollowState = 2;
                            ToastUtil.show(context, context.getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response res) throws IOException {
                            ApiResponse apiResponse = new ApiResponse(res);
                            if (apiResponse.failed) {
                                unfollowState = 2;
                                ToastUtil.show(context, context.getString(R.string.request_exception));
                                return;
                            }
                            if (apiResponse.statusCode < 300) {
                                unfollowState = 1;
                                return;
                            }
                            unfollowState = 2;
                            ToastUtil.show(context, apiResponse.message);
                        }
                    },
                    null, jsonObject);
            Thread.sleep(10);
            while (unfollowState==0) {Thread.sleep(10);}
            if (unfollowState ==1)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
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
        // Ids follow row order, not user identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowViewHolder holder;

        // Inflates only when no recycled row is offered. Passing the parent with attachToRoot
        // false gives the parent's layout params without attaching the row.
        if (convertView == null) {
            holder = new FollowViewHolder();
            convertView = inflater.inflate(R.layout.follower_list_item, parent, false);
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.name = convertView.findViewById(R.id.name);
            holder.followButton = convertView.findViewById(R.id.follow_button);
            holder.cancelButton = convertView.findViewById(R.id.cancel_button);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder saved in its tag, which assumes every row came from
            // this adapter.
            holder = (FollowViewHolder)convertView.getTag();
        }

        // Runs for new and recycled rows alike, so a reused row gets the current item's data and
        // fresh listeners.
        holder.bind(items.get(position));

        return convertView;
    }

    /**
     * An inner class, so its listeners can call the adapter's send methods.
     */
    public class FollowViewHolder {
        public CozAvatarWithRing avatar;

        public TextView name;

        public TextView followButton;

        public TextView cancelButton;

        public void bind(FolloweeUser user) {
            avatar.showAvatar(user.avatarId, user.gender, user.avatarRing);
            name.setText(user.name);
            // Exactly one of the two buttons is visible, chosen by the item's followed flag.
            if (user.followed){
                cancelButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);
            }else{
                followButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind, so a recycled row's buttons act on the user
            // now bound, captured through the parameter.
            followButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (sendFollow(user.uid)) {
                        // The model item itself is changed, so later binds of this position show
                        // the new state. On failure both buttons stay as they were.
                        user.followed = true;
                        cancelButton.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.GONE);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (sendUnfollow(user.uid)) {
                        user.followed = false;
                        followButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
