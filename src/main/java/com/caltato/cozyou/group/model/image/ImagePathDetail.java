/*
 * Bean that pairs an image's object name with its URL; Gson reads and writes the object name under
 * the JSON key objname.
 */
package com.caltato.cozyou.group.model.image;

import com.google.gson.annotations.SerializedName;

/**
 * 图片URL的类
 */
public class ImagePathDetail {
    @SerializedName("objname")
    private String objName;
    private String url;

    public String getObjName() {
        return objName;
    }

    public String getUrl() {
        return url;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
