/*
 * Shows articles as a stack of swipeable cards. A background AsyncTask posts a list request, waits
 * on a result code that the HTTP callback sets, and then on the UI thread appends the parsed
 * articles to articleCache and shows the card panel. The card adapter reads articleCache directly
 * and binds each card through ArticleCardHolder, which picks an image-and-text, text-only or
 * image-only layout and loads covers with Glide. Swipes and the like/dislike buttons send a
 * LikeTask for the article at currentIndex. Another load starts whenever the top card comes within
 * two of the cache's end.
 */
package app.feed;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.donkingliang.labels.LabelsView;
import com.stone.card.library.CardAdapter;
import com.stone.card.library.CardSlidePanel;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;
import app.task.LikeTask;

import pl.droidsonroids.gif.GifDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/*
 * Fragment for deciding if article is favor.
 */
public class SelectionFragment extends Fragment {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Layout states chosen by bindArticle. applyLayoutParams gives a fixed-height cover only for
     * STATE_IMAGE_TEXT; any other value gets a wrap-content cover with side margins. The retry
     * handlers write the literal values 1 and 3 into mode, which match these constants.
     */
    private static final int STATE_IMAGE_TEXT = 1;
    private static final int STATE_TEXT = 2;
    private static final int STATE_IMAGE = 3;

    public static final String INDEX_KEY = "INDEX";

    public CardSlidePanel cardSlidePanel;
    public ImageView imageView;
    private View progressView;
    private View secondaryView;
    private LinearLayout errorView;

    public GifImageView likeImage;
    public GifDrawable likeDrawable;
    public GifImageView dislikeImage;
    public GifDrawable dislikeDrawable;

    private CardSlidePanel.CardSwitchListener cardSwitchListener;

    private volatile RelativeLayout rootLayout;

    /**
     * Shared by every card holder: a retry handler sets both fields just before calling loadCover,
     * which reads them, so the most recent retry decides what is reloaded.
     */
    public String imageUrl;
    public int mode;
    /**
     * Either the shared feed singleton or a fresh feed, chosen in onCreateView or onResume. The
     * adapter, the click handler, the vanish handler, appendArticles and onActivityResult all
     * index into this same list.
     */
    private ArticleFeed articleCache;
    private View rootView;

    /**
     * Non-null while a request is in flight, so loadArticles starts at most one task at a time;
     * onPostExecute and onCancelled clear it.
     */
    private ArticleLoadTask loadTask;
    /**
     * The "length" of the last response. resetAndLoad sets it to 0 first, so a failed or
     * unparsable response leaves it at 0 and onPostExecute shows the error view.
     */
    private int totalCount = 0;

    /**
     * Index of the card on top, updated by onShow. It picks the article for the detail screen and
     * like requests, and drives preloading once it comes within two of the cache size.
     */
    private int currentIndex = 0;
    private String TAG = "SelectionFragment";
    /**
     * Makes sure setupCardPanel installs the adapter and listener only once. That happens from
     * initViews when the cache already has enough articles, or after the first successful load.
     */
    private boolean firstRun = true;

    /**
     * Kept on each card view as its tag by bindView, so the subview lookups run once per view and
     * the holder is reused when the view shows another article.
     */
    public class ArticleCardHolder {
        private Activity activity;

        public ImageView coverImage;
        public TextView contentText;
        public LabelsView labelsView;
        public TextView reloadHint;

        public ArticleCardHolder (Activity activity, View v) {
            this.activity = activity;

            coverImage = v.findViewById(R.id.main_image);
            contentText = v.findViewById(R.id.main_content);
            labelsView = v.findViewById(R.id.main_labels);
            reloadHint = v.findViewById(R.id.hint_reload);
        }

