/*
 * Binds the eight view fields of a CozMallRingItem by id and clears them again on unbind,
 * following ButterKnife's Unbinder contract. The one-argument constructor uses the item itself as
 * the view to search, so all ids must be found among the item's own children.
 */
package com.caltato.cozyou.mall.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import com.caltato.cozyou.R;

import butterknife.internal.Utils;

public class CozMallRingItem_ViewBinding implements Unbinder {
    private CozMallRingItem target;

    @UiThread
    public CozMallRingItem_ViewBinding(CozMallRingItem target) {
        this(target, target);
    }

    @UiThread
    public CozMallRingItem_ViewBinding(CozMallRingItem target, View source) {
        // Each lookup throws if the id is not found under source, or if the view is not of the
        // given class. The quoted field name is used in that error message.
        this.target = target;

        target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_mall_ring_item_name, "field 'titleView'", TextView.class);
        target.iconView = Utils.findRequiredViewAsType(source, R.id.iv_mall_ring_item_icon, "field 'iconView'", ImageView.class);
        target.iconBkView = Utils.findRequiredViewAsType(source, R.id.fl_mall_ring_item, "field 'iconBkView'", FrameLayout.class);
        target.costView = Utils.findRequiredViewAsType(source, R.id.tv_mall_ring_item_cost, "field 'costView'", TextView.class);
        target.vipView = Utils.findRequiredViewAsType(source, R.id.iv_mall_ring_vip, "field 'vipView'", ImageView.class);
        target.otherView = Utils.findRequiredViewAsType(source, R.id.ll_mall_ring_item_other, "field 'otherView'", LinearLayout.class);
        target.gotView = Utils.findRequiredViewAsType(source, R.id.iv_mall_ring_item_got, "field 'gotView'", ImageView.class);
        target.buyView = Utils.findRequiredViewAsType(source, R.id.tv_mall_ring_item_buy, "field 'buyView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CozMallRingItem target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleView = null;
        target.iconView = null;
        target.iconBkView = null;
        target.costView = null;
        target.vipView = null;
        target.otherView = null;
        target.gotView = null;
        target.buyView = null;
    }
}
