/*
 * Shows an article search screen. A keyword typed in the header is sent to the search endpoint
 * with a page size of 15 and the ids already shown, and parsed results are appended to one shared
 * ArticleFeed. performSearch blocks its caller by polling requestState, which the HTTP callback
 * sets, then picks between the result list, an empty-results view and an error view. The list
 * adapter is built once, on the first successful search, and pulling up reuses performSearch to
 * load the next page.
 */
package com.caltato.cozyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.netease.nim.uikit.common.ToastHelper;
import com.zhengyi.library.PulmListView;

import com.gyf.immersionbar.ImmersionBar;

import app.article.adapter.ArticleAdapter;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
  private static final String TAG = SearchActivity.class.getSimpleName();
  private static final int PAGE_SIZE = 15;

  private View searchingView;
  private View errorView;
  private View zeroView;
  private EditText searchInput;
  private PulmListView listView;
  private ArticleAdapter adapter;
  private ImageView leftButton;

  private Handler handler = new Handler();

  /**
   * Stays true until the first successful search, so setupResultList runs once.
   */
  private boolean firstLoad = true;
  /**
   * 0 while a request is pending; the callback sets 1 on success, 3 on a status of 300 or more, -1
   * on a network failure and -2 when ApiResponse reports failed.
   */
  private volatile int requestState = 0;
  private int responseCode = 0;

  /**
   * Accumulates every page of results; the adapter and onActivityResult address its articles list
   * by position.
   */
  private ArticleFeed searchResult = new ArticleFeed();

  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.buttonSearch:
        // A new search clears the previous results so their ids are not sent as exclusions; before
        // the first successful search no adapter exists yet.
        if (adapter != null) {// clear data
          searchResult.articles.clear();
          adapter.notifyDataSetChanged();
        }

        showSearching(true);
        AppUtils.hideKeyboard(this);
        performSearch();
        break;
      // Tapping the error view retries with the current keyword and keeps any results already
      // loaded.
      case R.id.errorView:
        showSearching(true);
        performSearch();
        break;
      default:
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_find);
    setCustomActionBar();
    initView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      try {
        // Any exception while reading the extras or looking up the position is caught and printed,
        // leaving the list unchanged.
        ArticleFeed.Article article = (ArticleFeed.Article) data.getSerializableExtra("article");
        int position = data.getIntExtra("position", -1);
        ArticleFeed.Article oldArticle = searchResult.articles.get(position);

        // Only update when changed
        if (position > -1 && (article.upNum != oldArticle.upNum ||
                article.commentNum != oldArticle.commentNum || article.collectNum != oldArticle.collectNum)) {

          // Copies only the up, comment and collect counts into the stored article, keeping its
          // other fields.
          searchResult.articles.get(position).upNum = article.upNum;
          searchResult.articles.get(position).commentNum = article.commentNum;
          searchResult.articles.get(position).collectNum = article.collectNum;
          adapter.notifyDataSetChanged();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void parseArticles(JSONObject data) {
    try {
      // The loop count comes from the "length" field rather than the array. If it exceeds the
      // array, getJSONObject throws and the items parsed so far stay in the list. Entries that
      // parse to null are skipped, and the last id set is that of the last added article.
      int size = Integer.parseInt(data.getString("length"));
      JSONArray jsonArray = data.getJSONArray("array");


      for (int i = 0; i < size; i++) {
        JSONObject object = jsonArray.getJSONObject(i);
        ArticleFeed.Article articleItem = ArticleFeed.parseArticle(object, false);
        if (articleItem != null) {
          searchResult.articles.add(articleItem);
          searchResult.setLastId(articleItem.articleId);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean validateInput() {
    // Input that is empty after trimming, such as three spaces, shows a toast and fails
    // validation.
    if (searchInput.getText().toString().trim().length() < 1) {
      ToastHelper.showToast(this, "请输入想搜索的关键字");
      return false;
    }

    return true;
  }

  private void initView() {
    searchInput = (EditText) findViewById(R.id.editTextMessage);
    listView = (PulmListView) findViewById(R.id.find_listview);
    searchingView = findViewById(R.id.searching_progress);
    errorView = findViewById(R.id.errorView);
    zeroView = findViewById(R.id.zeroView);

    leftButton = (ImageView) findViewById(R.id.left);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
  }

  private void performSearch() {
    try {
      // Invalid input hides the spinner and returns before any request, leaving requestState and
      // the views as they were.
      boolean isValid = validateInput();

      if (!isValid) {
        showSearching(false);
        return;
      }

      searchInput.clearFocus();

      Map<String, String> mapData = new HashMap<String, String>();

      mapData.put("size", String.valueOf(PAGE_SIZE));
      // 需要过滤掉已经搜索过的
      ArrayList<String> ids = searchResult.getArticleIds();
      String articleIds = "[]";

      // Ids are joined into a bracketed list, so ids 12 and 40 give "[12,40]"; with no results yet
      // it stays "[]".
      if (ids.size() > 0) {
        articleIds = "[" + TextUtils.join(",", ids) + "]";
      }

      mapData.put("list", articleIds);

      mapData.put("data", searchInput.getText().toString().trim());

      String url = "https://203.0.113.10/v1/search/article";

      // Reset to 0 before the request so the wait loop below blocks until this request's callback
      // reports.
      requestState = 0;

      HttpRequests.queryAsync(url, new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          requestState = -1;
          ToastUtil.show(SearchActivity.this, getString(R.string.request_exception));

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          ApiResponse resp = new ApiResponse(response);
          if (resp.failed) {
            requestState = -2;
            ToastUtil.show(SearchActivity.this, getString(R.string.request_exception));
            return;
          }

          if (resp.statusCode < 300) {
            parseArticles(resp.data);
            requestState = 1;
          } else {
            requestState = 3;
            responseCode = resp.statusCode;
          }
        }
      }, mapData, null);

      Thread.sleep(10);
      // Polls every 10 ms on the calling thread until the callback thread writes a non-zero state;
      // requestState is volatile so that write is seen here.
      while (requestState == 0) {
        Thread.sleep(10);
      }
      showSearching(false);

      // With no articles, a success or a status of 300 or more shows the empty view while states
      // -1 and -2 show the error view; any articles hide both.
      if (searchResult.articles.size() == 0) {
        if (requestState == 1 || requestState == 3) {
          // 没有搜索结果
          zeroView.setVisibility(View.VISIBLE);
          errorView.setVisibility(View.GONE);
        } else {
          // 显示错误信息
          zeroView.setVisibility(View.GONE);
          errorView.setVisibility(View.VISIBLE);
        }
      } else {
        zeroView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
      }

      // Only a successful reply counts as the first load; failures leave firstLoad true so a later
      // success still builds the list.
      if (requestState == 1) {
        // set up the result list UI once
        if (firstLoad) {
          setupResultList();
        }

        firstLoad = false;
      }
    } catch (Exception e) {
      showSearching(false);
      e.printStackTrace();
    }
  }

  private void setupResultList() {
    adapter = new ArticleAdapter(this, searchResult.articles);
    listView.setAdapter(adapter);
    listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
      @Override
      public void onPullUpLoadMore() {
        // Waits 2000 ms on this activity's handler, then runs performSearch, which excludes the
        // ids already listed and appends the next page.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            int originSize = searchResult.articles.size();

            performSearch();
            int currentSize = searchResult.articles.size();
            searchResult.articles.subList(originSize, currentSize);
            boolean isNoMoreData = false;

            // Check if no more data
            if (currentSize == originSize || (currentSize - originSize < PAGE_SIZE)) {
              isNoMoreData = true;
            }

            listView.onFinishLoading(isNoMoreData, null, false);

            adapter.notifyDataSetChanged();
          }
        }, 2000);
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions at or past the adapter's item count.
        if (position < adapter.getCount()) {
          ArticleFeed.Article article = (ArticleFeed.Article) adapter.getItem(position);
          Intent intent = new Intent(SearchActivity.this, ArticleDetailActivity.class);
          intent.putExtra("article", article);
          intent.putExtra("position", position);
          // Request code 1; the position extra lets onActivityResult find the article to update.
          startActivityForResult(intent, 1);
        }
      }
    });
  }

  private void setCustomActionBar() {
    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    // Inflated without a parent; once the action bar shows it, its parent is cast to Toolbar and
    // its padding and insets are cleared.
    View mCustomNav = LayoutInflater.from(this).inflate(R.layout.activity_find_header_layout, null);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setCustomView(mCustomNav, lp);
    // show the custom view
    actionBar.setDisplayOptions(16);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setElevation(0);
    // for tab
    Toolbar parent = (Toolbar) mCustomNav.getParent();
    // for tab; if not then give space in tab
    parent.setPadding(0, 0, 0, 0);
    parent.setContentInsetsAbsolute(0, 0);

    // make action bar with status bar
    ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
  }

  private void showSearching(boolean show) {
    searchingView.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
