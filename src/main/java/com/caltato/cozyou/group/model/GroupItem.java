/*
 * Row model for the group list. The constructor fixes the group's title, image, id, captain flag,
 * channel and owner uid. GroupTabFragment then fills the remaining display fields through setters
 * while converting each GroupInfo.
 */
package com.caltato.cozyou.group.model;

import java.util.List;

public class GroupItem {
    /**
     * Set only by the constructor, because there is no setter; GroupTabFragment always passes
     * false.
     */
    private boolean isCaptain;

    /**
     * Set only by the constructor; GroupTabFragment passes the first image of GroupInfo.imglist.
     */
    private String imageUrl;

    private String groupTitle;

    /**
     * Fixed after construction, because no setter exists for it, groupTitle, imageUrl or channel.
     */
    private String groupId;

    private int groupType;

    private int channel;

    private String uid;

    private String uName;

    private String gender;

    /**
     * Stays null when the source group has no articles, since GroupTabFragment sets it only for a
     * non-empty articleInfo; otherwise it holds one or two entries.
     */
    private List<CommentContent> commentContentList;

    private int groupMember;

    private int avatarId;

    private int avatarRing;

    private String introduction;

    private int groupJoinState;

    /**
     * Parameter order is title, image, id, captain flag, channel, uid, which differs from the
     * field declaration order.
     */
    public GroupItem(String groupTitle, String imageUrl, String groupId, boolean isCaptain, int channel, String uid) {
        this.groupTitle = groupTitle;
        this.imageUrl = imageUrl;
        this.groupId = groupId;
        this.isCaptain = isCaptain;
        this.channel = channel;
        this.uid = uid;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public int getAvatarRing() {
        return avatarRing;
    }

    public int getChannel() {
        return channel;
    }

    public List<CommentContent> getCommentContentList() {
        return commentContentList;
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

    public String getGroupTitle() {
        return groupTitle;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getUid() {
        return uid;
    }

    public String getuName() {
        return uName;
    }

    public boolean isCaptain() {
        return isCaptain;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public void setAvatarRing(int avatarRing) {
        this.avatarRing = avatarRing;
    }

    public void setCommentContentList(List<CommentContent> commentContentList) {
        this.commentContentList = commentContentList;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroupJoinState(int groupJoinState) {
        this.groupJoinState = groupJoinState;
    }

    public void setGroupMember(int groupMember) {
        this.groupMember = groupMember;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }
}
