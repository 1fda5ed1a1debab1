/*
 * Shows two group lists, a horizontal list of the user's own groups and a vertical "find" list
 * read in pages of 20, each filled by an asynchronous Retrofit call through GroupApi. onCreate
 * builds the toolbar, the API service and both adapters, and onResume then loads data quietly. The
 * refresh and change buttons hide a list, start a frame animation after 100 ms, clear the backing
 * list and request it again. Each callback turns GroupInfo records into GroupItem objects,
 * notifies the adapter and, unless the load was silent, stops the animation and shows the list
 * again. pageOffset and reverseOrder carry paging state between find loads, and onActivityResult
 * updates one find item's join state.
 */
package com.caltato.cozyou.group;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltato.cozyou.R;
import com.caltato.cozyou.group.model.CommentContent;
import com.caltato.cozyou.group.model.GroupInfo;
import com.caltato.cozyou.group.model.GroupItem;
import com.caltato.cozyou.group.model.GroupItemResponse;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.group.adapter.GroupItemAdapter;
import com.caltato.cozyou.group.adapter.MineGroupAdapter;
import com.caltato.cozyou.group.api.GroupApi;
import com.google.common.collect.Lists;
import com.gyf.immersionbar.ImmersionBar;

import app.common.ToastUtil;
import app.net.LoginSession;

