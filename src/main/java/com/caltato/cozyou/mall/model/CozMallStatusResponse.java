/*
 * Gson maps the mall status reply into this BaseResponse subclass, whose data object holds the
 * user's avatar id, gender, points, equipped ring, owned ring ids and study voucher count. Keys
 * marked with @SerializedName are read under those JSON names, and the other fields match their
 * own names.
 */
package com.caltato.cozyou.mall.model;

import com.google.gson.annotations.SerializedName;
import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

public class CozMallStatusResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Data is a non-static inner class, so each instance belongs to an enclosing response; the
     * mall screen reads it through getData() on the response body.
     */
    public class Data {
        /**
         * The JSON key is spelled "avartarId" here. If the key and this annotation stop matching,
         * avatarId stays at its default 0.
         */
        @SerializedName("avartarId")
        private int avatarId;
        private String gender;
        private int points;
        /**
         * The id of the ring being worn; CozAvatarWithRing treats 0 as no ring.
         */
        @SerializedName("avatar_ring")
        private int avatarRing;
        /**
         * Ids of every ring the user owns; the mall screen checks it with contains() for ids 1 to
         * 6.
         */
        @SerializedName("avatarRing_list")
        private List<Integer> avatarRings;
        @SerializedName("study_voucher")
        private int studyVoucher;

        public int getAvatarId() {
            return avatarId;
        }

        public int getAvatarRing() {
            return avatarRing;
        }

        public List<Integer> getAvatarRings() {
            return avatarRings;
        }

        public String getGender() {
            return gender;
        }

        public int getPoints() {
            return points;
        }

        public int getStudyVoucher() {
            return studyVoucher;
        }

        public void setAvatarId(int avatarId) {
            this.avatarId = avatarId;
        }

        public void setAvatarRing(int avatarRing) {
            this.avatarRing = avatarRing;
        }

        public void setAvatarRings(List<Integer> avatarRings) {
            this.avatarRings = avatarRings;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setStudyVoucher(int studyVoucher) {
            this.studyVoucher = studyVoucher;
        }
    }
}
