/*
 * Shows a feed of multimedia posts (articles, music and video) in a RecyclerView, using one item
 * layout whose sections are switched on per media type. getItemViewType returns each item's media
 * type, so onCreateViewHolder receives that type and captures it for the row click.
 * onBindViewHolder fills the counts, avatar, text, time and the type-specific section. Like,
 * collect, top and delete actions go through MultiMediaService Retrofit calls and, on a 200
 * status, update the model, the holder's views and, for article likes and collects, the shared
 * ArticleStateManager sets. The articles list is shared with the caller and changed in place by
 * the top and delete actions, each followed by notifyDataSetChanged.
 */
package com.caltato.cozyou.multimedia.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.donkingliang.labels.LabelsView;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.PostShareActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.VideoDetailActivity;
import com.caltato.cozyou.common.ui.AlignTextView.AlignTextView;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.multimedia.MusicDetailActivity;
import com.caltato.cozyou.multimedia.model.MultiMediaArticle;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;

import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.ToastUtil;
import app.core.base.media.api.MultiMediaService;
import app.core.base.media.convert.MediaConverter;
import app.net.LoginSession;
import app.text.TextUtil;

import java.sql.Timestamp;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiMediaArticlesAdapter extends RecyclerView.Adapter<MultiMediaArticlesAdapter.ViewHolder> {
    private static final String TAG = "MultiMediaArticlesAdapter";

    /**
     * Values returned by getMedia_type. They also serve as RecyclerView view types and decide
     * which branch binds, likes, collects and opens an item.
     */
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_VIDEO = 3;

    /**
     * Used to start screens, load drawables, show toasts and build dialogs. Every callback in this
     * adapter runs against it.
     */
    private Activity activity;
    /**
     * Kept by reference, not copied, so the caller and this adapter see the same removals and
     * moves.
     */
    private ArrayList<MultiMediaArticle> articles;
    /**
     * One Retrofit service per adapter, built in the constructor from the shared ApiClient.
     */
    private MultiMediaService apiService;
    /**
     * Holds the most recently inflated item view. onBindViewHolder passes it to Glide.with instead
     * of the holder's own view.
     */
    private View currentItemView;
    /**
     * Stays null until setMediaController is called. Until then, toggleMusicPlay only flips the
     * play icon.
     */
    private MediaControllerCompat mediaController;
    /**
     * When false, the more icon is set INVISIBLE rather than GONE, so it still takes its space in
     * the row.
     */
    private boolean showMoreButton = false;

    /**
     * One holder class serves all three media types. ButterKnife.bind in the constructor fills
     * every annotated field, so the shared layout must contain every one of these ids, even for
     * sections a given type hides.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.id_img)
        public CozAvatarWithRing avatar;
        @BindView(R.id.id_name)
        public TextView nameView;
        @BindView(R.id.moment_time)
        public TextView timeView;
        @BindView(R.id.vip_icon)
        public ImageView vipView;
        @BindView(R.id.moment_image)
        public ImageView momentImage;
        @BindView(R.id.moment_music)
        public RelativeLayout momentMusic;
        @BindView(R.id.music_title)
        public TextView momentTitle;
        @BindView(R.id.music_artist)
        public TextView momentArtist;
        @BindView(R.id.moment_music_play)
        public ImageView momentPlay;
        @BindView(R.id.moment_music_image)
        public ImageView momentMusicImage;
        @BindView(R.id.moment_web)
        public WebView momentVideo;
        @BindView(R.id.moment_content)
        public AlignTextView momentContent;
        @BindView(R.id.moment_labels)
        public LabelsView momentTags;
        @BindView(R.id.comment_num)
        public TextView commentNum;
        @BindView(R.id.like_image)
        public ImageView likeView;
        @BindView(R.id.like_num)
        public TextView upNum;
        @BindView(R.id.collect_image)
        public ImageView collectView;
        @BindView(R.id.collect_num)
        public TextView collectNum;
        @BindView(R.id.share_image)
        public ImageView shareView;
        @BindView(R.id.top_icon)
        public TextView topView;
        @BindView(R.id.more_icon)
        public ImageView moreView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            initViews();
        }

        private void initViews() {
        }
    }

    /**
     * showMoreButton is fixed for the life of the adapter and decides whether rows expose the
     * top/delete menu.
     */
    public MultiMediaArticlesAdapter(ArrayList<MultiMediaArticle> articles, Activity activity, boolean showMoreButton) {
        this.articles = articles;
        this.activity = activity;
        this.showMoreButton = showMoreButton;
        this.apiService = ApiClient.getClient().create(MultiMediaService.class);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same layout. Article, music and video rows differ only
        // through the visibility changes made in onBindViewHolder.
        currentItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_multi_media_layout, parent, false);
        // The click listener set below captures viewType, which is fixed at creation. It reads the
        // position through the holder at click time, so recycled or moved rows open the item they
        // currently show.
        ViewHolder holder = new ViewHolder(currentItemView);

        // 设置点击事件
        currentItemView.setOnClickListener(v -> openDetail(holder, viewType, v));

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binding assumes the content and time are non-null, and for articles that the tag list is
        // non-null, since these are dereferenced without checks. Only imglist is null-checked.
        MultiMediaArticle article = articles.get(position);

        // 基础信息
        holder.vipView.setVisibility(article.getIs_vip() == 1 ? View.VISIBLE : View.GONE);
        // Counts are joined onto an empty string because setText with a bare int would treat the
        // number as a string resource id.
        holder.commentNum.setText("" + article.getCommentnum());
        holder.collectNum.setText("" + article.getCollectnum());
        holder.upNum.setText("" + article.getUpnum());
        holder.nameView.setText(article.getUname());
        holder.avatar.showAvatar(article.getAvatarId(), article.getGender(), article.getAvatar_ring());

        // 头像点击事件
        holder.avatar.setOnClickListener(v -> openUserZone(article, v));

        // 置顶图标
        holder.topView.setVisibility(article.getIsTop() == 1 ? View.VISIBLE : View.GONE);

        // 更多按钮
        if (showMoreButton) {
            holder.moreView.setVisibility(View.VISIBLE);
            // The lambda captures the position as of this bind. showMoreMenu passes it on to the
            // top and delete actions.
            holder.moreView.setOnClickListener(v -> showMoreMenu(article, position, v));
        } else {
            holder.moreView.setVisibility(View.INVISIBLE);
        }

        // 点赞事件
        holder.likeView.setOnClickListener(v -> toggleLike(article, holder, v));

        // 收藏事件
        holder.collectView.setOnClickListener(v -> toggleCollect(article, holder, v));

        // 内容设置
        if (!article.getContent().isEmpty()) {
            holder.momentContent.setVisibility(View.VISIBLE);
            holder.momentContent.setText(article.getContent());
            // The line cap of 7 is applied after the text is set.
            TextUtil.limitLines(holder.momentContent, 7);
        } else {
            holder.momentContent.setVisibility(View.GONE);
        }

        // 标签
        holder.momentTags.setVisibility(View.GONE);

        // 分享图标
        holder.shareView.setVisibility(View.INVISIBLE);

        // 时间设置
        holder.timeView.setText(formatTime(article.getTime().getDate()));

        // 根据类型展示不同内容
        switch (holder.getItemViewType()) {
            // Tags and the share icon were hidden above for every row, so only this branch turns
            // them back on. That reset stops a reused holder from keeping tags from its previous
            // article.
            case TYPE_ARTICLE:
                holder.momentMusic.setVisibility(View.GONE);
                holder.momentVideo.setVisibility(View.GONE);

                // Only the first image of imglist is shown. A null or empty list hides the image
                // view.
                if (article.getImglist() != null && article.getImglist().size() > 0) {
                    holder.momentImage.setVisibility(View.VISIBLE);
                    Glide.with(currentItemView).load(article.getImglist().get(0))
                            .apply(AppUtils.defaultOptions).into(holder.momentImage);
                } else {
                    holder.momentImage.setVisibility(View.GONE);
                }

                // 显示标签
                if (article.getTaglist().size() > 0) {
                    holder.momentTags.setVisibility(View.VISIBLE);
                    holder.momentTags.setLabels(article.getTaglist());
                }

                // 显示分享图标
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareView.setOnClickListener(v -> shareArticle(article, v));

                // Article rows take their liked and collected flags from ArticleStateManager's id
                // sets, overwriting the model's flags. This must happen before the icons are
                // chosen after the switch. Music and video rows keep whatever flags the model
                // already has.
                article.setLiked(ArticleStateManager.likedArticleIds.contains("" + article.getArticleid()));
                article.setCollected(ArticleStateManager.collectedArticleIds.contains("" + article.getArticleid()));
                break;

            case TYPE_MUSIC:
                holder.momentVideo.setVisibility(View.GONE);
                holder.momentImage.setVisibility(View.GONE);
                holder.momentMusic.setVisibility(View.VISIBLE);

                holder.momentArtist.setText(article.getArtist());
                holder.momentTitle.setText(article.getTitle());

                if (article.getImglist() != null && article.getImglist().size() > 0) {
                    Glide.with(currentItemView).load(article.getImglist().get(0))
                            .apply(AppUtils.defaultOptions).into(holder.momentMusicImage);
                }

                // Every bind resets the play button to the unselected play icon, whatever the
                // media controller is currently doing.
                holder.momentPlay.setSelected(false);
                holder.momentPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_play));

                // 音乐播放控制
                holder.momentPlay.setOnClickListener(v -> toggleMusicPlay(holder, article, v));
                break;

            case TYPE_VIDEO:
                holder.momentMusic.setVisibility(View.GONE);
                holder.momentImage.setVisibility(View.GONE);
                holder.momentVideo.setVisibility(View.VISIBLE);

                // 配置WebView
                WebSettings webSettings = holder.momentVideo.getSettings();
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBlockNetworkImage(false);

                // Loading the URL in the same view and returning true keeps link navigation inside
                // this WebView instead of handing it to another app.
                holder.momentVideo.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                // 禁用长按
                holder.momentVideo.setOnLongClickListener(v -> true);

                // The video row loads the URL stored in mp3_url as the WebView page.
                holder.momentVideo.loadUrl(article.getMp3_url());
                // The WebView neither takes focus nor acts on clicks itself. The touch listener
                // below decides what a tap does.
                holder.momentVideo.setClickable(false);
                holder.momentVideo.setLongClickable(false);
                holder.momentVideo.setFocusable(false);
                holder.momentVideo.setFocusableInTouchMode(false);

                // onVideoTouch decides which touch events are consumed. A completed tap opens the
                // video detail screen.
                holder.momentVideo.setOnTouchListener((v, event) -> onVideoTouch(article, v, event));
                break;
        }

        // 设置点赞和收藏状态
        holder.likeView.setImageDrawable(article.isLiked() ?
                activity.getResources().getDrawable(R.drawable.like_selected_new) :
                activity.getResources().getDrawable(R.drawable.like_unselected_new));

        // Both icons come from the model flags, which for article rows were just refreshed from
        // ArticleStateManager.
        holder.collectView.setImageDrawable(article.isCollected() ?
                activity.getResources().getDrawable(R.drawable.collect_selected_new) :
                activity.getResources().getDrawable(R.drawable.collect_unselected_new));
    }

    @Override
    public int getItemViewType(int position) {
        // The media type becomes the view type. RecyclerView therefore recycles a holder only
        // between rows of the same media type, and onCreateViewHolder receives TYPE_ARTICLE,
        // TYPE_MUSIC or TYPE_VIDEO.
        return articles.get(position).getMedia_type();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    // 设置媒体控制器
    public void setMediaController(MediaControllerCompat mediaController) {
        // May be set after construction, because the music play button checks for it again on each
        // tap.
        this.mediaController = mediaController;
    }

    // 时间格式化
    private String formatTime(String timeStr) {
        // Timestamp.valueOf accepts only the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
        // IllegalArgumentException on anything else. The resulting epoch milliseconds are turned
        // into display text by TimeUtil.getTimeShowString.
        Timestamp publishTime = Timestamp.valueOf(timeStr);
        return TimeUtil.getTimeShowString(publishTime.getTime(), true);
    }

    // 打开用户空间
    private void openUserZone(MultiMediaArticle article, View view) {
        // A match with the logged-in uid opens the user's own moments screen with no extras.
        // Anyone else gets UserZoneActivity with their id, name, gender, avatar id and avatar
        // ring.
        if (article.getUid().equals(LoginSession.getInstance().getUid())) {
            Intent intent = new Intent(activity, MyMomentsActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, UserZoneActivity.class);
            intent.putExtra("USERID", article.getUid());
            intent.putExtra("USERNAME", article.getUname());
            intent.putExtra("USERGENDER", article.getGender());
            intent.putExtra("AVATARID", article.getAvatarId());
            intent.putExtra("AVATARRING", article.getAvatar_ring());
            activity.startActivity(intent);
        }
    }

    // 显示更多菜单
    private void showMoreMenu(MultiMediaArticle article, int position, View view) {
        // The article id is passed as a string. isTop is reduced to a boolean that is true only
        // when getIsTop returns 1.
        showDealMenu("" + article.getArticleid(), article.getMedia_type(), article.getIsTop() == 1, position);
    }

    // 点赞操作
    private void toggleLike(MultiMediaArticle article, ViewHolder holder, View view) {
        // Each media type calls its own like endpoint with the id, "1", and a third argument of
        // "2" when the item is currently liked or "1" otherwise. Example: with upnum 5 and not
        // liked, the call sends "1". On a 200 status the flag flips to true, upnum becomes 6 and
        // the selected icon is shown.
        if (article.getMedia_type() == TYPE_ARTICLE) {
            apiService.likeArticle(
                    String.valueOf(article.getArticleid()),
                    "1",
                    article.isLiked() ? "2" : "1"
            ).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // A missing body is handled like a network failure and shows the same retry
                    // toast. onFailure then receives a null Throwable.
                    if (response.body() == null) { onFailure(call, null); return; }
                    if (response.body().getStatusCode() == 200) {
                        // The flag, icon and count change only after a 200 status. Any other
                        // status leaves them as they were and shows the server's message.
                        article.setLiked(!article.isLiked());

                        if (!article.isLiked()) {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_unselected_new));
                            article.setUpnum(article.getUpnum() - 1);
                            holder.upNum.setText("" + article.getUpnum());
                        } else {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_selected_new));
                            article.setUpnum(article.getUpnum() + 1);
                            holder.upNum.setText("" + article.getUpnum());
                        }

                        // Only article likes are mirrored into ArticleStateManager, and only once
                        // it reports loaded. Its records and likedArticleIds are what
                        // onBindViewHolder reads back for article rows.
                        if (ArticleStateManager.getInstance().loaded) {
                            if (article.isLiked()) {
                                ArticleStateManager.getInstance().addRecord(activity, "articleLike", "" + article.getArticleid());
                                ArticleStateManager.likedArticleIds.add("" + article.getArticleid());
                            } else {
                                ArticleStateManager.getInstance().removeRecord(activity, "articleLike", "" + article.getArticleid());
                                ArticleStateManager.likedArticleIds.remove("" + article.getArticleid());
                            }
                        }
                    } else {
                        ToastUtil.show(activity, response.body().getMsg());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                    ToastUtil.show(activity, "请求失败，请稍后重试！");
                }
            });
        }

        // Video likes update only the model and this holder. Nothing is recorded in
        // ArticleStateManager, so a later bind relies on the model's own flag.
        if (article.getMedia_type() == TYPE_VIDEO) {
            apiService.likeVideo(
                    String.valueOf(article.getArticleid()),
                    "1",
                    article.isLiked() ? "2" : "1"
            ).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.body() == null) { onFailure(call, null); return; }
                    if (response.body().getStatusCode() == 200) {
                        article.setLiked(!article.isLiked());

                        if (!article.isLiked()) {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_unselected_new));
                            article.setUpnum(article.getUpnum() - 1);
                            holder.upNum.setText("" + article.getUpnum());
                        } else {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_selected_new));
                            article.setUpnum(article.getUpnum() + 1);
                            holder.upNum.setText("" + article.getUpnum());
                        }
                    } else {
                        ToastUtil.show(activity, response.body().getMsg());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                    ToastUtil.show(activity, "请求失败，请稍后重试！");
                }
            });
        }

        // Music likes follow the video pattern: model and holder only.
        if (article.getMedia_type() == TYPE_MUSIC) {
            apiService.likeMusic(
                    String.valueOf(article.getArticleid()),
                    "1",
                    article.isLiked() ? "2" : "1"
            ).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.body() == null) { onFailure(call, null); return; }
                    if (response.body().getStatusCode() == 200) {
                        article.setLiked(!article.isLiked());

                        if (!article.isLiked()) {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_unselected_new));
                            article.setUpnum(article.getUpnum() - 1);
                            holder.upNum.setText("" + article.getUpnum());
                        } else {
                            holder.likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.like_selected_new));
                            article.setUpnum(article.getUpnum() + 1);
                            holder.upNum.setText("" + article.getUpnum());
                        }
                    } else {
                        ToastUtil.show(activity, response.body().getMsg());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                    ToastUtil.show(activity, "请求失败，请稍后重试！");
                }
            });
        }
    }

    // 收藏操作
    private void toggleCollect(MultiMediaArticle article, ViewHolder holder, View view) {
        // The current flag decides between the cancel and collect calls. Status 200 changes the
        // flag and moves the count by one. Status 302 only corrects the flag and icon and leaves
        // the count unchanged.
        if (article.getMedia_type() == TYPE_ARTICLE) {
            if (article.isCollected()) {
                apiService.cancelCollectArticle("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "已取消收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);
                            article.setCollectnum(article.getCollectnum() - 1);
                            holder.collectNum.setText("" + article.getCollectnum());

                            // As with likes, article collects are mirrored into
                            // ArticleStateManager only when it reports loaded.
                            if (ArticleStateManager.getInstance().loaded) {
                                ArticleStateManager.getInstance().removeRecord(activity, "articleCollect", "" + article.getArticleid());
                                ArticleStateManager.collectedArticleIds.remove("" + article.getArticleid());
                            }
                        } else if (response.body().getStatusCode() == 302) {
                            // The 302 reply carries the "not collected" toast, so the flag is set
                            // false without decrementing collectnum and the local id set is
                            // brought in line.
                            ToastUtil.show(activity, "您未收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);

                            if (ArticleStateManager.getInstance().loaded) {
                                ArticleStateManager.getInstance().removeRecord(activity, "articleCollect", "" + article.getArticleid());
                                ArticleStateManager.collectedArticleIds.remove("" + article.getArticleid());
                            }
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            } else {
                apiService.collectArticle("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "收藏成功！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);
                            article.setCollectnum(article.getCollectnum() + 1);
                            holder.collectNum.setText("" + article.getCollectnum());

                            if (ArticleStateManager.getInstance().loaded) {
                                ArticleStateManager.getInstance().addRecord(activity, "articleCollect", "" + article.getArticleid());
                                ArticleStateManager.collectedArticleIds.add("" + article.getArticleid());
                            }
                        } else if (response.body().getStatusCode() == 302) {
                            // Example: collectnum is 4 and the model thinks the item is not
                            // collected. A 302 reply sets the flag true and the selected icon but
                            // keeps 4, whereas a 200 reply would make it 5.
                            ToastUtil.show(activity, "您已收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);

                            if (ArticleStateManager.getInstance().loaded) {
                                ArticleStateManager.getInstance().addRecord(activity, "articleCollect", "" + article.getArticleid());
                                ArticleStateManager.collectedArticleIds.add("" + article.getArticleid());
                            }
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            }
        }

        // Video and music collects use the same 200/302 handling as articles but without any
        // ArticleStateManager updates.
        if (article.getMedia_type() == TYPE_VIDEO) {
            if (article.isCollected()) {
                apiService.cancelCollectVideo("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "已取消收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);
                            article.setCollectnum(article.getCollectnum() - 1);
                            holder.collectNum.setText("" + article.getCollectnum());
                        } else if (response.body().getStatusCode() == 302) {
                            ToastUtil.show(activity, "您未收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            } else {
                apiService.collectVideo("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "收藏成功！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);
                            article.setCollectnum(article.getCollectnum() + 1);
                            holder.collectNum.setText("" + article.getCollectnum());
                        } else if (response.body().getStatusCode() == 302) {
                            ToastUtil.show(activity, "您已收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            }
        }

        if (article.getMedia_type() == TYPE_MUSIC) {
            if (article.isCollected()) {
                apiService.cancelCollectMusic("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "已取消收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);
                            article.setCollectnum(article.getCollectnum() - 1);
                            holder.collectNum.setText("" + article.getCollectnum());
                        } else if (response.body().getStatusCode() == 302) {
                            ToastUtil.show(activity, "您未收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_unselected_new));
                            article.setCollected(false);
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            } else {
                apiService.collectMusic("" + article.getArticleid()).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.body() == null) { onFailure(call, null); return; }
                        if (response.body().getStatusCode() == 200) {
                            ToastUtil.show(activity, "收藏成功！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);
                            article.setCollectnum(article.getCollectnum() + 1);
                            holder.collectNum.setText("" + article.getCollectnum());
                        } else if (response.body().getStatusCode() == 302) {
                            ToastUtil.show(activity, "您已收藏！");
                            holder.collectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.collect_selected_new));
                            article.setCollected(true);
                        } else {
                            ToastUtil.show(activity, response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        ToastUtil.show(activity, "请求失败，请稍后重试！");
                    }
                });
            }
        }
    }

    // 打开详情页
    private void openDetail(ViewHolder holder, int type, View v) {
        // The position is read at click time. NO_POSITION, for a row being removed or not yet laid
        // out, ends the click without opening anything.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        MultiMediaArticle article = articles.get(position);

        // Although default is written first, Java still matches the explicit cases first.
        // TYPE_ARTICLE and any unknown type open ArticleDetailActivity.
        switch (type) {
            default:
                Intent intent = new Intent(activity, ArticleDetailActivity.class);
                intent.putExtra("article", MediaConverter.INSTANCE.toArticle(article));
                intent.putExtra("position", position);
                // Each type uses its own request code (1 for article, 2 for music, 3 for video) so
                // returned results can be told apart. Only the article and music intents carry the
                // position.
                activity.startActivityForResult(intent, 1);
                break;
            case TYPE_MUSIC:
                Intent musicIntent = new Intent(activity, MusicDetailActivity.class);
                // Music detail receives only the id and position rather than a converted object.
                musicIntent.putExtra("articleId", article.getArticleid());
                musicIntent.putExtra("position", position);
                activity.startActivityForResult(musicIntent, 2);
                break;
            case TYPE_VIDEO:
                Intent videoIntent = new Intent(activity, VideoDetailActivity.class);
                videoIntent.putExtra("video", MediaConverter.INSTANCE.toVideo(article));
                activity.startActivityForResult(videoIntent, 3);
                break;
        }
    }

    // 音乐播放控制
    private void toggleMusicPlay(ViewHolder holder, MultiMediaArticle article, View view) {
        // The selected state is the play/pause toggle. The first tap selects the button and asks
        // for playback of this item; the next tap pauses. Only this holder's icon changes, and
        // other rows keep theirs.
        holder.momentPlay.setSelected(!holder.momentPlay.isSelected());

        if (holder.momentPlay.isSelected()) {
            holder.momentPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_pause));
            if (mediaController != null) {
                // The article id, as a string, is the media id. The extras bundle is null.
                mediaController.getTransportControls().playFromMediaId(
                        "" + article.getArticleid(), null);
            }
        } else {
            holder.momentPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_play));
            if (mediaController != null) {
                mediaController.getTransportControls().pause();
            }
        }
    }

    // 视频触摸事件
    private boolean onVideoTouch(MultiMediaArticle article, View v, MotionEvent event) {
        // ACTION_UP opens video detail with request code 3, the same as the row click.
        // ACTION_CANCEL is consumed. Other actions, including ACTION_DOWN, return false so the
        // WebView still receives them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Intent intent = new Intent(activity, VideoDetailActivity.class);
                intent.putExtra("video", MediaConverter.INSTANCE.toVideo(article));
                activity.startActivityForResult(intent, 3);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    // 分享文章
    private void shareArticle(MultiMediaArticle article, View v) {
        // Sharing uses the same article conversion as the detail screen but starts the activity
        // without expecting a result.
        Intent intent = new Intent(activity, PostShareActivity.class);
        intent.putExtra("article", MediaConverter.INSTANCE.toArticle(article));
        activity.startActivity(intent);
    }

    // 删除对话框
    private void showDeleteDialog(String articleId, int mediaType, int position, Dialog dlg, View v) {
        // Asks for confirmation before deleting. The bottom menu dialog is passed along so
        // deleteArticle can close it once the request finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("删除瞬间");
        builder.setMessage("确定删除小组成员发布的精彩瞬间吗？");
        builder.setPositiveButton("确定", (dlg1, v1) -> {
            deleteArticle(articleId, mediaType, position, dlg, dlg1, v1);
        });
        builder.setNegativeButton("取消", (dlg2, v2) -> dlg2.dismiss());
        builder.show();
    }

    // 删除操作
    private void deleteArticle(String articleId, int mediaType, int position, Dialog dlg, DialogInterface dlg1, int v1) {
        // On a 200 status the item is removed at the position captured when the row was bound,
        // then the whole list refreshes. The menu dialog is cancelled on every outcome, while the
        // alert closes itself when its button is pressed.
        apiService.deleteArticle(articleId, mediaType).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() == null) { onFailure(call, null); return; }
                if (response.body().getStatusCode() == 200) {
                    ToastUtil.show(activity, "删除成功～");
                    articles.remove(position);
                    notifyDataSetChanged();
                } else {
                    ToastUtil.show(activity, response.body().getMsg());
                }
                dlg.cancel();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                ToastUtil.show(activity, "请求失败，请稍后重试！");
                dlg.cancel();
            }
        });
    }

    // 置顶操作对话框
    private void showDealMenu(String articleId, int mediaType, boolean isTop, int position) {
        // A bottom-sheet style dialog. setContentView must run before reading layout params,
        // because a view inflated with a null parent has no params until it is attached. The width
        // is then set to the full screen width.
        Dialog dlg = new Dialog(activity, R.style.BottomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.article_deal_menu, null);

        dlg.setContentView(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = activity.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        Window window = dlg.getWindow();
        // Gravity and the animation style pin the sheet to the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();

        // 设置加精/取消加精文本
        TextView text = dlg.findViewById(R.id.set_top_text);
        // The label reads "取消加精" when the item is already top and "加精" otherwise, matching the
        // request toggleTopStatus will send for the same isTop value.
        if (isTop) {
            text.setText("取消加精");
        } else {
            text.setText("加精");
        }

        LinearLayout set_top_area = dlg.findViewById(R.id.set_top_area);
        LinearLayout delete_area = dlg.findViewById(R.id.delete_area);
        Button cancel_button = dlg.findViewById(R.id.deal_cancel_button);

        // 加精/取消加精点击事件
        set_top_area.setOnClickListener(v -> {
            toggleTopStatus(articleId, mediaType, isTop, position, dlg, v);
        });

        // 删除点击事件
        delete_area.setOnClickListener(v -> {
            // Deleting goes through a confirmation dialog rather than straight to the request.
            showDeleteDialog(articleId, mediaType, position, dlg, v);
        });

        // 取消点击事件
        cancel_button.setOnClickListener(v -> dlg.cancel());
    }

    // 设置加精状态
    private void toggleTopStatus(String articleId, int mediaType, boolean isTop, int position, Dialog dlg, View v) {
        // Sends 2 when the item is currently top and 1 otherwise, together with the id and media
        // type.
        apiService.setTop(
                articleId,
                mediaType,
                isTop ? 2 : 1
        ).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() == null) { onFailure(call, null); return; }
                if (response.body().getStatusCode() == 200) {
                    // On success the item moves within the shared list. Removing top status sets
                    // isTop to 0 and appends the item at the end; adding it sets isTop to 1 and
                    // inserts it at index 0. Example: in a list of 10, marking position 3 as top
                    // moves it to 0 and shifts items 0–2 to 1–3.
                    if (isTop) {
                        ToastUtil.show(activity, "取消加精成功～");
                        MultiMediaArticle article = articles.get(position);
                        article.setIsTop(0);
                        articles.remove(position);
                        articles.add(articles.size(), article);
                        notifyDataSetChanged();
                    } else {
                        ToastUtil.show(activity, "加精成功～");
                        MultiMediaArticle article = articles.get(position);
                        article.setIsTop(1);
                        articles.remove(position);
                        articles.add(0, article);
                        notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.show(activity, response.body().getMsg());
                }
                // The menu dialog closes after any server reply, and onFailure closes it too.
                dlg.cancel();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                ToastUtil.show(activity, "请求失败，请稍后重试！");
                dlg.cancel();
            }
        });
    }
}
