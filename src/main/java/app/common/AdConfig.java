/*
 * Fetches ad display settings from a remote endpoint into static fields that other code reads.
 * checkAd issues an asynchronous GET whose callback passes the response data to applyConfig, and
 * pending stays true until that request fails, returns an error status, or has been applied.
 */
package app.common;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.net.ApiResponse;
import app.net.LoginSession;

public class AdConfig {

  public static int isSplash, isRead, isArticle, feedNum;

  public static boolean pending = true;

  public static void checkAd() {
    try {
      // Active VIPs skip the request entirely, so pending stays true for them; a session exception
      // is swallowed and the request goes ahead.
      if (LoginSession.getInstance().isVipActive()) {
        return;
      }
    } catch (Exception e) {
    }
    HttpRequests.getRequest(
        "https://203.0.113.10/v1/pubfun/checkad",
        new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            pending = false;
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            final ApiResponse result = new ApiResponse(response);
            if (result.failed || result.statusCode >= 300) {
              pending = false;
              return;
            }
            applyConfig(result.data);
            pending = false;
          }
        },
        null);
  }

  public static void applyConfig(JSONObject config) {
    try {
      // Keys are read in order and getInt throws on a missing or non-numeric key, so fields before
      // the failure keep their new values and later ones keep their old ones.
      isSplash = config.getInt("isSplash");
      isRead = config.getInt("isRead");
      isArticle = config.getInt("isArticle");
      feedNum = config.getInt("feedNum");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
