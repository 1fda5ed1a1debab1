/*
 * Turns a mixed list of FeedItems, which are user posts and native express ads, into ListView
 * rows. getItemViewType sorts each row by whether it is an ad and by the ad's image mode, and
 * getView sends posts to createMomentView and ads to createAdView; both reuse recycled rows
 * through a holder stored in the view tag. Like and collect taps change the row's icon and counter
 * at once, then go through static bridge methods to private request methods, whose callbacks
 * update ArticleStateManager's shared id sets when the manager is loaded. An ad dislike removes
 * the ad from the same list the adapter reads, then calls notifyDataSetChanged to redraw.
 */
package app.moments.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;

import app.config.ListAdapter;
import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.dislike.DislikeDialog;
import app.net.ApiResponse;
import app.net.ArticleFeed.Article;
import app.net.LoginSession;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * ListView adapter over FeedItems. The list given to the constructor is kept both here and in the
 * superclass, and later edits to that list show up after notifyDataSetChanged.
 */
public class MomentsAdapter extends ListAdapter<MomentsAdapter.FeedItem> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Same list reference passed to super. getCount, getItem, getItems and the dislike removal all
     * work on it directly.
     */
    private List<FeedItem> items;
    private static final int TYPE_UNKNOWN = -1;
    private int mSelectedPosition = 0;

    /**
     * View type codes 0 to 5 must stay below getViewTypeCount's 6, because ListView keeps one
     * recycle pool per code.
     */
    private static final int TYPE_MOMENT = 0;

    /**
     * Ad codes are picked in getItemViewType from the ad's image mode. They only keep recycle
     * pools apart, since every ad is rendered the same way.
     */
    private static final int TYPE_AD_SINGLE = 1;
    private static final int TYPE_AD_LARGE_IMAGE = 2;
    private static final int TYPE_AD_GROUP_IMAGE = 3;
    private static final int TYPE_AD_VIDEO = 4;
    private static final int TYPE_AD_VERTICAL_VIDEO = 5;

    /**
     * A post row has isAd false and a non-null article; an ad row has isAd true and a non-null
     * adData. getItemViewType and getView read adData only for ads, and bind reads article only
     * for posts.
     */
    public static class FeedItem {
        public boolean isAd;
        public Article article;
        public TTNativeExpressAd adData;

        public FeedItem(boolean isAd, Article article, TTNativeExpressAd adData){
            this.isAd = isAd;
            this.article = article;
            this.adData = adData;
        }
    }

    public MomentsAdapter(Context context,List<FeedItem> items){
        super(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.items = items;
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
        // The id is the position itself, so after an ad is removed every later row's id shifts
        // down by one.
        return position;
    }

    /**
     * Posts are always TYPE_MOMENT. For ads, image mode 2, 3, 4, 5 and 16 map to large image,
     * group image, single, video and vertical video. For example, mode 3 returns
     * TYPE_AD_GROUP_IMAGE, which is 3.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = (FeedItem) getItem(position);
        if (!item.isAd) {
            return TYPE_MOMENT;
        }

        TTNativeExpressAd obj = item.adData;
        if (obj.getImageMode() == 2) {
            return TYPE_AD_LARGE_IMAGE;
        }

        if (obj.getImageMode() == 3) {
            return TYPE_AD_GROUP_IMAGE;
        }

        if (obj.getImageMode() == 4) {
            return TYPE_AD_SINGLE;
        }

        if (obj.getImageMode() == 5) {
            return TYPE_AD_VIDEO;
        }

        if (obj.getImageMode() == 16) {
            return TYPE_AD_VERTICAL_VIDEO;
        }
        // -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so ListView does not recycle these rows and
        // createAdView gets a null convertView for them.
        return TYPE_UNKNOWN;
    }

    @Override
    public int getViewTypeCount() {
        // One more than the highest code, 5. It must grow if a new type code is added.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        FeedItem item = (FeedItem) getItem(position);
        if (!item.isAd) {
            view = createMomentView(convertView,parent,position);
        }else {
            TTNativeExpressAd obj = item.adData;
            // Every ad view type goes through createAdView, and so does the unknown case. Because
            // of the per-type recycle pools, an ad row is never handed a recycled post view, and a
            // post row is never handed an ad view.
            int viewType = getItemViewType(position);
            if (viewType == TYPE_AD_SINGLE || viewType == TYPE_AD_LARGE_IMAGE
                    || viewType == TYPE_AD_GROUP_IMAGE || viewType == TYPE_AD_VIDEO
                    || viewType == TYPE_AD_VERTICAL_VIDEO) {
                view = createAdView(convertView, parent, obj);
            }else {
                view = createAdView(convertView, parent, obj);
            }
        }
        return view;
    }

    /**
     * Builds or reuses a post row. convertView comes from the TYPE_MOMENT pool, so its tag is
     * always a MomentHolder.
     */
    private View createMomentView(View convertView, ViewGroup parent, int position){
        MomentHolder holder = null;
        View view = convertView;
        // A fresh row is inflated and its children looked up once. The holder stored as the tag
        // saves those lookups on later reuse.
        if (view == null){
            holder = new MomentHolder();
            view = mInflater.inflate(R.layout.post_item_layout,parent,false);
            holder.imageMoment = view.findViewById(R.id.moment_image);
            holder.contentView = view.findViewById(R.id.moment_content);
            holder.labelsView = view.findViewById(R.id.moment_labels);
            holder.timeView = view.findViewById(R.id.moment_time);
            holder.commentNum = view.findViewById(R.id.comment_num);
            holder.likeNum = view.findViewById(R.id.like_num);
            holder.collectNum = view.findViewById(R.id.collect_num);
            holder.avatarView = view.findViewById(R.id.id_img);
            holder.nameView = view.findViewById(R.id.id_name);
            holder.topicTitleView = view.findViewById(R.id.topic_title);
            holder.topicLayout = view.findViewById(R.id.topic_info);
            holder.userInfoLayout = view.findViewById(R.id.layout_userinfo);
            holder.likeIcon = view.findViewById(R.id.like_image);
            holder.collectIcon = view.findViewById(R.id.collect_image);
            holder.likeLayout = view.findViewById(R.id.like_view);
            holder.collectLayout = view.findViewById(R.id.collect_view);
            holder.shareIcon = view.findViewById(R.id.share_image);
            holder.vipIcon = view.findViewById(R.id.vip_icon);
            holder.locationView = view.findViewById(R.id.location_text);
            holder.locationLayout = view.findViewById(R.id.location_layout);
            view.setTag(holder);
        }
        else {
            holder = (MomentHolder) view.getTag();
        }

        // Binding runs on every call because a recycled row still shows the previous article's
        // data and listeners.
        holder.bind(items.get(position));

        return view;
    }

    /**
     * Non-static inner class, so its listeners reach the adapter's context and request methods
     * through MomentsAdapter.this.
     */
    public class MomentHolder{
        public ImageView imageMoment;
        public TextView contentView;
        public LabelsView labelsView;
        public TextView timeView;
        public TextView commentNum;
        public TextView likeNum;
        public TextView collectNum;
        public ImageView likeIcon;
        public ImageView collectIcon;
        public CozAvatarWithRing avatarView;
        public RelativeLayout userInfoLayout;  // 保存用户信息的relative layout
        public TextView nameView;
        public TextView topicTitleView;
        public RelativeLayout topicLayout;
        /**
         * Per-row toggle state. bind resets it from the shared sets, and the like and collect
         * listeners flip it on each tap.
         */
        public boolean isLiked;
        public boolean isCollected;
        public LinearLayout likeLayout,collectLayout;
        public ImageView shareIcon;
        public ImageView vipIcon;
        public TextView locationView;
        public RelativeLayout locationLayout;

        private MomentHolder() {
        }

        /**
         * Picks the selected or unselected drawable for each icon independently, so all four
         * combinations are possible.
         */
        private void updateActionIcons(boolean isLiked,boolean isCollected){
            if (isLiked){
                this.likeIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.like_selected_new));

            }else {
                this.likeIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.like_unselected_new));
            }
            if (isCollected){
                this.collectIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.collect_selected_new));

            }else {
                this.collectIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.collect_unselected_new));
            }
        }

        /**
         * Sets visibility in both branches of each check, so a recycled row never keeps views
         * shown or hidden for the previous article.
         */
        public void bind(FeedItem item){
            Article article = item.article;

            // A null province or the literal "default" hides the location line.
            if (article.province != null && !article.province.equals("default")){
                this.locationView.setText(article.province);
                this.locationLayout.setVisibility(View.VISIBLE);
            }else {
                this.locationLayout.setVisibility(View.GONE);
            }

            if (article.isVip == 1){
                this.vipIcon.setVisibility(View.VISIBLE);
            }else {
                this.vipIcon.setVisibility(View.GONE);
            }

            // Initial state comes from the static sets. The request callbacks add an id to these
            // sets only after the server accepts the request, so a tap that has not yet been
            // confirmed shows as unset after the row is rebound.
            isLiked = ArticleStateManager.likedArticleIds.contains(article.articleId);
            isCollected = ArticleStateManager.collectedArticleIds.contains(article.articleId);

            updateActionIcons(isLiked,isCollected);

            // 动态删除和生成topic信息
            if (article.topicId > 0){
                topicLayout.setVisibility(View.VISIBLE);
                topicTitleView.setText(article.topicTitle);
                // The listener is replaced on every bind and captures this article, so a recycled
                // row always opens the topic it currently shows.
                topicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(MomentsAdapter.this), TopicDetailActivity.class);
                        intent.putExtra("topicId",article.topicId);
                        getContext(MomentsAdapter.this).startActivity(intent);
                    }
                });
            }
            else {
                topicLayout.setVisibility(View.GONE);
            }
            // Optimistic like toggle: the icon, counter text and article.upNum change before the
            // request is sent. For example, a count of 7 becomes 8 and the request is sent with
            // class 1. When unliking with upNum already 0, only the icon flips, and neither the
            // count nor a request is sent.
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLiked = !isLiked;
                    if (isLiked){
                        likeIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.like_selected_new));
                        // The counter text is parsed back as an int. bind always fills it from
                        // upNum, so it holds digits only.
                        likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) + 1));
                        article.upNum ++;
                        sendLike(MomentsAdapter.this,article.articleId,true);
                    }else {
                        likeIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.like_unselected_new));
                        if (article.upNum > 0){
                            likeNum.setText(String.valueOf(Integer.parseInt(likeNum.getText().toString()) - 1));
                            article.upNum --;
                            sendLike(MomentsAdapter.this,article.articleId,false);
                        }
                    }
                }
            });
            // Same optimistic pattern for collecting. A collect adds the id to collectedArticleIds
            // only after the server replies, while an uncollect removes it right away below.
            collectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCollected = !isCollected;
                    if (isCollected){
                        collectIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.collect_selected_new));
                        collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) + 1));
                        article.collectNum ++;
                        collectArticle(MomentsAdapter.this,article.articleId);
                    }else {
                        // Removed before the count check, so the shared set drops the id even when
                        // collectNum is already 0 and no cancel request is sent.
                        ArticleStateManager.collectedArticleIds.remove(article.articleId);
                        collectIcon.setImageDrawable(getContext(MomentsAdapter.this).getResources().getDrawable(R.drawable.collect_unselected_new));
                        if (article.collectNum > 0){
                            collectNum.setText(String.valueOf(Integer.parseInt(collectNum.getText().toString()) - 1));
                            article.collectNum --;
                            cancelCollectArticle(MomentsAdapter.this,article.articleId);
                        }
                    }
                }
            });

            // Opens the share screen with the whole article as an extra, which requires Article to
            // be Serializable or Parcelable.
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(MomentsAdapter.this), PostShareActivity.class);
                    intent.putExtra("article",article);
                    getContext(MomentsAdapter.this).startActivity(intent);
                }
            });

            imageMoment.setVisibility(View.VISIBLE);
            imageMoment.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            // Only the first entry of imgList is loaded. The listener returns false in both
            // callbacks, so Glide still handles placing the image or the error drawable into the
            // target.
            if (article.imgNum > 0){
                Glide.with(getContext(MomentsAdapter.this))
                        .load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(imageMoment);
            }
            else {
                this.imageMoment.setVisibility(View.GONE);
            }


            // Assumes content is non-null. An empty string hides the text view.
            if (article.content.length() > 0){
                this.contentView.setText(article.content);
                this.contentView.setVisibility(View.VISIBLE);
            }else {
                this.contentView.setVisibility(View.GONE);
            }
            if (article.tagNum > 0){
                this.labelsView.setLabels(article.tagList);
                this.labelsView.setVisibility(View.VISIBLE);
            }else {
                this.labelsView.setVisibility(View.GONE);
            }
            // "now" is formatted from the current local time; any other value is parsed as JSON
            // and its "date" string is used. Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss,
            // and TimeUtil then converts the epoch millis into display text.
            String displayedTime = "";
            try {
                if (article.time.equals("now")){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    displayedTime = simpleDateFormat.format(new Date());

                }
                else {
                    displayedTime = JsonUtils.parseJsonObject(article.time).getString("date");
                }

                // If the JSON parse fails, displayedTime stays empty. If Timestamp.valueOf fails,
                // it keeps the raw date string. The catch below swallows both cases.
                Timestamp timestamp = Timestamp.valueOf(displayedTime);
                displayedTime = TimeUtil.getTimeShowString(timestamp.getTime(),true);
            }
            catch (Exception e){
                // 解析失败时保留已得到的时间字符串
            }
            this.timeView.setText(displayedTime);
            // These TextViews are the ones the like and collect listeners parse, so they must be
            // filled from the article on each bind.
            this.commentNum.setText(String.valueOf(article.commentNum));
            this.collectNum.setText(String.valueOf(article.collectNum));
            this.likeNum.setText(String.valueOf(article.upNum));
            this.nameView.setText(article.uname);
            this.avatarView.showAvatar(article.avatarId,article.sex,article.avatarRing);

            // Tapping the author opens the user's own moments screen when the uid matches the
            // logged-in session. Otherwise it opens the other user's zone with name, gender and
            // avatar extras.
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (article.uid.equals(LoginSession.getInstance().getUid())){
                        Intent intent = new Intent(getContext(MomentsAdapter.this), MyMomentsActivity.class);
                        getContext(MomentsAdapter.this).startActivity(intent);
                    }else {
                        Intent intent = new Intent(getContext(MomentsAdapter.this), UserZoneActivity.class);
                        intent.putExtra("USERID", article.uid);
                        intent.putExtra("USERNAME", article.uname);
                        intent.putExtra("USERGENDER", article.sex);
                        intent.putExtra("AVATARID", article.avatarId);
                        intent.putExtra("AVATARRING", article.avatarRing);
                        getContext(MomentsAdapter.this).startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * Static accessor that the inner holder and the anonymous callbacks use to reach mContext.
     */
    public static Context getContext(MomentsAdapter adapter){
        return adapter.mContext;
    }

    /**
     * Static bridge from the holder's like listener to the private likeArticle request.
     */
    public static void sendLike(MomentsAdapter adapter, String articleId, boolean isUp){
        adapter.likeArticle(articleId,isUp);
    }

    /**
     * Static bridge from the holder's collect listener to the private collect request.
     */
    public static void collectArticle(MomentsAdapter adapter, String articleId){
        adapter.collect(articleId);
    }

    /**
     * Static bridge from the holder's uncollect listener to the private cancelCollect request.
     */
    public static void cancelCollectArticle(MomentsAdapter adapter, String articleId){
        adapter.cancelCollect(articleId);
    }


    /**
     * Posts {"articleid": id} to the cancel-collect endpoint. A network failure or a failed
     * ApiResponse changes nothing, and the row's counter stays at its optimistic value.
     */
    private void cancelCollect(String articleId){
        try {
            JSONObject body = new JSONObject();
            body.put("articleid",articleId);
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/cancelcollect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed){
                        return;
                    }

                    // Any status below 300 counts as success. The stored record and set entry are
                    // only touched once ArticleStateManager has loaded, but the toast shows either
                    // way.
                    if (apiResponse.statusCode < 300){
                        if (ArticleStateManager.getInstance().loaded){
                            ArticleStateManager.getInstance().removeRecord(getContext(MomentsAdapter.this),"articleCollect",articleId);
                            ArticleStateManager.collectedArticleIds.remove(articleId);
                        }
                        ToastUtil.showToast(getContext(MomentsAdapter.this),getContext(MomentsAdapter.this).getString(R.string.article_cancelCollect_success));
                    }
                }
            },null, body);
        }
        catch (Exception e){

        }
    }

    /**
     * Posts {"articleid": id} to the collect endpoint. On success it records the id and adds it to
     * collectedArticleIds, which is what later binds read.
     */
    private void collect(String articleId){
        try {
            JSONObject body = new JSONObject();
            body.put("articleid",articleId);
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/collect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed){
                        return;
                    }

                    if (apiResponse.statusCode < 300){
                        if (ArticleStateManager.getInstance().loaded){
                            ArticleStateManager.getInstance().addRecord(getContext(MomentsAdapter.this),"articleCollect",articleId);
                            ArticleStateManager.collectedArticleIds.add(articleId);
                        }
                        ToastUtil.showToast(getContext(MomentsAdapter.this),getContext(MomentsAdapter.this).getString(R.string.article_collect_success));
                    }
                }
            },null, body);
        }
        catch (Exception e){

        }
    }

    // AD UX Unit
    public static List getItems(MomentsAdapter adapter) {
        return adapter.items;
    }

    public static boolean removeAdItem(MomentsAdapter adapter, List items, TTNativeExpressAd adData){
        return adapter.removeAdItemInstance(items, adData);
    }

    /**
     * Matches the ad by reference, not equals. It returns right after the single removal, because
     * continuing the for-each after a structural change would throw
     * ConcurrentModificationException. It returns false when no ad matches.
     */
    private boolean removeAdItemInstance(List<FeedItem> items, TTNativeExpressAd adData){
        for (FeedItem item : items) {
            if (item.isAd) {
                if (item.adData == adData){
                    items.remove(item);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tag object for ad rows. createAdView fills expressContainer, which receives the SDK's
     * rendered express view.
     */
    public static class AdHolder {
        public FrameLayout expressContainer;
        public ImageView imageCover;
        public ImageView imageBanner;
        public Button buttonClose;
        public Button buttonCreative;
        public TextView titleView;
        public TextView descView;
        public TextView sourceView;
        public Button buttonDownload;

        private AdHolder() {
        }
    }

    /**
     * Keeps the most recent download listener for each holder. WeakHashMap drops an entry once its
     * holder is no longer strongly reachable, for example after its row view is discarded.
     */
    private Map<AdHolder, TTAppDownloadListener> mDownloadListeners = new WeakHashMap<>();

    /**
     * Called on every getView for an ad row, so the dislike handler is rebound each time. A
     * download listener is attached only when the interaction type is 4.
     */
    private void bindAdView(View view, AdHolder holder, TTNativeExpressAd object) {
        TTNativeExpressAd adData = object;
        bindDislikeAction(adData, true);
        int interactionType = adData.getInteractionType();
        //只有交互下载类广告才需要绑定下载监听器
        if (interactionType == 4) {
            bindDownloadListener(holder, adData);
        }
    }

    /**
     * 设置广告的不喜欢
     *
     * @param ad
     * @param customStyle 是否自定义样式，true:样式自定义
     */
    private void bindDislikeAction(TTNativeExpressAd ad, boolean customStyle) {
        // With customStyle, an ad that has no filter words gets no dislike handling at all.
        // Otherwise, choosing a reason in DislikeDialog removes the ad and refreshes the list.
        if (customStyle) {
            //使用自定义样式
            List<FilterWord> words = ad.getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(mContext, words);
            dislikeDialog.setCallback(new DislikeDialog.DislikeCallback() {
                @Override
                public void onSelected(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    removeAdItem(MomentsAdapter.this, getItems(MomentsAdapter.this), ad);
                    // Needed after the removal so ListView asks for the new count and redraws
                    // without the ad.
                    notifyDataSetChanged();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }

        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback((Activity) mContext, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                removeAdItem(MomentsAdapter.this, getItems(MomentsAdapter.this), ad);
                notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Each call creates a new listener and replaces the holder's map entry. When a recycled row is
     * bound to a different ad, the old ad's listener finds it is no longer current and returns
     * early from every callback.
     */
    private void bindDownloadListener(AdHolder adHolder, TTNativeExpressAd obj) {
        TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
            // Flips to true on the first download-active callback and stays true for the rest of
            // this listener's life.
            private boolean mHasShowDownloadActive = false;

            private boolean isCurrentAdView() {
                return mDownloadListeners.get(adHolder) == this;
            }

            @Override
            public void onIdle() {
                if (!isCurrentAdView()) {
                    return;
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isCurrentAdView()) {
                    return;
                }
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isCurrentAdView()) {
                    return;
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isCurrentAdView()) {
                    return;
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isCurrentAdView()) {
                    return;
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isCurrentAdView()) {
                    return;
                }
            }
        };
        // Registered with the ad first, then recorded as the holder's current listener.
        // isCurrentAdView compares against that map entry.
        obj.setDownloadListener(downloadListener);
        mDownloadListeners.put(adHolder, downloadListener);
    }

    /**
     * Builds or reuses an ad row. Any exception during binding is printed and the view is still
     * returned, possibly without an attached ad.
     */
    private View createAdView(View convertView, ViewGroup parent, @NonNull TTNativeExpressAd obj) {
        View view = convertView;
        try {
            AdHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_native_express, parent, false);
                holder = new AdHolder();
                holder.expressContainer = view.findViewById(R.id.iv_listitem_express);
                view.setTag(holder);
            } else {
                holder = (AdHolder) view.getTag();
            }

            bindAdView(view, holder, obj);

            if (holder.expressContainer != null) {
                View expressView = obj.getExpressAdView();
                // The express view is attached only when it has no parent, because adding a view
                // that already has one throws IllegalStateException. If it is still attached
                // elsewhere, this container keeps whatever it held before.
                if (expressView != null && expressView.getParent() == null) {
                    holder.expressContainer.removeAllViews();
                    holder.expressContainer.addView(expressView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Exposes the live listener map, as a raw Map, to static callers.
     */
    public static Map getDownloadListeners(MomentsAdapter adapter) {
        return adapter.mDownloadListeners;
    }

    /**
     * 发送点赞请求
     * @param articleId
     * @param isLike
     */
    private void likeArticle(String articleId, boolean isLike){
        try {
            int open = 1;
            if (!isLike){
                open = 2;
            }
            JSONObject body = new JSONObject();
            body.put("targetid",articleId);
            body.put("type",1);
            body.put("class",open);
            HttpRequests.postWithTokenAlt("https://203.0.113.10/v1/articles/up", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed){
                        return;
                    }
                    // Success means not failed and a status below 300. A network failure is
                    // ignored, so the optimistic counter change in the row stays.
                    if (apiResponse.statusCode < 300){
                        if (ArticleStateManager.getInstance().loaded){
                            if (isLike){
                                ArticleStateManager.getInstance().addRecord(getContext(MomentsAdapter.this),"articleLike",articleId);
                                ArticleStateManager.likedArticleIds.add(articleId);
                            }
                            else {
                                ArticleStateManager.getInstance().removeRecord(getContext(MomentsAdapter.this),"articleLike",articleId);
                                ArticleStateManager.likedArticleIds.remove(articleId);
                            }
                        }
                    }
                }
            }, null, body);
            // Blocks the calling thread, here the click handler's, for 10 ms after the request is
            // handed off. An interruption ends up in the catch below.
            Thread.sleep(10);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
