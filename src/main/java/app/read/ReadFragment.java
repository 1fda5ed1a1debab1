/*
 * Shows a paged list of articles fetched from a server, with pull-down refresh and a pull-up
 * trigger for further pages. onViewCreated binds the views, which starts the first load.
 * loadArticles sends the ids already held, then polls the shared loadState field until the network
 * callback sets it, and only then updates the progress, empty and error views. Parsed articles are
 * appended to articleList.articles, which the adapter built on the first successful load reads
 * directly, so any change to that list must be followed by notifyDataSetChanged. Returning from
 * the detail screen copies changed counts back into the cached article.
 */
package app.read;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import app.article.adapter.ArticleAdapter;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed.Article;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadFragment extends TFragment {

    /**
     * Kept across view recreations; onCreateView inflates it only once and reuses it afterwards.
     */
    private View rootView;
    private FragmentActivity activity;

    // 缓存列表
    private ArticleFeed articleList = new ArticleFeed();
    // 加载状态：0 请求中，1 成功，3 服务器返回错误，4 没有更多，-1/-2 请求失败
    private volatile int loadState = 0;
    private ArticleAdapter adapter;      //适配器
    private PulmListView listView;   //ListView控件

    /**
     * ================================================
     * 延时加载控件
     * ================================================
     */
    private View progressView;
    private View errorView;
    private View emptyView;
    /**
     * Holds the HTTP status whenever the response status is 300 or above (loadState 3).
     */
    private int errorCode = 0;

    /**
     * ================================================
     * 下拉刷新
     * ================================================
     */
    private PullToRefreshLayout refreshLayout;

    private Handler handler = new Handler();
    /**
     * Stays true through failed or empty loads, so a later success still builds the adapter.
     */
    private boolean firstLoad = true;                     //首次加载成功后初始化列表

    private void initViews() {
        bindViews();
        setupRefreshLayout();
    }

    private void bindViews() {
        listView = rootView.findViewById(R.id.read_listview);
        // These three views are looked up in the hosting activity, not in rootView.
        progressView = activity.findViewById(R.id.read_progress);
        errorView = activity.findViewById(R.id.read_errorView);
        emptyView = activity.findViewById(R.id.zeroView);
        // Tapping the error or empty view shows progress and repeats the same request.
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
        // The first load starts here, during binding, so it runs before setupRefreshLayout is
        // called.
        setProgressVisible(true);
        loadArticles();
    }

    private void setupRefreshLayout() {
        refreshLayout = findView(R.id.read_swipe_refresh);
        // Further pages come from the list view's own pull-up listener set in setupListView, not
        // from this layout.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                resetList();
            }

            @Override
            public void onPullUpToRefresh() {
                // 上拉时不会触发，因为关闭了上拉加载
            }
        });
    }

    /**
     * Sent as the "size" parameter of each request.
     */
    private static final int PAGE_SIZE = 15;

    // 加载一页新文章，等待请求结束后更新界面
    private void loadArticles() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("size", String.valueOf(PAGE_SIZE));
            // The ids already cached are sent as a bracketed list, e.g. ids "7" and "9" give
            // "[7,9]", and an empty cache gives "[]".
            final ArrayList<String> idList = articleList.getArticleIds();
            params.put("list", (idList
                    .size() > 0) ? ("[" + TextUtils.join(",", idList) + "]")
                    : "[]");

            // Reset to 0 before sending so the wait loop below holds until a callback writes a
            // non-zero state; the field is volatile so the callback thread's write is seen here.
            loadState = 0;
            HttpRequests.postWithToken(
                    "https://203.0.113.10/v1/articles/novel", new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // -1 marks a transport failure, while -2 below marks a response that
                            // ApiResponse flags as failed.
                            loadState = -1;
                            ToastUtil.show(getActivity(),
                                    getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {
                            ApiResponse res = new ApiResponse(response);
                            if (res.failed) {
                                loadState = -2;
                                ToastUtil.show(getActivity(),
                                        getString(R.string.request_exception));
                            } else if (res.statusCode < 300) {
                                // parseArticles appends to the cache and returns the count read,
                                // and a count of 0 marks the end of the feed with state 4.
                                int n = ReadFragment.this.parseArticles(res.data);
                                if (n == 0) {
                                    loadState = 4; // 没有更多文章了
                                    ToastUtil.show(getActivity(),
                                            "没有更多内容");
                                } else {
                                    loadState = 1; // 成功加载n篇文章
                                }
                            } else {
                                // Any status of 300 or above ends as state 3, with the status kept
                                // in errorCode.
                                loadState = 3;
                                errorCode = res.statusCode;
                                if (res.statusCode == 302 && firstLoad) {
                                }
                            }
                        }
                    }, params, null);

            // The calling thread sleeps in 10 ms steps until onFailure or onResponse sets a
            // non-zero state, so the view updates below always see this request's outcome.
            Thread.sleep(10);
            while (loadState == 0)
                Thread.sleep(10);

            setProgressVisible(false);
            // With an empty cache, states 1 and 3 show the empty view and states -1, -2 and 4 show
            // the error view; e.g. a first load returning no articles gives state 4 and the error
            // view. A non-empty cache hides both.
            if (articleList.articles.size() == 0) {
                if (loadState == 1 || loadState == 3) {
                    emptyView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            // The adapter is created once, on the first load that ends in state 1.
            if (loadState == 1) {
                if (firstLoad) {
                    setupListView();
                }
                firstLoad = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the cache makes the next request send "[]", so the feed restarts from its
     * beginning.
     */
    private void resetList() {
        articleList.articles.clear();
        listView.d(false, null,false);
        loadArticles();

        // loadArticles has already returned here, so the redraw shows the reloaded items; the
        // refresh indicator is stopped 200 ms later.
        if (adapter != null) adapter.notifyDataSetChanged();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    private void setupListView() {
        // The adapter wraps articleList.articles itself, so articles appended by later loads
        // appear after notifyDataSetChanged.
        adapter = new ArticleAdapter(this.getActivity(),
                articleList.articles);
        listView.setAdapter(adapter);
        listView
                .setOnPullUpLoadMoreListener(new PulmListView.b_2() {
                    @Override
                    public void a() {
                        // Each pull-up waits 2000 ms and then loads; loadArticles returns only
                        // after its request ends, so loadState on the next line reflects this
                        // request.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadArticles();
                                listView.d(loadState == 4, null,false);
                                adapter.notifyDataSetChanged();
                            }
                        }, 2000);
                    }
                });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                // Positions at or beyond the adapter's count are ignored.
                if (position < adapter.getCount()) {
                    Article article = (Article) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(),
                            ArticleDetailActivity.class);
                    // The article and its position travel to the detail screen under request code
                    // 1, and onActivityResult reads both back from the result.
                    intent.putExtra("article", article);
                    intent.putExtra("position", position);
                    intent.putExtra("isFromRead", true);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void setProgressVisible(boolean progressVisible) {
        progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                final Article article = ((Article) data
                        .getSerializableExtra("article"));
                // Missing position defaults to -1.
                int position = data.getIntExtra("position", -1);
                Article cachedArticle = articleList.articles.get(position);
                // Only the up, comment and collect counts are copied into the cached article, and
                // the list is redrawn only when one of them differs.
                if (position > -1
                        && (article.upNum != cachedArticle.upNum
                        || article.commentNum != cachedArticle.commentNum || article.collectNum != cachedArticle.collectNum)) {
                    articleList.articles.get(position).upNum = article.upNum;
                    articleList.articles.get(position).commentNum = article.commentNum;
                    articleList.articles.get(position).collectNum = article.collectNum;
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // On later calls the cached view is detached from its old parent first, since a view can
        // have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.read_fragment, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so each one rebinds the views and starts a fresh load.
        initViews();
    }


    /**
     * Reads "length" as a string parsed to int, then that many entries of "array"; entries that
     * ArticleFeed.parseArticle returns as null are skipped but still counted. E.g. length "3" with
     * one unparsable entry adds two articles and returns 3. Returns 0 when length is 0 and -1 on
     * any exception.
     */
    public int parseArticles(JSONObject jsonObject) {
        try {
            int len = Integer.parseInt(jsonObject.getString("length"));
            if (len == 0)
                return 0;
            JSONArray array = jsonObject.getJSONArray("array");
            for (int i = 0; i < len; i++) {
                Article article = ArticleFeed.parseArticle(
                        array.getJSONObject(i), false);
                if (article != null)
                    articleList.articles.add(article);
            }
            return len;
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        return -1;
    }

}
