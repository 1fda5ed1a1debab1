/*
 * Response envelope extending BaseResponse whose data is a list of group members. Each MemberInfo
 * holds a member's avatar, ring, gender, star id, name and uuid.
 */
package com.caltato.cozyou.group.model;

import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

public class GroupMemberResponse extends BaseResponse {
    private List<MemberInfo> data;

    public List<MemberInfo> getData() {
        return data;
    }

    public void setData(List<MemberInfo> data) {
        this.data = data;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing GroupMemberResponse.
     */
    public class MemberInfo {
        private int avatarId;
        private int avatarRing;
        private String gender;
        private int starId;
        private String userName;
        /**
         * Kept as a String, unlike the int avatar and star fields.
         */
        private String uuid;

        public int getAvatarId() {
            return avatarId;
        }

        public int getAvatarRing() {
            return avatarRing;
        }

        public String getGender() {
            return gender;
        }

        public int getStarId() {
            return starId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUuid() {
            return uuid;
        }

        public void setAvatarId(int avatarId) {
            this.avatarId = avatarId;
        }

        public void setAvatarRing(int avatarRing) {
            this.avatarRing = avatarRing;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setStarId(int starId) {
            this.starId = starId;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }
}
