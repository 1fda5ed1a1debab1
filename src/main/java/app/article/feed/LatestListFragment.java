/*
 * Shows the latest articles in pages of 10 with pull-to-refresh, and mixes feed ads into the rows
 * when AdConfig.feedNum is positive. onActivityCreated creates the ad loader, binds the views and
 * calls setupList, which creates items and calls requestLatest. That method posts the paging
 * parameters, polls loadResult until the OkHttp callback sets it, builds the adapter on the first
 * success and then requests ads. parseArticles appends each article to both articleList and items,
 * and insertAdViews inserts ad entries into items. Row positions therefore index items, not
 * articleList.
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

/**
 * 最新
 */

public class LatestListFragment extends ScrollTopFragment {

    /**
     * Runs the pull-up load 2000 ms after the gesture.
     */
    private Handler handler=new Handler();

    // 基础组件
    private View progressView;
    private View errorView;
    private View zeroView;
    private PullToRefreshLayout refreshLayout;
    private MomentsAdapter adapter;

    private View cachedView;

    //广告
    private TTAdNative adNative;//广告原生

    // 数据状态
    private boolean firstLoad =true;
    private ArticleFeed articleList=new ArticleFeed();
    /**
     * The rows the adapter shows, articles and ads alike; setupList creates it before the first
     * requestLatest, which parseArticles needs.
     */
    private List<MomentsAdapter.FeedItem> items;

    /**
     * Written by the OkHttp callback and read by the polling loop in requestLatest; volatile makes
     * the callback's write visible to the loop.
     */
    private volatile int loadResult=0;//0-未加载，1-加载成功，2-加载失败
    private int errorCode=0;//错误码

