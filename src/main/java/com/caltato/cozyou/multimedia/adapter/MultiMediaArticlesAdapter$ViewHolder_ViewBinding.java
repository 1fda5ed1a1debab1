/*
 * Connects each public view field of MultiMediaArticlesAdapter.ViewHolder to a view found by id in
 * an inflated item view, and later releases those references. The constructor does every lookup at
 * once, so a holder is fully populated as soon as it is built. unbind reverses that by nulling the
 * same twenty-one fields. The two calls must happen in that order and once each, because unbind
 * refuses to run a second time.
 */
package com.caltato.cozyou.multimedia.adapter;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.AlignTextView.AlignTextView;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

public class MultiMediaArticlesAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * The holder being filled. It becomes null once unbind has run, which is how a repeated unbind
     * is detected.
     */
    private MultiMediaArticlesAdapter.ViewHolder target;

    /**
     * Each lookup fails at once with an exception naming the field if the id is absent from source
     * or the view is not of the stated class. A layout edit that drops or retypes one of these ids
     * therefore breaks holder creation instead of leaving a null field.
     */
    @UiThread
    public MultiMediaArticlesAdapter$ViewHolder_ViewBinding(MultiMediaArticlesAdapter.ViewHolder target, View source) {
        this.target = target;

        // The CozAvatarWithRing, AlignTextView and LabelsView lookups require the layout to
        // declare those exact view classes for these ids.
        target.avatar = Utils.findRequiredViewAsType(source, R.id.id_img, "field 'avatar'", CozAvatarWithRing.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.id_name, "field 'nameView'", TextView.class);
        target.timeView = Utils.findRequiredViewAsType(source, R.id.moment_time, "field 'timeView'", TextView.class);
        target.vipView = Utils.findRequiredViewAsType(source, R.id.vip_icon, "field 'vipView'", ImageView.class);
        target.momentImage = Utils.findRequiredViewAsType(source, R.id.moment_image, "field 'momentImage'", ImageView.class);
        target.momentMusic = Utils.findRequiredViewAsType(source, R.id.moment_music, "field 'momentMusic'", RelativeLayout.class);
        target.momentTitle = Utils.findRequiredViewAsType(source, R.id.music_title, "field 'momentTitle'", TextView.class);
        target.momentArtist = Utils.findRequiredViewAsType(source, R.id.music_artist, "field 'momentArtist'", TextView.class);
        target.momentPlay = Utils.findRequiredViewAsType(source, R.id.moment_music_play, "field 'momentPlay'", ImageView.class);
        target.momentMusicImage = Utils.findRequiredViewAsType(source, R.id.moment_music_image, "field 'momentMusicImage'", ImageView.class);
        target.momentVideo = Utils.findRequiredViewAsType(source, R.id.moment_web, "field 'momentVideo'", WebView.class);
        target.momentContent = Utils.findRequiredViewAsType(source, R.id.moment_content, "field 'momentContent'", AlignTextView.class);
        target.momentTags = Utils.findRequiredViewAsType(source, R.id.moment_labels, "field 'momentTags'", LabelsView.class);
        target.commentNum = Utils.findRequiredViewAsType(source, R.id.comment_num, "field 'commentNum'", TextView.class);
        target.likeView = Utils.findRequiredViewAsType(source, R.id.like_image, "field 'likeView'", ImageView.class);
        target.upNum = Utils.findRequiredViewAsType(source, R.id.like_num, "field 'upNum'", TextView.class);
        target.collectView = Utils.findRequiredViewAsType(source, R.id.collect_image, "field 'collectView'", ImageView.class);
        target.collectNum = Utils.findRequiredViewAsType(source, R.id.collect_num, "field 'collectNum'", TextView.class);
        target.shareView = Utils.findRequiredViewAsType(source, R.id.share_image, "field 'shareView'", ImageView.class);
        target.topView = Utils.findRequiredViewAsType(source, R.id.top_icon, "field 'topView'", TextView.class);
        target.moreView = Utils.findRequiredViewAsType(source, R.id.more_icon, "field 'moreView'", ImageView.class);
    }

    /**
     * Drops the holder's view references so they are no longer kept alive through it. The fields
     * reset here are the same ones assigned in the constructor.
     */
    @Override
    @CallSuper
    public void unbind() {
        MultiMediaArticlesAdapter.ViewHolder target = this.target;
        // A second unbind finds target already null and throws instead of silently doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The field is cleared before the view fields so the binding counts as spent, while the
        // local copy is still used for the resets below.
        this.target = null;

        target.avatar = null;
        target.nameView = null;
        target.timeView = null;
        target.vipView = null;
        target.momentImage = null;
        target.momentMusic = null;
        target.momentTitle = null;
        target.momentArtist = null;
        target.momentPlay = null;
        target.momentMusicImage = null;
        target.momentVideo = null;
        target.momentContent = null;
        target.momentTags = null;
        target.commentNum = null;
        target.likeView = null;
        target.upNum = null;
        target.collectView = null;
        target.collectNum = null;
        target.shareView = null;
        target.topView = null;
        target.moreView = null;
    }
}
