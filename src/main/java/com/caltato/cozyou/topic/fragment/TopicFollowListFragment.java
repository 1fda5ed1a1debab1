/*
 * Shows a paged list of topics for one channel, fetched from the server ten at a time into a
 * shared TopicStore. Once the activity exists, the views are looked up and a first load starts.
 * Each load sends size, start and channel, then polls until the HTTP callback records an outcome
 * in loadResult, and only then updates the progress and error views. Parsed topics are appended to
 * store.topics, whose last id becomes the next start cursor. The first successful load builds the
 * adapter over that same list, pull-down resets the cursor, and returning from a topic's detail
 * screen updates that row's counters.
 */
package com.caltato.cozyou.topic.fragment;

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
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.ApiResponse;
import com.caltato.cozyou.model.TopicStore;
import com.caltato.cozyou.network.HttpClient;
import com.caltato.cozyou.network.ToastUtil;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;
import com.caltato.cozyou.topic.adapter.TopicAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 话题列表页面
 *
 */

public class TopicFollowListFragment extends TFragment {
    private static final String TAG = "e";
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    private Handler handler;
    /**
     * Stays true until the first successful load. It decides that the adapter is built exactly
     * once and that a 302 on that load shows no toast.
     */
    private boolean firstLoad = true;
    private TopicAdapter adapter;
    private TopicStore store;
    private View progressView;
    private View errorView;
    private View zeroView;
    private PullToRefreshLayout refreshLayout;
    private PulmListView listView;
    /**
     * Holds the outcome of the load in flight: 0 pending, 1 success, 2 failure, 3 server error
     * already shown as a toast. It is written on the callback thread and read by the waiting loop,
     * hence volatile.
     */
    private volatile int loadResult = 0;
    private int lastErrorCode = 0;
    private String logTag = "TopicFollowListFragment";
    private int channel = 0;

    public TopicFollowListFragment() {
        store = new TopicStore();
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topic_list, container, false);
    }

    private void initData() {
        showProgress(true);
        loadTopics();
    }
    /**
     * Must be called before the first load runs, since loadTopics reads this value into each
     * request.
     */
    public void setChannel(final int channel){
        this.channel = channel;
    }

    private void findViews() {
        progressView = findView(R.id.follow_progress);
        errorView = findView(R.id.errorView);
        // Tapping the error view retries with the current cursor; any list already shown is kept.
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress(true);
                loadTopics();
            }
        });
        zeroView = findView(R.id.zeroView);
        zeroView.setVisibility(View.GONE);
        listView = (PulmListView) findView(R.id.follow_listview);
        refreshLayout = (PullToRefreshLayout) findView(R.id.follow_swipe_refresh);
        // Pull-up loading is left to the list view's own listener set in setupListView.
        refreshLayout.setPullUpEnable(false);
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
    private void refreshList() {
        // Resets paging: the list is emptied and the cursor set back to "0", so the next request
        // starts from the beginning.
        store.topics.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        listView.a(false, null, true);
        store.setLastId("0");
        // Returns only after the response has been handled, so the second notify already sees the
        // reloaded topics.
        loadTopics();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The pull-down indicator is hidden 200 ms later rather than at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setupListView() {
        // The adapter wraps store.topics itself, so later adds and clears show after a
        // notifyDataSetChanged without a new adapter.
        adapter = new TopicAdapter(getActivity(), store.topics);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.a_2() {
            @Override
            public void Qh() {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Fewer than 8 topics but more than zero means the first page was short,
                        // so no further load is attempted. With 5 topics the method returns here.
                        int previous  = store.topics.size();
                        if(previous>0 && previous < 8) {
                            listView.a(true, null, false);
                            return;
                        }
                        loadTopics();
                        int cnt = store.topics.size();
                        // A page counts as full only if at least 10 new topics came in. From 10 to
                        // 20 gives true; from 10 to 15 gives false.
                        boolean canScroll = cnt != previous && (cnt - previous) >= 10;
                        listView.a(!canScroll, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the adapter's count, such as a footer row, are ignored.
                if (position < adapter.getCount()) {
                    TopicStore.Topic topic = (TopicStore.Topic) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                    intent.putExtra("topic", topic);
                    intent.putExtra("position", position);
                    // Request code 1; the position travels with the topic so onActivityResult can
                    // find the row again.
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    private void loadTopics() {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("size", "10");
            param.put("start", store.getLastId());
            param.put("channel", String.valueOf(channel));

            // Marks the request as pending; the loop below waits for the callback to change it.
            loadResult = 0;
            HttpClient.request("https://203.0.113.10/v1/topic/latest", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    loadResult = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {

                    ApiResponse res = new ApiResponse(response);
                    if (res.hasError) {
                        loadResult = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                        return;
                    }
                    if (res.statusCode < 300) {
                        parseTopics(res.data);
                        loadResult = 1;
                    } else {
                        loadResult = 2;
                        lastErrorCode = res.statusCode;
                        // Only a 302 on the very first load stays at 2 without a toast; every
                        // other status of 300 or more becomes 3 and shows the server message.
                        if (res.statusCode == 302 && firstLoad) {
                            // a 302 on the first load is not reported
                        } else {
                            loadResult = 3;
                            ToastUtil.show(getActivity(), res.msg);
                        }
                    }
                }
            }, param, null);

            Thread.sleep(10);

            // Blocks the calling thread in 10 ms steps until a callback has set a nonzero result.
            // A callback that never runs would keep it here.
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            showProgress(false);
            if (loadResult == 1) {
                if (firstLoad) {
                    setupListView();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if(loadResult > 1) {
                if(store.topics.size() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseTopics(JSONObject json) {
        try {
            // The loop count comes from the "length" field, not from the array size. If the array
            // is shorter, getJSONObject throws, and the topics added before that point are kept.
            int length = Integer.parseInt(json.getString("length"));
            JSONArray array = json.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                TopicStore.Topic topic = TopicStore.parseTopic(obj);
                if (topic != null) {
                    this.store.topics.add(topic);
                    // After the loop, the cursor holds the id of the last topic that parsed, and
                    // this becomes the next request's start value.
                    store.setLastId(topic.topicId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                TopicStore.Topic topic = (TopicStore.Topic) result.getSerializableExtra("topic");
                // A missing position gives -1, which the range check below skips.
                int position = result.getIntExtra("position", -1);
                ArrayList<TopicStore.Topic> articles = store.topics;
                if (position > -1 && position < store.topics.size()) {
                    TopicStore.Topic oldTopic =  articles.get(position);
                    // The view count is raised locally by one for each return with RESULT_OK, and
                    // the article count is copied only when the detail screen reports a different
                    // value.
                    store.topics.get(position).browseNum += 1;
                    if (topic.articleNum != oldTopic.articleNum) {
                        store.topics.get(position).articleNum = topic.articleNum;
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }
}
