/*
 * Fills a list view with post rows and turns taps on each row into network requests and screen
 * launches. getView reuses row views through a ViewHolder kept in the view tag, and bind fills
 * every widget from one ArticleFeed.Article. Like and collect taps change the icon and counter at
 * once and then send a request. Only a successful response with a status under 300 updates
 * ArticleStateManager's stored records and its static ID sets, and bind reads those sets to choose
 * the icons. readOnly, set by makeReadOnly, only hides the topic row.
 */
package app.moments.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.PostShareActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.config.ListAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.articlestate.ArticleStateManager;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;
import app.text.TextUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

// 说说列表
public class PostListAdapter extends ListAdapter<ArticleFeed.Article> {
    /**
     * Built once from the constructor's context and reused for every newly inflated row.
     */
    private LayoutInflater inflater;
    /**
     * Used for inflating, drawables, toasts and starting activities from row taps, and also read
     * inside the HTTP callbacks.
     */
    private Context context;
    /**
     * When true, bind hides the topic row and attaches no topic click handler.
     */
    private boolean readOnly = false;

    public PostListAdapter(Context context, List<ArticleFeed.Article> articles) {
        super(articles);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Sends the uncollect request for one article. A failed ApiResponse or a status of 300 or more
     * changes nothing. On success the stored "articleCollect" record and collectedArticleIds are
     * updated only if the state manager has loaded, while the toast shows either way. Exceptions
     * from building the JSON body are swallowed.
     */
    private void cancelCollect(final String articleid) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("articleid", articleid);
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/cancelcollect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // failed is checked before statusCode, so a failed wrapper returns without
                    // touching state or showing a toast.
                    ApiResponse res = new ApiResponse(response);
                    if (res.failed) {
                        return;
                    }
                    if (res.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            ArticleStateManager.getInstance().removeRecord(context, "articleCollect", articleid);
                            ArticleStateManager.collectedArticleIds.remove(articleid);
                        }
                        ToastUtil.show(context, context.getString(R.string.article_cancelCollect_success));
                    }
                }
            }, null, bodyJson);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors cancelCollect. On a success under 300 it adds the ID to the "articleCollect" records
     * and to collectedArticleIds, again only when the state manager has loaded, and then shows the
     * success toast.
     */
    private void collectArticle(final String articleid) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("articleid", articleid);
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/collect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse res = new ApiResponse(response);
                    if (res.failed) {
                        return;
                    }
                    if (res.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            ArticleStateManager.getInstance().addRecord(context, "articleCollect", articleid);
                            ArticleStateManager.collectedArticleIds.add(articleid);
                        }
                        ToastUtil.show(context, context.getString(R.string.article_collect_success));
                    }
                }
            }, null, bodyJson);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a like or an unlike. isLiked true maps to class 1 and false to class 2, with type
     * fixed at 1, so liking article "a7" posts targetid "a7", type 1, class 1. Only after a
     * success under 300 does it add or remove the ID in the "articleLike" records and in
     * likedArticleIds. It goes through postWithTokenAlt, unlike the collect calls.
     */
    private void updateLike(final String articleid, final boolean isLiked) {
        try {
            int likeClass = isLiked ? 1 : 2;
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("targetid", articleid);
            bodyJson.put("type", 1);
            bodyJson.put("class", likeClass);
            HttpRequests.postWithTokenAlt("https://203.0.113.10/v1/articles/up", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse res = new ApiResponse(response);
                    if (res.failed) {
                        return;
                    }
                    if (res.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            if (isLiked) {
                                ArticleStateManager.getInstance().addRecord(context, "articleLike", articleid);
                                ArticleStateManager.likedArticleIds.add(articleid);
                            } else {
                                ArticleStateManager.getInstance().removeRecord(context, "articleLike", articleid);
                                ArticleStateManager.likedArticleIds.remove(articleid);
                            }
                        }
                    }
                }
            }, null, bodyJson);
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only rows bound after this call lose their topic row; rows already on screen keep it until
     * they are rebound.
     */
    public void makeReadOnly() {
        this.readOnly = true;
    }

    @Override
    public int getCount() {
        // Count and getItem read the items list held by ListAdapter, so positions line up with
        // that list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are simply positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View inflate;
        ViewHolder holder;
        // A null convertView means there is no recycled row. The branch inflates post_item_layout,
        // looks up each child once and stores the holder in the tag, so later reuse skips
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            inflate = inflater.inflate(R.layout.post_item_layout, parent, false);
            holder.momentImage = (ImageView) inflate.findViewById(R.id.moment_image);
            holder.contentText = (TextView) inflate.findViewById(R.id.moment_content);
            holder.labels = (LabelsView) inflate.findViewById(R.id.moment_labels);
            holder.timeText = (TextView) inflate.findViewById(R.id.moment_time);
            holder.commentNum = (TextView) inflate.findViewById(R.id.comment_num);
            holder.likeNum = (TextView) inflate.findViewById(R.id.like_num);
            holder.collectNum = (TextView) inflate.findViewById(R.id.collect_num);
            holder.avatar = (CozAvatarWithRing) inflate.findViewById(R.id.id_img);
            holder.nameText = (TextView) inflate.findViewById(R.id.id_name);
            holder.topicTitle = (TextView) inflate.findViewById(R.id.topic_title);
            holder.topicInfo = (RelativeLayout) inflate.findViewById(R.id.topic_info);
            holder.userInfo = (RelativeLayout) inflate.findViewById(R.id.layout_userinfo);

            holder.likeIcon = (ImageView) inflate.findViewById(R.id.like_image);
            holder.collectIcon = (ImageView) inflate.findViewById(R.id.collect_image);
            holder.likeView = (LinearLayout) inflate.findViewById(R.id.like_view);
            holder.collectView = (LinearLayout) inflate.findViewById(R.id.collect_view);
            holder.shareIcon = (ImageView) inflate.findViewById(R.id.share_image);
            holder.vipIcon = (ImageView) inflate.findViewById(R.id.vip_icon);
            holder.locationText = (TextView) inflate.findViewById(R.id.location_text);
            holder.locationLayout = (RelativeLayout) inflate.findViewById(R.id.location_layout);

            // The else branch reads this tag back and casts it, so every view passed back here
            // must come from this branch.
            inflate.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            inflate = convertView;
        }

        // Binding runs on both paths, so a recycled row is fully overwritten with the post at this
        // position.
        ArticleFeed.Article article = items.get(position);
        holder.bind(article);
        return inflate;
    }

    /**
     * Holds the row widgets plus the per-row liked and collected flags. It is an inner class so it
     * can use the adapter's context, readOnly and request methods.
     */
    public class ViewHolder {
        public ImageView momentImage;
        public TextView contentText;
        public LabelsView labels;
        public TextView timeText;
        public TextView commentNum;
        public TextView likeNum;
        public TextView collectNum;
        public CozAvatarWithRing avatar;
        public TextView nameText;
        public TextView topicTitle;
        public RelativeLayout topicInfo;
        public RelativeLayout userInfo;

        public ImageView likeIcon;
        public ImageView collectIcon;

        /**
         * Recomputed from the shared ID sets on each bind and flipped by the click handlers, so
         * they describe the article most recently bound to this row.
         */
        public boolean liked;
        public boolean collected;

        public LinearLayout likeView;
        public LinearLayout collectView;
        public ImageView shareIcon;
        public ImageView vipIcon;

        public TextView locationText;
        public RelativeLayout locationLayout;

        /**
         * Chooses the selected or unselected drawable for each icon on its own, so a recycled row
         * does not keep the previous post's icons.
         */
        private void updateActionIcons(boolean liked, boolean collected) {
            if (liked) {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.like_selected_new));
            } else {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.like_unselected_new));
            }

            if (collected) {
                collectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_selected_new));
            } else {
                collectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_unselected_new));
            }
        }

        /**
         * Replaces every click listener with a new one that captures this article, so taps on a
         * recycled row act on the current post. Each optional part sets VISIBLE or GONE in both
         * branches for the same reason.
         */
        public void bind(final ArticleFeed.Article article) {

            // A null province or the value "default" hides the location row; any other value is
            // shown as it is.
            String location = article.province;
            if (location != null && !location.equals("default")) {
                locationText.setText(article.province);
                locationLayout.setVisibility(View.VISIBLE);
            } else {
                locationLayout.setVisibility(View.GONE);
            }

            // Only an isVip of exactly 1 shows the badge; any other value hides it.
            if (article.isVip == 1) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }

            // Reads the static sets that the request callbacks fill. A post liked here therefore
            // shows as liked after a rebind only once the server has confirmed and the manager has
            // loaded.
            liked = ArticleStateManager.likedArticleIds.contains(article.articleId);
            collected = ArticleStateManager.collectedArticleIds.contains(article.articleId);
            updateActionIcons(liked, collected);

            // 话题点击
            if (article.topicId > 0 && !readOnly) {
                // The row appears only for a positive topicId when the adapter is not read-only,
                // so a topicId of 0 hides it.
                topicInfo.setVisibility(View.VISIBLE);
                topicTitle.setText(article.topicTitle);
                topicInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, TopicDetailActivity.class);
                        intent.putExtra("topicId", article.topicId);
                        context.startActivity(intent);

                    }
                });
            } else {
                topicInfo.setVisibility(View.GONE);
            }

            // Each tap flips liked through the assignment inside the condition and then takes the
            // matching branch. Liking adds 1 to the shown number and to upNum before sending, so a
            // shown "4" becomes "5". Unliking subtracts and sends only while upNum is above 0; at
            // 0 only the icon changes and no request goes out.
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (liked = !liked) {
                        likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.like_selected_new));
                        // The shown text is parsed back into a number; bind always writes it from
                        // upNum as plain digits.
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) + 1));
                        // Keeping upNum in step with the text lets the new count survive a rebind
                        // of a recycled row.
                        article.upNum += 1;
                        updateLike(article.articleId, true);
                    } else {
                        likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.like_unselected_new));
                        if (article.upNum > 0) {
                            likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) - 1));
                            article.upNum -= 1;
                            updateLike(article.articleId, false);
                        }
                    }
                }
            });

            // Uses the same toggle as likes, applied to collectNum. The uncollect branch removes
            // the ID from collectedArticleIds at once, before any response arrives. It does this
            // even when collectNum is 0 and no request is sent.
            collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (collected = !collected) {
                        collectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_selected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) + 1));
                        article.collectNum += 1;
                        collectArticle(article.articleId);
                    } else {
                        ArticleStateManager.collectedArticleIds.remove(article.articleId);
                        collectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_unselected_new));
                        if (article.collectNum > 0) {
                            collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) - 1));
                            article.collectNum -= 1;
                            cancelCollect(article.articleId);
                        }
                    }
                }
            });

            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent newIntent = new Intent(context, PostShareActivity.class);
                    // The whole article travels as an Intent extra, which putExtra accepts only if
                    // ArticleFeed.Article is Serializable or Parcelable.
                    newIntent.putExtra("article", article);
                    context.startActivity(newIntent);
                }
            });

            // 显示图片
            momentImage.setVisibility(View.VISIBLE);
            // imgNum decides visibility, but only the first URL in imgList is loaded, so imgList
            // needs at least one entry whenever imgNum is positive. Both listener methods return
            // false, which leaves Glide's normal handling of success and failure in place.
            if (article.imgNum > 0) {
                Glide.with(context).load(article.imgList.get(0)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).apply(AppUtils.defaultOptions).into(momentImage);

            } else {
                momentImage.setVisibility(View.GONE);
            }

            // 显示内容
            if (article.content.length() > 0) {
                // content must be non-null, because an empty string takes the else branch and
                // hides the text. limitLines runs after the text is set.
                contentText.setText(article.content);
                contentText.setVisibility(View.VISIBLE);
                TextUtil.limitLines(contentText, 7);
            } else {
                contentText.setVisibility(View.GONE);
            }

            // 显示标签
            if (article.tagNum > 0) {
                // tagNum decides visibility here the same way imgNum does for the picture, and
                // tagList supplies the labels.
                labels.setLabels(article.tagList);
                labels.setVisibility(View.VISIBLE);
            } else {
                labels.setVisibility(View.GONE);
            }

            // 显示时间
            String sendTime = "";
            // The string "now" becomes the current time in yyyy-MM-dd HH:mm:ss. Any other value is
            // parsed as JSON with a "date" field, and Timestamp.valueOf then needs that same
            // layout. Any exception leaves sendTime at its last value. A failed JSON parse
            // therefore shows empty text, while a date that Timestamp.valueOf rejects is shown
            // raw.
            try {
                if (article.time.equals("now")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sendTime = sdf.format(new Date());
                } else {
                    JSONObject jsonObject = JsonUtils.parseJsonObject(article.time);
                    sendTime = jsonObject.getString("date");
                }
                long time = Timestamp.valueOf(sendTime).getTime();
                sendTime = TimeUtil.getTimeShowString(time, true);
            } catch (Exception e) {

            }
            timeText.setText(sendTime);

            // Counters are rewritten from the model on each bind, replacing any number a tap left
            // in this recycled row for an earlier post.
            commentNum.setText(String.valueOf(article.commentNum));
            collectNum.setText(String.valueOf(article.collectNum));
            likeNum.setText(String.valueOf(article.upNum));

            // 用户信息

            nameText.setText(article.uname);
            avatar.showAvatar(article.avatarId, article.sex, article.avatarRing);
            // Tapping the avatar opens MyMomentsActivity when the post's uid equals the logged-in
            // uid. Otherwise it opens UserZoneActivity with the author's id, name, gender, avatar
            // id and ring as extras. uid must be non-null, since equals is called on it.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 如果是自己的
                    if (article.uid.equals(LoginSession.getInstance().getUid())) {
                        Intent intentSysSet = new Intent(context, MyMomentsActivity.class);
                        context.startActivity(intentSysSet);
                    } else {
                        Intent intentUser = new Intent(context, UserZoneActivity.class);
                        intentUser.putExtra("USERID", article.uid);
                        intentUser.putExtra("USERNAME", article.uname);
                        intentUser.putExtra("USERGENDER", article.sex);
                        intentUser.putExtra("AVATARID", article.avatarId);
                        intentUser.putExtra("AVATARRING", article.avatarRing);
                        context.startActivity(intentUser);
                    }
                }
            });

        }
    }
}
