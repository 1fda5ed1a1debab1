/*
 * Shows the user's collected topics in a pull-to-refresh list with load-more paging. Each load
 * posts a page request with a cursor taken from the last loaded topic's id, then waits for the
 * callback to set loadState before choosing the list, error or empty view. loadState, errorCode
 * and topicList are shared between the request callback and the waiting code. The list adapter is
 * created once, after the first successful load, and later loads append to the same topics list it
 * wraps.
 */
package app.topic.fragment;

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
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicCollectFragment extends TFragment {
    private static final String TAG = TopicCollectFragment.class.getSimpleName();

    private View progressView;
    private View errorView;
    private View zeroView;

    private PulmListView listView;
    private TopicListAdapter adapter;
    private int pendingIndex;

    private PullToRefreshLayout refreshLayout;

    private Handler handler = new Handler();
    /**
     * Stays true until the first successful load, so setupListView runs once; while true, a 302
     * response counts as a plain failure (2) instead of the end-of-data state (3).
     */
    private boolean firstLoad = true;
    public int totalCount;
    public String title;

    private TopicList topicList = new TopicList();

    /**
     * Load outcome: 0 pending, 1 success, 2 failure, 3 a non-2xx status that marks the end of
     * data. Volatile because the request callback writes it and the waiting loop in
     * loadCollectList reads it.
     */
    private volatile int loadState = 0;
    /**
     * Keeps the status code of the last response at or above 300; a 302 here makes an empty list
     * show zeroView instead of errorView.
     */
    private int errorCode = 0;

    private String fragmentName = "TopicFollowListFragment";

    /**
     * Both the error and the empty views act as retry buttons that show the spinner and request
     * the same page again.
     */
    private void findViews() {
        progressView = findView(R.id.follow_progress);

        errorView = findView(R.id.errorView);

        zeroView = findView(R.id.zeroView);

        listView = findView(R.id.follow_listview);

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                loadCollectList();
            }
        });

        zeroView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                loadCollectList();
            }
        });


        refreshLayout = findView(R.id.follow_swipe_refresh);
        // Pull-up loading is disabled here because load-more is handled by the list view's own
        // listener set in setupListView.
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh() {

            }
        });
    }

    private void loadData() {
        showProgress(true);
        loadCollectList();
    }

    /**
     * Sends one page request for up to 20 topics and waits for its outcome before updating the
     * views. Any exception in building, waiting or view updates is caught and printed, so a failed
     * call leaves the views as they were.
     */
    private void loadCollectList() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("size", "20");
            // The cursor is the id of the last topic parsed so far; refreshData resets it to "0"
            // to start from the first page.
            params.put("start_id", topicList.getLastId());

            // Reset before sending, so the loop below waits for this request's outcome and not a
            // previous one.
            loadState = 0;

            HttpRequests.postWithToken("https://203.0.113.10/v1/topic/collectlist", new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse resp = new ApiResponse(response);
                    if (resp.failed) {
                        loadState = 2;
                        ToastUtil.showToast(getActivity(), getString(R.string.request_exception));
                    } else {
                        if (resp.statusCode < 300) {
                            parseTopics(resp.data);
                            loadState = 1;
                        } else {
                            loadState = 2;
                            errorCode = resp.statusCode;
                            // A 302 on the first load stays at state 2; any other status of 300 or
                            // more, or a 302 after the first load, becomes state 3.
                            if (resp.statusCode == 302 && firstLoad) {

                            } else {
                                loadState = 3;
                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    loadState = 2;
                    ToastUtil.showToast(getActivity(), getString(R.string.request_exception));
                }
            }, params, null);


            // wait until the request callback has set the load state
            Thread.sleep(10);
            // Polls every 10 ms until onResponse or onFailure sets a non-zero state.
            while (loadState == 0) {
                Thread.sleep(10);
            }
            showProgress(false);
            if (loadState == 1) {
                if (firstLoad) {
                    setupListView();
                }
                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (loadState > 1 & topicList.topics.size() == 0) {
                if (errorCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the loaded topics and restarts paging from cursor "0"; the adapter is notified only
     * after loadCollectList returns, and the refresh indicator is hidden 200 ms later.
     */
    private void refreshData() {
        topicList.topics.clear();
        listView.onFinishLoading(false, null, true);

        topicList.setLastId("0");
        loadCollectList();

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
     * Binds the adapter to topicList.topics itself, so topics appended by parseTopics appear after
     * notifyDataSetChanged.
     */
    private void setupListView() {
        adapter = new TopicListAdapter(getActivity(), topicList.topics);

        listView.setAdapter(adapter);
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
            @Override
            public void onPullUpLoadMore() {

                // The load starts 2000 ms after the pull-up gesture.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int size = topicList.topics.size();

                        // A list of 1 to 7 topics is treated as complete: loading finishes with no
                        // more data and no request is sent.
                        if (size > 0 && size < 8) {
                            listView.onFinishLoading(true, null, false);
                            return;
                        }

                        // loadCollectList returns only after the callback has run, so size2
                        // already counts the new topics.
                        loadCollectList();
                        int size2 = topicList.topics.size();
                        topicList.topics.subList(size, size2);


                        boolean noMore = false;
                        // Ends paging only when fewer than 10 topics arrived and the load ended in
                        // state 3; for example, going from 20 to 25 topics after a successful load
                        // (state 1) keeps load-more enabled.
                        if (size2 == size || (size2 - size) < 10) {
                            if (loadState == 3) {
                                noMore = true;
                            }
                        }
                        listView.onFinishLoading(noMore, null, false);

                        adapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions at or past the adapter's count are ignored.
                if (position < adapter.getCount()) {
                    TopicList.Topic item = (TopicList.Topic) adapter.getItem(position);

                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                    intent.putExtra("topic", item);
                    // The position is sent along so onActivityResult can find the same entry when
                    // the detail screen returns.
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);

                }
            }
        });
    }


    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * On RESULT_OK (-1), bumps the returned entry's browse count and copies its article count from
     * the topic sent back, then redraws the list; exceptions such as missing extras are caught and
     * printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {
            try {
                TopicList.Topic topic1 = (TopicList.Topic) data.getSerializableExtra("topic");
                int position = data.getIntExtra("position", -1);
                TopicList.Topic topic2 = topicList.topics.get(position);
                if (position > -1) {
                    TopicList.Topic aTopic = topicList.topics.get(position);
                    aTopic.browseNum++;
                    if (topic1.articleNum != topic2.articleNum) {
                        aTopic.articleNum = topic1.articleNum;
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The server's "length" string gives how many entries of "array" to read. Each parsed topic is
     * appended and becomes the new cursor, so after parsing the cursor is the last topic's id. An
     * exception stops the loop but keeps the topics already added.
     */
    public void parseTopics(JSONObject object) {
        try {
            int length = Integer.parseInt(object.getString("length"));
            JSONArray array = object.getJSONArray("array");
            for (int i = 0; i < length; i++) {
                JSONObject object1 = array.getJSONObject(i);
                TopicList.Topic topic = TopicList.parseTopic(object1);

                topicList.topics.add(topic);
                topicList.setLastId(topic.topicId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topic_list, container, false);
    }

    /**
     * findViews must run before loadData, which uses the progress, error and list views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        loadData();
    }
}
