/*
 * Turns a mixed list of feed items into list rows for an Android ListView: plain article posts and
 * native express ads. getView picks a row kind per position from getItemViewType, then either
 * fills a MomentHolder for a post or puts the ad's rendered view into an ExpressAdHolder
 * container. Post rows hold the like, collect, share, profile and video-detail actions; like and
 * collect taps update the on-screen counts first and then send HTTP requests. Ad rows wire a
 * dislike dialog that removes the ad from the backing list. Ad rows whose interaction type is 4
 * also get a download listener, tracked per holder in a weak map.
 */
package app.moments.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.PostShareActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.VideoDetailActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.articlestate.ArticleStateManager;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.config.ListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed2;
import app.net.LoginSession;

import app.dislike.DislikeDialog;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The adapter reads rows through the inherited items list; items2 keeps the list reference given
 * to the constructor, and dislike removals go through it.
 */
public class FeedAdapter extends ListAdapter<FeedAdapter.FeedItem> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Same reference the constructor passed to super; getItems returns it, and removeMatchingAd
     * edits it when an ad is disliked.
     */
    private List<FeedItem> items2;
    
    // View type constants
    private static final int TYPE_MOMENT = 0;
    /**
     * Values 0 to 5 are the row kinds counted by getViewTypeCount; TYPE_UNKNOWN (-1) is returned
     * for ad image modes not mapped here.
     */
    private static final int TYPE_AD_MODE_4 = 1;
    private static final int TYPE_AD_MODE_2 = 2;
    private static final int TYPE_AD_MODE_3 = 3;
    private static final int TYPE_AD_MODE_5 = 4;
    private static final int TYPE_AD_MODE_16 = 5;
    private static final int TYPE_UNKNOWN = -1;

    private int viewMode = 0;
    /**
     * Keyed by holder, so a recycled row's holder maps to the latest listener set for it; weak
     * keys let entries go once a holder is no longer referenced.
     */
    private Map<ExpressAdHolder, TTAppDownloadListener> downloadListeners = new WeakHashMap<>();

    /**
     * A row is either a post (isAd false, article read) or an ad (isAd true, expressAd read); the
     * other field is not consulted for that row.
     */
    public static class FeedItem {
        public boolean isAd;
        public ArticleFeed2.ArticleItem article;
        public TTNativeExpressAd expressAd;

        public FeedItem(boolean isAd, ArticleFeed2.ArticleItem article, TTNativeExpressAd expressAd) {
            this.isAd = isAd;
            this.article = article;
            this.expressAd = expressAd;
        }
    }

    /**
     * The inflater is built once from the context and reused for every post row.
     */
    public FeedAdapter(Context context, List<FeedItem> items) {
        super(items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items2 = items;
    }

    /**
     * Static forwarders taking the adapter explicitly; the holder's click listeners and the ad
     * callbacks call these rather than the private members directly.
     */
    public static Context contextOf(FeedAdapter adapter) {
        return adapter.context;
    }

    public static void voteOn(FeedAdapter adapter, int articleId, boolean isLiked) {
        adapter.sendVote(articleId, isLiked);
    }

    public static void collectArticle(FeedAdapter adapter, int articleId) {
        adapter.sendCollect(articleId);
    }

    public static void cancelCollectArticle(FeedAdapter adapter, int articleId) {
        adapter.sendCancelCollect(articleId);
    }

    /**
     * Returns the raw list, so the caller can edit the adapter's rows directly.
     */
    public static List getItems(FeedAdapter adapter) {
        return adapter.items2;
    }

    /**
     * True when a matching ad row was found and removed; the caller must still call
     * notifyDataSetChanged for the list to redraw.
     */
    public static boolean removeAdItem(FeedAdapter adapter, List list, TTNativeExpressAd expressAd) {
        return adapter.removeMatchingAd(list, expressAd);
    }

    public static Map getDownloadListeners(FeedAdapter adapter) {
        return adapter.downloadListeners;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct non-negative values getItemViewType returns (0 to 5),
        // or view recycling can hand a row the wrong layout.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Posts are always TYPE_MOMENT; for ads the image mode picks the type, e.g. mode 16 gives
        // TYPE_AD_MODE_16 (5) and mode 7 gives TYPE_UNKNOWN.
        FeedItem item = (FeedItem) getItem(position);
        if (!item.isAd) {
            return TYPE_MOMENT;
        }

        TTNativeExpressAd expressAd = item.expressAd;
        if (expressAd.getImageMode() == 2) {
            return TYPE_AD_MODE_2;
        } else if (expressAd.getImageMode() == 3) {
            return TYPE_AD_MODE_3;
        } else if (expressAd.getImageMode() == 4) {
            return TYPE_AD_MODE_4;
        } else if (expressAd.getImageMode() == 5) {
            return TYPE_AD_MODE_5;
        } else if (expressAd.getImageMode() == 16) {
            return TYPE_AD_MODE_16;
        }
        return TYPE_UNKNOWN;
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
        // Ids are just positions, so they shift when a row above is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An ad row is built with createAdView only when its type is one of the five mapped ad
        // types; every other row goes to createMomentView.
        FeedItem item = (FeedItem) getItem(position);
        if (item.isAd) {
            TTNativeExpressAd expressAd = item.expressAd;
            int adViewType = getItemViewType(position);
            if (adViewType == TYPE_AD_MODE_4 || adViewType == TYPE_AD_MODE_2 
                || adViewType == TYPE_AD_MODE_3 || adViewType == TYPE_AD_MODE_5 
                || adViewType == TYPE_AD_MODE_16) {
                return createAdView(convertView, parent, expressAd);
            }
        }
        return createMomentView(convertView, parent, position);
    }

    /**
     * Standard holder pattern: a new row inflates the post layout and looks up each child view
     * once, and a recycled row reuses the holder stored in its tag.
     */
    private View createMomentView(View convertView, ViewGroup parent, int position) {
        MomentHolder holder;
        if (convertView == null) {
            holder = new MomentHolder();
            convertView = inflater.inflate(R.layout.post_video_item_layout, parent, false);
            holder.webContent = (WebView) convertView.findViewById(R.id.moment_web);
            holder.contentText = (TextView) convertView.findViewById(R.id.moment_content);
            holder.labelsView = (LabelsView) convertView.findViewById(R.id.moment_labels);
            holder.timeText = (TextView) convertView.findViewById(R.id.moment_time);
            holder.commentCountText = (TextView) convertView.findViewById(R.id.comment_num);
            holder.likeCountText = (TextView) convertView.findViewById(R.id.like_num);
            holder.collectCountText = (TextView) convertView.findViewById(R.id.collect_num);
            holder.avatarView = (CozAvatarWithRing) convertView.findViewById(R.id.id_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.id_name);
            holder.topicTitleText = (TextView) convertView.findViewById(R.id.topic_title);
            holder.topicInfoLayout = (RelativeLayout) convertView.findViewById(R.id.topic_info);
            holder.userInfoLayout = (RelativeLayout) convertView.findViewById(R.id.layout_userinfo);
            holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_image);
            holder.collectIcon = (ImageView) convertView.findViewById(R.id.collect_image);
            holder.likeView = (LinearLayout) convertView.findViewById(R.id.like_view);
            holder.collectView = (LinearLayout) convertView.findViewById(R.id.collect_view);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_image);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.vip_icon);
            holder.locationText = (TextView) convertView.findViewById(R.id.location_text);
            holder.locationLayout = (RelativeLayout) convertView.findViewById(R.id.location_layout);
            // Stores the holder on the row so the else branch can fetch it when this view comes
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (MomentHolder) convertView.getTag();
        }

        // Rebinding fully resets every view and listener, since a recycled row still shows the
        // previous article's data.
        holder.bind((FeedItem) items.get(position));
        return convertView;
    }

    /**
     * Builds or reuses the ad row, wires dislike and download handling, then puts the ad's own
     * view into the container.
     */
    private View createAdView(View convertView, ViewGroup parent, @NonNull TTNativeExpressAd expressAd) {
        try {
            ExpressAdHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_ad_native_express, parent, false);
                holder = new ExpressAdHolder();
                holder.expressContainer = (FrameLayout) convertView.findViewById(R.id.iv_listitem_express);
                convertView.setTag(holder);
            } else {
                holder = (ExpressAdHolder) convertView.getTag();
            }

            bindAdInteraction(convertView, holder, expressAd);

            if (holder.expressContainer != null) {
                View expressAdView = expressAd.getExpressAdView();
                // A View can have only one parent, so the ad view is added only if it is not
                // already attached elsewhere; the container is emptied first so a recycled row
                // drops the previous ad.
                if (expressAdView != null && expressAdView.getParent() == null) {
                    holder.expressContainer.removeAllViews();
                    holder.expressContainer.addView(expressAdView);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the row is returned as far as it got, possibly
            // still the incoming convertView.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Dislike handling is set for every ad; a download listener is added only when the ad's
     * interaction type is 4.
     */
    private void bindAdInteraction(View convertView, ExpressAdHolder holder, TTNativeExpressAd expressAd) {
        setupDislike(expressAd, true);
        if (expressAd.getInteractionType() == 4) {
            setupDownloadListener(holder, expressAd);
        }
    }

    /**
     * The dialog path needs at least one filter word; with none, no dislike dialog is set. The
     * other path casts the context to Activity, so it needs an Activity context.
     */
    private void setupDislike(TTNativeExpressAd expressAd, boolean useDialog) {
        if (useDialog) {
            List<FilterWord> words = expressAd.getFilterWords();
            if (words != null && !words.isEmpty()) {
                DislikeDialog dialog = new DislikeDialog(context, words);
                dialog.setCallback(new DislikeDialog.DislikeCallback() {
                    @Override
                    public void onSelected(FilterWord word) {
                        // Picking any reason removes this ad's row from the backing list and
                        // redraws the list.
                        removeAdItem(FeedAdapter.this, FeedAdapter.getItems(FeedAdapter.this), expressAd);
                        notifyDataSetChanged();
                    }
                });
                expressAd.setDislikeDialog(dialog);
            }
        } else {
            // Same removal as the dialog path, through the callback's dislike UI; cancel leaves
            // the row in place.
            expressAd.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSelected(int position, String value) {
                    removeAdItem(FeedAdapter.this, FeedAdapter.getItems(FeedAdapter.this), expressAd);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Each binding creates a fresh listener and records it for this holder, replacing the listener
     * from the holder's previous ad.
     */
    private void setupDownloadListener(ExpressAdHolder holder, TTNativeExpressAd expressAd) {
        TTAppDownloadListener listener = new TTAppDownloadListener() {
            private boolean downloadActive = false;

            // A listener is current only while the map still points its holder to it; once the
            // holder is rebound to another ad, events from the older ad are ignored.
            private boolean isCurrent() {
                return getDownloadListeners(FeedAdapter.this).get(holder) == this;
            }

            @Override
            public void onIdle() {
                if (!isCurrent()) {
                    return;
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
                // Latches to true on the first progress event from a current listener and never
                // resets.
                if (!downloadActive) {
                    downloadActive = true;
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
            }
        };
        expressAd.setDownloadListener(listener);
        // Registered after being given to the ad, so from here isCurrent is true for this
        // listener.
        downloadListeners.put(holder, listener);
    }

    /**
     * Matches by object identity on the ad instance, not by equals, and removes at most one row.
     */
    private boolean removeMatchingAd(List<FeedItem> items, TTNativeExpressAd expressAd) {
        Iterator<FeedItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            FeedItem item = iterator.next();
            if (item.isAd && item.expressAd == expressAd) {
                // Returning right after the removal keeps the iterator from being advanced over a
                // changed list.
                items.remove(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a like or unlike for a post; the JSON carries the target id, type 1 and the class
     * code.
     */
    private void sendVote(int articleId, boolean isLiked) {
        try {
            // Class 1 for like, 2 for unlike; e.g. the unlike tap passes false, so class is 2.
            int upClass = isLiked ? 1 : 2;
            JSONObject json = new JSONObject();
            json.put("targetid", articleId);
            json.put("type", 1);
            json.put("class", upClass);

            HttpRequests.postWithTokenAlt(
                    "https://203.0.113.10/v1/video/articles/up",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse result = new ApiResponse(response);
                            if (result.failed) {
                            }
                        }
                    },
                    null, json
            );

            // Blocks the calling thread for 10 ms; from a tap that is the UI thread.
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the article id to the collect endpoint and shows a success toast only when the
     * response did not fail and its status is below 300.
     */
    private void sendCollect(int articleId) {
        try {
            JSONObject json = new JSONObject();
            json.put("articleid", articleId);

            HttpRequests.postWithToken(
                    "https://203.0.113.10/v1/video/articles/collect",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse result = new ApiResponse(response);
                            if (result.failed) {
                                return;
                            }
                            // Statuses of 300 and above end here with no toast and no rollback of
                            // the count already shown.
                            if (result.statusCode < 300) {
                                ToastUtil.show(context, context.getString(R.string.article_collect_success));
                            }
                        }
                    },
                    null, json
            );
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of sendCollect for removing a collect, with its own success string.
     */
    private void sendCancelCollect(int articleId) {
        try {
            JSONObject json = new JSONObject();
            json.put("articleid", articleId);

            HttpRequests.postWithToken(
                    "https://203.0.113.10/v1/video/articles/cancelcollect",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse result = new ApiResponse(response);
                            if (result.failed) {
                                return;
                            }
                            if (result.statusCode < 300) {
                                ToastUtil.show(context, context.getString(R.string.article_cancelCollect_success));
                            }
                        }
                    },
                    null, json
            );
        } catch (Exception e) {
        }
    }

    /**
     * Inner (non-static) class so its listeners can reach the adapter through FeedAdapter.this.
     */
    public class MomentHolder {
        public ImageView likeIcon;
        public ImageView collectIcon;
        /**
         * Per-row toggle state: reset from the shared ArticleStateManager sets on each bind, then
         * flipped by taps; the taps do not write back to those sets.
         */
        public boolean liked;
        public boolean collected;
        public CozAvatarWithRing avatarView;
        public RelativeLayout userInfoLayout;
        public TextView nameText;
        public WebView webContent;
        public ImageView shareIcon;
        public TextView locationText;
        public RelativeLayout locationLayout;
        public TextView commentCountText;
        public TextView likeCountText;
        public TextView collectCountText;
        public TextView contentText;
        public LabelsView labelsView;
        public TextView timeText;
        public ImageView vipIcon;
        public TextView topicTitleText;
        public RelativeLayout topicInfoLayout;
        public LinearLayout likeView;
        public LinearLayout collectView;

        @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
        public void bind(FeedItem item) {
            // The location row shows only for a non-null province other than "default".
            final ArticleFeed2.ArticleItem article = item.article;
            
            // Setup location
            if (article.province != null && !article.province.equals("default")) {
                locationText.setText(article.province);
                locationLayout.setVisibility(View.VISIBLE);
            } else {
                locationLayout.setVisibility(View.GONE);
            }

            // Setup VIP icon
            vipIcon.setVisibility(article.isVip == 1 ? View.VISIBLE : View.GONE);

            // Setup like/collect state
            liked = ArticleStateManager.likedArticleIds.contains(article.articleId);
            collected = ArticleStateManager.collectedArticleIds.contains(article.articleId);
            // Icons reflect the shared sets at bind time, not the counts in the article.
            updateLikeCollectIcons(liked, collected);

            // Setup topic
            if (article.topicId > 0) {
                // A topic id above 0 shows the topic bar; its click listener does nothing.
                topicInfoLayout.setVisibility(View.VISIBLE);
                topicTitleText.setText(article.topicTitle);
                topicInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else {
                topicInfoLayout.setVisibility(View.GONE);
            }

            // Setup like button
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: upNum 3 shown as "3"; a tap sets liked, shows "4", makes upNum 4
                    // and sends class 1. A second tap shows "3", makes upNum 3 and sends class 2.
                    liked = !liked;
                    if (liked) {
                        likeIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.like_selected_new));
                        likeCountText.setText(String.valueOf(Integer.parseInt(likeCountText.getText().toString()) + 1));
                        article.upNum++;
                        voteOn(FeedAdapter.this, article.articleId, true);
                    } else {
                        likeIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.like_unselected_new));
                        // When upNum is already 0, unliking only swaps the icon: the count stays
                        // and no request is sent.
                        if (article.upNum > 0) {
                            likeCountText.setText(String.valueOf(Integer.parseInt(likeCountText.getText().toString()) - 1));
                            article.upNum--;
                            voteOn(FeedAdapter.this, article.articleId, false);
                        }
                    }
                }
            });

            // Setup collect button
            collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as like, using collectNum, the collect drawables and the collect
                    // or cancel-collect request.
                    collected = !collected;
                    if (collected) {
                        collectIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.collect_selected_new));
                        collectCountText.setText(String.valueOf(Integer.parseInt(collectCountText.getText().toString()) + 1));
                        article.collectNum++;
                        collectArticle(FeedAdapter.this, article.articleId);
                    } else {
                        collectIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.collect_unselected_new));
                        if (article.collectNum > 0) {
                            collectCountText.setText(String.valueOf(Integer.parseInt(collectCountText.getText().toString()) - 1));
                            article.collectNum--;
                            cancelCollectArticle(FeedAdapter.this, article.articleId);
                        }
                    }
                }
            });

            // Setup share button
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(contextOf(FeedAdapter.this), PostShareActivity.class);
                    // Only the listed fields are copied; the numeric id becomes a String in this
                    // model.
                    ArticleFeed.Article card = new ArticleFeed.Article();   // PostShareActivity reads this model
                    card.articleId = String.valueOf(article.articleId);
                    card.uid = article.uid;
                    card.uname = article.uname;
                    card.content = article.content;
                    card.time = article.time;
                    card.topicId = article.topicId;
                    card.topicTitle = article.topicTitle;
                    intent.putExtra("article", card);
                    contextOf(FeedAdapter.this).startActivity(intent);
                }
            });

            // Setup web content
            WebSettings webSettings = webContent.getSettings();
            // JavaScript and DOM storage are on, and network images are not blocked, for the page
            // loaded from the article.
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBlockNetworkImage(false);

            webContent.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loading the URL keeps navigation inside this WebView
                    // instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });

            webContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Consumes long presses so no text-selection or context menu appears.
                    return true;
                }
            });

            // The WebView loads the article's mp3Url; the flags below stop it from taking clicks
            // or focus from the list row.
            webContent.loadUrl(article.mp3Url);
            webContent.setClickable(false);
            webContent.setLongClickable(false);
            webContent.setFocusable(false);
            webContent.setFocusableInTouchMode(false);

            if (article.channel == 1) {
                // Channel 1 posts open at 70 percent scale; other channels keep the default.
                webContent.setInitialScale(70);
            }

            webContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Down and move return false so the WebView still gets them; only the finger
                    // lift opens the detail screen, and cancel is consumed.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            return false;
                        case MotionEvent.ACTION_UP:
                            // Every ACTION_UP that reaches this listener opens the video detail
                            // screen with the whole article.
                            Intent intent = new Intent(contextOf(FeedAdapter.this), VideoDetailActivity.class);
                            intent.putExtra("video", article);
                            contextOf(FeedAdapter.this).startActivity(intent);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            // Consumed so a cancelled gesture neither opens the detail screen nor
                            // reaches the WebView.
                            return true;
                        default:
                            return false;
                    }
                }
            });

            // Setup content and labels
            if (article.content.length() > 0) {
                contentText.setText(article.content);
                contentText.setVisibility(View.VISIBLE);
            } else {
                contentText.setVisibility(View.GONE);
            }
            
            // A non-empty title is shown as a single label; an empty one hides the labels view.
            if (article.title.length() > 0) {
                // Anonymous ArrayList subclass whose initializer adds the one title.
                labelsView.setLabels(new ArrayList<String>() {{
                    add(article.title);
                }});
                labelsView.setVisibility(View.VISIBLE);
            } else {
                labelsView.setVisibility(View.GONE);
            }

            // Setup time
            String timeStr = "";
            // Any exception leaves timeStr as last set: "" if reading the JSON failed, or the raw
            // date string if Timestamp.valueOf rejected it.
            try {
                // "now" is replaced by the current local time in the yyyy-MM-dd HH:mm:ss form that
                // Timestamp.valueOf accepts.
                if (article.time.equals("now")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    timeStr = format.format(new Date());
                } else {
                    // Otherwise time must be JSON with a "date" string in that same form.
                    JSONObject jsonObject = JsonUtils.parseJsonObject(article.time);
                    timeStr = jsonObject.getString("date");
                }
                // Converts to epoch milliseconds so TimeUtil can format a display string.
                Timestamp timestamp = Timestamp.valueOf(timeStr);
                timeStr = TimeUtil.getTimeShowString(timestamp.getTime(), true);
            } catch (Exception e) {
            }

            timeText.setText(timeStr);
            // Counts come from the article, so they include earlier taps on this row since those
            // changed upNum and collectNum too.
            commentCountText.setText(String.valueOf(article.commentNum));
            collectCountText.setText(String.valueOf(article.collectNum));
            likeCountText.setText(String.valueOf(article.upNum));
            nameText.setText(article.uname);
            avatarView.showAvatar(article.avatarId, article.gender, article.avatarRing);

            // Setup user info layout
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping one's own post opens MyMomentsActivity; anyone else's opens
                    // UserZoneActivity with the author's id, name, gender and avatar extras.
                    if (article.uid.equals(LoginSession.getInstance().getUid())) {
                        Intent intent = new Intent(contextOf(FeedAdapter.this), MyMomentsActivity.class);
                        contextOf(FeedAdapter.this).startActivity(intent);
                    } else {
                        Intent intent = new Intent(contextOf(FeedAdapter.this), UserZoneActivity.class);
                        intent.putExtra("USERID", article.uid);
                        intent.putExtra("USERNAME", article.uname);
                        intent.putExtra("USERGENDER", article.gender);
                        intent.putExtra("AVATARID", article.avatarId);
                        intent.putExtra("AVATARRING", article.avatarRing);
                        contextOf(FeedAdapter.this).startActivity(intent);
                    }
                }
            });
        }

        /**
         * Chooses the selected or unselected drawable for each icon from the flags passed in.
         */
        private void updateLikeCollectIcons(boolean liked, boolean collected) {
            if (liked) {
                likeIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.like_selected_new));
            } else {
                likeIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.like_unselected_new));
            }
            if (collected) {
                collectIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.collect_selected_new));
            } else {
                collectIcon.setImageDrawable(contextOf(FeedAdapter.this).getResources().getDrawable(R.drawable.collect_unselected_new));
            }
        }
    }

    /**
     * Only expressContainer is filled by createAdView; the holder instance also serves as the key
     * in downloadListeners.
     */
    public static class ExpressAdHolder {
        /**
         * Receives the ad's own rendered view; if the lookup finds nothing, no ad view is
         * attached.
         */
        public FrameLayout expressContainer;
        public ImageView imageCover;
        public ImageView imageLogo;
        public Button ctaButton;
        public TextView titleText;
        public TextView descText;
        public TextView sourceText;
        public Button downloadButton;
        public Button actionButton;
    }
}
