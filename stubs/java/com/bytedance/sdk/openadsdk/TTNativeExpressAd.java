// Stand-in for the ByteDance/Pangle ad SDK interface TTNativeExpressAd: only what this app calls; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;

public interface TTNativeExpressAd {

    void render();

    View getExpressAdView();

    int getImageMode();

    int getInteractionType();

    List<FilterWord> getFilterWords();

    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    /** The app's own dislike dialog (a Dialog) shown instead of the SDK's. */
    void setDislikeDialog(Dialog dialog);

    void setDownloadListener(TTAppDownloadListener listener);

    void setSlideIntervalTime(int intervalMillis);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
