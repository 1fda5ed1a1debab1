// Stand-in for the ByteDance/Pangle ad SDK interface TTAdDislike: only what this app calls; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
