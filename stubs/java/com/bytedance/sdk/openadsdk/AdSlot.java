// Stand-in for the ByteDance/Pangle ad SDK class AdSlot: only what this app calls; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    /**
     * The builder's settings are kept but never read; the SDK's AdSlot hands them out through
     * getters for the ad request.
     */
    private final Builder builder;

    private AdSlot(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int imageWidth, imageHeight;
        private float expressWidth, expressHeight;
        private int adCount = 1;
        private String rewardName;
        private int rewardAmount;
        private String userId;
        private String mediaExtra;
        private int orientation;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            this.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            this.expressWidth = width;
            this.expressHeight = height;
            return this;
        }

        public Builder setAdCount(int count) {
            this.adCount = count;
            return this;
        }

        public Builder setRewardName(String name) {
            this.rewardName = name;
            return this;
        }

        public Builder setRewardAmount(int amount) {
            this.rewardAmount = amount;
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String extra) {
            this.mediaExtra = extra;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
