/*
 * Shows a paged list of articles fetched from a server, with pull-down refresh and pull-up loading
 * of further pages. onActivityCreated binds the views and starts the first load. loadArticles
 * posts the current paging cursor, then polls requestStatus on the calling thread until the OkHttp
 * callback sets it, and only then switches the progress, error and empty views. Parsed articles
 * are appended to articleStore, whose list the adapter shares from the first successful load, so
 * later loads only need notifyDataSetChanged. Returning from the detail screen copies changed
 * counters back into that same list.
 */
package app.article.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import app.moments.adapter.PostListAdapter;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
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

public class LatestListFragment2 extends TFragment {

    private static final String TAG = LatestListFragment2.class.getSimpleName();
    private PulmListView listView;
    private PostListAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private View progressView;
    private View errorView;
    private View zeroView;

    /**
     * Created with the fragment and used only to delay pull-up loads by 2000 ms.
     */
    private Handler handler = new Handler();

    // auto load once
    private boolean firstLoad = true;
    public String lastArticleId;
    public int pageIndex;
    private ArticleFeed articleStore = new ArticleFeed();
    // 0 = pending, 1 = success, 2 = failure
    private volatile int requestStatus = 0;
    /**
     * Keeps the status code of the last non-2xx response; only the value 302 is checked, and only
     * on the first load, to choose the empty view over the error view.
     */
    private int responseCode = 0;
    private int retryCount;

    private String fragmentName = "LatestListFragment";

    private void findViews() {
        progressView = findView(R.id.interact_progress);
        errorView = findView(R.id.errorView);
        zeroView = findView(R.id.zeroView);
        listView = findView(R.id.latest_listview);
        refreshLayout = findView(R.id.latest_swipe_refresh);
        // Pull-up is off here because further pages come from the list view's own load-more
        // listener, set in setupList.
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

    private void startLoad() {
        setProgressVisible(true);
        loadArticles();
    }

    private void loadArticles() {
        try{
            Map<String, String> postData = new HashMap<>();
            postData.put("size", "20");
            // start is the id of the last parsed article and length is the count already held, so
            // the server can continue after them; after refresh these are "0" and "0".
            postData.put("start",articleStore.getLastId());
            postData.put("length", String.valueOf(articleStore.articles.size()));

            // Reset to pending before sending, because the wait loop below ends only when a
            // callback writes 1 or 2; the field is volatile so that write from the callback thread
            // is seen here.
            requestStatus = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/latest", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    requestStatus = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);

                    if (apiResponse.failed) {
                        requestStatus = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                    } else {
                        // Only codes below 300 count as success; articles are parsed and appended
                        // before the status becomes 1, so the waiting loop sees them once it
                        // exits.
                        if (apiResponse.statusCode < 300) {
                            parseArticles(apiResponse.data);
                            requestStatus = 1;
                        } else {
                            requestStatus = 2;
                            responseCode = apiResponse.statusCode;
                            // A 302 on the first load produces no toast, since the empty view is
                            // shown instead; on any later load its message is toasted like other
                            // errors.
                            if (apiResponse.statusCode != 302 || !firstLoad)
                                ToastUtil.show(getActivity(), apiResponse.message);
                        }
                    }
                }
            }, postData, null);

            Thread.sleep(10);

            // Polls every 10 ms and exits only once onFailure or onResponse has set the status.
            while (requestStatus==0){
                Thread.sleep(10);
            }
            setProgressVisible(false);
            if (requestStatus == 1){
                // The adapter is built once, on the first success; later loads only add to the
                // list it already holds.
                if (firstLoad) {
                    setupList();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (requestStatus == 2) {
                // For example, a first load answered with 302 shows zeroView, a first load
                // answered with 500 shows errorView, and any failure after the first success hides
                // zeroView and leaves errorView as it was.
                if (firstLoad && responseCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    if (firstLoad){
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refresh() {
        // Emptying the list and resetting the cursor to "0" makes loadArticles request from the
        // beginning with length 0.
        this.articleStore.articles.clear();
        this.articleStore.setLastId("0");
        loadArticles();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Stops the refresh indicator 200 ms after the blocking load has returned.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    private void setupList() {
        adapter = new PostListAdapter(getActivity(), this.articleStore.articles);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // The load runs 2000 ms later on handler; because loadArticles waits for the
                // response, onFinishLoading and the notify happen after the new rows are already
                // in the list.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadArticles();
                        listView.onFinishLoading(false,null,false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks at positions beyond the adapter's items are ignored.
                if (position<adapter.getCount()){
                    ArticleFeed.Article article = (ArticleFeed.Article)adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("position",position);
                    // The position travels with the article so onActivityResult can update the
                    // same row.
                    startActivityForResult(intent,1);
                }
            }
        });
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void parseArticles(JSONObject object) {
        try{
            // The loop bound is the server's length field, not array.length(); if length is "3"
            // but the array holds 2 items, getJSONObject throws on the third, and the catch keeps
            // the 2 already added.
            int feedSize = Integer.parseInt(object.getString("length"));

            JSONArray array = object.getJSONArray("array");
            for (int i=0; i<feedSize; i++){
                ArticleFeed.Article article = new ArticleFeed.Article();
                JSONObject item = array.getJSONObject(i);
                article.articleId = item.getString("articleid");
                article.uid = item.getString("uid");
                article.uname = item.getString("uname");
                article.channel = item.getString("channel");
                article.summary = item.getString("summary");
                article.content = item.getString("content");
                article.imgNum = item.getInt("imgnum");
                article.tagNum = item.getInt("tagnum");
                article.time = item.getString("time");
                // imglist and taglist arrive as strings holding JSON arrays and are parsed only
                // when their counts are positive; otherwise the lists keep their Article default.
                if(article.imgNum > 0)article.imgList = JsonUtils.toStringList(new JSONArray(item.getString("imglist")));
                if(article.tagNum > 0)article.tagList = JsonUtils.toStringList(new JSONArray(item.getString("taglist")));
                article.commentNum = item.getInt("commentnum");
                article.upNum = item.getInt("upnum");
                article.shareNum = item.getInt("sharenum");
                article.collectNum = item.getInt("collectnum");
                article.sex = item.getString("sex");
                article.avatarId = item.getInt("avatarId");
                articleStore.articles.add(article);
                // Updated per item, so it ends as the last article's id, which the next page
                // request sends as start.
                articleStore.setLastId(article.articleId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_latest_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        // findViews must run first because loading touches progressView and the other bound views.
        startLoad();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (resultCode == Activity.RESULT_OK) {
                ArticleFeed.Article post = (ArticleFeed.Article) data.getSerializableExtra("article");
                int position = data.getIntExtra("position", -1);
                ArticleFeed.Article postFeed = articleStore.articles.get(position);
                // Only upNum, commentNum and collectNum are compared and copied back; the list is
                // redrawn only when one of them differs.
                if (position > -1 && (post.upNum!=postFeed.upNum || post.commentNum!=postFeed.commentNum || post.collectNum!=postFeed.collectNum)){
                    articleStore.articles.get(position).upNum = post.upNum;
                    articleStore.articles.get(position).commentNum = post.commentNum;
                    articleStore.articles.get(position).collectNum = post.collectNum;
                    adapter.notifyDataSetChanged();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
