/*
 * Fetches match details for a target account from a server and stores them in public fields that
 * MatchActivity reads for display. startMatch records the activity and target, shows loading and
 * runs a MatchTask. Its background thread posts the request, then polls the volatile syncState
 * until the asynchronous HTTP callback moves it off BEGIN_SYNC. On success the callback copies
 * JSON values into this manager's fields before marking SYNC_COMPLETED, and onPostExecute then
 * shows content or an error on the UI thread.
 */
package com.caltato.cozyou.model;

import android.os.AsyncTask;
import android.os.Handler;

import com.netease.nimlib.sdk.Observer;
import com.caltato.cozyou.MatchActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.state.SyncState;
import com.caltato.cozyou.util.DateUtil;
import com.caltato.cozyou.util.HttpUtils;
import com.caltato.cozyou.util.ToastUtils;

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
    public MatchActivity activity;

    private String targetAccid;

    /**
     * Volatile because the HTTP callback thread writes it while the AsyncTask thread polls it;
     * without that, the polling loop might never see the update.
     */
    private volatile SyncState syncState;
    private MatchTask matchTask;
    public int targetAvatarId;

    private Runnable timeoutRunnable;
    private Handler uiHandler;

    /**
     * Set only when the server answers with a status of 300 or above; otherwise it stays 0.
     */
    private int statusCode = 0;
    // content
    public ArticleManager.ArticleInfo targetArticle = new ArticleManager.ArticleInfo();
    /**
     * Defaults shown until a sync succeeds; they stay in place after a failed sync.
     */
    public int commonNum = 0;
    public int interactNum = 0;
    public double matchScore = 0.9;
    public String targetName = "最佳损友";
    public String targetGender = "F";

    private static final int TIME_OUT_SECONDS = 2;
    private static final String TAG = "f";

    private List<Observer<Void>> observers = new ArrayList<Observer<Void>>();

    public MatchManager() {
        syncState = SyncState.NO_BEGIN;
    }

    /**
     * Resets only the sync state; matchTask and the fetched fields keep their values.
     */
    public void reset() {
        syncState = SyncState.NO_BEGIN;
    }

    public void startMatch(MatchActivity matchActivity, String targetAccid) {
        activity = matchActivity;
        this.targetAccid = targetAccid;
        // The activity and target are still overwritten here, so a task already running reports to
        // the new activity.
        if (matchTask != null) {
            return; // don't need start twice
        }

        matchActivity.showLoading(true);

        matchTask = new MatchTask();
        matchTask.execute((Void) null);
    }

    public class MatchTask extends AsyncTask<Void, Void, Boolean> {

        MatchTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            syncMatchInfo(targetAccid);
            // False on SYNC_ERROR, and also when an exception in syncMatchInfo leaves the state at
            // BEGIN_SYNC.
            return syncState == SyncState.SYNC_COMPLETED;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the task lets the next startMatch call launch a new one.
            matchTask = null;

            activity.showLoading(false);

            if (success) {
                activity.showContent();
            } else {
                activity.showError();
            }
        }

        @Override
        protected void onCancelled() {
            matchTask = null;
            activity.showError();
            activity.showLoading(false);
        }

        /**
         * sync match info
         */
        private void syncMatchInfo(final String targetAccid) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("targetAccid", targetAccid);

                // Set before posting, so a fast callback's result cannot be overwritten back to
                // BEGIN_SYNC, which would keep the loop below spinning.
                syncState = SyncState.BEGIN_SYNC;
                HttpUtils.postJson("https://203.0.113.10/v1/match/matchInfo", new Callback() {  // async
                    @Override
                    public void onFailure(Call call, IOException e) {
                        syncState = SyncState.SYNC_ERROR;

                        ToastUtils.showCustomToast(activity, activity.getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        HttpResult ret = new HttpResult(response);
                        if (ret.hasError) {
                            syncState = SyncState.SYNC_ERROR;

                            ToastUtils.showCustomToast(activity, activity.getString(R.string.request_exception));
                            return;
                        }

                        // For example, a 200 reply applies the data, while a 404 stores the code
                        // and shows the server's message.
                        if (ret.statusCode < 300) {
                            // Fields are filled before SYNC_COMPLETED is set, so when the polling
                            // loop exits the activity reads complete values.
                            applyMatchInfo(ret.data);

                            syncState = SyncState.SYNC_COMPLETED;

                        } else {
                            syncState = SyncState.SYNC_ERROR;
                            statusCode = ret.statusCode;
                            ToastUtils.showCustomToast(activity, ret.msg);
                        }
                    }
                }, params, null);

                Thread.sleep(10);

                // Checks every 100 ms and returns once either callback has set SYNC_ERROR or
                // SYNC_COMPLETED.
                while (syncState == SyncState.BEGIN_SYNC) {
                    Thread.sleep(100);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * apply the match info
         */
        public void applyMatchInfo(JSONObject data) {
            try {
                // Numeric values arrive as strings and are parsed; if one fails, earlier fields
                // keep their new values and later ones keep their previous values.
                commonNum=Integer.parseInt(data.getString("commonNum"));
                interactNum=Integer.parseInt(data.getString("interactNum"));
                matchScore=Double.parseDouble(data.getString("matchScore"));
                targetName=data.getString("targetName");
                targetGender=data.getString("targetGender");
                targetAvatarId=data.getInt("targetAvatarId");
                JSONObject targetArticleString = data.getJSONObject("article");
                targetArticle=parseTargetArticle(targetArticleString);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * parse Article data
         */
        public ArticleManager.ArticleInfo parseTargetArticle(JSONObject data) {
            // The article fields are filled in order, so a missing key leaves it partly filled.
            ArticleManager.ArticleInfo a = new ArticleManager.ArticleInfo();
            try {
                a.articleId = data.getString("articleid");
                a.uuid = data.getString("uid");
                a.uname = data.getString("uname");
                a.channel = data.getString("channel");
                a.summary = data.getString("summary");
                a.content = data.getString("content");
                a.imgNum = data.getInt("imgnum");
                a.tagNum = data.getInt("tagnum");
                a.time = data.getString("time");

                // The image list is read only when the count is positive; otherwise imgList keeps
                // the default from ArticleInfo.
                if (a.imgNum > 0) {
                    // The list is read as a string and parsed again into a JSONArray.
                    JSONArray imglistArray = new JSONArray(data.getString("imglist"));
                    a.imgList = DateUtil.parseStringList(imglistArray);
                }
                if (a.tagNum > 0) {
                    JSONArray taglistArray = new JSONArray(data.getString("taglist"));
                    a.tagList = DateUtil.parseStringList(taglistArray);
                }
                a.commentNum = data.getInt("commentnum");
                a.upNum = data.getInt("upnum");
                a.shareNum = data.getInt("sharenum");
                a.collectNum = data.getInt("collectnum");

                return a;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On a parse error the partly filled object is returned rather than null, so
            // targetArticle is never set to null here.
            return a;
        }
    }



}
