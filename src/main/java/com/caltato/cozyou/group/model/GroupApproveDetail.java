/*
 * One entry of an approval list, delivered as an element of GroupApproveResponse.data. Its fields
 * are boxed types, so any value missing from the payload stays null rather than 0.
 */
package com.caltato.cozyou.group.model;

import java.util.List;

public class GroupApproveDetail {
    /**
     * Held as a Long here, while GroupActionApproveRequest takes collectId as a String, so a
     * caller passing it on must convert it.
     */
    private Long collectId;
    /**
     * A list of logo strings, unlike GroupItem, which keeps a single image URL.
     */
    private List<String> groupLogo;
    /**
     * A Long here, while GroupInfo and GroupItem keep groupId as a String.
     */
    private Long groupId;
    private String groupTitle;
    private String userName;
    private String reason;
    private String gender;
    /**
     * Nullable Integer, unlike the int avatar fields of GroupInfo and GroupItem, which default to
     * 0.
     */
    private Integer avatarId;
    private Integer avatarRing;

    public Integer getAvatarId() {
        return avatarId;
    }

    public Integer getAvatarRing() {
        return avatarRing;
    }

    public Long getCollectId() {
        return collectId;
    }

    public String getGender() {
        return gender;
    }

    public Long getGroupId() {
        return groupId;
    }

    public List<String> getGroupLogo() {
        return groupLogo;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getReason() {
        return reason;
    }

    public String getUserName() {
        return userName;
    }

    public void setAvatarId(Integer avatarId) {
        this.avatarId = avatarId;
    }

    public void setAvatarRing(Integer avatarRing) {
        this.avatarRing = avatarRing;
    }

    public void setCollectId(Long collectId) {
        this.collectId = collectId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setGroupLogo(List<String> groupLogo) {
        this.groupLogo = groupLogo;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
