/*
 * Fetches match details for a target account from the server and copies them into public fields
 * that the match screen reads. start stores the activity and account, turns on loading and
 * launches a MatchTask unless one is still held. On its background thread the task sends a request
 * with a token, then polls the volatile state until the HTTP callback moves it out of BEGIN_SYNC.
 * Success means the state ended as SYNC_COMPLETED. Back on the main thread the task clears itself,
 * turns off loading, and shows content or an error.
 */
package app.net;

import android.os.AsyncTask;
import android.os.Handler;

import com.netease.nimlib.sdk.Observer;
import com.caltato.cozyou.MatchActivity;
import com.caltato.cozyou.R;

import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;

import app.model.SyncState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchManager {

    private static final String TAG = "f";

    private static final int RETRY_LIMIT = 2;

    /**
     * Replaced on every start call, even while a task is running, so that task's callbacks and
     * results go to the newest activity.
     */
    public MatchActivity activity;

    private String targetAccid;

    private MatchTask matchTask;

    /**
     * Keeps the status of the last response at or above 300; nothing here resets it.
     */
    private int errorCode = 0;

    /**
     * These defaults stay visible until a successful response overwrites them; parsing failures
     * can leave some of them unchanged.
     */
    public ArticleFeed.Article article = new ArticleFeed.Article();
    public int commonNum = 0;
    public int interactNum = 0;
    public double matchScore = 0.90000;
    public String targetName = "最佳损友";
    public String targetGender = "F";
    public int targetAvatarId;
    public int targetAvatarRing;

    /**
     * Volatile because the HTTP callback thread writes it while the task's background thread polls
     * it.
     */
    private volatile SyncState state;

    private List<Observer<Void>> observers = new ArrayList<Observer<Void>>();

    private Handler handler;
    private Runnable runnable;

    public MatchManager() {
        state = SyncState.NO_BEGIN;
    }

    /**
     * A second call while matchTask is non-null only swaps the activity and account; it starts no
     * new request.
     */
    public void start(MatchActivity activity, String accid) {
        this.activity = activity;
        this.targetAccid = accid;
        if(matchTask != null) {
            return;
        }
        activity.setLoading(true);
        matchTask = new MatchTask();
        matchTask.execute((Void)null);
    }

    /**
     * Only the state is reset; the match fields and errorCode keep their last values.
     */
    public void resetState() {
        this.state = SyncState.NO_BEGIN;
    }

    public class MatchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {

            // This call returns only after the state has left BEGIN_SYNC or an exception was
            // caught, so the check below sees this request's outcome.
            requestMatchInfo(targetAccid);
            return state == SyncState.SYNC_COMPLETED;
        }

        @Override
        public void onPostExecute(final Boolean success) {

            // Clearing the reference lets the next start launch a new task.
            matchTask = null;
            activity.setLoading(false);

            if(success) {
               activity.showContent();
            } else {
               activity.showError();
            }
        }

        @Override
        public void onCancelled() {

            matchTask = null;
            activity.showError();
            activity.setLoading(false);
        }

        /**
         * Any missing key or wrong type stops parsing at that key, so an Article may come back
         * partly filled with later fields at their defaults. Image and tag lists are read as
         * strings and then parsed as JSON arrays, and only when their count is above zero.
         */
        public ArticleFeed.Article parseArticle(JSONObject jsonObject) {
            ArticleFeed.Article article = new ArticleFeed.Article();
            try {
                article.articleId = jsonObject.getString(ArticleFeed.ARTICLE_ID);
                article.uid = jsonObject.getString(ArticleFeed.UID);
                article.uname = jsonObject.getString(ArticleFeed.UNAME);
                article.channel = jsonObject.getString(ArticleFeed.CHANNEL);
                article.summary = jsonObject.getString(ArticleFeed.SUMMARY);
                article.content = jsonObject.getString(ArticleFeed.CONTENT);
                article.imgNum = jsonObject.getInt(ArticleFeed.IMG_NUM);
                article.tagNum = jsonObject.getInt(ArticleFeed.TAG_NUM);
                article.time = jsonObject.getString(ArticleFeed.TIME);
                if (article.imgNum > 0) {
                    JSONArray tmp = new JSONArray(jsonObject.getString(ArticleFeed.IMG_LIST));
                    article.imgList = JsonUtils.toStringList(tmp);
                }
                if (article.tagNum > 0) {
                    JSONArray tmp = new JSONArray(jsonObject.getString(ArticleFeed.TAG_LIST));
                    article.tagList = JsonUtils.toStringList(tmp);
                }
                article.commentNum = jsonObject.getInt(ArticleFeed.COMMENT_NUM);
                article.upNum = jsonObject.getInt(ArticleFeed.UP_NUM);
                article.shareNum = jsonObject.getInt(ArticleFeed.SHARE_NUM);
                article.collectNum = jsonObject.getInt(ArticleFeed.COLLECT_NUM);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return article;
        }

        /**
         * A failure partway leaves earlier fields updated and later ones at their previous values,
         * yet the caller still sets SYNC_COMPLETED.
         */
        public void applyMatchInfo(JSONObject jsonObject) {
            try {
                // Counts and score arrive as strings, e.g. "3" becomes 3 and "0.85" becomes 0.85.
                commonNum = Integer.parseInt(jsonObject.getString("commonNum"));
                interactNum = Integer.parseInt(jsonObject.getString("interactNum"));
                matchScore = Double.parseDouble(jsonObject.getString("matchScore"));
                targetName = jsonObject.getString("targetName");
                targetGender = jsonObject.getString("targetGender");
                targetAvatarId = jsonObject.getInt("targetAvatarId");
                targetAvatarRing = jsonObject.getInt("targetAvatarRing");
                JSONObject articleJson = jsonObject.getJSONObject("article");
                article = parseArticle(articleJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void requestMatchInfo(String accid) {
            try {
                Map<String, String> args = new HashMap<String, String>();
                args.put("targetAccid", accid);

                // Set before sending, so a fast callback cannot be overwritten back to BEGIN_SYNC,
                // which would keep the loop below waiting.
                state = SyncState.BEGIN_SYNC;
                HttpRequests.postWithToken("https://203.0.113.10/v1/match/matchInfo", new Callback() {

                    @Override
                    public void onFailure(Call call, final IOException e) {
                        state = SyncState.SYNC_ERROR;
                        ToastUtil.showToast(activity, activity.getString(R.string.request_exception));

                        return;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A response that ApiResponse marks as failed counts as an error without
                        // checking the status code.
                        final ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            state = SyncState.SYNC_ERROR;
                            ToastUtil.showToast(activity, activity.getString(R.string.request_exception));
                            return;
                        }

                        // For example, 200 applies the data and completes, while 404 stores
                        // errorCode 404 and shows the server's message.
                        if (apiResponse.statusCode < 300) {
                            applyMatchInfo(apiResponse.data);
                            state = SyncState.SYNC_COMPLETED;

                        } else {
                            state = SyncState.SYNC_ERROR;
                            errorCode = apiResponse.statusCode;
                            ToastUtil.showToast(activity, apiResponse.message);
                        }
                    }
                }, args, null);
                // block this background thread until the callback has left BEGIN_SYNC
                Thread.sleep(10);
                while (state == SyncState.BEGIN_SYNC) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // If the wait is interrupted, the state may still be BEGIN_SYNC, so doInBackground
                // returns false.
                e.printStackTrace();
            }
        }
    }
}
