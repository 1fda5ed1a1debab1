/*
 * Shows the user's collected video articles in a list that loads more on pull-up, fetched page by
 * page from a remote collect list, with long-press to remove an item. onCreate sets up the action
 * bar, then initData shows the progress view and calls loadCollectList. loadCollectList sends the
 * request, polls loadStatus until the callback sets it, and then switches the progress, error and
 * empty views. appendItems parses each successful page into collectData, whose page value holds
 * the last appended article id and is sent as start_id for the next page. The list view and its
 * listeners are built only after the first successful load.
 */
package com.caltato.cozyou.video.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.VideoDetailActivity;

import app.moment.list.MomentAdapter;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed2;

import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCollectActivity extends AppCompatActivity {

    private static final String TAG = VideoCollectActivity.class.getSimpleName();

    private PulmListView listView;
    private MomentAdapter adapter;
    private Handler handler = new Handler();
    private boolean firstLoad = true;

    private View progressView;
    private View errorView;
    private View zeroView;

    private ImageView backButton;

    /**
     * Written by the cancelCollect callback and polled by cancelCollect; volatile so the polling
     * loop sees the callback's write.
     */
    private   volatile int requestStatus = 0; //0未处理，1处理成功，2处理失败
    /**
     * Holds every loaded article in order and is the adapter's backing list; its page value is the
     * cursor sent as start_id.
     */
    private ArticleFeed2 collectData = new ArticleFeed2();
    /**
     * 0 while a load is pending; read after the wait by loadCollectList and the pull-up handler to
     * choose the views and detect the last page.
     */
    private volatile int loadStatus = 0;//1加载成功，2加载失败，3返回错误码
    /**
     * Set only when a response carries a status of 300 or more and never reset, so a later request
     * failure still sees the older code.
     */
    private int errorCode =0;


    private void setProgressVisible(boolean visible){
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Posts the article id as JSON to the cancel endpoint and blocks until the callback reports,
     * returning true only for a status below 300. Every outcome also shows a toast, and an
     * exception while building or waiting returns false.
     */
    private  boolean cancelCollect(String articleid){
        try {

            JSONObject param = new JSONObject();
            param.put("articleid",articleid);
            // Reset before sending so the wait loop below does not exit on the previous call's
            // result.
            requestStatus = 0;
            HttpRequests.request("https://203.0.113.10/v1/video/articles/cancelcollect", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestStatus = 2;
                    ToastUtil.show(VideoCollectActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse res = new ApiResponse(response);
                    if (res.failed) {
                        requestStatus = 2;
                        ToastUtil.show(VideoCollectActivity.this, getString(R.string.request_exception));
                    } else {
                        // Statuses below 300 count as success; anything higher shows the server's
                        // own message instead of the generic one.
                        if (res.statusCode < 300) {
                            requestStatus = 1;
                            ToastUtil.show(VideoCollectActivity.this, getString(R.string.article_cancelCollect_success));
                        } else {
                            requestStatus = 2;
                            ToastUtil.show(VideoCollectActivity.this, res.message);
                        }
                    }
                }
            },null,param);

            // Polls every 10 ms; the loop ends only when a callback writes 1 or 2, so a callback
            // that never runs keeps this thread waiting.
            Thread.sleep(10);
            while(requestStatus == 0){
                Thread.sleep(10);
            }
            return requestStatus == 1;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Requests up to 10 items after the current cursor, waits for the callback, then updates the
     * views on the calling thread. On success the list is built only on the first load. On failure
     * the empty view shows only for a 302 on the first load; otherwise the error view shows only
     * on the first load, so later pages keep the list on screen.
     */
    private void loadCollectList(){
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "10");
            // Once a page has loaded this is the id of the last appended item, so each request
            // continues after it.
            params.put("start_id", String.valueOf(collectData.getPage()));
            loadStatus = 0;
            HttpRequests.request("https://203.0.113.10/v1/user/video/collectlist", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadStatus = 2;
                    ToastUtil.show(VideoCollectActivity.this, getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse res = new ApiResponse(response);
                    if (res.failed)
                    {
                        loadStatus = 2;
                        ToastUtil.show(VideoCollectActivity.this, getString(R.string.request_exception));
                    }
                    else {
                        if (res.statusCode < 300) {
                            // Items are appended before the volatile status is written, so when
                            // the waiting thread sees 1 the new articles are already in
                            // collectData.
                            appendItems(res.data);
                            loadStatus = 1;
                        } else {
                            // 3 marks an error status from the server, kept apart from 2 so the
                            // pull-up handler can treat it as reaching the end.
                            loadStatus = 3;
                            errorCode = res.statusCode;
                            if(res.statusCode == 302){//当res.statusCode == 302时处于最后一页
                                if (firstLoad) {
                                }

                            }
                        }
                    }



                }

            },params,null);

            Thread.sleep(10);
            while(loadStatus == 0){
                Thread.sleep(10);
            }
            // Runs after either callback outcome, so the progress view is hidden on success and
            // failure alike.
            setProgressVisible(false);
            if(loadStatus == 1){
                if (firstLoad) {
                    initListView();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);

            }
            else {
                if (loadStatus == 2 || loadStatus == 3) {
                    // Example: on first entry a 302 response means there is nothing to show, so
                    // the empty view replaces the error view.
                    if (firstLoad&&errorCode==302) {
                        zeroView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                    }
                    else {
                        zeroView.setVisibility(View.GONE);
                        if (firstLoad) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Retries the load when the clicked view is the error view; clicks from any other id do
     * nothing.
     */
    public void onClick(View view){
        if(view.getId() == R.id.errorView){
            setProgressVisible(true);
            loadCollectList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_collects);
        setCustomActionBar();
        initData();
        initView();
    }
    /**
     * Looks up the state views before loadCollectList uses them, then runs the first load
     * synchronously inside onCreate.
     */
    private void initData() {
        progressView = findViewById(R.id.collects_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);

        setProgressVisible(true);


        loadCollectList();

    }

    private void initView() {
        backButton = findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty intent before closing, whichever screen started
                // this one.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();//关闭当前界面
            }
        });

    }
    /**
     * Binds the adapter directly to collectData.articles, so appending or removing articles and
     * then calling notifyDataSetChanged refreshes the list.
     */
    private void initListView() {
        listView = findViewById(R.id.collect_listview);
        adapter = new MomentAdapter(this, collectData.articles);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // After a 2-second delay, loads the next page on this handler's thread and
                // compares the article count before and after the call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int oldCount = collectData.articles.size();
                        loadCollectList();
                        int newCount = collectData.articles.size();
                        collectData.articles.subList(oldCount, newCount);
                        // Example: 10 items before and 14 after gives 4 new, fewer than 10, so
                        // with status 1 this is the last page; a failed request (status 2) never
                        // counts as last, so pull-up can run again.
                        boolean lastPage = (newCount == oldCount || (newCount - oldCount) < 10) && (loadStatus == 3 || loadStatus == 1);
                        listView.onFinishLoading(lastPage, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int count = adapter.getCount();
                // Positions at or beyond the adapter count are ignored rather than cast.
                if (position < count) {
                    ArticleFeed2.ArticleItem articleItem = (ArticleFeed2.ArticleItem) adapter.getItem(position);

                    Intent intent = new Intent(VideoCollectActivity.this, VideoDetailActivity.class);

                    //跳转到VideoDetailActivity
                    intent.putExtra("video",articleItem);
                    startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, final int i, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoCollectActivity.this);
                builder.setMessage("要取消收藏吗？");
                //点击取消按钮后操作
                builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                //点击确定按钮后操作
                builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the removed item is the current cursor, the cursor moves to the
                            // preceding item's id, or to 0 when it was the only item, so the next
                            // page still starts after the last remaining article.
                            if (collectData.articles.size()>0) {
                                    int removeid = collectData.articles.get(i).articleId;
                                    if (collectData.getPage() == removeid) {
                                        collectData.setPage(collectData.articles.size() == 1 ? 0 : collectData.articles.get(i - 1).articleId);

                                    }
                                    // Removed locally before the server call; cancelCollect blocks
                                    // until the server answers, and a failure only shows a toast
                                    // without restoring the item.
                                    collectData.articles.remove(i);
                                    cancelCollect(String.valueOf(removeid));

                            }
                        adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                });
                builder.create().show();
                return true;
            }
        });

    }
    /**
     * Replaces the action bar contents with a custom title view, removes the toolbar's padding and
     * insets so that view fills it, and sets dark status bar icons.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.actionbar_without_elevation, null);
        if (v != null) {
            TextView title = v.findViewById(R.id.title);
            title.setText("收藏");
        }
        ActionBar ab = getSupportActionBar();
        ab.setCustomView(v, lp);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(0);
        // The custom view's parent is the toolbar only after setCustomView above has attached it.
        Toolbar p = (Toolbar) v.getParent();
        p.setPadding(0, 0, 0, 0);
        p.setContentInsetsAbsolute(0, 0);

        ImmersionBar.with(this).statusBarDarkFont(true,0.2f).init();
    }
    /**
     * Reads length and array from the response data and parses that many entries. Entries that
     * parse to null are skipped, and each kept item moves the page cursor to its id. An exception
     * stops parsing but keeps the items already added.
     */
    public void appendItems(JSONObject resObj) {
        try {
            // The count comes from its own field, not the array size, so a length larger than the
            // array throws and ends the loop early.
            int length = Integer.parseInt(resObj.getString("length"));
            JSONArray items = resObj.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                ArticleFeed2.ArticleItem articleItem = ArticleFeed2.parseArticle(items.getJSONObject(i));
                if (articleItem != null) {
                    collectData.articles.add(articleItem);
                    collectData.setPage(articleItem.articleId);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
