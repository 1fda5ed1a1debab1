/*
 * Shows the user's collected articles in a pull-up-to-load-more list and lets a long press cancel
 * a collection. onCreate installs a custom action bar, then initData fetches the first page
 * through loadCollectList. That method posts the request, lets the callback parse results into the
 * shared ArticleFeed through appendArticles, and polls loadState until the callback sets it; the
 * first success builds the list in initListView. Later pages come from the list's load-more
 * listener and continue from the feed's last article id. requestCancelCollect follows the same
 * post-then-poll pattern with cancelResult, and a separate Glide path loads imageUrl into
 * coverImage.
 */
package com.caltato.cozyou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.donkingliang.labels.LabelsView;
import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;

import com.gyf.immersionbar.ImmersionBar;

import app.feed.DisplayUtils;
import app.article.adapter.ArticleAdapter;
import app.articlestate.ArticleStateManager;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectActivity extends AppCompatActivity
{
    private static final String TAG = MyCollectActivity.class.getSimpleName();

    private PulmListView listView;
    private ArticleAdapter adapter;

    /**
     * Page length compared against the number of newly arrived articles to decide whether the list
     * has reached its end; set once in the constructor because it is final.
     */
    private final int pageSize;
    private int pageIndex;

    private Handler handler = new Handler();
    private boolean firstLoad = true;
    private boolean loading = false;
    private boolean refreshing = false;

    private boolean hasMore = false;
    private int loadedCount;
    /**
     * Outcome of the latest list request: 0 pending, 1 success, 2 request or parse failure, 3
     * status of 300 or more. It is written by the request callback and read by the polling loop in
     * loadCollectList.
     */
    private volatile int loadState;
    private int selectedIndex = 0;
    private String lastId = "";
    private View footerView;
    private View loadingView;
    private View progressView;
    private View errorView;
    private View emptyView;
    private View retryView;

    private int retryCount = 0;
    /**
     * Outcome of the latest cancel request: 0 pending, 1 success, 2 failure; written by the
     * callback and read by the polling loop in requestCancelCollect.
     */
    private volatile int cancelResult = 0;
    private int scrollOffset = 0;
    private int totalCount = 0;
    private int itemCount;
    private ImageView backButton;
    /**
     * Status recorded only for responses of 300 or more; a 302 on the first load switches the
     * screen to the empty view instead of the error view.
     */
    private int lastStatusCode = 0;
    /**
     * Holds the article list that the adapter displays directly and the last article id that
     * serves as the paging cursor for the next request.
     */
    private ArticleFeed feed = new ArticleFeed();

    public MyCollectActivity()
    {
        this.pageSize = 10;
        this.loadState = 0;

        this.lastStatusCode = 0;
        this.cancelResult = 0;
    }

    /**
     * Posts the article id and then polls every 10 ms until the callback writes a non-zero
     * cancelResult. It returns true only when the result is 1. Any exception, such as a JSON error
     * or an interrupted sleep, makes it return false.
     */
    private boolean requestCancelCollect(String articleId)
    {
        try
        {
            JSONObject postData = new JSONObject();

            postData.put("articleid", articleId);

            // Reset before sending so the loop below waits for this request's outcome rather than
            // seeing an earlier one.
            this.cancelResult = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/cancelcollect", new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    cancelResult = 2;

                    ToastUtil.show(MyCollectActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException
                {
                    ApiResponse result = new ApiResponse(response);

                    if (result.failed)
                    {
                        cancelResult = 2;

                        ToastUtil.show(MyCollectActivity.this, getString(R.string.request_exception));
                        return;
                    }

                    // Any status below 300 counts as success.
                    if (result.statusCode < 300)
                    {
                        // The local state store is only updated once it has loaded. The record and
                        // the cached id are then both removed, so other code that checks collected
                        // ids no longer treats this article as collected.
                        if (ArticleStateManager.getInstance().loaded)
                        {
                            ArticleStateManager.getInstance().removeRecord(MyCollectActivity.this, "articleCollect", articleId);
                            ArticleStateManager.collectedArticleIds.remove(articleId);
                        }
                        cancelResult = 1;

                        ToastUtil.show(MyCollectActivity.this, getString(R.string.article_cancelCollect_success));
                    } else
                    {
                        cancelResult = 2;

                        ToastUtil.show(MyCollectActivity.this, result.message);
                    }
                }
            }, null, postData);

            Thread.sleep(10);

            // Exits only after onFailure or onResponse has set cancelResult to 1 or 2.
            while (this.cancelResult == 0)
            {
                Thread.sleep(10);
            }

            if (this.cancelResult == 1)
            {
                return true;
            }
            else
            {
                return false;
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    private View createLoadMoreView()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        int layoutId = R.layout.custom_load_more_view;

        return inflater.inflate(layoutId, this.listView, false);
    }


    private ImageView leftIcon;
    private TextView leftLabel;

    private ImageView rightIcon;
    private TextView rightLabel;

    private ImageView emptyIcon;
    private TextView emptyLabel;
    private EditText searchInput;
    private Button actionButton;

    private ProgressBar progressBar;
    private ImageView placeholderIcon;
    private ImageView coverImage;
    private TextView errorText;
    private TextView subtitleText;
    private LabelsView labelsView;
    private Dialog dialog;
    public CardSlidePanel cardPanel;
    public ViewPager viewPager;
    public String imageUrl;
    public int displayMode;
    /**
     * Sizes coverImage to the full screen width and to the display height minus fourteen times the
     * value spToPx returns for 13. For example, a return of 39 gives 546, so a 2340-pixel-tall
     * display yields 1794. Margins of dpToPx(32) are then set on both sides. Any exception is
     * printed and leaves the previous layout in place.
     */
    private void applyCoverLayout()
    {
        try
        {
            int imageWidth;
            int imageHeight;

            Display display = this.getWindowManager().getDefaultDisplay();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            Paint p = new Paint();
            p.setTextSize(20f);

            Rect bounds = new Rect();
            p.getTextBounds("豆", 0, 1, bounds);

            int textHeight = bounds.height();

            int offset = DisplayUtils.spToPx(this, 13.0f);
            int v = offset * 14;

            imageWidth = DisplayUtils.getScreenWidth(this);
            imageHeight = displayMetrics.heightPixels - v;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);

            int horizontalMargin = DisplayUtils.dpToPx(this, 32.0f);

            params.setMargins(horizontalMargin, 0, horizontalMargin, 0);

            coverImage.setLayoutParams(params);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Shows a centered short toast and reveals errorText, which loadImage turns into a retry
     * button.
     */
    private void showErrorMessage()
    {
        Toast toast = Toast.makeText(this, getString(R.string.error_invalid_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        errorText.setVisibility(View.VISIBLE);
    }
    /**
     * Requests one page of ten starting after the feed's last id. It waits for the callback and
     * then updates the status views. A success on the first load builds the list once; firstLoad
     * then stays false. On failure the screen is only changed on the first load: a 302 shows the
     * empty view, and anything else shows the error view.
     */
    private void loadCollectList()
    {
        try
        {
            Map<String, String> queryParams  = new HashMap<>();

            queryParams.put("size", "10");
            queryParams.put("start_id", feed.getLastId());

            // Cleared before the request so the wait loop cannot exit on the previous call's
            // state.
            this.loadState = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/user/collectlist", new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    loadState = 2;

                    ToastUtil.show(MyCollectActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException
                {
                    ApiResponse result = new ApiResponse(response);

                    if (result.failed)
                    {
                        loadState = 2;

                        ToastUtil.show(MyCollectActivity.this, getString(R.string.request_exception));
                        return;
                    }

                    if (result.statusCode < 300)
                    {
                        // Articles are appended before loadState becomes 1, so when the polling
                        // loop resumes the new items are already in feed.articles for the caller
                        // to count.
                        appendArticles(result.data);
                        loadState = 1;
                    }
                    else
                    {
                        loadState = 3;

                        lastStatusCode = result.statusCode;

                        if(result.statusCode == 302){
                            if(firstLoad)
                            {
                            }
                        }
                    }
                }
            }, queryParams, null);

            Thread.sleep(10);

            // Waits until the callback marks the request as succeeded (1) or failed (2 or 3).
            while (this.loadState == 0)
            {
                Thread.sleep(10);
            }

            setLoadingVisible(false);

            if(loadState == 1){

                if(firstLoad){

                    this.initListView();
                }

                firstLoad = false;

                this.errorView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);

            } else if(loadState == 2 || loadState == 3)
            {
                if(firstLoad && lastStatusCode == 302){
                    this.emptyView.setVisibility(View.VISIBLE);
                    this.errorView.setVisibility(View.GONE);


                } else{
                    // On failures after the first load the empty view is hidden, and the error
                    // view is left as it was, so an already shown list stays usable.
                    this.emptyView.setVisibility(View.GONE);

                    if(firstLoad){
                        this.errorView.setVisibility(View.VISIBLE);
                    }

                }

            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the count from the "length" field, which arrives as a string, and walks that many
     * entries of "array". Entries that parse to null are skipped. Each accepted article becomes
     * the new last id, so the cursor ends at the final accepted article. If length exceeds the
     * array size, the lookup throws: articles added so far stay, and loadedCount keeps its old
     * value.
     */
    public void appendArticles(JSONObject data)
    {
        try
        {
            int length = Integer.parseInt(data.getString("length"));
            JSONArray articleArray = data.getJSONArray("array");

            int index;
            for (index = 0; index < length; index++)
            {
                ArticleFeed.Article article = ArticleFeed.parseArticle(articleArray.getJSONObject(index), false);

                if (article != null)
                {
                    feed.articles.add(article);
                    feed.setLastId(article.articleId);
                }
            }

            // Counts entries iterated, including skipped ones; for example, 10 entries with 2
            // unparseable still set 10.
            loadedCount = index;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the error text, shows the progress bar and loads imageUrl into coverImage with the
     * app's default Glide options. Both listener methods return false, so Glide still applies the
     * result or its error placeholder to the target itself.
     */
    private void loadImage()
    {
        this.errorText.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);

        String requestId = String.valueOf(System.currentTimeMillis());

        Glide.with(this)
                .load(this.imageUrl)
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        hideProgressBar();

                        // Only display mode 3 resizes the cover to the screen-based layout.
                        if (displayMode == 3)
                        {
                            applyCoverLayout();
                        }

                        errorText.setVisibility(View.GONE);

                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        showErrorMessage();

                        hideProgressBar();

                        // Makes the error text a retry button that restarts this whole load.
                        errorText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                loadImage();
                            }
                        });

                        return false;
                    }
                })
                .apply(AppUtils.defaultOptions)
                .into(this.coverImage);
    }

    /**
     * Runs once, after the first successful load. The adapter wraps feed.articles itself, so later
     * appends and removals appear once notifyDataSetChanged is called.
     */
    private void initListView()
    {
        listView = findViewById(R.id.collect_listview);
        adapter = new ArticleAdapter(this, feed.articles);

        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // The load runs 2000 ms after the pull, on the handler created with this activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int nStart;
                        int nEnd;

                        // The feed size before and after the load gives the number of newly
                        // appended articles.
                        nStart = feed.articles.size();

                        loadCollectList();

                        nEnd = feed.articles.size();

                        List<ArticleFeed.Article> newDatas = feed.articles.subList(nStart, nEnd);

                        // the page has ended when fewer than a full page arrived and the request is finished
                        boolean isPageEnd = (nEnd == nStart || nEnd - nStart < pageSize)
                                && (loadState == 3 || loadState == 1);

                        // For example, 20 items before and 27 after is 7, fewer than 10, so the
                        // page ends after a success. Ten new items, or a failure with state 2,
                        // leaves more loading possible.
                        listView.onFinishLoading(isPageEnd, null, false);

                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                // Ignores positions that have no adapter item.
                if(itemPosition >= adapter.getCount())
                    return;

                ArticleFeed.Article article;
                Intent intent;

                article = (ArticleFeed.Article) adapter.getItem(itemPosition);

                intent = new Intent(MyCollectActivity.this, ArticleDetailActivity.class);
                intent.putExtra("article", article);

                // Articles with publish type 5 or 6 also carry the isFromRead flag to the detail
                // screen.
                if (article.publishType == 5 || article.publishType == 6)
                {
                    intent.putExtra("isFromRead", true);
                }

                startActivity(intent);
            }
        });

        // A long press asks for confirmation before removing the article. Returning true consumes
        // the long press, so the item click does not also open the article.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(MyCollectActivity.this);
                normalDialog.setMessage("要取消收藏吗？");
                normalDialog.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                normalDialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is removed locally before the server is asked, and the
                                // boolean result of requestCancelCollect is not used to restore
                                // it.
                                if(feed.articles.size() > 0){

                                    String articleId = feed.articles.get(position).articleId;

                                    // Keeps the paging cursor valid when its article is removed.
                                    // For example, removing c from ids [a, b, c] moves the cursor
                                    // to b; removing the only article resets it to "0".
                                    if(feed.getLastId().equals(articleId)){
                                        if(feed.articles.size() == 1){
                                            feed.setLastId("0");
                                        } else {
                                            String lastId = feed.articles.get(position - 1).articleId;
                                            feed.setLastId(lastId);
                                        }
                                    }

                                    feed.articles.remove(position);

                                    requestCancelCollect(articleId);
                                }

                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });

                normalDialog.create().show();

                return true;
            }
        });
    }

    private void setLoadingVisible(boolean visible)
    {
        this.progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void hideProgressBar()
    {
        this.progressBar.setVisibility(View.GONE);
    }


    /**
     * Looks up the progress, error and empty views first, because loadCollectList toggles them. It
     * then shows progress and starts the first load.
     */
    private void initData()
    {
        this.progressView = findViewById(R.id.collects_progress);
        this.errorView = findViewById(R.id.errorView);
        this.emptyView = findViewById(R.id.zeroView);

        setLoadingVisible(true);
        loadCollectList();

    }

    /**
     * The back button returns RESULT_OK with an empty intent and then finishes the activity.
     */
    private void initView()
    {
        this.backButton = findViewById(R.id.left);

        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                //设置返回数据
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);

                //关闭Activity
                MyCollectActivity.this.finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content view must be set before the action bar setup and initData, since both look
        // up views.
        setContentView(R.layout.activity_my_collects);

        this.setCustomActionBar();

        this.initData();
        this.initView();
    }
    /**
     * Clicking the error view shows progress and retries. firstLoad is still true after a failed
     * first load, so a successful retry builds the list.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.errorView) {
            this.setLoadingVisible(true);
            this.loadCollectList();
        }
    }


    /**
     * Replaces the action bar with an inflated custom view titled for collections, showing only
     * that view with no elevation. The Toolbar's padding and content insets are zeroed so the
     * custom view spans the full width, and ImmersionBar switches the status bar to dark text.
     */
    private void setCustomActionBar()
    {
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        LayoutInflater inflater = LayoutInflater.from(this);
        View actionBarView = inflater.inflate(R.layout.actionbar_without_elevation, null);

        if (actionBarView != null)
        {
            TextView title = actionBarView.findViewById(R.id.title);

            title.setText("收藏");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(actionBarView, params);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0.0F);

        // The parent is only available after setCustomView has attached the view to the bar.
        Toolbar parent = (Toolbar)actionBarView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
    }

}
