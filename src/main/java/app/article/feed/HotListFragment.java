/*
 * Shows a feed of articles mixed with native express ads. It supports pull-down refresh, pull-up
 * paging, and updating counts in place when a detail screen returns. loadData sends the ids
 * already held, waits for its callback to set the shared status flag, and on success fetches ads
 * when AdConfig.feedNum is above zero. parseArticles adds each article to articleStore and also,
 * wrapped as a FeedItem, to items, the list the adapter shows; addAds then inserts ad items into
 * that same list. The ad client must exist before the first load, and items must exist before any
 * response is parsed.
 */
package app.article.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.netease.nim.uikit.api.model.SimpleCallback;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import app.common.AdConfig;
import app.common.HttpRequests;
import app.common.ScreenUtils;
import app.common.ToastUtil;
import app.config2.AdSdkInitializer;
import app.moments.adapter.MomentsAdapter;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed.Article;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotListFragment extends ScrollTopFragment {
    private static final String TAG = HotListFragment.class.getSimpleName();
    /**
     * Created in initAdNative and used only by loadAds.
     */
    private TTAdNative adNative;
    private MomentsAdapter adapter;
    private View errorView;
    private boolean firstLoad = true;
    private Handler handler = new Handler();
    private int pendingCount;
    private View progressView;
    private PullToRefreshLayout refreshLayout;
    private String tag = "HotListFragment";
    /**
     * Display list for the adapter, holding article items and ad items in order. Positions sent to
     * and returned from the detail screen index this list, not articleStore.
     */
    private List<MomentsAdapter.FeedItem> items;
    public int position;
    public String title;
    private ArticleFeed articleStore = new ArticleFeed();
    /**
     * 0 while a request is pending, 1 on success, 2 on any failure; volatile because the network
     * callback writes it while loadData polls it.
     */
    private volatile int status = 0;
    private int errorCode = 0;
    private View zeroView;

    /**
     * Only the error view retries on tap; the empty view gets no listener here and is only hidden
     * after a success.
     */
    private void findViews() {
        progressView = findView(R.id.friend_interact_progress);
        errorView = findView(R.id.friend_errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setProgressVisible(true);
                loadData();

            }
        });
        zeroView = findView(R.id.friend_zeroView);
        listView = (PulmListView) findView(R.id.hot_listview);
        refreshLayout = (PullToRefreshLayout) findView(R.id.hot_swipe_refresh);
        // Pull-up on the refresh layout is disabled, so paging goes only through the list view's
        // pull-up listener set in setupList.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            public void onPullUpToRefresh() {
            }

            public void onPullDownToRefresh() {
                refreshData();
            }
        });

        initScrollTop();

    }

    /**
     * size is taken before any insert, so both positions refer to the list as it was. With 20
     * items, the first ad goes in at index 15 and the second at index 19, which lands just before
     * the last two original articles. With 3 items, the indexes are 0 and 2.
     */
    private void addAds(List<TTNativeExpressAd> ads) {
        int size = items.size();
        int count = 0;
        for (final TTNativeExpressAd ad : ads) {
            // Ads that are null or fail the image-mode check are skipped and do not advance count.
            if (ad != null && isSupportedImageMode(ad)) {
                final MomentsAdapter.FeedItem item = new MomentsAdapter.FeedItem(true, null, ad);
                // place the first two ads near the end of the current list
                if (count == 0) {
                    items.add(Math.max(0, size - 5), item);
                }
                if (count == 1) {
                    items.add(Math.max(0, size - 1), item);
                }
                // Only the first two accepted ads are inserted. Any further ones still get a
                // listener and are rendered but never added to items. The list is notified again
                // once an ad view finishes rendering.
                adapter.notifyDataSetChanged();
                count++;
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    public void onAdClicked(View view, int type) {
                    }

                    public void onAdShow(View view, int type) {
                    }

                    public void onRenderFail(View view, String msg, int code) {
                    }

                    public void onRenderSuccess(View view, float width, float height) {
                        adapter.notifyDataSetChanged();
                    }
                });
                ad.render();
            }
        }
    }

    /**
     * Accepts an ad only when its image mode is one of the five listed values.
     */
    private boolean isSupportedImageMode(TTNativeExpressAd ad) {
        return ad.getImageMode() == 2 || ad.getImageMode() == 3 || ad.getImageMode() == 4 || ad.getImageMode() == 5 || ad.getImageMode() == 16;
    }

    private void reloadWithCallback(boolean showLoading, SimpleCallback<List<ChatRoomMember>> callback) {
        articleStore.articles.clear();
        loadData();
        adapter.notifyDataSetChanged();
    }

    private void setupList() {
        // The adapter wraps items itself, so inserts by parseArticles and addAds appear after
        // notifyDataSetChanged.
        adapter = new MomentsAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            public void onPullUpLoadMore() {
                // Waits 2 s, then loads synchronously. If ads are off, loading is finished here.
                // Otherwise, finishing is left to loadAds' callbacks on success or to loadData's
                // failure branch.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        articleStore.articles.size();
                        loadData();
                        articleStore.articles.size();
                        if (AdConfig.feedNum < 1) {
                            listView.onFinishLoading(false, null, false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ad rows do nothing when tapped. Article rows pass their items index so the
                // result can be matched back.
                if (position < adapter.getCount() && !((MomentsAdapter.FeedItem) adapter.getItem(position)).isAd) {
                    Article article = ((MomentsAdapter.FeedItem) adapter.getItem(position)).article;
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void setProgressVisible(boolean isVisible) {
        progressView.setVisibility(isVisible ? 0 : 8);
    }

    private void initAdNative() {
        adNative = AdSdkInitializer.getAdManager().createAdNative(getActivity());
    }

    /**
     * items must exist before loadData, because parseArticles appends to it.
     */
    private void initItems() {
        items = new ArrayList<>();
        setProgressVisible(true);
        loadData();
    }

    private void loadAds() {
        // The width falls back to 350 when the fragment has no activity; the requested height is
        // 0.
        float expressViewWidth = 350.0f;
        float expressViewHeight = 0.0f;
        if (getActivity() != null) {
            expressViewWidth = ScreenUtils.getScreenWidth(getActivity());
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID").setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setAdCount(AdConfig.feedNum).build();
        // Both callbacks finish the list's loading state. Ads are inserted only when some arrived
        // and the adapter exists.
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (listView != null) {
                    listView.onFinishLoading(false, null, false);
                }
                if (ads != null && !ads.isEmpty() && adapter != null) {
                    addAds(ads);
                }
            }

            public void onError(int code, String message) {
                if (listView != null) {
                    listView.onFinishLoading(false, null, false);
                }
            }
        });
    }

    private void loadData() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "10");
            ArrayList<String> ids = articleStore.getArticleIds();
            // Sends the ids already held as a bracketed list, for example ids 5 and 9 give "[5,9]"
            // and none give "[]".
            params.put("list", ids.size() > 0 ? "[" + TextUtils.join(",", ids) + "]" : "[]");
            // Reset before sending so the wait loop below blocks until this request's callback
            // reports.
            status = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/rsArticle", new Callback() {
                public void onFailure(Call call, IOException e) {
                    status = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                }

                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        status = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                    } else if (apiResponse.statusCode < 300) {
                        parseArticles(apiResponse.data);
                        status = 1;
                    } else {
                        status = 2;
                        errorCode = apiResponse.statusCode;
                        // A 302 on the first load is not toasted. Any other error status, or a
                        // later 302, shows the server's message.
                        if (apiResponse.statusCode != 302 || !HotListFragment.this.firstLoad) {
                            ToastUtil.show(getActivity(), apiResponse.message);
                        }
                    }
                }
            }, params, null);
            // block until the request callback has set the status
            Thread.sleep(10);
            while (status == 0) {
                Thread.sleep(10);
            }
            setProgressVisible(false);
            if (status == 1) {
                if (HotListFragment.this.firstLoad) {
                    setupList();
                }
                // Ads are requested after every successful page, including refreshes, and are
                // placed relative to the items loaded so far.
                if (AdConfig.feedNum > 0) {
                    loadAds();
                }
                HotListFragment.this.firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (status == 2) {
                // On failure, loadAds will not run, so loading is finished here when ads are
                // enabled. The error view appears only if no articles are held.
                if (AdConfig.feedNum > 0 && listView != null) {
                    listView.onFinishLoading(false, null, false);
                }
                if (articleStore.articles.size() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both items and articleStore, so ads are dropped too and the next load starts with an
     * empty id list. The spinner is stopped 200 ms after the load returns.
     */
    private void refreshData() {
        if (items != null) {
            items.clear();
        }
        if (articleStore.articles != null) {
            articleStore.articles.clear();
        }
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ad client is created before the first load, because a successful loadData may call
        // loadAds at once.
        initAdNative();
        findViews();
        initItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Out-of-range positions and ad rows are ignored. Otherwise the
        // returned counts are copied into the article held in items, and the list is redrawn only
        // if one changed.
        if (resultCode == -1) {
            try {
                Article nowArticle = (Article) data.getSerializableExtra("article");
                int position = data.getIntExtra("position", -1);
                if (position < 0 || position >= items.size()) {
                    return;
                }
                MomentsAdapter.FeedItem feedItem = items.get(position);
                if (!feedItem.isAd) {
                    Article oldArticle = feedItem.article;
                    if (nowArticle.upNum != oldArticle.upNum || nowArticle.commentNum != oldArticle.commentNum || nowArticle.collectNum != oldArticle.collectNum) {
                        items.get(position).article.upNum = nowArticle.upNum;
                        items.get(position).article.commentNum = nowArticle.commentNum;
                        items.get(position).article.collectNum = nowArticle.collectNum;
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_hot_list,container,false);
    }

    public void parseArticles(JSONObject json) {

        try {
            // "length" is a string giving how many entries of "array" to read. Null parse results
            // are skipped. An exception ends the loop but keeps the articles already added to both
            // articleStore and items.
            int length = Integer.parseInt(json.getString("length"));
            JSONArray jsonArray = json.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                Article article = ArticleFeed.parseArticle(jsonArray.getJSONObject(i), false);
                if (article != null) {
                    articleStore.articles.add(article);
                    articleStore.setLastId(article.articleId);
                    MomentsAdapter.FeedItem feedItem = new MomentsAdapter.FeedItem(false, article, null);
                    items.add(feedItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
