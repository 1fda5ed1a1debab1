/*
 * Shows the target user's articles that the current user has liked, loaded ten at a time from the
 * interaction-list endpoint with type 1. setUpContent writes a header naming the target from the
 * hosting InteractActivity. loadInteracts then posts the request and polls loadState until the
 * callback reports success or failure. Each successful page is parsed into the ArticleFeed, whose
 * last article id becomes the cursor for the next page. The first success builds the adapter and
 * its listeners; a 302 on the first load shows the empty view, and other first-load failures show
 * the error view.
 */
package app.interact.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.match.activity.InteractActivity;

import app.article.adapter.ArticleAdapter;
import app.common.HttpRequests;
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

public class FriendInteractFragment extends TFragment {

    private static final String TAG = FriendInteractFragment.class.getSimpleName();

    // data
    public int interactType;
    public String friendAccid;

    private View progressView;
    private View errorView;
    private View zeroView;
    private PulmListView listView;
    private TextView likeHint;

    private ArticleAdapter adapter;
    private Handler handler = new Handler();
    /**
     * True until the first successful load; it decides whether the list is set up and which of the
     * empty or error views appears.
     */
    private boolean firstLoad = true;
    private int count;

    /**
     * Holds every loaded article and the paging cursor; the adapter shares its articles list, so
     * appending to it and then notifying the adapter updates the list.
     */
    private ArticleFeed feed = new ArticleFeed();

    // state: 0 = loading, 1 = success, 2 = failure
    private volatile int loadState = 0;
    private int errorCode = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        setUpContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friend_interacts, container, false);
    }

    private void findViews() {
        progressView = findView(R.id.friend_interact_progress);
        errorView = findView(R.id.friend_errorView);
        zeroView = findView(R.id.friend_zeroView);
        listView = (PulmListView) findView(R.id.friend_collect_listview);
        likeHint = (TextView) findView(R.id.whose_like);
    }

    private void setUpContent() {
        likeHint.setText("我喜欢过" + ((InteractActivity)getActivity()).targetName + "发布的：");
        setProgressVisible(true);
        loadInteracts();
    }

    private void loadInteracts() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "10");
            // Starts after the last article already loaded, so repeated calls page forward.
            params.put("startArticleId", feed.getLastId());
            params.put("type", "1");
            params.put("friendAccid", ((InteractActivity) getActivity()).targetAccid);
            loadState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/match/interactList", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        loadState = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                        return;
                    }
                    // addArticles runs before loadState is set to 1, so the articles are already
                    // in the feed when the waiting loop sees success.
                    if (result.statusCode < 300) {
                        addArticles(result.data);
                        loadState = 1;
                    } else {
                        loadState = 2;
                        errorCode = result.statusCode;
                        // On the first load a 302 is shown as the empty view instead of a toast;
                        // any other status, or a 302 on a later page, is toasted.
                        if (result.statusCode != 302 || !firstLoad) {
                            ToastUtil.show(getActivity(), result.message);
                        }
                    }
                }
            }, params, null);
            // wait until the callback has set the result state
            Thread.sleep(10);
            // loadState is volatile, so this loop sees the write made in the callback; the calling
            // thread stays blocked until then.
            while (loadState == 0) {
                Thread.sleep(10);
            }
            setProgressVisible(false);
            if (loadState == 1) {
                // The adapter and listeners are created once; later pages only append to the
                // shared list.
                if (firstLoad) {
                    initList();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (loadState == 2) {
                if (firstLoad && errorCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    // After the first success, a failed page keeps the list on screen and leaves
                    // the error view as it was.
                    if (firstLoad)
                        errorView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initList() {
        adapter = new ArticleAdapter(getActivity(),feed.articles);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // The reload waits 2000 ms; loadInteracts then blocks until its response arrives,
                // and only after that is the footer finished and the adapter refreshed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInteracts();
                        listView.onFinishLoading(false, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions at or past the adapter count are ignored.
                if (position >= adapter.getCount()) {
                } else {
                    final ArticleFeed.Article article = (ArticleFeed.Article) adapter
                            .getItem(position);
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    startActivity(intent);
                }

            }
        });
    }

    private void setProgressVisible(boolean isVisible) {
        progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the count from the length field and parses that many entries of array, skipping
     * entries that parse to null. If length exceeds the array size, getJSONObject throws, and the
     * articles added before that point are kept. Each added article moves the cursor, so after a
     * page of 10 the last article's id is sent on the next request.
     */
    public void addArticles(JSONObject array) {
        try {
            int length = Integer.parseInt(array.getString("length"));
            JSONArray jsonArray = array.getJSONArray("array");
            for (int i = 0;i < length;i++) {
                ArticleFeed.Article article = ArticleFeed.parseArticle(jsonArray.getJSONObject(i), false);
                if (article != null) {
                    feed.articles.add(article);
                    feed.setLastId(article.articleId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
