/*
 * A custom mall list item that inflates its own layout, binds its child views through ButterKnife,
 * and fills in the title, icon, background color and cost from XML attributes when it is built.
 * Callers then read the index and cost, and drive the look of the buy button through setStatus,
 * which stores the status and restyles the button for the owned and equipped states.
 */
package com.caltato.cozyou.mall.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltato.cozyou.R;
import com.caltato.cozyou.mall.model.RingItemGotStatus;

import app.decoration.DecorationHead;

public class CozMallRingItem extends LinearLayout {

    @BindView(R.id.tv_mall_ring_item_name)
    public TextView titleView;
    @BindView(R.id.iv_mall_ring_item_icon)
    public ImageView iconView;
    @BindView(R.id.fl_mall_ring_item)
    public FrameLayout iconBkView;
    @BindView(R.id.tv_mall_ring_item_cost)
    public TextView costView;
    @BindView(R.id.iv_mall_ring_vip)
    public ImageView vipView;
    @BindView(R.id.ll_mall_ring_item_other)
    public LinearLayout otherView;
    @BindView(R.id.iv_mall_ring_item_got)
    public ImageView gotView;
    @BindView(R.id.tv_mall_ring_item_buy)
    public TextView buyView;

    /**
     * Both stay 0 when the view is built without attributes, because they are only read inside the
     * attrs branch of the constructor.
     */
    private int ringIndex = 0;
    private int cost = 0;

    public int getCost() {
        return cost;
    }

    public int getRingIndex() {
        return ringIndex;
    }

    /**
     * Starts as UNKNOWN. setStatus stores that value but changes no views for it, since the switch
     * has no UNKNOWN case.
     */
    private RingItemGotStatus status = RingItemGotStatus.UNKNOWN;

    public RingItemGotStatus getStatus() {
        return status;
    }

    /**
     * NONE shows the redeem-to-unlock label. GOT and EQUIP also show the owned mark and change the
     * label to equip-now or equipped. The views must already be bound, so call this only after
     * construction.
     */
    public void setStatus(RingItemGotStatus status) {
        this.status = status;
        switch (status) {
            case NONE:
                buyView.setText("兑换解锁");
                buyView.setTextColor(Color.parseColor("#333333"));
                buyView.setBackgroundColor(Color.parseColor("#fab248"));
                break;
            case GOT:
                gotView.setVisibility(View.VISIBLE);
                buyView.setText("立即装扮");
                buyView.setTextColor(Color.parseColor("#333333"));
                buyView.setBackgroundColor(Color.parseColor("#EBEDF4"));
                break;
            case EQUIP:
                gotView.setVisibility(View.VISIBLE);
                buyView.setText("已装扮");
                buyView.setTextColor(Color.parseColor("#00C91F"));
                buyView.setBackgroundColor(Color.parseColor("#2000C91F"));
                break;
        }
    }

    public CozMallRingItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.coz_layout_mall_ring_item, this);
        // Binding has to come after inflate, because the views it looks up by id are the children
        // just added to this layout.
        ButterKnife.bind(this);
        if (attrs != null) {
            // The indexes passed to getText, getInt and getString are positions in
            // R.styleable.CozMallRingItem, so they are correct only while that attribute order
            // stays the same. Index 0 must be a color string that Color.parseColor accepts, or
            // construction throws.
            TypedArray typedArray =  context.obtainStyledAttributes(attrs, R.styleable.CozMallRingItem);
            titleView.setText(typedArray.getText(3));
            ringIndex = typedArray.getInt(2, 0);
            iconBkView.setBackgroundColor(Color.parseColor(typedArray.getString(0)));
            cost = typedArray.getInt(1, 0);
            iconView.setImageResource(DecorationHead.INSTANCE.getHeadResId(ringIndex));

            // Index 1 shows the VIP badge instead of a price. The cost row is made INVISIBLE
            // rather than GONE, so it still takes up its space and the item keeps its height.
            if (ringIndex == 1) {
                vipView.setVisibility(View.VISIBLE);
                otherView.setVisibility(View.INVISIBLE);
            } else {
                vipView.setVisibility(View.GONE);
                otherView.setVisibility(View.VISIBLE);
                costView.setText(String.valueOf(cost));
            }
        }

    }

}
