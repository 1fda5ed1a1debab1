/*
 * One group as returned by the group list calls. GroupTabFragment converts each instance into a
 * GroupItem for display.
 */
package com.caltato.cozyou.group.model;

import java.util.List;

public class GroupInfo {
    private String uid;

    private String uname;

    private String title;

    private int type;

    private int channel;

    /**
     * Only the first entry is used for the list row, and the conversion requires this list to be
     * non-empty.
     */
    private List<String> imglist;

    /**
     * A numeric string: GroupTabFragment parses it with Integer.parseInt to use as the next page
     * cursor.
     */
    private String groupId;

    private String introduction; //简介

    private int groupMember; //小组人数

    /**
     * The first two entries become CommentContent previews. The conversion calls size() on it, so
     * it must not be null.
     */
    private List<ArticleInfo> articleInfo;

    private String gender;

    private int avatarId;

    /**
     * Copied into GroupItem.avatarRing by GroupTabFragment.
     */
    private int avatar_ring;

    private int groupJoinState;

    public List<ArticleInfo> getArticleInfo() {
        return articleInfo;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public int getAvatar_ring() {
        return avatar_ring;
    }

    public int getChannel() {
        return channel;
    }

    public String getGender() {
        return gender;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getGroupJoinState() {
        return groupJoinState;
    }

    public int getGroupMember() {
        return groupMember;
    }

    public List<String> getImglist() {
        return imglist;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public void setArticleInfo(List<ArticleInfo> articleInfo) {
        this.articleInfo = articleInfo;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public void setAvatar_ring(int avatar_ring) {
        this.avatar_ring = avatar_ring;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupJoinState(int groupJoinState) {
        this.groupJoinState = groupJoinState;
    }

    public void setGroupMember(int groupMember) {
        this.groupMember = groupMember;
    }

    public void setImglist(List<String> imglist) {
        this.imglist = imglist;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing GroupInfo. GroupTabFragment
     * reads commentCount, title and articleMediaType from it.
     */
    public class ArticleInfo {
        private int commentCount;

        private String title;

        private int articleMediaType;

        private int id;

        public int getArticleMediaType() {
            return articleMediaType;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setArticleMediaType(int articleMediaType) {
            this.articleMediaType = articleMediaType;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
