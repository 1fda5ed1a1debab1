/*
 * Shows a paged list of videos fetched from a server, mixes native express ads into the rows, and
 * opens a detail screen when a video row is tapped. Each request goes through fetchVideoList: its
 * HTTP callback appends parsed rows to both videoModel.articles and dataList and then sets
 * loadState, while the calling thread polls that flag before updating the views. After the first
 * success the adapter is built over the shared dataList, and each success calls loadNativeAds,
 * whose ads insertAds splices into that same list. Pull-down refresh clears everything and
 * restarts from page 0, while pull-up appends the next page after a delay.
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

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.VideoDetailActivity;

import app.moments.adapter.FeedAdapter;
import app.common.AdConfig;
import app.common.HttpRequests;
import app.common.ScreenUtils;
import app.common.ToastUtil;
import app.config2.AdSdkInitializer;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed2;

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

public class VideoListFragment extends ScrollTopFragment {

    private static final String TAG = VideoListFragment.class.getSimpleName();

    private FeedAdapter adapter;

    private List<FeedAdapter.FeedItem> dataList;

    private View interactProgress;

    private View errorView;

    private View zeroView;

    private View cachedView;

    /**
     * Delays the load-more request started from the list's pull-up callback.
     */
    private Handler handler = new Handler();

    /**
     * Stays true until the first successful load; it gates building the adapter and suppresses the
     * toast for a 302 on that first load.
     */
    private boolean firstLoad = true;

    private TTAdNative adNative;

    /**
     * Holds every parsed article plus the page cursor sent as the "start" header.
     */
    private ArticleFeed2 videoModel = new ArticleFeed2();

    private volatile int loadState = 0; //0:loading; 1:load success; 2:load failed;

    /**
     * Records the status code of the last response at or above 300.
     */
    private int errorCode = 0;

    private PullToRefreshLayout refreshLayout;

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        initAdNative();  //初始化广告控件
        // Views must be found before initData, because fetchVideoList touches interactProgress,
        // errorView and zeroView.
        findViews();
        initData();
    }

    private void initAdNative() {
        adNative = AdSdkInitializer.getAdManager().createAdNative(getActivity());
    }

    private void findViews() {
        interactProgress = findView(R.id.interact_progress);
        errorView = findView(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible(true);
                // Retry keeps the current cursor and rows, so a later success appends to whatever
                // is already loaded.
                fetchVideoList();
            }
        });

        zeroView = findView(R.id.zeroView);

        listView = (PulmListView) findView(R.id.video_listview);

        refreshLayout = (PullToRefreshLayout) findView(R.id.latest_swipe_refresh);
        // Paging is driven by the PulmListView listener instead, so this layout only handles
        // pull-down refresh.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                resetAndReload();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    private void initData() {
        dataList = new ArrayList<>();

        setProgressVisible(true);

        fetchVideoList();
    }

    private void loadNativeAds() {
        // A value of zero or less skips the ad request entirely.
        int feedNum = AdConfig.feedNum;
        if (feedNum > 0) {
            float mWidth = 350;
            // Falls back to a width of 350 when the fragment is detached from its activity.
            if (getActivity() != null)
                mWidth = ScreenUtils.getScreenWidth(getActivity());


            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId("YOUR_FEED_AD_CODE_ID")
                    .setSupportDeepLink(true)
                    .setExpressViewAcceptedSize(mWidth, 0)
                    .setAdCount(feedNum)
                    .build();

            adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    // Both outcomes end the list's pending load-more state, because with ads
                    // enabled the pull-up path leaves that call to the ad request.
                    if (listView != null)
                        listView.onFinishLoading(false, null, false);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (listView != null) listView.onFinishLoading(false, null, false);
                    if (ads == null || ads.isEmpty()) {
                        return;
                    }
                    // Ads that arrive before the first successful load are dropped, since dataList
                    // has no adapter to notify yet.
                    if (adapter != null) {
                        insertAds(ads);
                    }
                }
            });
        }
    }

    private void fetchVideoList() {
        try {
            Map<String, String> headers = new HashMap<>();
            // Paging is sent as headers: a page size of 10, the last article id seen (0 after a
            // reset) as start, and the count already loaded as length.
            headers.put("size", "10");
            headers.put("start", String.valueOf(videoModel.getPage()));
            headers.put("length", String.valueOf(videoModel.articles.size()));

            // Reset before sending so the polling loop below waits for this request's outcome and
            // not a stale one.
            loadState = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/video/latest", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs these callbacks on a background thread; any failure to show the
                    // toast, such as a detached fragment, is swallowed.
                    loadState = 2;
                    try {
                        ToastUtil.show(getActivity(), getResources().getString(R.string.request_exception));
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        loadState = 2;
                        try {
                            ToastUtil.show(getActivity(), getResources().getString(R.string.request_exception));
                        } catch (Exception ex) {
                        }
                    } else {
                        if (resp.statusCode < 300) {
                            // Rows are appended before the flag flips to 1, so they are already in
                            // dataList when the waiting thread resumes.
                            parseVideos(resp.data);

                            loadState = 1;
                        } else {
                            loadState = 2;
                            errorCode = resp.statusCode;
                            // Only a 302 on the very first load goes without a toast; every other
                            // status at or above 300 shows the server message.
                            if (!(resp.statusCode == 302 && firstLoad)) {
                                ToastUtil.show(getActivity(), resp.message);
                            }
                        }
                    }
                }
            }, headers, null);

            // Block until the callback has set a final load state
            Thread.sleep(10);
            // loadState is volatile, so the callback thread's write is seen by this loop, which
            // rechecks it every 10 ms.
            while (loadState == 0) {
                Thread.sleep(10);
            }

            setProgressVisible(false);

            if (loadState == 1) {
                if (firstLoad)
                    setupListView();
                loadNativeAds();
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (loadState == 2) {
                // With ads enabled no ad request follows a failure, so the list's load-more state
                // is ended here.
                if (AdConfig.feedNum > 0 && listView != null) {
                    listView.onFinishLoading(false, null, false);
                }
                // The error view appears only when nothing has been loaded yet, so a failed later
                // page leaves the existing rows visible.
                if (videoModel.articles.size() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setProgressVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        interactProgress.setVisibility(visibility);
    }

    private void insertAds(List<TTNativeExpressAd> ads) {
        // Positions use the size taken before any insert: with 3 rows the first ad goes to
        // max(-2,0)=0 and the second to max(2,0)=2, giving ad, row, ad, row, row.
        int index = 0;
        int size = dataList.size();
        for (TTNativeExpressAd ad : ads) {
            // Null ads and ads with unaccepted image modes are skipped without advancing index.
            if (ad == null || !isSupportedAdMode(ad)) {
                continue;
            }

            FeedAdapter.FeedItem fad = new FeedAdapter.FeedItem(true, null, ad);

            if (index == 0) {
                dataList.add(Math.max(size - 5, 0), fad);
            }

            if (index == 1) {
                dataList.add(Math.max(size - 1, 0), fad);
            }
            adapter.notifyDataSetChanged();
            index++;
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {

                }

                @Override
                public void onAdShow(View view, int type) {

                }

                @Override
                public void onRenderFail(View view, String msg, int code) {

                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    // Refreshes once the ad view has rendered, so its row can be redrawn at its
                    // real size.
                    adapter.notifyDataSetChanged();
                }
            });
            ad.render();

        }

    }

    /**
     * Only these five image mode values are treated as displayable.
     */
    private boolean isSupportedAdMode(TTNativeExpressAd ad) {
        return ad.getImageMode() == 2
                || ad.getImageMode() == 3
                || ad.getImageMode() == 4
                || ad.getImageMode() == 5
                || ad.getImageMode() == 16;
    }

    private void setupListView() {
        // The adapter wraps dataList itself, so later appends and inserts show up after
        // notifyDataSetChanged.
        adapter = new FeedAdapter(getActivity(), dataList);

        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {

            @Override
            public void onPullUpLoadMore() {
                // The next page is fetched 2000 ms after the pull-up gesture.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        int before = videoModel.articles.size();
                        fetchVideoList();
                        int after = videoModel.articles.size();
                        // When ads are disabled nothing else ends the load-more state, so it is
                        // ended here.
                        if (AdConfig.feedNum < 1) {
                            listView.onFinishLoading(false, null, false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the adapter's count are ignored.
                if (position >= adapter.getCount()) return;
                // Ad rows do not open the detail screen.
                if (((FeedAdapter.FeedItem) adapter.getItem(position)).isAd) return;
                ArticleFeed2.ArticleItem article = ((FeedAdapter.FeedItem) adapter.getItem(position)).article;
                Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
                intent.putExtra("video", article);
                // The detail screen reports changed counters back through onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                // The result carries the updated article and the row position it came from.
                ArticleFeed.Article a = (ArticleFeed.Article) data.getSerializableExtra("article");
                int position = data.getIntExtra("position", -1);

                // Stale or missing positions, and ad rows below, are ignored.
                if (position < 0 || position >= dataList.size()) return;
                FeedAdapter.FeedItem tem = dataList.get(position);
                if (tem.isAd) return;
                ArticleFeed2.ArticleItem item = dataList.get(position).article;

                // The list is redrawn only when at least one of the three counters differs.
                if (a.upNum != item.upNum || a.commentNum != item.commentNum || a.collectNum != item.collectNum) {
                    dataList.get(position).article.upNum = a.upNum;
                    dataList.get(position).article.commentNum = a.commentNum;
                    dataList.get(position).article.collectNum = a.collectNum;
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached; on later calls it is detached from its previous
        // parent.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.post_video_list, container, false);
        } else {
            ViewGroup p = (ViewGroup) cachedView.getParent();
            if (p != null)
                p.removeView(cachedView);
        }
        return inflater.inflate(R.layout.post_video_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void parseVideos(JSONObject data) {
        try {
            // The item count is read from the "length" field as a string and drives the loop over
            // "array".
            int arrLen = Integer.parseInt(data.getString("length"));
            JSONArray arr = data.getJSONArray("array");

            for (int i = 0; i < arrLen; i++) {
                // Items that parse to null are skipped; an exception stops the loop but keeps the
                // rows already appended.
                ArticleFeed2.ArticleItem item = ArticleFeed2.parseArticle(arr.getJSONObject(i));
                if (item != null) {
                    videoModel.articles.add(item);
                    // The cursor ends up as the last parsed item's id, which the next request
                    // sends as start.
                    videoModel.setPage(item.articleId);
                    FeedAdapter.FeedItem fad = new FeedAdapter.FeedItem(false, item, null);
                    dataList.add(fad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetAndReload() {

        // Both lists are cleared so the reload rebuilds dataList and the article count from
        // scratch.
        if (dataList != null) {
            dataList.clear();
        }

        if (videoModel.articles != null) {
            videoModel.articles.clear();
        }

        videoModel.setPage(0);
        fetchVideoList();
        if (adapter != null) adapter.notifyDataSetChanged();

        // The refresh indicator is hidden 200 ms after the reload returns.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }
}
