/*
 * Shows a paged list of articles fetched over HTTP, with pull-down refresh, pull-up loading of the
 * next page and a detail screen per item. onCreate sets up the toolbar, then initData binds the
 * views and wires retry clicks on the error and empty views, and initView wires the refresh
 * gesture. loadArticles is the hub: it sends the request, blocks until the callback writes
 * loadState, switches the progress, empty and error views, and builds the list on the first
 * success. The articles list is shared with the adapter, so each change is followed by
 * notifyDataSetChanged. Results from the detail screen patch the counts of the item at the
 * returned position.
 */
package com.caltato.cozyou.read.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import com.gyf.immersionbar.ImmersionBar;
import app.article.adapter.ArticleAdapter;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadActivity extends AppCompatActivity {
    private Handler handler = new Handler();
    private PulmListView listView;
    private ArticleAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private View progressView;
    private View errorView;
    private View emptyView;
    private boolean firstLoad = true;
    private ArticleFeed articles = new ArticleFeed();
    /**
     * 0 means a request is pending, 1 means loaded, 4 means the page came back empty, 3 means HTTP
     * status 300 or above, -1 means network failure and -2 means ApiResponse reported failure;
     * volatile lets the polling loop see the callback's write.
     */
    private volatile int loadState = 0;
    /**
     * Holds the HTTP status code when loadState becomes 3, for example 404.
     */
    private int totalLength = 0;

    private final static int PAGE_SIZE = 15;

    //从网络获取文章并存入articles
    @SuppressWarnings("unchecked")
    private void loadArticles() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", String.valueOf(PAGE_SIZE));
            ArrayList<String> articleIds = articles.getArticleIds();
            // The ids already held go out as a bracketed list, for example ids 7 and 9 become
            // "[7,9]" and no ids become "[]".
            String articleIdsInput = articleIds.size() > 0 ? "[" + TextUtils.join(",", articleIds) + "]" : "[]";
            params.put("list", articleIdsInput);

            final String uri = "https://203.0.113.10/v1/articles/novel";

            // Reset before sending so the wait loop below blocks until this request's callback
            // writes a new value.
            loadState = 0;
            HttpRequests.request(uri, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = -1;
                    ToastUtil.show(ReadActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        loadState = -2;
                        ToastUtil.show(ReadActivity.this, getString(R.string.request_exception));
                    } else if (apiResponse.statusCode < 300) {
                        // parseArticles returns -1 on a parse error, which is not 0, so that case
                        // also lands in state 1.
                        int readDataSize = parseArticles(apiResponse.data);
                        if (readDataSize == 0) {
                            loadState = 4;
                            ToastUtil.show(ReadActivity.this, "没有更多内容");
                        } else {
                            loadState = 1;
                        }
                    } else {
                        loadState = 3;
                        totalLength = apiResponse.statusCode;
                    }
                }
            }, params, null);
            Thread.sleep((long)10);
            while (loadState == 0) Thread.sleep((long)10);  // 等待回调设置加载状态
            setProgressVisible(false);
            if (articles.articles.size() == 0) {
                // With no articles, states 1 and 3 show the empty view and every other state shows
                // the error view; for example a 404 gives state 3 and the empty view.
                if (loadState != 1 && loadState != 3) {
                    emptyView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            if (loadState == 1) {
                // The adapter and listeners are attached only after the first successful load;
                // later loads reuse them.
                if (firstLoad) setupList();
                firstLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刷新文章,会调用loadArticles()
    private void refresh() {
        // Clearing first makes the fetched page replace the list instead of adding to it.
        articles.articles.clear();
        listView.onFinishLoading(false, null, false);
        loadArticles();
        if (adapter != null) adapter.notifyDataSetChanged();
        // Stops the refresh spinner 200 ms after loadArticles has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    //加载listView
    private void setupList() {
        adapter = new ArticleAdapter(this, articles.articles);
        listView.setAdapter(adapter);
        // After a 2000 ms delay the next page is loaded into the shared list, and state 4 tells
        // the list view there is nothing more to load.
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                //延时加载下一页
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //从网络获取文章
                        loadArticles();
                        //loadState为4表示没有更多内容
                        listView.onFinishLoading(loadState == 4, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //进入文章详情界面
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions at or beyond the adapter count are ignored.
                if (position < adapter.getCount()) {
                    ArticleFeed.Article article = (ArticleFeed.Article) adapter.getItem(position);
                    Intent intent = new Intent(ReadActivity.this, ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("position", position);
                    intent.putExtra("isFromRead", true);
                    // Request code 1; onActivityResult uses the returned position to update the
                    // matching row.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void init() {
        initData();
        initView();
    }

    //加载页面
    private void initData() {
        listView = findViewById(R.id.read_listview);
        progressView = findViewById(R.id.read_progress);
        errorView = findViewById(R.id.read_errorView);
        emptyView = findViewById(R.id.zeroView);

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible(true);
                loadArticles();
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible(true);
                loadArticles();
            }
        });

        setProgressVisible(true);
        // Posting 10 ms ahead lets onCreate return before the first load starts, while the
        // progress view set just above is already visible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadArticles();
            }
        }, 10);
    }

    //刷新部件
    private void initView() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.read_swipe_refresh);
        // The layout only handles pull-down; pull-up loading is done by the list view's own
        // listener.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                refresh();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        setCustomActionBar();
        init();
    }

    //设置ActionBar
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        //仅在SDK版本大于19时设置状态栏
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
        ((TextView) findViewById(R.id.title)).setText("品读");
        ImageView leftImg = findViewById(R.id.left);
        leftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent and closes the screen.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    // 解析JSON数据并存入articles，返回文章数量
    public int parseArticles(JSONObject body) {
        try {
            // The loop count comes from the "length" field, not from the array size; for example
            // length 3 reads entries 0 to 2.
            int readDataSize = Integer.parseInt(body.getString("length"));
            if (readDataSize == 0) {
                return 0;
            }
            JSONArray readData = body.getJSONArray("array");
            for (int i = 0; i < readDataSize; i++) {
                ArticleFeed.Article article = ArticleFeed.parseArticle(readData.getJSONObject(i), false);
                // Entries that parse to null are skipped but still counted in the returned size.
                if (article != null) {
                    articles.articles.add(article);
                }
            }
            return readDataSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as a missing field or a non-numeric length, ends up here.
        return -1;
    }

    // 返回传回的结果（修改相关数值）
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                ArticleFeed.Article article = (ArticleFeed.Article)data.getSerializableExtra("article");
                // Defaults to -1 when the extra is absent.
                int position = data.getIntExtra("position", -1);
                ArticleFeed.Article oldArticle = articles.articles.get(position);
                // Counts are copied and the adapter refreshed only when at least one of up,
                // comment or collect counts differs.
                if (position > -1 &&
                        (article.upNum != oldArticle.upNum
                                || article.commentNum != oldArticle.commentNum
                                || article.collectNum != oldArticle.collectNum)) {
                    articles.articles.get(position).upNum = article.upNum;
                    articles.articles.get(position).commentNum = article.commentNum;
                    articles.articles.get(position).collectNum = article.collectNum;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
