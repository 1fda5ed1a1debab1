/*
 * Binds comment records to list rows showing avatar, name, a trimmed timestamp, body text and a
 * like count, and lets the user toggle a like on each row. getView inflates a row once, keeps its
 * child views in a CommentHolder stored as the view tag, and calls bind on every pass, so bind
 * resets each widget it touches. A like tap calls sendLike, which posts to one of three endpoints
 * chosen by the music and video flags and then polls a state field until the HTTP callback sets
 * it. Only on success does the tap listener change the comment's count and liked flag and redraw
 * the list.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltato.cozyou.R;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.config.ListAdapter;
import app.net.ApiResponse;
import app.net.CommentStore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class CommentAdapter extends ListAdapter<CommentStore.Comment> {

    /**
     * Endpoint selectors for sendLike; musicFlag is checked first, so when both are true the music
     * endpoint wins. Both stay false with the shorter constructors.
     */
    private Boolean musicFlag = false;
    private Boolean videoFlag = false;
    private LayoutInflater inflater;
    private Context context;

    public CommentAdapter(Context context, List<CommentStore.Comment> comments) {
        super(comments);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public CommentAdapter(Context context, List<CommentStore.Comment> comments, Boolean musicFlag) {
        super(comments);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.musicFlag = musicFlag;
    }

    public CommentAdapter(Context context, List<CommentStore.Comment> comments, Boolean musicFlag, Boolean videoFlag) {
        super(comments);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.musicFlag = musicFlag;
        this.videoFlag = videoFlag;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder;
        View view = convertView;
        // findViewById runs only for freshly inflated rows; a reused convertView gets its holder
        // back from the tag.
        if (view == null) {
            holder = new CommentHolder();
            view = inflater.inflate(R.layout.detail_lv_item_layout, parent, false);
            holder.avatar = (CozAvatarWithRing) view.findViewById(R.id.id_img);
            holder.likeCount = (TextView) view.findViewById(R.id.id_num);
            holder.nameText = (TextView) view.findViewById(R.id.id_name);
            holder.timeText = (TextView) view.findViewById(R.id.id_time);
            holder.contentText = (TextView) view.findViewById(R.id.id_content);
            holder.likeIcon = (ImageView) view.findViewById(R.id.id_up);
            view.setTag(holder);
        } else
            holder = (CommentHolder) view.getTag();
        holder.bind(items.get(position));
        return view;
    }

    public class CommentHolder {
        public CozAvatarWithRing avatar;
        public TextView likeCount;
        public TextView nameText;
        public TextView timeText;
        public TextView contentText;
        public ImageView likeIcon;
        /**
         * Filled by the response callback when the server answers with status 300 or more, then
         * used as the toast text once sendLike's wait ends.
         */
        public String errorMessage;
        /**
         * Outcome of the latest like request: 0 pending, 1 success, 2 transport or parse failure,
         * 3 server rejection. Written on the callback thread and read by the polling loop in
         * sendLike, hence volatile.
         */
        private volatile int requestState;

        private CommentHolder() {}

        /**
         * Returns true only when the callback reports a status below 300. ifLiked selects the
         * action: an already liked comment sends class 2, otherwise class 1, while type is always
         * 2.
         */
        private boolean sendLike(String articleId, boolean ifLiked) {
            try {
                String basicUrl = "https://203.0.113.10/v1/articles/up";
                if (musicFlag) {
                    basicUrl = "https://203.0.113.10/v1/music/articles/up";
                } else if (videoFlag) {
                    basicUrl = "https://203.0.113.10/v1/video/articles/up";
                }
                int requestType = 1;
                if (ifLiked) {
                    requestType = 2;
                }
                JSONObject jo = new JSONObject();
                jo.put("targetid", articleId);
                jo.put("type", 2);
                jo.put("class", requestType);
                // Reset just before posting so the wait loop cannot see a result left over from an
                // earlier request.
                requestState = 0;
                HttpRequests.postWithTokenAlt(basicUrl, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        requestState = 2;
                        ToastUtil.showToast(context, context.getString(R.string.request_exception));
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            requestState = 2;
                            ToastUtil.showToast(context, context.getString(R.string.request_exception));
                        } else {
                            if (apiResponse.statusCode < 300) {
                                requestState = 1;
                            } else {
                                requestState = 3;
                                errorMessage = apiResponse.message;
                            }
                        }
                    }
                }, null, jo);
            } catch (Exception e) {
                // An exception while building or sending the request returns false at once,
                // skipping the wait loop and the toasts below.
                requestState = 2;
                return false;
            }
            // Block until the callback reports a result
            while (true) {
                if (requestState == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        // An interrupted sleep counts as failure, which also ends the loop.
                        requestState = 2;
                    }
                } else {
                    break;
                }
            }
            // These toasts follow the wait; the callback's failure paths show their own toast as
            // well.
            if (requestState == 2) {
                ToastUtil.showToast(context, context.getString(R.string.request_exception));
            } else if (requestState == 3) {
                ToastUtil.showToast(context, errorMessage);
            }
            if (requestState == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Replaces every widget value and the like listener, so nothing from a recycled row's
         * earlier comment survives.
         */
        public void bind(final CommentStore.Comment comment) {
            avatar.showAvatar(comment.avatarId, comment.sex, comment.avatarRing);
            nameText.setText(comment.userName);
            String timeMoment = "";
            // The timestamp is read from comment.content: the literal "now" formats the current
            // time, anything else is parsed as JSON and its "date" field taken. Any exception,
            // including a null content, leaves the time empty.
            try {
                if (comment.content.equals("now")) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    timeMoment = sdf.format(new Date());
                } else {
                    JSONObject jsonObject = JsonUtils.parseJsonObject(comment.content);
                    timeMoment = jsonObject.getString("date");
                }
            } catch (Exception e) { }
            // Keeps at most 16 characters, so a 19-character "yyyy-MM-dd HH:mm:ss" value loses its
            // ":ss" part.
            timeText.setText(timeMoment.length() > 16 ? timeMoment.substring(0, 16) : timeMoment);
            // A time of "0" or null marks a top-level comment shown as plain text; any other value
            // renders a reply prefix with the replied user's name in colour. Both strings are
            // HTML-escaped before Html.fromHtml, and String.valueOf turns a null into the text
            // "null".
            if ("0".equals(comment.time) || comment.time == null) {
                contentText.setText(comment.channel);
            } else {
                String content = "回复 <font color=\"#ED9E2B\">" + TextUtils.htmlEncode(String.valueOf(comment.baseUserName))
                        + "</font>: " + TextUtils.htmlEncode(String.valueOf(comment.channel));
                contentText.setText(Html.fromHtml(content));
            }
            int upNum = comment.upNum;
            // A zero or negative count hides the counter rather than showing 0.
            if (upNum > 0) {
                likeCount.setText(String.valueOf(upNum));
                likeCount.setVisibility(View.VISIBLE);
            } else {
                likeCount.setText("");
                likeCount.setVisibility(View.GONE);
            }
            if (comment.liked) {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.excellent_sel));
            } else {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.excellent_nor));
            }
            likeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sendLike waits for the request to finish; on failure the comment and row are
                    // left unchanged.
                    if (!sendLike(comment.articleId, comment.liked)) {
                        return;
                    }
                    // The count moves by one in the direction set by the old liked value, so this
                    // must run before liked is flipped: liked with 5 becomes 4, not liked with 5
                    // becomes 6.
                    comment.upNum = comment.liked ? (comment.upNum - 1) : (comment.upNum + 1);
                    likeCount.setText(String.valueOf(comment.upNum));
                    if (comment.upNum > 0) {
                        likeCount.setVisibility(View.VISIBLE);
                    } else {
                        likeCount.setVisibility(View.GONE);
                    }
                    comment.liked = !comment.liked;
                    // Redraws all rows so bind applies the new liked icon.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
