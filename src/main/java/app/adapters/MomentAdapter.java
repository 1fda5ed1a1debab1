/*
 * Shows a user's own posts as list rows with first image, text, tags, a trimmed timestamp and a
 * pinned marker, and offers a bottom menu per row to pin, unpin or delete the post. getView reuses
 * row views through a MomentHolder tag and calls bind, which wires the row's more area to
 * showArticleMenu with the article's id, pin state and list position. Menu actions call
 * requestSetTop or requestDelete, each posting a request and then polling an adapter-wide volatile
 * field until the HTTP callback sets it. The menu edits the items list and redraws only after a
 * successful request, keeping pinned posts at the head of the list.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.R;

import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.config.ListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class MomentAdapter extends ListAdapter<ArticleFeed.Article> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Result of the latest delete request: 0 pending, 1 success, 2 failure. Set on the callback
     * thread and polled by requestDelete.
     */
    private volatile int requestDone = 0;
    /**
     * The same three-state result for pin requests, polled by requestSetTop and kept apart from
     * requestDone.
     */
    private volatile int requestResult = 0;

    public MomentAdapter(Context context, List<ArticleFeed.Article> items) {
        super(items);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MomentHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new MomentHolder();
            view = inflater.inflate(R.layout.my_moments_lv_item_layout, parent, false);
            holder.image = (ImageView) view.findViewById(R.id.moment_image);
            holder.content = (TextView) view.findViewById(R.id.moment_content);
            holder.labels = (LabelsView) view.findViewById(R.id.moment_labels);
            holder.time = (TextView) view.findViewById(R.id.moment_time);
            holder.moreIcon = (ImageView) view.findViewById(R.id.more_icon);
            holder.moreArea = (RelativeLayout) view.findViewById(R.id.more_area);
            holder.topIcon = (ImageView) view.findViewById(R.id.top_icon);
            view.setTag(holder);
        } else
            holder = (MomentHolder) view.getTag();

        // The position is passed on so the row's menu edits the items list at the matching index.
        holder.bind(items.get(position), position);
        return view;
    }

    /**
     * Returns true only when the response status is below 300. Any exception, including an
     * interrupted sleep, returns false, and a status of 300 or more fails without a toast.
     */
    private boolean requestDelete(final Context context, String articleId) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("articleid", articleId);
            // Reset before posting so the wait loop does not pick up an earlier result.
            requestDone = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/delete", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestDone = 2;
                    ToastUtil.showToast(context, context.getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        requestDone = 2;
                        ToastUtil.showToast(context, context.getString(R.string.request_exception));
                    } else {
                        if (apiResponse.statusCode < 300) {
                            requestDone = 1;
                        } else {
                            requestDone = 2;
                        }
                    }
                }
            }, params, null);
            // Block until the callback reports a result
            Thread.sleep(10);
            while (requestDone == 0) {
                Thread.sleep(10);
            }
            if (requestDone == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts pinned posts among the first two items only, since pinning moves a post to index 0
     * and the menu allows at most two pinned. The size check covers lists shorter than two, so the
     * result is 0, 1 or 2.
     */
    private int countPinned() {
        int count = 0;
        for (int i=0;i<2;i++) {
            if (i < items.size()) {
                ArticleFeed.Article item = items.get(i);
                if (item.isTop == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * setTop 1 pins and 2 unpins; returns true only on a status below 300. The callback toasts
     * every outcome, with success text chosen by setTop.
     */
    private boolean requestSetTop(final Context context, String articleId, final int setTop) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("articleId", articleId);
            params.put("type", String.valueOf(setTop));
            requestResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/stickyPost", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestResult = 2;
                    ToastUtil.showToast(context, context.getString(R.string.request_exception));
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        requestResult = 2;
                        ToastUtil.showToast(context, context.getString(R.string.request_exception));
                    } else {
                        if (apiResponse.statusCode < 300) {
                            requestResult = 1;
                            if (setTop == 1) {
                                ToastUtil.showToast(context, context.getString(R.string.set_article_top_success));
                            } else {
                                ToastUtil.showToast(context, context.getString(R.string.cancel_article_top_success));
                            }
                        } else {
                            requestResult = 2;
                            ToastUtil.showToast(context, context.getString(R.string.request_exception));
                        }
                    }
                }
            }, params, null);
            // Block until the callback reports a result
            Thread.sleep(10);
            while (requestResult == 0) {
                Thread.sleep(10);
            }
            if (requestResult == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a full-width dialog anchored to the bottom of the screen and wires its three actions
     * for the post at position. isTop and position are the values captured when the row was last
     * bound, and they drive both the request and the list edit.
     */
    public void showArticleMenu(final Context context, final String articleId, final int isTop, final int position) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.article_deal_menu, null);
        dialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = this.context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        final TextView topText = (TextView) dialog.findViewById(R.id.set_top_text);
        // The pin row's label follows the current state: unpin text for a pinned post, pin text
        // otherwise.
        if (isTop == 1) {
            topText.setText("取消置顶");
        } else {
            topText.setText("置顶");
        }

        LinearLayout setTopArea = (LinearLayout) dialog.findViewById(R.id.set_top_area);
        setTopArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only pinning is capped: with two pinned posts already at the front, a further
                // pin is refused with a toast before any request is sent.
                if (isTop == 0) {
                    int count = countPinned();
                    if (count >= 2) {
                        ToastUtil.showToast(MomentAdapter.this.context, "目前最多只能置顶两条瞬间,如需置顶更多，可先取消当前置顶");
                        return;
                    }
                }
                // isTop above 0 sends type 2 to unpin, otherwise type 1 to pin; on failure the
                // list is not touched.
                if (!requestSetTop(MomentAdapter.this.context, articleId, (isTop > 0) ? 2 : 1)) {
                    return;
                }
                ArticleFeed.Article item = items.get(position);
                item.isTop = (isTop > 0) ? 0 : 1;
                items.set(position, item);
                // Pinning moves the post to the front: after inserting at 0 the original shifts to
                // position+1, which is removed. For a post at 3 the copy lands at 0 and index 4 is
                // dropped.
                if (isTop == 0) {
                    items.add(0, item);
                    items.remove(position+1);
                } else {
                    // Reinsert after the pinned items and the newer ones
                    int i;
                    // The scan starts after the post, skips pinned items and stops at the first
                    // unpinned one whose time string sorts lower in a lexicographic comparison.
                    for (i=position+1;i<items.size();i++) {
                        ArticleFeed.Article nextItem = items.get(i);
                        if (nextItem.isTop == 1) continue;
                        if (nextItem.time.compareTo(item.time) < 0) {
                            break;
                        }
                    }
                    // If the scan reaches the end of a list of 10 or more items, the post is not
                    // reinserted and leaves the list; in a shorter list it is appended at the end.
                    if (i < items.size() || 10 > items.size()) {
                        items.add(i, item);
                    }
                    // i is always past position, so the original is still at position and removing
                    // it shifts the copy back by one. Example: pinned A, B and older unpinned C;
                    // unpinning A at 0 inserts at 2, giving A, B, A, C, and removal leaves B, A,
                    // C.
                    items.remove(position);
                }
                notifyDataSetChanged();
                dialog.cancel();
            }
        });
        LinearLayout deleteArea = (LinearLayout) dialog.findViewById(R.id.delete_area);
        deleteArea.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 AlertDialog.Builder builder = new AlertDialog.Builder(context);
                 // The menu dialog closes before the confirmation opens, so the negative button
                 // only has to dismiss the confirmation.
                 dialog.cancel();
                 builder.setMessage("确认删除该瞬间吗？");
                 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // The post is removed from the list and the rows redrawn only after
                         // requestDelete reports success.
                         if (!requestDelete(MomentAdapter.this.context, articleId)) {
                             return;
                         }
                         items.remove(position);
                         notifyDataSetChanged();
                         dialog.dismiss();
                     }
                 });
                 builder.create().show();
             }
        });
        Button dealCancelButton = (Button) dialog.findViewById(R.id.deal_cancel_button);
        dealCancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public class MomentHolder {
        public ImageView image;
        public TextView content;
        public LabelsView labels;
        public TextView time;
        public ImageView moreIcon;
        public RelativeLayout moreArea;
        public ImageView topIcon;

        private MomentHolder() {}

        public void bind(final ArticleFeed.Article article, final int position) {
            // Visibility is reset first because a recycled row may have hidden the image for an
            // earlier post without images.
            image.setVisibility(View.VISIBLE);
            // Only the first entry of imgList is loaded. The listener returns false from both
            // callbacks, so Glide still carries out its normal failure and success handling with
            // AppUtils.defaultOptions.
            if (article.imgNum > 0) {
                Glide.with(MomentAdapter.this.context).load(article.imgList.get(0)).
                        listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).
                        apply(AppUtils.defaultOptions).into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            int publishType = article.publishType;
            // publishType 0 to 4 shows the full content and any other value shows the summary; an
            // empty string hides the text view in both cases.
            if (publishType > -1 && publishType <= 4) {
                if (article.content.length() > 0) {
                    content.setText(article.content);
                    content.setVisibility(View.VISIBLE);
                } else {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (article.summary.length() > 0) {
                    content.setText(article.summary);
                    content.setVisibility(View.VISIBLE);
                } else {
                    content.setVisibility(View.GONE);
                }
            }
            if (article.tagNum > 0) {
                labels.setVisibility(View.VISIBLE);
                labels.setLabels(article.tagList);
            } else {
                labels.setVisibility(View.GONE);
            }
            String momentTime = "";
            // Read like a comment's time: "now" yields the current time, otherwise the JSON "date"
            // field is used. It is trimmed below to 16 characters to drop the seconds, and a parse
            // failure leaves it blank.
            try {
                if (article.time.equals("now")) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    momentTime = sdf.format(new Date());
                } else {
                    JSONObject jsonObject = JsonUtils.parseJsonObject(article.time);
                    momentTime = jsonObject.getString("date");
                }
            } catch (Exception e) {
            }
            time.setText(momentTime.length() > 16 ? momentTime.substring(0, 16) : momentTime);
            // The listener is replaced on each bind, so a recycled row opens the menu for its
            // current post and position.
            moreArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showArticleMenu(MomentAdapter.this.context, article.articleId, article.isTop, position);
                }
            });
            // The marker shows only for isTop exactly 1, the same value countPinned counts.
            if (article.isTop == 1) {
                topIcon.setVisibility(View.VISIBLE);
            } else {
                topIcon.setVisibility(View.GONE);
            }
        }
    }
}
