/*
 * Connects CozMallMainActivity's annotated fields and click methods to views in its layout, and
 * tears those links down in unbind. The constructor looks up each required view by id, assigns the
 * eleven fields and hooks two click targets that call getPoints and buyTicket. unbind clears those
 * same fields and listeners. Binding has to happen after the activity has set its content view, or
 * the lookups find no views.
 */
package com.caltato.cozyou.mall.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltato.cozyou.R;

public class CozMallMainActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind uses null to mean the bindings are already cleared.
     */
    private CozMallMainActivity target;

    /**
     * These two views are kept so unbind can detach their click listeners.
     */
    private View pointsButtonView;
    private View buyButtonView;

    @UiThread
    public CozMallMainActivity_ViewBinding(CozMallMainActivity target) {
        // Binding from the activity alone searches its whole window decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CozMallMainActivity_ViewBinding(final CozMallMainActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, and the message
        // names the field concerned.
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.cr_mall_user_avatar, "field 'avatarView'", CozAvatarWithRing.class);
        target.userNameView = Utils.findRequiredViewAsType(source, R.id.tv_mall_user_name, "field 'userNameView'", TextView.class);
        target.pointsView = Utils.findRequiredViewAsType(source, R.id.tv_mall_coin_points, "field 'pointsView'", TextView.class);
        target.studyVoucherView = Utils.findRequiredViewAsType(source, R.id.tv_mall_study_voucher_count, "field 'studyVoucherView'", TextView.class);
        target.studyVoucherCostView = Utils.findRequiredViewAsType(source, R.id.tv_mall_study_voucher_cost, "field 'studyVoucherCostView'", TextView.class);
        target.ringItemView1 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_1, "field 'ringItemView1'", CozMallRingItem.class);
        target.ringItemView2 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_2, "field 'ringItemView2'", CozMallRingItem.class);
        target.ringItemView3 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_3, "field 'ringItemView3'", CozMallRingItem.class);
        target.ringItemView4 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_4, "field 'ringItemView4'", CozMallRingItem.class);
        target.ringItemView5 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_5, "field 'ringItemView5'", CozMallRingItem.class);
        target.ringItemView6 = Utils.findRequiredViewAsType(source, R.id.cr_mall_ring_item_6, "field 'ringItemView6'", CozMallRingItem.class);

        View view;
        view = Utils.findRequiredView(source, R.id.rl_mall_get_points_bk, "method 'getPoints'");
        pointsButtonView = view;
        // DebouncingOnClickListener drops a click that arrives right after another, so a quick
        // double tap does not open two screens or two dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.getPoints();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_mall_study_voucher_buy, "method 'buyTicket'");
        buyButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buyTicket();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // The local copy lets the method clear this.target before touching the views. A second
        // call to unbind finds null and throws.
        CozMallMainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.avatarView = null;
        target.userNameView = null;
        target.pointsView = null;
        target.studyVoucherView = null;
        target.studyVoucherCostView = null;
        target.ringItemView1 = null;
        target.ringItemView2 = null;
        target.ringItemView3 = null;
        target.ringItemView4 = null;
        target.ringItemView5 = null;
        target.ringItemView6 = null;

        // Removing the listeners stops these views from holding references back to the activity
        // through the anonymous listeners.
        pointsButtonView.setOnClickListener(null);
        pointsButtonView = null;
        buyButtonView.setOnClickListener(null);
        buyButtonView = null;
    }
}
