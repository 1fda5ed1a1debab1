/*
 * Shows one tab of the group list as a paged vertical list with pull-down refresh and load-more on
 * scroll. onCreateView reads the tab from the arguments, creates the API service, binds the views
 * and wires the adapter over groupItems. onActivityCreated then starts the first load. loadGroups
 * is guarded by the loading and hasMore flags. It builds a request that differs for the HOT tab
 * and appends the converted results to groupItems. It then moves the page cursor and switches
 * between the list and the empty-state view.
 */
package com.caltato.cozyou.group.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.adapter.GroupItemAdapter;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.CommentContent;
import com.caltato.cozyou.group.model.GroupInfo;
import com.caltato.cozyou.group.model.GroupItem;
import com.caltato.cozyou.group.model.GroupItemResponse;
import com.caltato.cozyou.group.model.GroupTabConfig;
import com.caltato.cozyou.network.ApiClient;
import com.google.common.collect.Lists;

import app.common.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 小组分类列表
 * (按照类型分类：热门，视频，..., 关注, 最近）
 */
public class GroupTabFragment extends Fragment {

    private static final String TAG = GroupTabFragment.class.getSimpleName();

    /**
     * Number of groups asked for in each request, for both the paged and the HOT call.
     */
    private final int pageSize = 10;

    private View rootView;

    /**
     * Backing list shared with the adapter; loadGroups clears it on refresh and appends to it on
     * each successful response.
     */
    private List<GroupItem> groupItems = new ArrayList<>();

    private GroupItemAdapter adapter;

    /**
     * Paging cursor sent to getGroupsByTab: 0 on refresh, afterwards the numeric groupId of the
     * last group received.
     */
    private int page = 0;

    /**
     * True while a request is in flight, so scroll events that fire repeatedly at the list end
     * start only one request.
     */
    private boolean loading = false;

    /**
     * Checked before every load and reset to true on refresh.
     */
    private boolean hasMore = true;

    @BindView(R.id.follow_listview)
    public RecyclerView mListView;

    @BindView(R.id.follow_swipe_refresh)
    public PullToRefreshLayout swipeRefreshLayout;

    @BindView(R.id.zeroView)
    public LinearLayout zeroView;

    @BindView(R.id.zeroText)
    public TextView zeroText;

    /**
     * Selected tab; set by the constructor and read again from the arguments in onCreateView.
     */
    private GroupTabConfig tabConfig;

    private GroupApi apiService;

    /**
     * Used when the framework restores the fragment; the tab comes back from the arguments.
     */
    public GroupTabFragment() {
    }

    /**
     * Stores the tab both in the field and in the arguments under "tabConfig", so a fragment
     * recreated through the no-arg constructor can recover it in onCreateView.
     */
    public GroupTabFragment(GroupTabConfig tabConfig) {
        this.tabConfig = tabConfig;
        Bundle args = new Bundle();
        args.putSerializable("tabConfig", tabConfig);
        setArguments(args);
    }

    /**
     * Serialises the ids of the loaded groups as a bracketed list, e.g. ids "5" and "9" give
     * "[5,9]" and no items give "[]"; the HOT request uses it in place of a page number.
     */
    private String buildGroupIdList() {
        List<String> groupIds = new ArrayList<>();
        for (GroupItem item : groupItems) {
            groupIds.add(item.getGroupId());
        }
        return groupIds.size() > 0 ? '[' + TextUtils.join(",", groupIds) + ']' : "[]";
    }

    private void loadGroups(final boolean refresh) {
        // Returns early while a request is pending or when hasMore is false; this check runs
        // before the refresh branch below resets hasMore.
        if (loading) {
            return;
        }

        if (!hasMore) {
            return;
        }

        if (refresh) {
            page = 0;
            hasMore = true;
            // Clearing and notifying before the request keeps the list from showing old rows while
            // the refresh runs.
            groupItems.clear();
            adapter.notifyDataSetChanged();
        }

        loading = true;

        Call<GroupItemResponse> call;
        // HOT pages by the ids already shown; a refresh has just emptied groupItems, so its first
        // HOT request sends "[]". Every other tab pages by the page cursor and its own index.
        if (this.tabConfig != GroupTabConfig.HOT) {
            call = apiService.getGroupsByTab(page, pageSize, tabConfig.getIndex());
        } else {
            call = apiService.getHotGroups(buildGroupIdList(), pageSize);
        }

        call.enqueue(new Callback<GroupItemResponse>() {
            @Override
            public void onFailure(Call<GroupItemResponse> call, Throwable t) {
                // The spinner is stopped here only for refresh loads, since a load-more never
                // starts it.
                if (refresh) {
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The list stays visible when earlier pages are loaded; the empty view appears
                // only if nothing has been loaded at all.
                if(groupItems.size() > 0){
                    mListView.setVisibility(View.VISIBLE);
                    zeroView.setVisibility(View.GONE);
                }else{
                    mListView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.VISIBLE);
                }
                loading = false;
                ToastUtil.show(getActivity(), "请求失败，请稍后重试！");
            }

            @Override
            public void onResponse(Call<GroupItemResponse> call, Response<GroupItemResponse> response) {
                // A result counts as success only with a non-null body and statusCode 200;
                // otherwise the server's msg is toasted, or a generic message when the body is
                // null.
                if (response.body() != null && response.body().getStatusCode() == 200) {
                    // Reads data.getLength() entries from data.getArray(), so the array must hold
                    // at least that many items or get(i) throws.
                    if (response.body().getData().getLength() > 0) {
                        int len = response.body().getData().getLength();
                        List<GroupInfo> arr = response.body().getData().getArray();
                        for (int i = 0; i < len; i++) {
                            // Takes only the first image of imglist as the row image; an empty
                            // imglist makes get(0) throw.
                            GroupItem groupItem = new GroupItem(arr.get(i).getTitle(),
                                    arr.get(i).getImglist().get(0),
                                    arr.get(i).getGroupId(),
                                    false,
                                    arr.get(i).getChannel(),
                                    arr.get(i).getUid());
                            int subLen = arr.get(i).getArticleInfo().size();
                            groupItem.setGroupType(arr.get(i).getType());
                            groupItem.setAvatarId(arr.get(i).getAvatarId());
                            groupItem.setAvatarRing(arr.get(i).getAvatar_ring());
                            groupItem.setGender(arr.get(i).getGender());
                            // Turns at most the first two ArticleInfo entries into CommentContent
                            // previews; with none, the item's comment list stays unset (null).
                            if (arr.get(i).getArticleInfo().size() > 0) {
                                List<CommentContent> commentContentList = Lists.newArrayList();
                                CommentContent content1 = new CommentContent();
                                content1.setCommentNum(arr.get(i).getArticleInfo().get(0).getCommentCount());
                                content1.setCommentTitle(arr.get(i).getArticleInfo().get(0).getTitle());
                                content1.setCommentType(arr.get(i).getArticleInfo().get(0).getArticleMediaType());
                                commentContentList.add(content1);
                                if (subLen > 1) {
                                    CommentContent content2 = new CommentContent();
                                    content2.setCommentNum(arr.get(i).getArticleInfo().get(1).getCommentCount());
                                    content2.setCommentTitle(arr.get(i).getArticleInfo().get(1).getTitle());
                                    content2.setCommentType(arr.get(i).getArticleInfo().get(1).getArticleMediaType());
                                    commentContentList.add(content2);
                                }
                                groupItem.setCommentContentList(commentContentList);
                            }
                            groupItem.setGroupMember(arr.get(i).getGroupMember());
                            groupItem.setIntroduction(arr.get(i).getIntroduction());
                            groupItem.setuName(arr.get(i).getUname());
                            groupItem.setGroupJoinState(arr.get(i).getGroupJoinState());
                            // Moves the cursor to this group's id, so after the loop it holds the
                            // last group's id; a non-numeric groupId makes parseInt throw
                            // NumberFormatException.
                            page = Integer.parseInt(groupItem.getGroupId());
                            groupItems.add(groupItem);
                        }
                    }
                } else {
                    ToastUtil.show(getActivity(), response.body() != null ? response.body().getMsg() : "请求失败，请稍后重试！");
                }
                // Runs after both success and server error: refreshes the rows, releases the
                // loading guard and stops the pull-down spinner.
                adapter.notifyDataSetChanged();
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                if(groupItems.size() > 0){
                    mListView.setVisibility(View.VISIBLE);
                    zeroView.setVisibility(View.GONE);
                }else{
                    mListView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initViews() {
        // Pull-up is disabled; loading more comes from the scroll listener instead.
        swipeRefreshLayout.setPullUpEnable(false);
        swipeRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                loadGroups(true);
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastItem = layoutManager.findLastVisibleItemPosition();
                    // Loads the next page only when the last visible position is the final index.
                    // On an empty list size()-1 is -1, the same value as RecyclerView.NO_POSITION.
                    if(lastItem != (groupItems.size() -1)){
                        return;
                    }
                    loadGroups(false);
                }
            }
        });

        // HOT and RECENT show no empty-state text; the other tabs show a prompt to create a group.
        switch (tabConfig) {
            case HOT:
            case RECENT:
                zeroText.setText("");
                break;
            default:
                zeroText.setText("该分类还没有小组\n赶紧申请创建一个吧~");
                break;
        }

        LinearLayoutManager mLayout = new LinearLayoutManager(getActivity());

        mLayout.setOrientation(LinearLayoutManager.VERTICAL);

        mListView.setLayoutManager(mLayout);

        // The adapter is built over groupItems, which loadGroups mutates before calling
        // notifyDataSetChanged.
        adapter = new GroupItemAdapter(groupItems, getActivity());

        mListView.setAdapter(adapter);

        mListView.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));

    }

    public static GroupTabFragment newInstance(GroupTabConfig tabConfig) {
        return new GroupTabFragment(tabConfig);
    }

    /**
     * Runs after onCreateView, so the views and adapter exist when the first refresh load starts.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadGroups(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_tab_fragment_main, container, false);
        // Re-reads the tab from the arguments; requireArguments throws IllegalStateException if
        // the fragment was created without them.
        tabConfig = (GroupTabConfig) requireArguments().getSerializable("tabConfig");

        this.apiService = ApiClient.getClient().create(GroupApi.class);

        // Binding must come before initViews, which uses every bound view.
        ButterKnife.bind(this, rootView);

        initViews();

        return rootView;
    }
}
