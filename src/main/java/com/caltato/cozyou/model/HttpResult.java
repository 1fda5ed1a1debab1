/*
 * Wraps an OkHttp response as a parsed result. The constructor reads the body once and sets
 * hasError, statusCode, errorCode, msg and data. A 401 reply sends the current activity to the
 * login screen and skips the body.
 */
package com.caltato.cozyou.model;

import android.content.Intent;

import com.common.lifecycle.ActivityTracker;
import com.caltato.cozyou.LoginActivity;
import com.caltato.cozyou.util.DateUtil;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {
    public JSONObject data;
    public String msg;
    public int statusCode;
    public int errorCode;
    public boolean hasError;

    public HttpResult(Response response) throws IOException {
        this.hasError = false;
        this.statusCode = 0;
        this.errorCode = 0;

        final int TOKEN_INVALID = 401;
        // Checked before the body is read, so the result has errorCode 401, statusCode 0 and null
        // data.
        if(response.code() == TOKEN_INVALID) {
            Intent intent = new Intent(ActivityTracker.getInstance().getCurrentActivity(),
                    LoginActivity.class);
            intent.putExtra("TOKENVALID", "401");
            ActivityTracker.getInstance().getCurrentActivity().startActivity(intent);
            this.hasError = true;
            this.errorCode = TOKEN_INVALID;
            return;
        }
        JSONObject content;
        try {
            content = DateUtil.parseJson(response.body().string());
            if(content == null) {
                hasError = true;
                return;
            }
        } catch (Exception e) {
            hasError = true;
            return;
        }

        try {
            int code = content.getInt("status_code");
            this.statusCode = code;
            // Only 200 and 201 carry data; any other status_code reads msg instead.
            if (code == 200 || code == 201) {
                data = content.getJSONObject("data");
            } else {
                this.msg = content.getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // hasError is set only when status_code was missing (0) or above 200. A 200 reply
            // without data keeps hasError false with null data, while a 201 reply without data
            // sets it.
            if(statusCode > 200 || statusCode == 0)
                hasError = true;
            return;
        }
    }

    /**
     * When token is missing, the exception is logged and the initial value is returned.
     */
    public String parseToken(JSONObject data) {
        String token = "";
        try {
            token = data.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }
}
