/*
 * Draws the user's avatar inside a layout inflated into this FrameLayout, with a decorative ring
 * on top when one is given. A ring id of 0 shows the plain border at full size. Any other id hides
 * the border, shrinks the avatar to 80% and lays the ring image that DecorationHead returns for
 * that id over it.
 */
package com.caltato.cozyou.mall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltato.cozyou.R;

import app.common.AppUtils;
import app.decoration.DecorationHead;

public class CozAvatarWithRing extends FrameLayout {
    public CozAvatarWithRing(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.coz_avatar_with_ring, this);
    }

    /**
     * Child views are looked up on every call. avatarId is passed to AppUtils.setAvatar minus one,
     * so id 1 arrives as 0.
     */
    public void showAvatar(int avatarId, String gender, int avatarRing) {
        ImageView avatarView = findViewById(R.id.avatar_view);
        ImageView avatarBorder = findViewById(R.id.avatar_border);
        ImageView avatarRingView = findViewById(R.id.avatar_ring);

        if (avatarRing == 0) {
            avatarRingView.setVisibility(INVISIBLE);
            avatarBorder.setVisibility(VISIBLE);
            avatarView.setScaleX(1.0f);
            avatarView.setScaleY(1.0f);
            AppUtils.setAvatar(avatarId - 1, avatarView, gender);
        } else {
            avatarRingView.setVisibility(VISIBLE);
            avatarBorder.setVisibility(INVISIBLE);
            // Scale is set to an absolute value in both branches. Switching the same view between
            // ring and no ring therefore never compounds the shrink.
            avatarView.setScaleX(0.8f);
            avatarView.setScaleY(0.8f);
            AppUtils.setAvatar(avatarId - 1, avatarView, gender);
            avatarRingView.setImageResource(DecorationHead.INSTANCE.getHeadResId(avatarRing));
        }
    }
}
