/*
 * Shows a pull-to-refresh list of topics for a channel, fetched ten at a time with the id of the
 * last parsed topic as the paging cursor. loadTopics posts the request, sleeps in a loop until the
 * callback sets loadState, and then updates the progress, error and empty views from that state.
 * parseTopics appends into topicData.topics, the same list the adapter displays. A pull-down
 * refresh clears that list and resets the cursor to "0" before loading, and the first successful
 * load installs the adapter with its pull-up paging and item clicks. Results coming back from the
 * detail screen patch counts on the item at the returned position.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicFollowFragment extends TFragment {

	private PulmListView listView;
	private Handler handler=new Handler();
	private TopicListAdapter adapter;
	private static final String TAG = TopicFollowFragment.class.getSimpleName();
	/**
	 * Stays true until a load succeeds; it decides whether initAdapter runs and how a 302 is
	 * reported.
	 */
	private boolean firstLoad=true;
	public String title;
	private View progressView;
	private View errorView;
	private View zeroView;
	public String errorMessage;
	private PullToRefreshLayout refreshLayout;
	private int pageIndex;
	private TopicList topicData=new TopicList();
	/**
	 * 0 pending, 1 parsed, 2 request failed, 3 server returned an error message; written on the
	 * callback thread and read by the wait loop.
	 */
	private volatile int loadState=0;
	private int httpStatus=0;
	private String logTag="TopicFollowListFragment";
	public int sortType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.topic_list, container, false);
	}

	private void findViews() {
		progressView=findView(R.id.follow_progress);

		errorView=findView(R.id.errorView);
		// A retry from the error view continues from the current cursor rather than from "0".
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress(true);
				loadTopics();
			}
		});
		zeroView=findView(R.id.zeroView);
		zeroView.setVisibility(View.GONE);
		listView = (PulmListView) findView(R.id.follow_listview);
		refreshLayout=(PullToRefreshLayout)findView(R.id.follow_swipe_refresh);
		refreshLayout.setPullUpEnable(false);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				refreshTopics();
			}

			@Override
			public void onPullUpToRefresh() {

			}
		});
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
		startLoad();
	}

	private void startLoad(){
		showProgress(true);
		loadTopics();
	}

	private void loadTopics(){
		Map<String,String> params=new HashMap<>();
		params.put("size","10");
		params.put("start",topicData.getLastId());
		// Set through setChannel, default 0; it must be set before onActivityCreated triggers the
		// first load.
		params.put("channel",String.valueOf(channel));
		loadState=0;
		try{
			HttpRequests.postWithTokenAlt("https://203.0.113.10/v1/topic/latest", new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					loadState=2;
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					ApiResponse apr=new ApiResponse(response);
					if (apr.failed){
						loadState=2;
					}else {
						// Any code below 300 is parsed as a page.
						if (apr.statusCode<300){
							parseTopics(apr.data);
							loadState=1;
						}else {
							loadState=2;
							httpStatus=apr.statusCode;
							// During the first load a 302 returns with state 2, so the generic
							// request-exception toast appears instead of the server message.
							if (apr.statusCode==302 && firstLoad){
								return;
							}
							loadState=3;
							errorMessage=apr.message;
						}
					}
				}
			},params,null);
		}catch (Exception e){
			loadState=2;
		}
		// block until the request callback has set the load state
		while (loadState==0){
			try{
				Thread.sleep(50);
			}catch (Exception e){
				loadState=2;
			}
		}
		showProgress(false);
		if (loadState==1){
			if (firstLoad){
				initAdapter();
			}
			firstLoad = false;
			errorView.setVisibility(View.GONE);
			zeroView.setVisibility(View.GONE);
		}else {
			// The error view appears only when nothing is loaded; with topics already shown, a
			// failure only toasts and keeps the list.
			if (topicData.topics.size()==0){
				errorView.setVisibility(View.VISIBLE);
			}
			if (loadState==2){
				ToastUtil.showToast(getActivity(),getString(R.string.request_exception));
			}else if (loadState==3){
				ToastUtil.showToast(getActivity(),errorMessage);
			}
		}
	}

	private void refreshTopics(){
		// The list is cleared and the adapter notified before reloading, so the old rows vanish at
		// once.
		topicData.topics.clear();
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}
		listView.onFinishLoading(false,null,true);
		topicData.setLastId("0");
		loadTopics();
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}
		// Hides the refresh indicator 200 ms after the load returns.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		},200);
	}

	private void initAdapter(){
		adapter = new TopicListAdapter(getActivity(),topicData.topics);
		listView.setAdapter(adapter);
		listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
			@Override
			public void onPullUpLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int size=topicData.topics.size();
						boolean is=true;
						// A list of 1 to 7 items is treated as complete and is not re-requested;
						// an empty list (size 0) still loads.
						if (size>0 && size<8){
							listView.onFinishLoading(true,null,false);
						}else {
							loadTopics();
							int newSize=topicData.topics.size();
							// The flag is true unless at least 10 topics were added: 10 to 20
							// gives false, 10 to 14 gives true, and 10 to 10 gives true.
							is=newSize==size?true:newSize-size>=10?false:true;
							listView.onFinishLoading(is,null,false);
							adapter.notifyDataSetChanged();
						}
					}
				},2000);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores clicks on positions past the adapter's items.
				if (position<adapter.getCount()){
					TopicList.Topic topic = (TopicList.Topic) adapter.getItem(position);
					Intent detailIntent=new Intent(getActivity(), TopicDetailActivity.class);
					detailIntent.putExtra("topic",topic);
					detailIntent.putExtra("position",position);
					// Request code 1, although onActivityResult checks only the result code.
					startActivityForResult(detailIntent,1);
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==Activity.RESULT_OK){
			try {
				TopicList.Topic topic=(TopicList.Topic)data.getSerializableExtra("topic");
				// A missing position defaults to -1, which the range check below skips.
				int position=data.getIntExtra("position",-1);
				ArrayList<TopicList.Topic> newTopicItems=topicData.topics;
				if (position>-1 && position<newTopicItems.size()){
					TopicList.Topic oriTopic=newTopicItems.get(position);
					// The browse count is bumped locally on each OK result; the article count is
					// copied only when the detail screen reports a different one.
					topicData.topics.get(position).browseNum++;
					if (topic.articleNum!=oriTopic.articleNum){
						topicData.topics.get(position).articleNum=topic.articleNum;
					}
					adapter.notifyDataSetChanged();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showProgress(boolean visible) {
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	public void parseTopics(JSONObject json){
		try {
			// The loop runs to the "length" field, not to the array's size. If length is larger,
			// getJSONObject throws and the remaining topics are skipped, while those already added
			// stay.
			int length = Integer.parseInt(json.getString("length"));
			JSONArray topics = json.getJSONArray("array");
			for (int i = 0; i < length; i++) {
				TopicList.Topic topic = TopicList.parseTopic(topics.getJSONObject(i));
				if (topic != null) {
					topicData.topics.add(topic);
					// The cursor moves to each accepted topic's id and so ends on the last one;
					// null topics neither get added nor move it.
					topicData.setLastId(topic.topicId);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private int channel=0;
	public void setChannel(int channel) {
		this.channel = channel;
	}
}
