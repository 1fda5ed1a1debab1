/*
 * Common Gson base for API replies. The JSON key status_code maps to statusCode, and callers treat
 * 200 as success before reading a subclass's data.
 */
package com.caltato.cozyou.network;

import com.google.gson.annotations.SerializedName;

/**
 * Retrofit 回复的公共部分 {status_code, msg}；子类加上 data。
 */
public class BaseResponse {
    @SerializedName("status_code")
    private int statusCode;
    private String msg;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMsg() {
        return msg;
    }
}