    private static final String TAG= LatestListFragment.class.getSimpleName();
    public LatestListFragment() {

    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void findViews(){
        progressView = findView(R.id.interact_progress);

        errorView=findView(R.id.errorView);
        // Tapping the error view shows progress and retries the same page.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setProgressVisible(true);
                requestLatest();
            }
        });

        zeroView=findView(R.id.zeroView);

        listView = findView(R.id.latest_listview);

        refreshLayout=findView(R.id.latest_swipe_refresh);
        refreshLayout.setPullUpEnable(false);
        // 使用SetOnRefreshListener监听下拉刷新及上拉加载动作
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                refreshList();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    /**
     * The width is the screen width in dp, or 350 dp when there is no activity; the height is
     * passed as 0, and AdConfig.feedNum ads are asked for. Both callbacks end the footer's loading
     * state; ads are inserted only if some arrived and the adapter exists.
     */
    private void loadAds(){
        float expressViewWidth = 350;
        if(getActivity()!=null){
            expressViewWidth=ScreenUtils.getScreenWidthDp(getActivity());
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_FEED_AD_CODE_ID")
                //模板广告需要设置期望个性化模板广告的大小,单位dp,代码位是否属于个性化模板广告，请在穿山甲平台查看
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressViewWidth, 0)
                .setAdCount(AdConfig.feedNum)
                .build();
        //请求信息流模板广告
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                if(listView !=null)
                    listView.onFinishLoading(false, null, false);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if(listView !=null)
                    listView.onFinishLoading(false, null, false);
                if (ads == null || ads.isEmpty() || adapter==null) {
                    return;
                }
                insertAdViews(ads);
            }
        });
    }

    /**
     * length is the row count before any insertion. Only accepted ads advance index: the first is
     * inserted at length-5 and the second at length-1; any further accepted ads are rendered but
     * not inserted. For 20 rows, the first lands at 15 and the second at 19, which after the first
     * shift falls between old rows 17 and 18. With fewer than 5 rows, Math.max puts the first ad
     * at 0.
     */
    private void insertAdViews(List<TTNativeExpressAd> ads) {
        int index=0;
        int length=items.size();
        for(TTNativeExpressAd ad:ads) {
            if(ad==null||!isSupportedImageMode(ad))
                continue;
            MomentsAdapter.FeedItem item = new MomentsAdapter.FeedItem(true, null, ad);

            if(index==0){
                items.add(Math.max(0,length-5),item);

            }
            if (index==1) {
                items.add(Math.max(0,length-1),item);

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

                // Redraws so the rendered ad view shows in its row.
                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    //返回view的宽高 单位 dp
                    adapter.notifyDataSetChanged();
                }
            });
            //调用render开始渲染广告
            ad.render();

        }

    }

    /**
     * Only these image mode values are accepted; insertAdViews skips ads with any other mode.
     */
    private boolean isSupportedImageMode(TTNativeExpressAd ad) {
        return (ad.getImageMode() == 2
                || ad.getImageMode() == 3
                || ad.getImageMode() == 4
                || ad.getImageMode() == 5
                || ad.getImageMode() == 16);
    }

    private void initAdNative(){
        // Must run before loadAds; onActivityCreated calls it first.
        adNative = AdSdkInitializer.getAdManager().createAdNative(getActivity());
    }

    private void setupList(){

        items=new ArrayList<MomentsAdapter.FeedItem>();

        setProgressVisible(true);

        requestLatest();

    }

    private void requestLatest(){

        try{

            // size is 10, start is the last loaded id, and length is the number of articles held;
            // after a refresh these are "0" and 0.
            Map<String,String> map=new HashMap<String,String>();
            map.put("size","10");
            map.put("start",articleList.getLastId());

            map.put("length",String.valueOf(articleList.articles.size()));


            // Reset before sending, so the loop below waits for this request's callback instead of
            // seeing the previous result.
            loadResult=0;//重置加载状态

            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/latest", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    loadResult=2;
                    try{
                        ToastUtil.show(getActivity(),getResources().getString(R.string.request_exception));
                    }catch (Exception ex){

                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse=new ApiResponse(response);

                    if(apiResponse.failed){

                        loadResult=2;

                        try{
                            ToastUtil.show(getActivity(),getResources().getString(R.string.request_exception));
                        }catch (Exception ex){

                        }
                        return;
                    }
                    // Any status below 300 counts as success; parseArticles fills both lists
                    // before loadResult becomes 1.
                    if(apiResponse.statusCode<300) {

                        parseArticles(apiResponse.data);

                        loadResult = 1;

                    }else{

                        loadResult=2;
                        errorCode=apiResponse.statusCode;

                        // A 302 on the first load gets no toast.
                        if(apiResponse.statusCode==302&&firstLoad){}else {
                            ToastUtil.show(getActivity(), apiResponse.message);
                        }
                    }

                }
            },map,null);

            // Sleeps in 10 ms steps until one of the callback branches sets loadResult to 1 or 2.
            Thread.sleep(10);
            while(loadResult==0){
                Thread.sleep(10);
            }

            setProgressVisible(false);

            // The adapter is built only on the first success; ads are requested after each
            // successful page, and their callback ends the footer's loading state.
            if(loadResult==1){
                if(firstLoad){
                    initAdapter();
                }
                if(AdConfig.feedNum>0) {
                    loadAds();
                }
                firstLoad =false;

                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            }else if(loadResult==2){

                // On failure no ad request is made, so the footer's loading state is ended here.
                if(AdConfig.feedNum>0&&listView !=null) {
                    listView.onFinishLoading(false, null, false);
                }

                // The error view appears only while no article is held, on the first load or
                // later.
                if(articleList.articles.size()==0) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

        }catch(Exception e){
            // Exceptions here, including InterruptedException from the sleeps, are printed and not
            // rethrown.
            e.printStackTrace();
        }
    }
    /**
     * 清空并刷新列表
     */
    private void refreshList() {
        // Clears ads and articles together and resets the last id to "0", so the next request
        // starts over with length 0.
        if(items!=null){
            items.clear();
        }

        if(articleList.articles!=null){
            articleList.articles.clear();
        }
        articleList.setLastId("0");

        requestLatest();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Hides the refresh indicator 200 ms after requestLatest has returned.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }


    private void initAdapter() {

        // The adapter wraps items itself, so inserts into items show after notifyDataSetChanged.
        adapter = new MomentsAdapter(getActivity(),items);

        listView.setAdapter(adapter);


        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // After 2000 ms, loads the next page; with ads off, the footer is ended here,
                // otherwise the ad callbacks or the failure branch end it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run(){

                        int beforeCount = articleList.articles.size();
                        requestLatest();
                        int afterCount = articleList.articles.size();

                        if(AdConfig.feedNum<1){
                            listView.onFinishLoading(false, null, false);
                        }

                    }
                },2000);

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter's count are ignored.
                if(position>=adapter.getCount()){
                    return;
                }

                // Ad rows open nothing.
                if(((MomentsAdapter.FeedItem)adapter.getItem(position)).isAd){
                    //广告不跳转
                    return;
                }
                ArticleFeed.Article info=((MomentsAdapter.FeedItem)adapter.getItem(position)).article;
                Intent i = new Intent(getActivity(), ArticleDetailActivity.class);

                i.putExtra("article",info);
                // The position is the row index in items, ads included, which onActivityResult
                // uses to find the row; request code 1.
                i.putExtra("position",position);
                startActivityForResult(i,1);


            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdNative();
        findViews();
        setupList();
    }


    /**
     * Reads the count from the string field "length" and takes that many items from "array"; if
     * the count exceeds the array, getJSONObject throws and the loop stops, keeping the articles
     * already added.
     */
    public void parseArticles(JSONObject object) {


        try{

            int length=Integer.parseInt(object.getString("length"));

            JSONArray list=object.getJSONArray("array");


            for(int i=0;i<length;i++){

                JSONObject item = list.getJSONObject(i);

                // A null result from parseArticle is skipped, so it neither advances the last id
                // nor adds a row.
                ArticleFeed.Article article = ArticleFeed.parseArticle(item,true);

                if(article==null){
                    continue;
                }

                articleList.articles.add(article);

                articleList.setLastId(article.articleId);

                MomentsAdapter.FeedItem listItem = new MomentsAdapter.FeedItem(false,article,null);
                items.add(listItem);

            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }else{
            cachedView = inflater.inflate(R.layout.post_latest_list, container, false);
        }

        View rootView = inflater.inflate(R.layout.post_latest_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; exceptions are printed, and super is called in every case.
        if(resultCode== Activity.RESULT_OK)
            try {
                ArticleFeed.Article responseInfo=(ArticleFeed.Article)data.getSerializableExtra("article");
                int position=data.getIntExtra("position",-1);
                // Out-of-range positions, including the -1 default, return early; ad rows are left
                // untouched below.
                if(position<0||position>=items.size()){
                    return;
                }
                MomentsAdapter.FeedItem item = items.get(position);
                if(!item.isAd){
                    ArticleFeed.Article info=item.article;

                    // When the up, comment or collect count differs, all three are copied onto the
                    // row's article and the list is redrawn.
                    if (responseInfo.upNum!=info.upNum||responseInfo.commentNum!=info.commentNum||responseInfo.collectNum!=info.collectNum){

                        items.get(position).article.upNum=responseInfo.upNum;

                        items.get(position).article.commentNum=responseInfo.commentNum;

                        items.get(position).article.collectNum=responseInfo.collectNum;

                        adapter.notifyDataSetChanged();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
