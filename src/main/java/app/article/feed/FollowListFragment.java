/*
 * Shows a paged list of articles from the follow feed. It supports pull-down refresh, pull-up
 * paging, tap-to-retry, and updating counts in place when a detail screen returns.
 * onActivityCreated finds the views and calls loadData. loadData posts a request, waits until its
 * callback moves the shared status flag off 0, then switches the progress, error and empty views.
 * parseArticles appends results to articleStore and advances its last id, which the next loadData
 * sends as the paging cursor. The adapter and its pull-up and click listeners are created once,
 * after the first successful load.
 */
package app.article.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import app.common.ToastUtil;
import app.moments.adapter.PostListAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed.Article;
import app.common.HttpRequests;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowListFragment extends ScrollTopFragment {
    private static final String TAG = FollowListFragment.class.getSimpleName();
    private PostListAdapter adapter;
    private View errorView;
    private boolean firstLoad = true;
    private Handler handler = new Handler();
    private View progressView;
    private PullToRefreshLayout refreshLayout;
    private String tag = "FollowListFragment";
    public int position;
    public String title;
    private int unusedCount;
    /**
     * Holds the loaded articles, which the adapter displays directly, and the last article id,
     * which serves as the paging cursor.
     */
    private ArticleFeed articleStore = new ArticleFeed();
    /**
     * Outcome of the current request, shared with the network callback. It is 0 while pending and
     * 1 on success. It is 2 on a transport failure, an unreadable response, or a first-load 302.
     * It is 3 on any other error status. It is volatile so the wait loop in loadData sees the
     * callback thread's write.
     */
    private volatile int status = 0;
    /**
     * Last HTTP error status seen; it is not reset between loads, and a value of 302 makes an
     * empty store show the empty view instead of the error view.
     */
    private int errorCode = 0;
    private View zeroView;

    /**
     * Must run before any load, because loadData and setupList use the views found here. Tapping
     * either the error view or the empty view shows progress and requests the same page again.
     */
    private void findViews() {
        progressView = findView(R.id.follow_progress);
        errorView = findView(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setProgressVisible(true);
                loadData();
            }
        });
        zeroView = findView(R.id.zeroView);
        zeroView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setProgressVisible(true);
                loadData();
            }
        });
        listView = (PulmListView) findView(R.id.follow_listview);
        refreshLayout = (PullToRefreshLayout) findView(R.id.follow_swipe_refresh);
        // Pull-up on the refresh layout is disabled, so paging goes only through the list view's
        // pull-up listener set in setupList.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            public void onPullUpToRefresh() {

            }

            public void onPullDownToRefresh() {
                refreshList();
            }
        });
    }

    private void initLoad() {
        setProgressVisible(true);
        loadData();
    }

    /**
     * Requests ten items with start_id fixed at 0. lastid comes from the store: the id of the last
     * article parsed, or "0" after refreshList resets it.
     */
    private void loadData() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "10");
            params.put("start_id", "0");
            params.put("lastid", articleStore.getLastId());
            // Reset before sending so the wait loop below blocks until this request's callback
            // reports.
            status = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/follow/follower/articlelist", new Callback() {
                public void onFailure(Call call, IOException e) {
                    status = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                    return;
                }

                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        status = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                        return;
                    }
                    if (apiResponse.statusCode < 300) {
                        parseArticles(apiResponse.data);
                        status = 1;
                    } else {
                        status = 2;
                        errorCode = apiResponse.statusCode;
                        // A 302 on the first load is treated as an empty feed: status stays 2 and
                        // nothing is toasted. Any other error status, or a 302 on a later load,
                        // becomes status 3 and shows the server's message.
                        if (apiResponse.statusCode != 302 || !FollowListFragment.this.firstLoad) {
                            status = 3;
                            ToastUtil.show(getActivity(), apiResponse.message);
                        }
                    }
                }
            }, params, null);
            // block until the request callback has set the status
            Thread.sleep(10);
            // Polls every 10 ms and exits only once a callback has set a non-zero status.
            // refreshList and the pull-up handler rely on this to read the store and status right
            // after the call.
            while (status == 0) {
                Thread.sleep(10);
            }
            setProgressVisible(false);
            if (status == 1) {
                // setupList runs only on the first success, so a failed initial load leaves
                // adapter null until a retry succeeds.
                if (firstLoad) {
                    setupList();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
                return;
            }
            // The error and empty views appear only when nothing is loaded; a failed page with
            // articles already shown leaves the list in place. For example, a first load answered
            // with 302 gives status 2, errorCode 302 and an empty store, so the empty view is
            // shown.
            if (status > 1 & articleStore.articles.size() == 0) {
                if (errorCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    return;
                }
                zeroView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the articles and sets the cursor back to "0" before loading, so the first page is
     * fetched again. The refresh spinner is stopped 200 ms after the load returns.
     */
    private void refreshList() {
        articleStore.articles.clear();
        listView.onFinishLoading(false, null, true);
        articleStore.setLastId("0");
        loadData();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        postDelayed(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    private void setupList() {
        // The adapter wraps articleStore.articles itself, so articles appended by parseArticles
        // appear after notifyDataSetChanged.
        adapter = new PostListAdapter(getActivity(), articleStore.articles);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            public void onPullUpLoadMore() {
                // Waits 2 s, loads the next page synchronously, then compares the counts. For
                // example, 25 articles before and 28 after with status 3 gives 3 < 10, so more is
                // true. The same counts with status 1 leave more false.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        boolean more = false;
                        int articleCount = articleStore.articles.size();
                        loadData();
                        int newCount = articleStore.articles.size();
                        if ((newCount == articleCount || newCount - articleCount < 10) && status == 3) {
                            more = true;
                        }
                        listView.onFinishLoading(more, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions past the adapter's count are ignored. The position is sent along so
                // onActivityResult can find the same article in the store.
                if (position < adapter.getCount()) {
                    Article article = (Article) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void setProgressVisible(boolean isVisible) {
        // 0 and 8 are View.VISIBLE and View.GONE.
        progressView.setVisibility(isVisible ? 0 : 8);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before initLoad, since loadData changes their visibility.
        findViews();
        initLoad();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Only then are the returned upNum, commentNum and collectNum
        // copied into the stored article, and the list is redrawn only if one of them changed.
        // Errors reading the extras or indexing the list are caught and printed.
        if (resultCode == -1) {
            try {
                Article nowArticle = (Article) data.getSerializableExtra("article");
                int position = data.getIntExtra("position", -1);
                Article oldArticle = articleStore.articles.get(position);
                if (position > -1 && (nowArticle.upNum != oldArticle.upNum || nowArticle.commentNum != oldArticle.commentNum || nowArticle.collectNum != oldArticle.collectNum)) {
                    articleStore.articles.get(position).upNum = nowArticle.upNum;
                    articleStore.articles.get(position).commentNum = nowArticle.commentNum;
                    articleStore.articles.get(position).collectNum = nowArticle.collectNum;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_follow_list,container,false);
    }

    /**
     * "length" arrives as a string and sets how many entries of "array" are read. Null results
     * from parseArticle are skipped. An exception stops the loop but keeps the articles already
     * added; for example, length "12" with a 10-entry array adds 10 and then prints the error.
     */
    public void parseArticles(JSONObject json) {
        try {
            int length = Integer.parseInt(json.getString("length"));
            JSONArray jsonArray = json.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                Article article = ArticleFeed.parseArticle(jsonArray.getJSONObject(i), false);
                if (article != null) {
                    articleStore.articles.add(article);
                    articleStore.setLastId(article.articleId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
