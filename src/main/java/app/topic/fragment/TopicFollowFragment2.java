/*
 * Shows a paged list of topics from the server, with pull-down refresh and pull-up load-more.
 * requestTopics posts a request that uses the last stored topic id as its cursor, then polls the
 * volatile loadResult until the OkHttp callback sets it; on success the callback appends the
 * parsed topics to topicStore through parseTopics. The first successful load builds the adapter
 * over topicStore.topics, so later loads only add to that list and call notifyDataSetChanged.
 * refreshTopics clears the store and resets the cursor before reusing the same request path.
 * Tapping a row opens a detail screen, and its result updates that row's counters in place.
 */
package app.topic.fragment;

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
import com.caltato.cozyou.topic.activity.TopicDetailActivity;

import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.TopicList;
import app.topic.adapter.TopicListAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicFollowFragment2 extends TFragment {

    public int pageIndex;
    public String startCursor;

    private static final String TAG = TopicFollowFragment2.class.getSimpleName();

    private View progressView;
    private View errorView;
    private View zeroView;
    private PulmListView listView;
    private PullToRefreshLayout refreshLayout;
    private Handler handler = new Handler();
    private TopicListAdapter adapter;

    /**
     * Stays true until the first successful load. It makes initList run only once, and it changes
     * how a 302 status is classified.
     */
    private boolean firstLoad = true;
    /**
     * Holds the list the adapter is given and the paging cursor (lastId); every load, refresh and
     * result update works on this one object.
     */
    private TopicList topicStore = new TopicList();
    private int refreshCount;
    /**
     * 0 means pending, 1 success, 2 a network failure, a failed response or a 302 during the first
     * load, and 3 any other status of 300 or more. It is volatile because the callback thread
     * writes it while the waiting loop reads it.
     */
    private volatile int loadResult = 0;

    /**
     * Keeps the last status code of 300 or more.
     */
    private int httpCode = 0;

    private String fragmentName = "TopicFollowListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topic_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must be looked up first, because the initial request and the progress toggle
        // use these fields.
        findViews();
        loadInitialData();
    }

    private void findViews() {
        progressView = findView(R.id.follow_progress);
        errorView = findView(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reuses the current cursor, so it asks for the same page that failed.
                TopicFollowFragment2.this.setProgressVisibility(true);
                TopicFollowFragment2.this.requestTopics();
            }
        });
        zeroView = findView(R.id.zeroView);
        zeroView.setVisibility(View.GONE);

        listView = (PulmListView) findView(R.id.follow_listview);
        refreshLayout = (PullToRefreshLayout) findView(R.id.follow_swipe_refresh);
        // Pull-up is turned off on the refresh layout; loading more is driven by the list's own
        // listener, set in initList.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                TopicFollowFragment2.this.refreshTopics();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    private void loadInitialData() {
        setProgressVisibility(true);
        requestTopics(); // 请求数据
    }

    /**
     * Requests a page of up to 20 topics after the current cursor and returns only once the
     * callback has finished, so topicStore already holds the new page when this returns.
     */
    private void requestTopics() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("size", "20");
            // The cursor is the id of the last appended topic, or "0" right after a refresh.
            params.put("start", topicStore.getLastId());
            params.put("channel", "0");
            // Reset before sending so the loop below waits for this call's result and not an
            // earlier one.
            loadResult = 0;
            HttpRequests.postWithToken("https://203.0.113.10/v1/topic/latest", new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    loadResult = 2;
                    ToastUtil.show(getActivity(), getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.failed) {
                        loadResult = 2;
                        ToastUtil.show(getActivity(), getString(R.string.request_exception));
                        return;
                    }
                    // 请求成功
                    if (apiResponse.statusCode < 300) {
                        // Topics are appended before loadResult becomes 1, so the waiting loop
                        // never sees success ahead of the data.
                        parseTopics(apiResponse.data);
                        loadResult = 1;
                    } else {
                        loadResult = 2;
                        httpCode = apiResponse.statusCode;
                        // A 302 during the first load stays 2; a 302 after that, or a 500 at any
                        // time, becomes 3. Both are handled alike below because the check there is
                        // loadResult > 1.
                        if (apiResponse.statusCode != 302 || !firstLoad) {
                            loadResult = 3;
                        }
                    }
                }
            }, params, null);

            // 等待请求回调给出结果
            Thread.sleep(10);
            // Sleeps in 10 ms steps until either callback sets a nonzero result. The load-more
            // runnable relies on this blocking to measure how many topics the call added.
            while (loadResult == 0) {
                Thread.sleep(10);
            }
            setProgressVisibility(false);
            if (loadResult == 1) {
                // The adapter is created only on the first success; later pages reuse it.
                if (firstLoad) {
                    initList();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
            } else if (loadResult > 1) {
                // The error view appears only when nothing is listed; if a later page fails, the
                // loaded topics stay visible.
                if (topicStore.topics.size() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the list and resets the cursor to "0", so the request fetches the first page again.
     * It notifies the adapter afterwards and hides the refresh indicator after 200 ms.
     */
    private void refreshTopics() {
        topicStore.topics.clear();
        listView.onFinishLoading(false, null, true);
        topicStore.setLastId("0");
        requestTopics();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 200);
    }

    /**
     * Gives the adapter topicStore.topics. Load-more and result handling then change that list and
     * call notifyDataSetChanged.
     */
    private void initList() {
        adapter = new TopicListAdapter(getActivity(), topicStore.topics);
        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {
                // Each load-more waits 2000 ms on the handler before requesting.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The sizes before and after the blocking request give the number of
                        // topics this page added.
                        int len1 = topicStore.topics.size();
                        requestTopics();
                        int len2 = topicStore.topics.size();
                        List<TopicList.Topic> newAddItems = topicStore.topics.subList(len1, len2);
                        boolean isFinish = false;
                        // The list is marked finished when fewer than 10 topics arrive: 7 new ones
                        // give 7 < 10, so it is finished. An empty page meets the second test too.
                        if ((len2 == len1) || ((len2 - len1) < 10)) {
                            isFinish = true;
                        }
                        listView.onFinishLoading(isFinish, null, false);
                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the adapter's items are ignored.
                if (position < adapter.getCount()) {
                    TopicList.Topic topic = (TopicList.Topic) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                    intent.putExtra("topic", topic);
                    // The position goes out with the topic so onActivityResult can find the same
                    // row; request code 1 is used.
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void setProgressVisibility(boolean visibility) {
        progressView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads "length" as a string parsed to an int and visits that many entries of "array". Null
     * topics are skipped. The cursor moves with each added topic, so it ends at the last one
     * parsed. An exception stops the loop but keeps the topics already added: with length "3" and
     * a null second entry, two are added and the cursor is the third topic's id.
     */
    public void parseTopics(JSONObject data) {
        try {
            int len = Integer.parseInt(data.getString("length"));
            JSONArray topicItems = data.getJSONArray("array");
            for (int i = 0; i < len; i++) {
                JSONObject topicObj = topicItems.getJSONObject(i);
                TopicList.Topic topic = TopicList.parseTopic(topicObj);
                if (topic != null) {
                    this.topicStore.topics.add(topic);
                    this.topicStore.setLastId(topic.topicId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On RESULT_OK, raises the returned row's browseNum by one and copies articleNum from the
     * returned topic if it differs, then redraws. Any exception is printed, and the list is left
     * as it was at that point.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                TopicList.Topic topic = (TopicList.Topic) data.getSerializableExtra("topic");
                int position = data.getIntExtra("position", -1);
                TopicList.Topic oldTopic = topicStore.topics.get(position);
                if (position > -1) {
                    topicStore.topics.get(position).browseNum++;
                    if (topic.articleNum != oldTopic.articleNum) {
                        topicStore.topics.get(position).articleNum = topic.articleNum;
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
