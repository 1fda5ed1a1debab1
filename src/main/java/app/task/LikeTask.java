/*
 * Posts a like for an article with the given type and, when the server answers 200, starts an
 * activity by intent action with the returned account id. The task reports the outcome only as the
 * Boolean from doInBackground. sendLike sends the request asynchronously, and its callback writes
 * the shared volatile status field. doInBackground then polls that field until it leaves 0;
 * onCancelled and onPostExecute are empty.
 */
package app.task;

import android.content.Intent;
import android.os.AsyncTask;

import module.activity.stack.AppContext;

import app.common.HttpRequests;
import app.net.ApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LikeTask extends AsyncTask<Void,Void,Boolean> {
    private String articleId;
    private int type;
    /**
     * Shared between the HTTP callback thread and the background thread: 0 while pending, 1 after
     * the activity was started, 2 on any failure. It is volatile so the polling loop sees the
     * callback's write.
     */
    private volatile int status=0;

    public LikeTask(String articleId, int type) {
        this.articleId = articleId;
        this.type = type;
    }

    private void sendLike() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("articleid", this.articleId);
            params.put("type", String.valueOf(type));
            HttpRequests.postWithToken("https://203.0.113.10/v1/match/like", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    status = 2;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        status = 2;
                    } else if (result.statusCode == 200) {
                        try {
                            String targetAccid = result.data.getString("accid");
                            Intent intent = new Intent("cozyou.intent.action.startMatch");
                            intent.putExtra("targetAccid", targetAccid);
                            // If data has no "accid" or starting the activity throws, the catch
                            // below sets 2 rather than leaving the poller waiting.
                            AppContext.getInstance().getCurrentActivity().startActivity(intent);
                            status = 1;
                        } catch (Exception e) {
                            status = 2;
                        }
                    } else {
                        status = 2;
                    }
                }
            }, params, null);
        }catch (Exception e){
            // An exception here is only printed and leaves status unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        sendLike();
        try {
            // Waits 50 ms first, then polls every 10 ms; an interrupt returns false whatever
            // status holds.
            Thread.sleep(50);
            // wait until the request callback has set the status
            while (this.status==0){
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            return false;
        }
        if (this.status==1){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onCancelled(){
    }

    @Override
    public void onPostExecute(Boolean result){
    }
}