import org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupActivity extends AppCompatActivity {

    private static final String TAG = GroupActivity.class.getSimpleName();

    @BindView(R.id.title) public TextView title;
    @BindView(R.id.toolbar) public Toolbar toolbar;
    @BindView(R.id.left) public ImageView backImage;
    @BindView(R.id.mine_group_recycle) public RecyclerView mineRecyclerView;
    @BindView(R.id.find_group_recycle) public RecyclerView findRecyclerView;
    @BindView(R.id.group_update_prog) public ImageView imageAniProg;
    @BindView(R.id.ani_parent) public LinearLayout aniParent;
    @BindView(R.id.group_find_prog) public ImageView imageAniProg4Find;
    @BindView(R.id.ani_parent_find) public LinearLayout aniParent4Find;

    /**
     * Both animations are read from their ImageView drawables the first time a button is pressed
     * and are null until then, so only non-silent loads may stop them.
     */
    private AnimationDrawable mineProgAnimation;
    private AnimationDrawable findProgAnimation;

    private GroupApi apiService;
    /**
     * These same list instances are given to the adapters in initView and again through
     * setGroupList, so clearing or filling them changes what the adapters hold.
     */
    private List<GroupItem> mineGroups = new ArrayList<>();
    private List<GroupItem> findGroups = new ArrayList<>();
    private MineGroupAdapter mineAdapter;
    private GroupItemAdapter findAdapter;

    /**
     * Number of find items received since the last reset: each non-empty page adds its length, and
     * it goes back to 0 on a reload or when a continued page comes back empty.
     */
    private int pageOffset = 0;
    /**
     * Flipped on each wrap-around reload, so successive cycles through the find list alternate
     * between server order and reversed order.
     */
    private boolean reverseOrder = false;

    @OnClick(R.id.group_more_button)
    public void getMoreGroup() {
        startActivity(new Intent(GroupActivity.this, GroupPlazaActivity.class));
    }

    @OnClick(R.id.group_change_button)
    public void getNewGroupList() {
        // show rotate animation
        findRecyclerView.setVisibility(View.GONE);
        aniParent4Find.setVisibility(View.VISIBLE);
        imageAniProg4Find.setVisibility(View.VISIBLE);
        if (findProgAnimation == null) {
            findProgAnimation = (AnimationDrawable) imageAniProg4Find.getDrawable();
        }
        // delay 100 ms
        imageAniProg4Find.postDelayed(new Runnable() {
            @Override
            public void run() {
                findProgAnimation.start();
            }
        }, 100);

        // The list is cleared before the request, so each press replaces the shown page instead of
        // appending to it.
        findGroups.clear();
        // a full last page means more pages may follow
        if(pageOffset % 20 == 0) {
            // request continue pages
            loadFindGroups(pageOffset, false, false);
        }else {
            // reload
            pageOffset = 0;
            // toggle reversing of the list
            reverseOrder = !reverseOrder;
            loadFindGroups(pageOffset, reverseOrder, false);
        }
    }

    /**
     * Requests 20 find groups starting at offset and appends them to findGroups. reverse reverses
     * the whole list after appending, and silentFlush skips the loading-UI teardown for callers
     * that never showed it, such as onResume, where findProgAnimation may still be null.
     */
    private void loadFindGroups(int offset, boolean reverse, boolean silentFlush) {
        Call<GroupItemResponse> call = apiService.getFindGroupList(offset, 20);
        call.enqueue(new Callback<GroupItemResponse>() {
            @Override
            public void onResponse(Call<GroupItemResponse> call, Response<GroupItemResponse> response) {
                if (response.body() != null && response.body().getStatusCode() == 200) {
                    // an empty continued page restarts the list at offset 0 (checked here, once the reply is in)
                    if (response.body().getData().getLength() == 0 && offset > 0) {
                        // The retry keeps the same reverse and silentFlush flags, and because it
                        // uses offset 0, an empty first page cannot trigger the retry again.
                        pageOffset = 0;
                        loadFindGroups(0, reverse, silentFlush);
                        return;
                    }
                    if (response.body().getData().getLength() > 0) {
                        int len = response.body().getData().getLength();
                        // Advancing by the actual page length is what lets getNewGroupList tell a
                        // full page (a multiple of 20) from a short, final one.
                        pageOffset += len;
                        List<GroupInfo> groups = response.body().getData().getArray();
                        for (int i = 0; i < len; i++) {
                            // The first image of imglist becomes the cover, and find items are
                            // always built with the management flag false.
                            GroupItem groupItem = new GroupItem(groups.get(i).getTitle(),
                                    groups.get(i).getImglist().get(0),
                                    groups.get(i).getGroupId(),
                                    false, groups.get(i).getChannel(), groups.get(i).getUid());
                            int articleLength = groups.get(i).getArticleInfo().size();
                            groupItem.setGroupType(groups.get(i).getType());
                            groupItem.setGroupJoinState(groups.get(i).getGroupJoinState());
                            groupItem.setAvatarId(groups.get(i).getAvatarId());
                            groupItem.setAvatarRing(groups.get(i).getAvatar_ring());
                            groupItem.setGender(groups.get(i).getGender());
                            // At most the first two articles become CommentContent entries; a
                            // group with no articles never gets a comment list set.
                            if ( groups.get(i).getArticleInfo().size() > 0) {
                                List<CommentContent> commentContents = Lists.newArrayList();
                                CommentContent commentContent1 = new CommentContent();
                                commentContent1.setCommentNum(groups.get(i).getArticleInfo().get(0).getCommentCount());
                                commentContent1.setCommentTitle(groups.get(i).getArticleInfo().get(0).getTitle());
                                commentContent1.setCommentType(groups.get(i).getArticleInfo().get(0).getArticleMediaType());
                                commentContents.add(commentContent1);
                                if (articleLength > 1) {
                                    CommentContent commentContent2 = new CommentContent();
                                    commentContent2.setCommentNum(groups.get(i).getArticleInfo().get(1).getCommentCount());
                                    commentContent2.setCommentTitle(groups.get(i).getArticleInfo().get(1).getTitle());
                                    commentContent2.setCommentType(groups.get(i).getArticleInfo().get(1).getArticleMediaType());
                                    commentContents.add(commentContent2);
                                }
                                groupItem.setCommentContentList(commentContents);
                            }
                            groupItem.setGroupMember(groups.get(i).getGroupMember());
                            groupItem.setIntroduction(groups.get(i).getIntroduction());
                            groupItem.setuName(groups.get(i).getUname());
                            findGroups.add(groupItem);
                        }
                    }
                }else {
                    // Shows the server's message when a body exists; otherwise it shows a fixed
                    // fallback message.
                    ToastUtil.show(GroupActivity.this, response.body() != null ? response.body().getMsg() : "请求失败，请稍后重试！");
                }
                // Runs even after an error reply, reversing whatever findGroups already holds.
                if (reverse) {
                    Collections.reverse(findGroups);
                }
                findAdapter.setGroupList(findGroups);
                if (findAdapter != null) {
                    findAdapter.notifyDataSetChanged();
                }
                // Silent loads never showed the spinner, so the visible list is left as it is.
                if (!silentFlush) {
                    // stop loading icon
                    findProgAnimation.stop();
                    imageAniProg4Find.setVisibility(View.GONE);
                    aniParent4Find.setVisibility(View.GONE);
                    findRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<GroupItemResponse> call, Throwable t) {
                // No items are added here, so after a button press the list stays empty because it
                // was cleared before the request.
                ToastUtil.show(GroupActivity.this, "请求失败，请稍后重试！");
                if (findAdapter != null) {
                    findAdapter.notifyDataSetChanged();
                }
                if (!silentFlush) {
                    findProgAnimation.stop();
                    imageAniProg4Find.setVisibility(View.GONE);
                    aniParent4Find.setVisibility(View.GONE);
                    findRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same spinner pattern as getNewGroupList, but my groups arrive in a single unpaged request.
     */
    @OnClick(R.id.group_fresh_button)
    public void updateMineGroup() {
        // show rotate animation
        mineRecyclerView.setVisibility(View.GONE);
        aniParent.setVisibility(View.VISIBLE);
        imageAniProg.setVisibility(View.VISIBLE);

        if (mineProgAnimation == null) {
            mineProgAnimation = (AnimationDrawable) imageAniProg.getDrawable();
        }
        // delay 100ms
        imageAniProg.postDelayed(new Runnable() {
            @Override
            public void run() {
                mineProgAnimation.start();
            }
        }, 100);

        mineGroups.clear();
        // request my groups
        loadMineGroups(false);
    }

    /**
     * Fetches every group of the current user in one call and appends it to mineGroups;
     * silentFlush has the same meaning as in loadFindGroups.
     */
    private void loadMineGroups(boolean silentFlush) {
        Call<GroupItemResponse> call = apiService.getMineGroupList();
        call.enqueue(new Callback<GroupItemResponse>() {
            @Override
            public void onResponse(Call<GroupItemResponse> call, Response<GroupItemResponse> response) {
                if(response.body() != null && response.body().getStatusCode() == 200) {
                    if (response.body().getData().getLength() > 0) {
                        int len = response.body().getData().getLength();
                        List<GroupInfo> groups = response.body().getData().getArray();
                        String userId = LoginSession.getInstance().getUid();
                        for (int i = 0; i < len; i++) {
                            // An item is marked as managed when the logged-in user's uid equals
                            // the group's uid.
                            boolean isManage = userId.equals(groups.get(i).getUid());
                            GroupItem groupItem = new GroupItem(groups.get(i).getTitle(),
                                    groups.get(i).getImglist().get(0),
                                    groups.get(i).getGroupId(), isManage,
                                    groups.get(i).getChannel(), groups.get(i).getUid());
                            groupItem.setGroupMember(groups.get(i).getGroupMember());
                            groupItem.setIntroduction(groups.get(i).getIntroduction());
                            groupItem.setuName(groups.get(i).getUname());
                            groupItem.setGroupType(groups.get(i).getType());
                            groupItem.setGroupJoinState(groups.get(i).getGroupJoinState());
                            groupItem.setAvatarId(groups.get(i).getAvatarId());
                            groupItem.setAvatarRing(groups.get(i).getAvatar_ring());
                            groupItem.setGender(groups.get(i).getGender());
                            mineGroups.add(groupItem);
                        }
                    }
                }else {
                    ToastUtil.show(GroupActivity.this, response.body() != null ? response.body().getMsg() : "请求失败，请稍后重试！");
                }
                // setGroupList is called only on the visible refresh path; the silent path relies
                // on notifyDataSetChanged alone.
                if (!silentFlush) {
                    mineProgAnimation.stop();
                    imageAniProg.setVisibility(View.GONE);
                    aniParent.setVisibility(View.GONE);
                    mineRecyclerView.setVisibility(View.VISIBLE);
                    mineAdapter.setGroupList(mineGroups);
                }
                
                if (mineAdapter != null) {
                    mineAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<GroupItemResponse> call, Throwable t) {
                ToastUtil.show(GroupActivity.this, "请求失败，请稍后重试！");
                if (!silentFlush) {
                    mineProgAnimation.stop();
                    imageAniProg.setVisibility(View.GONE);
                    aniParent.setVisibility(View.GONE);
                    mineRecyclerView.setVisibility(View.VISIBLE);
                }
                if (mineAdapter != null) {
                    mineAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty Intent to the caller before closing.
     */
    private void onBackClick(View view) {
        Intent data = new Intent();
        this.setResult(RESULT_OK, data);
        finish();
    }

    private void onApplyClick(View view) {
        // apply to create a new group
        Intent intent = new Intent(GroupActivity.this, GroupApplyActivity.class);
        startActivity(intent);
    }

    private void onApproveClick(View view) {
        Intent intent = new Intent(GroupActivity.this, GroupApproveActivity.class);
        startActivity(intent);
    }

    /**
     * ButterKnife.bind must run before any bound field is used. The mine list scrolls
     * horizontally, and the find list scrolls vertically with dividers.
     */
    private void initView() {
        ButterKnife.bind(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mineRecyclerView.setLayoutManager(layoutManager);
        mineAdapter = new MineGroupAdapter(mineGroups, this);
        mineRecyclerView.setAdapter(mineAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        findRecyclerView.setLayoutManager(linearLayoutManager);
        findAdapter = new GroupItemAdapter(findGroups, GroupActivity.this);
        findRecyclerView.setAdapter(findAdapter);
        findRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Runs before initView in onCreate, so the views are looked up with findViewById because the
     * ButterKnife fields are not bound yet.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 去除上下左右预留空间
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // Dark status-bar icons are set through ImmersionBar only on API levels above 19.
        if (Build.VERSION.SDK_INT > 19) ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();

        // 重新设定标题文字
        TextView title = ((TextView) findViewById(R.id.title));
        title.setText("兴趣小组");

        // Back, apply and approve are wired by hand here, while the three list buttons are wired
        // through the @OnClick bindings.
        findViewById(R.id.left).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.right).setOnClickListener(v -> onApplyClick(v));
        findViewById(R.id.refresh).setOnClickListener(v -> onApproveClick(v));
    }

    /**
     * The order matters: the layout must be set before the toolbar lookup, and apiService and the
     * adapters must exist before onResume starts any load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        setCustomActionBar();

        apiService = ApiClient.getClient().create(GroupApi.class);
        initView();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // Request codes 11 and 12 both return the item's position in findGroups and its new join
        // state; position -1 means none was sent.
        if (requestCode == 11 || requestCode == 12) {
            int itemIndex = data.getIntExtra("position", -1);
            int groupJoinState = data.getIntExtra("joinState", -1);
            if (itemIndex >= 0) {
                // update join state in the found group list
                findGroups.get(itemIndex).setGroupJoinState(groupJoinState);
                if (findAdapter != null) {
                    findAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Quietly reloads the user's groups on every resume. The find list is reloaded from offset 0
     * only when CollectionUtils.isEmpty(findGroups) holds.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The mine list is emptied and redrawn at once, then refilled by a silent load, so no
        // spinner is shown on return.
        mineGroups.clear();
        mineAdapter.notifyDataSetChanged();
        loadMineGroups(true);
        // A non-empty find list is kept with its current page, order and pageOffset.
        if(CollectionUtils.isEmpty(findGroups)) {
            loadFindGroups(0, false, true);
        }
    }
}
