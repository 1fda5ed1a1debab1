/*
 * Shows the articles that the current user and a chosen friend both like, fetched page by page
 * from a server list endpoint. onCreate reads the friend's id and name from the intent, sets the
 * header and toolbar, and then initData shows the progress view and runs loadData. loadData posts
 * a request and waits on the volatile loadResult until the HTTP callback stores 1 for success or 2
 * for failure. Successful pages are appended to articleModel, whose article list backs the adapter
 * built on the first success; later pages come from a pull-up gesture. The public static helpers
 * let the anonymous callbacks reach the activity's private state.
 */
package com.caltato.cozyou.match.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.donkingliang.labels.LabelsView;
import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import com.gyf.immersionbar.ImmersionBar;
import app.feed.DisplayUtils;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.article.adapter.ArticleAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonActivity extends AppCompatActivity {
    private static final String TAG = CommonActivity.class.getSimpleName();
    private TextView whoseLikeView;
    private PulmListView listView;
    private TextView loadingView;
    private View progressView;
    private ImageView backButton;
    /**
     * Created together with the activity, so it posts to the thread that constructed it. The
     * delayed pull-up load-more runnable is posted through it.
     */
    private Handler handler = new Handler();
    private String targetAccid;
    private String targetName;

    public ViewPager viewPager;
    public CardSlidePanel cardPanel;
    private LabelsView labelsView;
    public int pageMode;
    public String imageUrl;
    private EditText editText;
    private Button actionButton;
    private TextView errorTextView;
    private ProgressBar progressBar;
    private ImageView imageView;

    private View headView;
    private View footerView;
    private View contentView;
    private TextView emptyText;
    private ImageView emptyImage;
    private ImageView headerImage;
    private TextView errorText;
    private ImageView errorImage;
    private ImageView retryImage;
    private Dialog dialog;
    private ScrollView scrollView;
    /**
     * True until the first successful load. It decides whether the list still needs to be set up,
     * and whether a failure replaces the page with the error or empty view.
     */
    private boolean firstPage = true;
    private TextView titleText;
    private int pageIndex = 0;
    private int pageSize = 0;
    private int offset = 0;
    private int total = 0;
    private String emptyText2 = "";
    private int retryCount = 0;
    private boolean loadingMore = false;
    private boolean refreshing = false;
    private boolean hasMore = false;
    private final int maxCount = 10;
    private ArticleAdapter listAdapter;
    /**
     * Holds the accumulated articles and the id of the last one, which each request sends as its
     * starting cursor.
     */
    private ArticleFeed articleModel = new ArticleFeed();
    private View zeroView;
    private View errorView;
    /**
     * 0 while a request is pending, 1 after success, 2 after failure. It is volatile so that a
     * value written from the HTTP callback is seen by the polling loop in loadData.
     */
    private volatile int loadResult = 0;
    /**
     * The server status code of the last failed response. A 302 on the first page is shown as the
     * empty view rather than as an error.
     */
    private int errorCode = 0;


    private int loadState;

    private int itemCount;
    private int lastIndex;

    private View createLoadMoreView() {
        return LayoutInflater.from(this).inflate(R.layout.custom_load_more_view, listView, false);
    }

    /**
     * Sizes imageView to the full screen width and to the screen height minus 14 times 13sp in
     * pixels, with 32dp side margins. Example: at a scale of 3, padding is 39px, so a 1920px-tall
     * screen gives a height of 1920 - 546 = 1374px. Any exception is printed and the layout is
     * left unchanged.
     */
    private void adjustListLayout() {
        try {
            WindowManager wm = this.getWindowManager();
            Display disp = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);

            Paint paint = new Paint();
            paint.setTextSize(20);
            Rect bounds = new Rect();
            paint.getTextBounds("豆", 0, 1, bounds);
            bounds.height();
            int padding = DisplayUtils.spToPx(this, 13f);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    DisplayUtils.getScreenWidth(this),
                   (metrics.heightPixels - 14 * padding)
            );
            int margin = DisplayUtils.dpToPx(this, 32f);
            p.setMargins(margin, 0, margin, 0);
            imageView.setLayoutParams(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a short centered toast and reveals errorTextView, which the failure path in loadImage
     * then makes tappable to retry.
     */
    private void showImageError() {
        Toast toast = Toast.makeText(this, getString(R.string.error_invalid_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one page of up to 10 articles that start after articleModel's last id, waits for the
     * result, then updates the list and the empty or error views. It runs again for the error-view
     * retry and for each pull-up, continuing from the same cursor.
     */
    private void loadData() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "10");
            params.put("startArticleId", articleModel.getLastId());
            params.put("friendAccid", targetAccid);
            // Reset before sending, so the wait below ends only on this request's outcome and not
            // on an earlier one.
            loadResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10" + "/v1/match/commonList", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    setLoadState(CommonActivity.this, 2);
                    ToastUtil.show(CommonActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse r = new ApiResponse(response);
                    if (r.failed) {
                        setLoadState(CommonActivity.this, 2);
                        ToastUtil.show(CommonActivity.this, getString(R.string.request_exception));
                        return;
                    }
                    // Articles are appended before the state becomes 1, so when the waiting loop
                    // sees success the new rows are already in articleModel.
                    if (r.statusCode < 300) {
                        appendArticles(r.data);
                        setLoadState(CommonActivity.this, 1);
                    }
                    else {
                        setLoadState(CommonActivity.this, 2);
                        setErrorCode(CommonActivity.this, r.statusCode);
                        // A 302 on the first page gets no toast, because the empty view below
                        // shows that case. Any other error, or a 302 on a later page, shows the
                        // server's message.
                        if (r.statusCode != 302 || !isFirstPage(CommonActivity.this)) {
                            ToastUtil.show(CommonActivity.this, r.message);
                        }
                    }
                }
            }, params,null);
            // Waits for the callback to report the result.
            Thread.sleep(10);
            // Sleeps in 10ms steps on the calling thread until one of the callback paths sets
            // loadResult to 1 or 2.
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            setLoadingVisible(false);
            if (loadResult == 1) {
                // The list and its adapter are created once, on the first success. Later pages
                // only grow the shared article list.
                if (firstPage) {
                    setupList();
                }
                firstPage = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);

            } else if (loadResult == 2) {
                // Example: a 302 on the first page shows zeroView and hides errorView. A failure
                // on a later page hides zeroView and leaves errorView as it was, so the rows
                // already loaded stay visible.
                if (firstPage && errorCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    if (firstPage) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLoadingVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads imageUrl into imageView through Glide and shows a spinner meanwhile. Both listener
     * methods return false, so Glide still goes on with its own handling of the result. In
     * pageMode 3, a ready image also triggers adjustListLayout.
     */
    private void loadImage() {
        errorTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        String.valueOf(System.currentTimeMillis());
        Glide.with(this)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        hideProgress(CommonActivity.this);
                        if (pageMode == 3) {
                            adjustImageLayout(CommonActivity.this);
                        }
                        getErrorTextView(CommonActivity.this).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                            Target<Drawable> target, boolean isFirstResource) {
                        notifyImageError(CommonActivity.this);
                        hideProgress(CommonActivity.this);
                        // Tapping the error text reruns loadImage, which hides the text again and
                        // restarts the request.
                        getErrorTextView(CommonActivity.this).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reloadImage(CommonActivity.this);
                            }
                        });
                        return false;
                    }
                })
                .apply(AppUtils.defaultOptions)
                .into(imageView);
    }

    /**
     * Wires the list directly to articleModel.articles, so rows added by appendArticles appear
     * once notifyDataSetChanged runs.
     */
    private void setupList() {
        listView = (PulmListView) findViewById(R.id.collect_listview);
        listAdapter = new ArticleAdapter(this, articleModel.articles);
        listView.setAdapter(listAdapter);
        scrollView = (ScrollView)findViewById(R.id.moments_list_scroll);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // After a 2s delay, loads the next page through loadData, which waits for its
                // response. It then ends the footer's loading state and refreshes the adapter.
                getHandler(CommonActivity.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int itemCount = getArticles(CommonActivity.this).articles.size();
                        reloadData(CommonActivity.this);
                        int newCount = getArticles(CommonActivity.this).articles.size();
                        getArticles(CommonActivity.this).articles.subList(itemCount, newCount);
                        getListView(CommonActivity.this).onFinishLoading(false, null, false);
                        getListAdapter(CommonActivity.this).notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions at or beyond the adapter's count are ignored, so only article rows
                // open the detail screen. The detail screen receives the article as the extra
                // named article.
                if (i >= getListAdapter(CommonActivity.this).getCount()) {
                    return;
                }
                ArticleFeed.Article article = (ArticleFeed.Article) getListAdapter(CommonActivity.this).getItem(i);
                Intent intent = new Intent(CommonActivity.this, ArticleDetailActivity.class);
                intent.putExtra("article", article);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the count from the string field length, then parses that many entries of array. It
     * skips entries for which parseArticle returns null and moves the last id forward to each kept
     * article. Example: length "3" with the second entry unparseable adds two articles, leaves the
     * last id at the third one's, and sets lastIndex to 3. An exception stops the loop but keeps
     * the articles already added.
     */
    public void appendArticles(JSONObject data) {
        try {
            int length = Integer.parseInt(data.getString("length"));
            JSONArray array = data.getJSONArray("array");
            int i;
            for (i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                ArticleFeed.Article article = ArticleFeed.parseArticle(object, false);
                if (article == null) {
                    continue;
                }
                articleModel.articles.add(article);
                articleModel.setLastId(article.articleId);
            }
            lastIndex = i;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress, error and empty views must be found before loadData runs, because it toggles
     * all three when the result arrives.
     */
    private void initData() {
        progressView = findViewById(R.id.collects_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);

        setLoadingVisible(true);
        loadData();
    }


    private void initView() {
        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Returns RESULT_OK with an empty intent to the caller before closing.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((TextView) findViewById(R.id.title)).setText("同好");
        setSupportActionBar(toolbar);
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    /**
     * Only the error view is handled. Tapping it shows the progress view and repeats the request
     * from the current cursor.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.errorView:
                setLoadingVisible(true);
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * Each static helper reads, writes or forwards to a private member of the given activity.
     * setLoadState and setErrorCode return the value they stored.
     */
    public static int setLoadState(CommonActivity obj, int state) {
        obj.loadResult = state;
        return state;
    }

    public static int setErrorCode(CommonActivity obj, int errorCode) {
        obj.errorCode = errorCode;
        return errorCode;
    }

    public static boolean isFirstPage(CommonActivity obj) {
        return obj.firstPage;
    }

    public static PulmListView getListView(CommonActivity obj) {
        return obj.listView;
    }

    public static ArticleFeed getArticles(CommonActivity obj) {
        return obj.articleModel;
    }

    public static ArticleAdapter getListAdapter(CommonActivity obj) {
        return obj.listAdapter;
    }

    public static void reloadData(CommonActivity obj) {
        obj.loadData();
    }

    public static Handler getHandler(CommonActivity obj) {
        return obj.handler;
    }

    public static void notifyImageError(CommonActivity obj) {
        obj.showImageError();
    }

    public static TextView getErrorTextView(CommonActivity obj) {
        return obj.errorTextView;
    }

    public static void reloadImage(CommonActivity obj) {
        obj.loadImage();
    }

    public static void adjustImageLayout(CommonActivity obj) {
        obj.adjustListLayout();
    }

    public static void hideProgress(CommonActivity obj) {
        obj.hideImageProgress();
    }

    private void hideImageProgress() {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * setContentView comes first so that the views exist before they are looked up. initData waits
     * for the first response, so the back button from initView is wired only after that load
     * finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_like);

        targetAccid = getIntent().getStringExtra("targetAccid");
        targetName = getIntent().getStringExtra("targetName");

        whoseLikeView = (TextView)findViewById(R.id.whose_like);
        // targetName comes straight from the intent, so a missing extra appears as null in the
        // header text.
        whoseLikeView.setText("我和" + targetName + "共同喜欢的：");
        setCustomActionBar();
        initData();
        initView();
    }
}
