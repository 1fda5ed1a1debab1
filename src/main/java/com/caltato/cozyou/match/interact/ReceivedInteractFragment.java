/*
 * Loads, a page at a time, the articles the current user published that the matched user liked,
 * and shows them in a pull-up list. initData starts the first request. requestArticles posts the
 * query with the stored cursor, then waits on loadState, which the HTTP callback sets to 1 on
 * success or 2 on failure, before it updates the progress, error and empty views. Parsed articles
 * are appended to articleModel.articles and advance its cursor, so each pull-up request continues
 * after the last article shown. The list adapter and listeners are created only after the first
 * successful load.
 */
package com.caltato.cozyou.match.interact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.ArticleDetailActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.adapter.MomentListAdapter;
import com.caltato.cozyou.match.activity.InteractActivity;
import com.caltato.cozyou.model.ArticleManager;
import com.caltato.cozyou.model.HttpResult;
import com.caltato.cozyou.util.HttpUtils;
import com.caltato.cozyou.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Articles published by the current user that the matched user has liked.
 */
public class ReceivedInteractFragment extends TFragment {
  private static final String TAG = "c";

  private View progressView, errorView, zeroView;
  private int index;
  private TextView whoseLikeText;
  private Handler handler = new Handler();
  private boolean isFirstLoad = true;
  private ArticleManager articleModel = new ArticleManager();
  private MomentListAdapter articleAdapter;
  private PulmListView listView;
  /**
   * 0 while a request is pending, 1 after success, 2 after any failure; volatile so the write made
   * in the callback is seen by the loop that polls it.
   */
  private volatile int loadState = 0;
  private int mStatusCode = 0;

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    findViews();
    initData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.match_interacts, container, false);
  }

  String title;
  int tabIndex;

  private void initData() {
    // The host must be an InteractActivity; any other host throws ClassCastException here, outside
    // the catch in requestArticles.
    this.whoseLikeText.setText(((InteractActivity)getActivity()).targetName+"喜欢过我发布的：");
    setProgressVisible(true);
    requestArticles();
  }

  private void findViews() {
    progressView = findView(R.id.interact_progress);
    errorView = findView(R.id.errorView);
    zeroView = findView(R.id.zeroView);

    listView = (PulmListView) findView(R.id.collect_listview);
    whoseLikeText = (TextView) findView(R.id.whose_like);
  }

  private void setProgressVisible(boolean visibility) {
    progressView.setVisibility(visibility ? View.VISIBLE : View.GONE);
  }

  private void setupListView() {
    articleAdapter =
        new MomentListAdapter(getActivity(), articleModel.articles);
    listView.setAdapter(articleAdapter);
    listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
      @Override public void alX() {
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            requestArticles();
            listView.a(false, null, false);
            articleAdapter.notifyDataSetChanged();
          }
        }, 2000);
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < articleAdapter.getCount()) {
          ArticleManager.ArticleInfo item =
              (ArticleManager.ArticleInfo) articleAdapter.getItem(position);

          Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
          intent.putExtra("article", item);
          startActivity(intent);
        }
      }
    });
  }

  private void requestArticles() {
    try {
      Map<String, String> param = new HashMap<>();
      param.put("size", "10");
      // Cursor left by previous pages; parseArticles moves it to the last article added, so the
      // next call asks for the page after it.
      param.put("startArticleId", articleModel.getCursor());
      param.put("type", "2");
      param.put("friendAccid", ((InteractActivity)getActivity()).targetAccid);

      loadState = 0;
      HttpUtils.post2("https://203.0.113.10/v1/match/interactList", new Callback() {
        @Override public void onFailure(Call call, IOException e) {
          loadState = 2;
          ToastUtils.showCustomToast(getActivity(), getString(R.string.request_exception));
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
          HttpResult result = new HttpResult(response);
          if (result.hasError) {
            loadState = 2;
            ToastUtils.showCustomToast(getActivity(), getString(R.string.request_exception));
            return;
          }
          if (result.statusCode < 300) {
            parseArticles(result.data);
            loadState = 1;
          } else {
            loadState = 2;
            mStatusCode = result.statusCode;

            // A 302 on the first load is shown as the empty view without a toast; any other
            // status, or a 302 on a later page, toasts the server message.
            if (result.statusCode != 302 || !isFirstLoad) {
              ToastUtils.showCustomToast(getActivity(), result.msg);
            }
          }
        }
      }, param, null);

      Thread.sleep(10);
      // 等待callback处理定值
      while (loadState == 0) {
        Thread.sleep(10);
      }

      // The loop only ends once loadState is 1 or 2, so exactly one branch below runs.
      setProgressVisible(false);
      if (loadState == 1) {
        if (isFirstLoad) {
          setupListView();
        }
        isFirstLoad = false;
        errorView.setVisibility(View.GONE);
        zeroView.setVisibility(View.GONE);
      } else if (loadState == 2) {
        // Example: a first load answered with 302 sets loadState 2 and mStatusCode 302, so the
        // empty view shows and the error view stays hidden; a 500 on a later page hides the empty
        // view and leaves the error view as it was.
        if (isFirstLoad && mStatusCode == 302) {
          zeroView.setVisibility(View.VISIBLE);
          errorView.setVisibility(View.GONE);
        } else {
          zeroView.setVisibility(View.GONE);
          if (isFirstLoad) {
            errorView.setVisibility(View.VISIBLE);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Appends one page: "length" is read as a string and parsed to an int, and that many entries of
   * "array" are parsed. Null results are skipped, so with length "3" and a null second entry, two
   * articles are added and the cursor ends at the third one's articleId. A missing key, a bad
   * number or a length larger than the array stops the loop, and any articles already added stay
   * in the list.
   */
  public void parseArticles(JSONObject json) {
    try {
      int length = Integer.parseInt(json.getString("length"));
      JSONArray array = json.getJSONArray("array");
      ArticleManager.ArticleInfo info;
      for (int i = 0; i < length; ++i) {
        info = ArticleManager.parseArticle(array.getJSONObject(i), false);
        if (info != null) {
          articleModel.articles.add(info);
          articleModel.setCursor(info.articleId);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
