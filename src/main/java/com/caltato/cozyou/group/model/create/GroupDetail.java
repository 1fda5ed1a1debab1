/*
 * Mutable bean carrying the data shown on a group's detail page: channel, type, title,
 * introduction and a list of image strings. Each field is read and written only through its plain
 * getter and setter, with no checks.
 */
package com.caltato.cozyou.group.model.create;

import java.util.List;

/**
 * 圈子详情展示页JavaBean
 */
public class GroupDetail {
    /**
     * Boxed Integer fields stay null until set, unlike primitive int fields that default to zero.
     */
    private Integer channel;
    private List<String> imglist;
    /**
     * Nothing here keeps imgnum equal to imglist.size(); the two are set independently.
     */
    private Integer imgnum;
    private String introduction;
    private String title;
    private Integer type;

    public Integer getChannel() {
        return channel;
    }

    public List<String> getImglist() {
        return imglist;
    }

    public Integer getImgnum() {
        return imgnum;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getTitle() {
        return title;
    }

    public Integer getType() {
        return type;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public void setImglist(List<String> imglist) {
        this.imglist = imglist;
    }

    public void setImgnum(Integer imgnum) {
        this.imgnum = imgnum;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
