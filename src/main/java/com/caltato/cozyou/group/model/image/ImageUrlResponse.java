/*
 * Gson-mapped response wrapper holding a status code, a message and an ImagePathDetail payload;
 * status_code in JSON fills statusCode, and data and msg map by field name.
 */
package com.caltato.cozyou.group.model.image;

import com.google.gson.annotations.SerializedName;

/**
 * 用于获取图片URL的response
 */
public class ImageUrlResponse {
    /**
     * Gson leaves this null when the JSON has no data object.
     */
    private ImagePathDetail data;
    private String msg;
    @SerializedName("status_code")
    private Integer statusCode;

    public ImagePathDetail getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setData(ImagePathDetail data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
}