        /**
         * Sizes the cover once an image is ready. For STATE_IMAGE_TEXT it uses the screen width
         * and the screen height divided by 2.9; for example, a 2320 px screen gives an 800 px
         * cover. Any other state gets the screen width, wrap-content height and 33dp side margins.
         * An exception is printed and the previous params stay.
         */
        private void applyLayoutParams(int state) {
            try {
                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                Paint paint = new Paint();
                paint.setTextSize(20);
                Rect bounds = new Rect();
                paint.getTextBounds("豆", 0, 1, bounds);
                bounds.height();
                DisplayUtils.spToPx(activity, 13);

                RelativeLayout.LayoutParams para;
                if (state == STATE_IMAGE_TEXT) {
                    int width = DisplayUtils.screenWidth(activity);
                    int height = DisplayUtils.screenHeight(activity);
                    height = (int)((double)height / 2.9);

                    para = new RelativeLayout.LayoutParams(width, height);
                } else {
                    int width = DisplayUtils.screenWidth(activity);
                    para = new RelativeLayout.LayoutParams(
                            width,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    int b = DisplayUtils.dp2px(activity, 33);
                    para.setMargins(b, 0, b, 0);
                }

                coverImage.setLayoutParams(para);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showHint() {
            reloadHint.setVisibility(View.VISIBLE);
        }

        /**
         * Retry path for a failed cover. It reloads imageUrl into coverImage. A failure shows the
         * hint again and rewires it to call this method once more; a success applies the layout
         * for the shared mode and hides the hint.
         */
        private void loadCover() {
            reloadHint.setVisibility(View.GONE);

            String timestamp = String.valueOf(System.currentTimeMillis());

            Glide.with(SelectionFragment.this)
                    .load(imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            showHint();
                            reloadHint.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadCover();
                                }
                            });
                            // Returning false lets Glide continue its normal failure handling on
                            // the target instead of treating the event as consumed.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            applyLayoutParams(mode);
                            reloadHint.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .apply(AppUtils.defaultOptions)
                    .into(coverImage);
        }

        /**
         * Chooses the state in two steps. Articles with both images and text get image-and-text.
         * Articles with text, or with no images, get text-only. Articles with images and empty
         * content get image-only. Next, image-and-text drops to image-only when width/height is
         * under 1.1: a 1000x1000 image (ratio 1.0) is shown alone, while a 1600x900 image (ratio
         * 1.78) keeps its text.
         */
        public void bindArticle(ArticleFeed.Article article) {
            ArrayList<String> labels = new ArrayList<>();
            labels = article.tagList;

            labelsView.setMaxLines(2);
            labelsView.setLabels(labels);

            // Measures the labels with no size constraints right after setting them, with at most
            // two lines allowed.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            labelsView.measure(widthSpec, heightSpec);

            int state;
            // Holder views are reused between articles, so a hint left visible by a previous card
            // is cleared before the new state is applied.
            reloadHint.setVisibility(View.GONE);
            if ((article.imgNum > 0) && (article.content.length() > 0)) {
                state = STATE_IMAGE_TEXT;
            }
            else if ((article.content.length() > 0) || (article.imgNum <= 0)) {
                state = STATE_TEXT;
            }
            else {
                state = STATE_IMAGE;
            }

            if (state == STATE_IMAGE_TEXT) {
                // The ratio is computed only when height is above 1, so a missing or zero height
                // never reaches the division and the card keeps image-and-text.
                if ((article.height > 1) && ((article.width * 1.0 / article.height) < 1.1))
                    state = STATE_IMAGE;
            }

            String timestamp = String.valueOf(System.currentTimeMillis());

            switch (state) {
                case STATE_IMAGE_TEXT:
                {
                    coverImage.setVisibility(View.VISIBLE);
                    // Only the first image of the article is shown on the card.
                    Glide.with(SelectionFragment.this)
                            .load(article.imgList.get(0))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    showHint();
                                    reloadHint.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Mode 1 is STATE_IMAGE_TEXT, so a successful retry
                                            // sizes the cover as a fixed-height image above the
                                            // text.
                                            imageUrl = article.imgList.get(0);
                                            mode = 1;
                                            loadCover();
                                        }
                                    });
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    applyLayoutParams(STATE_IMAGE_TEXT);
                                    return false;
                                }
                            })
                            .apply(AppUtils.defaultOptions)
                            .into(coverImage);

                    contentText.setVisibility(View.VISIBLE);
                    contentText.setText(article.content);
                    contentText.setEllipsize(TextUtils.TruncateAt.END);
                    // Text is capped at nine lines with an ellipsis because the cover takes part
                    // of the card.
                    contentText.setMaxLines(9);
                }
                break;
                case STATE_TEXT:
                {
                    contentText.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.GONE);
                    contentText.setText(article.content);
                    // Text-only cards lift the line cap and ellipsis, which a reused holder may
                    // still carry from an image-and-text article.
                    contentText.setMaxLines(Integer.MAX_VALUE);
                    contentText.setEllipsize(null);
                    reloadHint.setVisibility(View.GONE);
                }
                break;
                case STATE_IMAGE:
                {
                    contentText.setVisibility(View.GONE);
                    coverImage.setVisibility(View.VISIBLE);
                    Glide.with(SelectionFragment.this)
                            .load(article.imgList.get(0))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    showHint();
                                    // On failure in image-only mode, the cover gets MATCH_PARENT
                                    // width, wrap-content height and the same 33dp margins before
                                    // the reload hint is offered.
                                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    int b = DisplayUtils.dp2px(activity, 33);
                                    para.setMargins(b, 0, b, 0);
                                    coverImage.setLayoutParams(para);
                                    reloadHint.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Mode 3 is STATE_IMAGE, so a successful retry gives
                                            // the cover the wrap-content layout with margins.
                                            mode = 3;
                                            imageUrl = article.imgList.get(0);
                                            loadCover();
                                        }
                                    });
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    applyLayoutParams(STATE_IMAGE);
                                    return false;
                                }
                            })
                            .apply(AppUtils.defaultOptions)
                            .into(coverImage);

                    coverImage.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Returns at once while a task is running. Showing the progress view also hides the cards and
     * the error view until onPostExecute decides what to show.
     */
    private void loadArticles () {
        if (loadTask != null) {
            return;
        }

        setProgressVisible(true);

        loadTask = new ArticleLoadTask();
        loadTask.execute((Void) null);
    }

    /**
     * On API 13 and above, sets visibility at once and fades alpha over 200 ms, then sets
     * visibility again when the fade ends. Passing false only hides the progress; it never shows
     * the cards.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(final boolean visible) {
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            int shortAnimTime = 200;

            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (visible)
            hideCards();
    }

    /**
     * Keeps the cached articles. Only the count is cleared, and the next page is requested after
     * the cache's last id.
     */
    private void resetAndLoad () {
        totalCount = 0;
        loadArticles();
    }


    /**
     * Reads the string field "length" as an int and walks that many entries of "array". Entries
     * that parseArticle returns as null are skipped, and the last id follows each added article so
     * the next request continues after it. totalCount is set to len even when entries were
     * skipped. Any exception, such as a null response or a length larger than the array, stops the
     * loop and keeps articles already added, but totalCount stays at its previous value.
     */
    public void appendArticles(JSONObject jobj) {
        try {
            int len = Integer.parseInt(jobj.getString("length"));
            JSONArray jsonArray = jobj.getJSONArray("array");

            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                ArticleFeed.Article article = ArticleFeed.parseArticle(obj, true);
                if (article != null) {
                    articleCache.articles.add(article);
                    articleCache.setLastId(article.articleId);
                }
            }

            totalCount = len;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the detail screen's result. When any of the three counters differs, it copies upNum,
     * commentNum and collectNum from the returned article into the cached article at "position".
     * Any exception while reading the result, such as null data, is printed and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                ArticleFeed.Article article = (ArticleFeed.Article) data.getSerializableExtra("article");
                int pos = data.getIntExtra("position", -1);

                ArticleFeed.Article orig = articleCache.articles.get(pos);

                if (pos > -1
                        && ((article.upNum != orig.upNum)
                        || (article.commentNum != orig.commentNum)
                        || (article.collectNum != orig.collectNum))) {
                        articleCache.articles.get(pos).upNum = article.upNum;
                        articleCache.articles.get(pos).commentNum = article.commentNum;
                        articleCache.articles.get(pos).collectNum = article.collectNum;
                    }
                }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the layout only once and reuses rootView afterwards, detaching it from its old
     * parent first because a view can have only one parent. The cache and views are set up here
     * only when the fragment is visible; otherwise onResume or setUserVisibleHint does it later.
     * The singleton feed is reused only when it has more to load and holds more than 10 articles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.selection_fragment, null);

            if (getUserVisibleHint()) {
                if (ArticleFeed.getInstance().hasMore() && (ArticleFeed.getInstance().articles.size() > 10)) {
                    ArticleFeed.getInstance().markEnd();
                    articleCache = ArticleFeed.getInstance();
                } else
                    articleCache = new ArticleFeed();

                initViews();
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    /**
     * Sets up views that onCreateView skipped. Otherwise it preloads when the cache is empty or
     * the top card is within two of the end; for example, with 20 articles, index 18 gives 20 >=
     * 20 and a load starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (articleCache == null || cardSlidePanel == null) {
            articleCache = new ArticleFeed();
            initViews();
        }
        else {
            if ((articleCache.articles.size() == 0)
                    || currentIndex + 2 >= articleCache.articles.size())
                resetAndLoad();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * May run more than once, from onCreateView, onResume and setUserVisibleHint. It finds the
     * views and sets the listeners again each time, while firstRun keeps the adapter from being
     * installed twice.
     */
    private void initViews() {
        cardSlidePanel = rootView.findViewById(R.id.image_slide_panel);
        progressView = rootView.findViewById(R.id.main_progress);
        dislikeImage = rootView.findViewById(R.id.un_like);
        likeImage = rootView.findViewById(R.id.like);

        // Both GIFs are stopped on their first frame; onCardVanish calls reset() to play them. A
        // decode failure is ignored.
        try {
            dislikeDrawable = new GifDrawable(getResources(), R.drawable.unlike2);
            dislikeImage.setImageDrawable(dislikeDrawable);
            dislikeDrawable.stop();

            likeDrawable = new GifDrawable(getResources(), R.drawable.like2);
            likeImage.setImageDrawable(likeDrawable);
            likeDrawable.stop();
        }
        catch (Exception ignored) {

        }

        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCardVanish treats type 1 as like and type 0 as dislike.
                cardSlidePanel.vanishOnBtnClick(1);
            }
        });

        dislikeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardSlidePanel.vanishOnBtnClick(0);
            }
        });

        errorView = rootView.findViewById(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAndLoad();
            }
        });

        cardSlidePanel.setOnClickListener(new CardSlidePanel.OnClickListener() {
            @Override
            public void onClick() {

                // Ignores rapid repeat taps so the detail screen is not opened twice.
                if (AppUtils.isFastClick()) {
                    return;
                }

                ArticleFeed.Article article = articleCache.articles.get(currentIndex);

                Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                intent.putExtra("article", article);
                intent.putExtra("position", currentIndex);
                // Passes the position so onActivityResult can write the updated counters back to
                // the same cached article.
                startActivityForResult(intent, 1);
            }
        });


        // Uses the same preload rule as onResume. The panel is set up directly only when enough
        // articles are already cached and it has not been set up yet.
        if ((articleCache.articles.size() == 0) || (currentIndex + 2 >= articleCache.articles.size())) {
            resetAndLoad();
        } else {
            if (firstRun) {
                setupCardPanel();
                firstRun = false;
            }
        }
    }

    /**
     * The adapter reads articleCache on every call, so articles appended by later loads become
     * visible as getCount grows.
     */
    private void setupCardPanel () {
        cardSwitchListener = new CardSlidePanel.CardSwitchListener() {
            @Override
            public void onShow(int index) {
                currentIndex = index;
            }

            @Override
            public void onCardVanish(int index, int type) {
                // Dislike sends LikeTask code 2 and like sends code 1. The animation plays first;
                // visitors then get the login dialog and return before the request and the guide
                // tip.
                if (type == 0) {
                    dislikeDrawable.setSpeed(4.0F);
                    dislikeDrawable.reset();

                    if (LoginSession.getInstance().isVisitor()) {
                        AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_match));
                        return;
                    }

                    new LikeTask(articleCache.articles.get(currentIndex).articleId, 2).execute((Void) null);
                } else if (type == 1) {
                    likeDrawable.setSpeed(4.0F);
                    likeDrawable.reset();

                    if (LoginSession.getInstance().isVisitor()) {
                        AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_match));
                        return;
                    }

                    new LikeTask(articleCache.articles.get(currentIndex).articleId, 1).execute((Void) null);
                }

                // The guide tip appears only while the stored count is 0, and the count is
                // incremented when it is shown.
                Integer guide = LoginSession.getInstance().getGuideTime();
                if (guide == 0) {
                    LoginSession.getInstance().incrementGuideTime(guide);
                    AppUtils.showAlert(getActivity(), getString(R.string.guide_tip_1), getString(R.string.button_tip_1));
                }
            }
        };
        cardSlidePanel.setCardSwitchListener(cardSwitchListener);

        cardSlidePanel.setAdapter(new CardAdapter() {
                    @Override
                    public int getCount() {
                        return articleCache.articles.size();
                    }

                    @Override
                    public Object getItem(int index) {
                        return articleCache.articles.get(index);
                    }

                    @Override
                    public int getLayoutId() {
                        return R.layout.content_main;
                    }

                    @Override
                    public void bindView(View view, int index) {
                        ArticleCardHolder holder;
                        Object tag = view.getTag();
                        if (tag != null) {
                            holder = (ArticleCardHolder) tag;
                        } else {
                            holder = new ArticleCardHolder(getActivity(), view);
                            view.setTag(holder);
                        }

                        // Starts a load when the last cached article is bound; for example, with
                        // size 20, binding index 19 triggers it. The call does nothing if a load
                        // is already running.
                        if (articleCache.articles.size() <= index + 1)
                            resetAndLoad();

                        holder.bindArticle(articleCache.articles.get(index));
                    }

                    @Override
                    public Rect obtainDraggableArea(View view) {
                        // The whole card area can be dragged.
                        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    }
                }
        );
    }


    /**
     * This method and the two below switch between three view states: error (retry by tapping),
     * everything hidden while loading, and cards with like/dislike buttons.
     */
    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        cardSlidePanel.setVisibility(View.GONE);
        likeImage.setVisibility(View.GONE);
        dislikeImage.setVisibility(View.GONE);
    }

    public void hideCards() {
        errorView.setVisibility(View.GONE);
        cardSlidePanel.setVisibility(View.GONE);
        likeImage.setVisibility(View.GONE);
        dislikeImage.setVisibility(View.GONE);
    }

    public void showCards() {
        errorView.setVisibility(View.GONE);
        cardSlidePanel.setVisibility(View.VISIBLE);
        likeImage.setVisibility(View.VISIBLE);
        dislikeImage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs initViews when the fragment becomes visible to the user while already shown, before
     * passing the hint to the superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && isVisible())
            initViews();

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * resultCode is 0 while pending, 1 on success, 2 on a network or setup failure, and 3 when the
     * server returns an error status, with errorMessage set. It is volatile because the HTTP
     * callback thread writes it while doInBackground polls it.
     */
    public class ArticleLoadTask extends AsyncTask<Void, Void, Boolean> {
        private volatile int resultCode = 0;
        private String errorMessage = null;
        public JSONObject response;

        private void fetchArticles () {
            try {
                Map<String, String> params = new HashMap<>();

                // Requests pages of 20, starting from the cache's last article id so each page
                // follows the one before.
                int size = 20;

                params.put("size", String.valueOf(size));
                String startId = articleCache.getLastId();
                params.put("start_articleid", startId);

                HttpRequests.postWithToken(
                        "https://203.0.113.10/v1/articles/list",
                        new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                resultCode = 2;
                            }

                            @Override
                            public void onResponse(Call call, Response resp) throws IOException {
                                ApiResponse res = new ApiResponse(resp);
                                if (res.failed) {
                                    resultCode = 2;
                                    return;
                                }

                                // Any status below 300 counts as success and keeps the response
                                // data for appendArticles.
                                if (res.statusCode < 300) {
                                    response = res.data;
                                    resultCode = 1;
                                }
                                else {
                                    resultCode = 3;
                                    errorMessage = res.message;
                                }
                            }
                        },
                        params, null);
            }
            catch (Exception e) {
                // Setting a nonzero code here ends the wait loop in doInBackground when the
                // request cannot even be issued.
                resultCode = 2;
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            resultCode = 0;

            fetchArticles();

            // Polls every 10 ms until a callback or exception sets the code. The loop has no
            // timeout of its own, and an interrupted sleep ends it with code 2.
            while (resultCode == 0) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {
                    resultCode = 2;
                }
            }

            /*
             * OK
             */
            if (resultCode == 1) {
                return true;
            }

            return false;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clears the task first so any later trigger can start a new load.
            loadTask = null;
            setProgressVisible(false);

            if (success) {
                appendArticles(response);
            }

            // Shows the error view when the request failed or the response reported zero articles.
            // Code 2 shows a generic message and code 3 shows the server message when there is
            // one; an empty success shows no message.
            if (!success || (totalCount <= 0)) {
                if (resultCode == 2) {
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                } else if (errorMessage != null) {
                    ToastUtil.show(getActivity(), errorMessage);
                }
                showErrorView();

                return;
            }

            showCards();

            // After the first successful load, installs the adapter now that the cache has
            // articles.
            if (firstRun) {
                setupCardPanel();
                firstRun = false;
            }
        }

        @Override
        public void onCancelled () {
            loadTask = null;
            setProgressVisible(false);
        }
    }
}
