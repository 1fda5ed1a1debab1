/*
 * Wraps an OkHttp response into a flat result object whose fields callers read right after
 * construction: failed first, then statusCode, then either data or message. The constructor reads
 * the body once, parses it with JsonUtils, and fills data for status 200 or 201 and message
 * otherwise. An HTTP 401 takes a separate path: it opens the login screen as a new task and marks
 * the response failed without reading the body. parseToken does not depend on the response and
 * pulls a "token" string from any JSON object.
 */
package app.net;

import android.content.Intent;

import com.caltato.cozyou.LoginActivity;

import module.activity.stack.AppContext;

import java.io.IOException;

import app.common.JsonUtils;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public JSONObject data;
    public boolean failed = false;
    public int statusCode = 0;
    public int httpCode = 0;
    public String message;

    public ApiResponse(Response response) throws IOException {

        // This path returns before the body is read, so data and message stay null and statusCode
        // stays 0; httpCode is set only here.
        if (response.code() == 401) {
            Intent intent = new Intent(AppContext.getInstance().getContext(), LoginActivity.class);
            intent.putExtra("TOKENVALID", "401");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().getContext().startActivity(intent);
            failed = true;
            httpCode = 401;
            return;
        }

        JSONObject jsonObject = null;
        try {
            // string() consumes the body stream, so this constructor must be the only reader of
            // the response body.
            jsonObject = JsonUtils.parseJsonObject(response.body().string());
            if (jsonObject == null) {
                failed = true;
                return;
            }
        } catch(Exception e) {
            failed = true;
            return;
        }
        try {

            statusCode = jsonObject.getInt("status_code");
            // Only 200 and 201 fill data; every other status_code fills message from "msg"
            // instead.
            if (statusCode == 200 || statusCode == 201) {
                data = jsonObject.getJSONObject("data");
            } else {
                message = jsonObject.getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A status_code of 200 with no "data" key leaves failed false and data null; 201
            // without "data" or 404 without "msg" sets failed; an absent status_code leaves 0,
            // which also sets failed.
            if (statusCode > 200 || statusCode == 0) {
                failed = true;
            }

        }
    }

    public String parseToken(JSONObject jsonObject) {
        String token = "";
        try {
            // Returns "" when the key is missing or unreadable, because the exception is
            // swallowed.
            token = jsonObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }
}
