/*
 * Renders the article feed rows for a list view and sends like and collect actions to the server.
 * getView inflates or recycles a row, caching its child views in a ViewHolder, and bind then fills
 * the row from one Article and attaches click handlers. Initial like and collect states come from
 * the static ID collections on ArticleStateManager. A click flips the icon and the count on screen
 * and in the Article right away, then one of the three request methods posts the change. On a
 * response below 300 that request method updates the manager's records, but only once the manager
 * reports loaded.
 */
package app.article.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.caltato.cozyou.R;

import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.config.ListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed.Article;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ArticleAdapter extends ListAdapter<Article> {

    private LayoutInflater inflater;
    private Context context;

    public ArticleAdapter(Context context, List<Article> articles) {
        super(articles);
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
        // The position doubles as the ID, so IDs are not stable across changes to the item list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no row can be recycled: inflate a new one and look up each
        // child view once. Later calls reuse the holder stored in the tag, which skips the
        // findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.read_item_layout, parent, false);
            viewHolder.momentImage = (ImageView) convertView.findViewById(R.id.moment_image);
            viewHolder.momentContent = (TextView) convertView.findViewById(R.id.moment_content);
            viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
            viewHolder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
            viewHolder.collectNum = (TextView) convertView.findViewById(R.id.collect_num);
            viewHolder.authorInfo = (TextView) convertView.findViewById(R.id.author_info);
            viewHolder.columnName = (TextView) convertView.findViewById(R.id.column_name);
            viewHolder.articleTitle = (TextView) convertView.findViewById(R.id.article_title);
            viewHolder.likeImage = (ImageView) convertView.findViewById(R.id.like_image);
            viewHolder.collectImage = (ImageView) convertView.findViewById(R.id.collect_image);
            viewHolder.likeView = (LinearLayout) convertView.findViewById(R.id.like_view);
            viewHolder.collectView = (LinearLayout) convertView.findViewById(R.id.collect_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Binding runs on every call, new or recycled, so a reused row drops the previous
        // article's data and click handlers.
        viewHolder.bind(items.get(position));

        return convertView;
    }

    /**
     * Per-row cache of child views plus the row's current like and collect state. The state is set
     * again from ArticleStateManager on every bind, so a recycled row never keeps the flags of the
     * article it showed before.
     */
    public class ViewHolder {
        public ImageView momentImage;
        public TextView momentContent;
        public ImageView extraImage;
        public ImageView likeImage;
        public ImageView collectImage;
        public TextView commentNum;
        public TextView collectNum;
        public TextView likeNum;
        public TextView authorInfo;
        public TextView columnName;
        public TextView articleTitle;
        public LinearLayout likeView;
        public LinearLayout collectView;

        /**
         * Toggled by the click handlers and read only within this holder, so the icon and the
         * count change together for the row.
         */
        public boolean liked;
        public boolean collected;

        private ViewHolder() {
        }

        /**
         * Chooses the selected or unselected drawable for each icon from the two flags, so a bound
         * row matches the manager's state.
         */
        private void updateIcons(boolean like, boolean collect) {
            if (like)
                likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.like_selected_new));
            else
                likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.like_unselected_new));
            if (collect)
                collectImage.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_selected_new));
            else
                collectImage.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_unselected_new));
        }

        public void bind(final Article article) {
            // Membership is tested by articleId, so an article counts as liked only if its ID is
            // in the manager's static collection when the row binds.
            liked = ArticleStateManager.likedArticleIds.contains(article.articleId);
            collected = ArticleStateManager.collectedArticleIds.contains(article.articleId);

            updateIcons(liked, collected);

            // Visibility is reset first because a recycled row may still be GONE from an article
            // without images.
            momentImage.setVisibility(View.VISIBLE);
            // Only the first entry of imgList is shown. Both listener callbacks return false, so
            // Glide goes on with its normal handling and sets the result on the view itself.
            if (article.imgNum > 0) {
                Glide.with(context).load(article.imgList.get(0)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).apply(AppUtils.defaultOptions).into(momentImage);
            } else
                momentImage.setVisibility(View.GONE);

            // An empty summary hides the content view rather than leaving a blank gap.
            if (article.summary.length() > 0) {
                momentContent.setText(article.summary);
                momentContent.setVisibility(View.VISIBLE);
            } else
                momentContent.setVisibility(View.GONE);

            // The time string is built in stages. The literal "now" becomes the current time as
            // yyyy-MM-dd HH:mm:ss. Any other value is parsed as JSON and its "date" field is read.
            // Timestamp.valueOf then needs that same layout, and TimeUtil turns the millisecond
            // value into display text. Any exception is swallowed, leaving the label empty if the
            // JSON step failed, or the raw date text if only the timestamp step failed.
            String publishTimeString = "";
            try {
                if (article.time.equals("now")) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    publishTimeString = formatter.format(new Date());
                } else
                    publishTimeString = JsonUtils.parseJsonObject(article.time).getString("date");
                Timestamp time = Timestamp.valueOf(publishTimeString);
                publishTimeString = TimeUtil.getTimeShowString(time.getTime(), true);
            } catch (Exception e) {
            }
            commentNum.setText(String.valueOf(article.commentNum));
            collectNum.setText(String.valueOf(article.collectNum));
            likeNum.setText(String.valueOf(article.upNum));
            // When publishType is 5 the label reads 收录于 (collected in), otherwise 发布于 (published
            // at). It is joined after the author name with four spaces between.
            String actionName = (article.publishType == 5) ? "收录于" : "发布于";
            authorInfo.setText("文/" + article.authorName + "    " + actionName + publishTimeString);
            columnName.setText(article.columnTitle);
            articleTitle.setText(article.articleTitle);

            // The like handler reads the displayed count and changes it by one. If the row shows 3
            // likes, a like sets the text to 4 and upNum from 3 to 4, then posts with like=true.
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    liked = !liked;
                    if (liked) {
                        likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.like_selected_new));
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) + 1));
                        article.upNum++;
                        requestLike(article.articleId, true);
                    } else {
                        likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.like_unselected_new));
                        // When unliking, the icon always flips back. The count drops and the
                        // request is sent only while upNum is above zero, so at zero nothing
                        // reaches the server.
                        if (article.upNum > 0) {
                            likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) - 1));
                            article.upNum--;
                            requestLike(article.articleId, false);
                        }
                    }
                }
            });

            // Same pattern as the like handler, except that un-collecting removes the ID from the
            // manager's collection at once, before any request is sent.
            collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collected = !collected;
                    if (collected) {
                        collectImage.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_selected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) + 1));
                        article.collectNum++;
                        requestCollect(article.articleId);
                    } else {
                        ArticleStateManager.collectedArticleIds.remove(article.articleId);
                        collectImage.setImageDrawable(context.getResources().getDrawable(R.drawable.collect_unselected_new));
                        // As with likes, at zero collects the icon changes but no cancel request
                        // is sent.
                        if (article.collectNum > 0) {
                            collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) - 1));
                            article.collectNum--;
                            requestCancelCollect(article.articleId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the article ID as "articleid". Transport failures and failed API responses end
     * silently. On a status below 300 the record is removed and a success toast is shown; the
     * local record changes only when the manager is loaded.
     */
    private void requestCancelCollect(final String articleId) {
        try {
            JSONObject data = new JSONObject();
            data.put("articleid", articleId);

            String url = "https://203.0.113.1/v1/articles/cancelcollect";

            // The null argument and the JSON body are passed to HttpRequests as given. Any
            // exception thrown while building or posting is caught and ignored.
            HttpRequests.postWithToken(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse api = new ApiResponse(response);

                    if (api.failed)
                        return;

                    if (api.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            ArticleStateManager.getInstance().removeRecord(context, "articleCollect", articleId);
                            ArticleStateManager.collectedArticleIds.remove(articleId);
                        }
                        ToastUtil.show(context, context.getString(R.string.article_cancelCollect_success));
                    }
                }
            }, null, data);
        } catch (Exception ex) {
        }
    }

    /**
     * The mirror of requestCancelCollect. On success the ID is added to the record and the
     * in-memory collection, again only when the manager is loaded, and the collect success toast
     * is shown.
     */
    private void requestCollect(final String articleId) {
        try {
            JSONObject data = new JSONObject();
            data.put("articleid", articleId);

            String url = "https://203.0.113.1/v1/articles/collect";

            HttpRequests.postWithToken(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse api = new ApiResponse(response);

                    if (api.failed)
                        return;

                    if (api.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            ArticleStateManager.getInstance().addRecord(context, "articleCollect", articleId);
                            ArticleStateManager.collectedArticleIds.add(articleId);
                        }
                        ToastUtil.show(context, context.getString(R.string.article_collect_success));
                    }
                }
            }, null, data);
        } catch (Exception ex) {

        }
    }

    /**
     * The same endpoint serves both directions: "class" is 1 for like and 2 for unlike, and "type"
     * is always 1. The request goes through postWithTokenAlt, unlike the two collect calls.
     */
    private void requestLike(final String targetId, final boolean like) {
        try {
            int class_ = (like) ? 1 : 2;
            JSONObject data = new JSONObject();
            data.put("targetid", targetId);
            data.put("type", 1);
            data.put("class", class_);

            String url = "https://203.0.113.1/v1/articles/up";

            HttpRequests.postWithTokenAlt(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse api = new ApiResponse(response);

                    if (api.failed)
                        return;

                    // A like success adds the record and the ID, an unlike success removes both.
                    // No toast is shown for either.
                    if (api.statusCode < 300) {
                        if (ArticleStateManager.getInstance().loaded) {
                            if (like) {
                                ArticleStateManager.getInstance().addRecord(context, "articleLike", targetId);
                                ArticleStateManager.likedArticleIds.add(targetId);
                            } else {
                                ArticleStateManager.getInstance().removeRecord(context, "articleLike", targetId);
                                ArticleStateManager.likedArticleIds.remove(targetId);
                            }
                        }
                    }
                }
            }, null, data);

            // Blocks the calling thread for 10 ms after the request is handed to HttpRequests. An
            // interrupt lands in the catch below, which prints the stack trace instead of
            // discarding it as the other request methods do.
            Thread.sleep(10);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
