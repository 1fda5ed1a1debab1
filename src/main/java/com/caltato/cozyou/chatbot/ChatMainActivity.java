/*
 * Lists the user's past questions as cards, loading them page by page from getAskCards. onCreate
 * binds the views and asks for the first page. Scrolling until the last card is visible asks for
 * the next page, with lastId as the cursor and loading preventing overlapping requests. Each reply
 * appends to cards, which the adapter shares, and switches between the list and an empty view. A
 * result from AskDetailActivity patches one card in place.
 */
package com.caltato.cozyou.chatbot;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caltato.cozyou.R;
import com.caltato.cozyou.chatbot.adaptor.AskCardAdapter;
import com.caltato.cozyou.chatbot.model.AskCardModel;
import com.caltato.cozyou.chatbot.model.AskCardResponse;
import com.caltato.cozyou.network.ApiClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import app.common.ToastUtil;
import app.core.common.base.api.ChatApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class ChatMainActivity extends AppCompatActivity {
    private static final String TAG = ChatMainActivity.class
            .getSimpleName();

    @BindView(R.id.follow_listview)
    public RecyclerView mListView;
    @BindView(R.id.zeroView)
    public LinearLayout zeroView;
    private ChatApi chatService;

    /**
     * The adapter receives this same list instance, so appending here and then calling
     * notifyDataSetChanged is how new pages appear; replacing the list would leave the adapter
     * showing the old one.
     */
    private ArrayList<AskCardModel> cards = new ArrayList<>();
    private AskCardAdapter adapter;
    /**
     * True between sending a page request and either callback. onScrolled fires many times while
     * the last card is visible, and this flag keeps that to one request at a time.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    private final int PAGE_SIZE = 10;
    /**
     * Cursor for the next page: 0 for the first request, then the id of the final card of the
     * latest non-empty page.
     */
    private int lastId = 0;

    private void onBackClicked(View v) {
        finish();
    }

    private void initView() {
        setContentView(R.layout.chat_main_layout);
        ButterKnife.bind(this);
        setCustomActionBar();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);


        // the adaptor
        adapter = new AskCardAdapter(cards, this);
        mListView.setAdapter(adapter);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem ;
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                if (mLayoutManager != null) {
                    lastVisibleItem = mLayoutManager
                            .findLastVisibleItemPosition();
                    // load the next page once the last card is visible
                    if (lastVisibleItem == cards.size() - 1) {
                        ChatMainActivity.this.fetchCards();
                    }
                }


            }
        });
    }
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // The dark status-bar styling is applied only above API 19; older versions keep the
        // default status bar.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f)
                    .init();
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("问答历史");
        ((ImageView) findViewById(R.id.left))
                .setOnClickListener((View v) -> onBackClicked(v));
    }

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        chatService = ApiClient.getClient().create(ChatApi.class);
        initView();
        fetchCards();
    }

    private void fetchCards(){
        // Skipped while a request is in flight, so repeated scroll events do not add duplicate
        // pages.
        if(loading){
            return;
        }
        if(!hasMore){
            return;
        }
        loading = true;
        chatService.getAskCards(lastId,PAGE_SIZE).enqueue(new Callback<AskCardResponse>() {
            @Override
            public void onFailure(Call<AskCardResponse> call, Throwable t) {
                // Cards already shown stay visible after a failure, and only an empty list
                // switches to the empty view; clearing loading lets the next scroll try again.
                if(cards.size()>0){
                    mListView.setVisibility(View.VISIBLE);
                    zeroView.setVisibility(View.GONE);
                }else {
                    mListView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.VISIBLE);
                }
                loading = false;
            
                    ToastUtil.showToast(ChatMainActivity.this, "请求失败，请稍后重试！");
                
            }

            @Override
            public void onResponse(Call<AskCardResponse> call, Response<AskCardResponse> response) {
                if(response.body()==null){
                    ToastUtil.showToast(ChatMainActivity.this, "请求失败，请稍后重试！");
                }else if(response.body().getStatusCode()==200){
                    // An empty page adds nothing and leaves lastId unchanged, so the next scroll
                    // sends the same cursor.
                    if(response.body().getData().getLength()>0){
                        int len = response.body().getData().getLength();
                        List<AskCardModel> list = response.body().getData().getArray();
                        for(int i=0;i<len;i++){
                            // lastId ends as the id of the page's final element; if a page's last
                            // card has id 48, the next call is getAskCards(48, 10).
                            lastId = list.get(i).getId();
                            cards.add(list.get(i));
                        }
                    }
                }else {
                    // A non-200 status shows the server's message instead of adding cards.
                    ToastUtil.showToast(ChatMainActivity.this, response.body().getMsg());
                }
                // Runs for every response, including a null body or an error status, so loading is
                // cleared and the list or empty view is chosen from the current card count.
                adapter.notifyDataSetChanged();
                loading = false;
                if(cards.size()>0){
                    mListView.setVisibility(View.VISIBLE);
                    zeroView.setVisibility(View.GONE);
                }else {
                    mListView.setVisibility(View.GONE);
                    zeroView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores a result with no Intent, such as a detail screen closed without a new answer.
        if(data==null) return;
        if (requestCode == AskDetailActivity.REQUEST_CODE) {
            int position = data.getIntExtra("position", -1);
            String a = data.getStringExtra("a");
            // The bounds check drops -1 or a stale position. For example, position 3 with 10 cards
            // updates card 3 and redraws only that row.
            if (position >= 0 && position < cards.size()) {
                cards.get(position).setA(a);
                cards.get(position).setStatus(1);
                adapter.notifyItemChanged(position);
            }
        }
    }
}
