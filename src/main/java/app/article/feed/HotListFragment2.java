/*
 * Shows a pull-to-refresh list of hot articles fetched from the server, opens a detail screen when
 * a row is tapped, and copies changed counts back when that screen returns. onActivityCreated
 * binds the views and calls startLoad, which shows the progress view and calls requestHotList.
 * That method posts the request with the ids of the articles already held, then polls loadResult
 * until the OkHttp callback sets it, and only then updates the views. The callback and the polling
 * loop share loadResult and errorCode. parseArticles appends to the same list the adapter wraps,
 * so the adapter is built once, after the first successful load, and later loads only notify it.
 */
package app.article.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.netease.nim.uikit.api.model.SimpleCallback;
import com.netease.nim.uikit.common.fragment.TFragment;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;

import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.moments.adapter.PostListAdapter;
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
 * 热门文章列表
 */

public class HotListFragment2 extends TFragment {

    /**
     * Runs the pull-up load 2000 ms after the gesture.
     */
    private Handler handler=new Handler();

    // 基础组件
    private View progressView;
    private View errorView;
    private View zeroView;

    private PulmListView listView;
    private PullToRefreshLayout refreshLayout;
    private PostListAdapter adapter;

    // 数据状态
    private boolean firstLoad =true;
    /**
     * The adapter is given articles.articles itself, so clearing or appending here changes the
     * rows once notifyDataSetChanged runs.
     */
    private ArticleFeed articles=new ArticleFeed();

    /**
     * Written by the OkHttp callback and read by the polling loop in requestHotList; volatile
     * makes the callback's write visible to the loop.
     */
    private volatile int loadResult=0;//0-未加载，1-加载成功，2-加载失败
    /**
     * Set only when the status is 300 or above, and read only to test for 302 on the first load.
     */
    private int errorCode=0;//错误码

    public String title;
    public int index;
    private int state;
    private String fragmentName = "HotListFragment";
    private static final String TAG = HotListFragment2.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.post_hot_list, container, false);
        return rootView;
    }

    private void findViews(){
        progressView = findView(R.id.friend_interact_progress);

        errorView=findView(R.id.friend_errorView);

        zeroView=findView(R.id.friend_zeroView);

        listView = findView(R.id.hot_listview);

        refreshLayout=findView(R.id.hot_swipe_refresh);
        // Pull-up on this layout is off; loading more is handled by the PulmListView listener set
        // in initAdapter.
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
     * 清空列表并重新加载
     */
    private void clearAndReload(final boolean isFriend, final SimpleCallback<List<ChatRoomMember>> callback) {

        articles.articles.clear();
        requestHotList();
        adapter.notifyDataSetChanged();

    }

    private void startLoad() {
        setProgressVisible(true);
        requestHotList();

    }

    private void requestHotList(){

        try{
            // Body: size is fixed at 20, and list holds the ids already loaded, joined without
            // quotes, e.g. ids a1 and a2 give "[a1,a2]", and no ids give "[]".
            Map<String,String> map=new HashMap<String,String>();
            map.put("size","20");

            String listString="[";
            ArrayList<String> ids=articles.getArticleIds();
            if(ids.size()>0){
                listString+= TextUtils.join(",",ids);
            }

            listString+="]";

            map.put("list",listString);

            // Reset before sending, so the loop below waits for this request's callback instead of
            // seeing the previous result.
            loadResult=0;//重置加载状态

            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/hot", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    loadResult=2;

                    ToastUtil.show(getActivity(),getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse=new ApiResponse(response);

                    if(apiResponse.failed){

                        loadResult=2;

                        ToastUtil.show(getActivity(),getString(R.string.request_exception));
                        return;
                    }
                    // Any status below 300 counts as success; parseArticles appends before
                    // loadResult becomes 1, so the waiting loop sees the new rows once it exits.
                    if(apiResponse.statusCode<300) {

                        parseArticles(apiResponse.data);

                        loadResult = 1;

                    }else{

                        loadResult=2;
                        errorCode=apiResponse.statusCode;

                        // A 302 on the first load gets no toast; the zero view is shown below
                        // instead.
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

            // The adapter is created only on the first success; clearing firstLoad afterwards
            // keeps later failures from showing the error view.
            if(loadResult==1){
                if(firstLoad){
                    initAdapter();
                }
                firstLoad =false;

                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            }else if(loadResult==2){

                // A first load that fails with 302 shows the zero view; another first-load failure
                // shows the error view; a failure after the first success leaves the list as it
                // is, with only the toast.
                if(firstLoad && errorCode==302){

                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }else{

                    zeroView.setVisibility(View.GONE);

                    if(firstLoad) {
                        errorView.setVisibility(View.VISIBLE);
                    }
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
        // Clearing first makes the next request send "[]"; the adapter shares this list, so it is
        // notified once the request returns.
        articles.articles.clear();
        requestHotList();

        // adapter is still null if no load has succeeded yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Hides the refresh indicator 200 ms after requestHotList has returned.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    private void initAdapter() {

        adapter = new PostListAdapter(getActivity(),articles.articles);

        listView.setAdapter(adapter);


        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // After 2000 ms, requests another page with the ids of every loaded article in the
                // list parameter, then ends the footer's loading state and redraws.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run(){


                        requestHotList();

                        listView.onFinishLoading(false, null, false);


                        adapter.notifyDataSetChanged();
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
                ArticleFeed.Article info=(ArticleFeed.Article) adapter.getItem(position);
                Intent i = new Intent(getActivity(), ArticleDetailActivity.class);

                // The position is sent along and comes back in onActivityResult to find the row;
                // request code 1.
                i.putExtra("article",info);
                i.putExtra("position",position);
                startActivityForResult(i,1);


            }
        });


    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();

        startLoad();
    }


    /**
     * Reads the count from the string field "length" and takes that many items from "array"; if
     * the count exceeds the array, getJSONObject throws and the loop stops, keeping the articles
     * already added. setLastId runs per item, so the last id is that of the last article parsed.
     */
    public void parseArticles(JSONObject object){

        try{

            int length=Integer.parseInt(object.getString("length"));


            JSONArray list=object.getJSONArray("array");

            for(int i=0;i<length;i++){
                ArticleFeed.Article article=new ArticleFeed.Article();

                JSONObject item=list.getJSONObject(i);

                article.articleId=item.getString("articleid");
                article.uid=item.getString("uid");
                article.uname=item.getString("uname");

                article.channel=item.getString("channel");
                article.summary=item.getString("summary");
                article.content=item.getString("content");

                article.imgNum=item.getInt("imgnum");
                article.tagNum=item.getInt("tagnum");

                article.time=item.getString("time");

                // imglist and taglist hold JSON arrays as strings and are parsed only when their
                // counts are above zero; otherwise imgList and tagList keep their defaults.
                if(article.imgNum>0) {
                    JSONArray imgJson = new JSONArray(item.getString("imglist"));
                    article.imgList = JsonUtils.toStringList(imgJson);
                }
                if(article.tagNum>0) {
                    JSONArray tagJson = new JSONArray(item.getString("taglist"));
                    article.tagList = JsonUtils.toStringList(tagJson);
                }

                article.commentNum=item.getInt("commentnum");
                article.upNum=item.getInt("upnum");
                article.shareNum=item.getInt("sharenum");

                article.collectNum=item.getInt("collectnum");

                article.sex=item.getString("sex");
                article.avatarId=item.getInt("avatarId");


                articles.articles.add(article);

                articles.setLastId(article.articleId);

            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled: when the returned up, comment or collect count differs from
        // the row's, all three are copied in and the list is redrawn; exceptions are printed, and
        // super is called in every case.
        if(resultCode== Activity.RESULT_OK)
            try {
                ArticleFeed.Article responseInfo=(ArticleFeed.Article)data.getSerializableExtra("article");
                int position=data.getIntExtra("position",-1);

                ArticleFeed.Article info=articles.articles.get(position);

                if (position>-1&&(responseInfo.upNum!=info.upNum||responseInfo.commentNum!=info.commentNum||responseInfo.collectNum!=info.collectNum)){

                    articles.articles.get(position).upNum=responseInfo.upNum;

                    articles.articles.get(position).commentNum=responseInfo.commentNum;

                    articles.articles.get(position).collectNum=responseInfo.collectNum;

                    adapter.notifyDataSetChanged();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
