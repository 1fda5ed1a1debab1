// Stand-in for the CardSlidePanel library view (com.stone.card.library): only what this app calls; not the vendor's code.
// Shows the adapter's current card; a swipe or vanishOnBtnClick(type) throws it away (0 = left, 1 = right):
// the listener hears onCardVanish(index, type), then onShow(next index). A tap on the card is a click.
package com.stone.card.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CardSlidePanel extends FrameLayout {

    public static final int VANISH_TYPE_LEFT = 0;
    public static final int VANISH_TYPE_RIGHT = 1;

    public interface CardSwitchListener {
        void onShow(int index);

        void onCardVanish(int index, int type);
    }

    public interface OnClickListener {
        void onClick();
    }

    private CardAdapter adapter;
    private CardSwitchListener switchListener;
    private OnClickListener clickListener;
    private View card;
    private int index = -1;
    private float downX, downY;
    private boolean dragging;
    private final int touchSlop;

    public CardSlidePanel(Context context) {
        this(context, null);
    }

    public CardSlidePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCardSwitchListener(CardSwitchListener listener) {
        switchListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setAdapter(CardAdapter cardAdapter) {
        adapter = cardAdapter;
        removeAllViews();
        // Only one card view is inflated here, and it is bound again for each index; a card that
        // vanishes is replaced at once. The library's panel keeps a stack of several card views
        // and animates a card off the screen.
        card = LayoutInflater.from(getContext()).inflate(adapter.getLayoutId(), this, false);
        addView(card);
        index = -1;
        showCard(0);
    }

    /** Shows the card at i if the adapter has it (items may arrive later: see setVisibility). */
    private void showCard(int i) {
        if (adapter == null || i >= adapter.getCount()) {
            card.setVisibility(INVISIBLE);
            return;
        }
        index = i;
        card.setTranslationX(0);
        card.setRotation(0);
        card.setVisibility(VISIBLE);
        adapter.bindView(card, i);
        if (switchListener != null) switchListener.onShow(i);
    }

    private boolean hasCard() {
        return card != null && card.getVisibility() == VISIBLE;
    }

    public void vanishOnBtnClick(int type) {
        if (!hasCard()) return;
        int vanished = index;
        if (switchListener != null) switchListener.onCardVanish(vanished, type);
        showCard(vanished + 1);
    }

    /** Shown again after its items were reloaded: picks up a card that was missing before. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && card != null && !hasCard()) showCard(index + 1);
    }

    private boolean startsDrag(MotionEvent ev) {
        return adapter.obtainDraggableArea(card).contains((int) ev.getX(), (int) ev.getY());
    }

    /** Children of the card keep their taps; a sideways move past the touch slop becomes a drag of the card. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!hasCard()) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop
                && adapter.obtainDraggableArea(card).contains((int) downX, (int) downY)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!hasCard()) return false;
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return startsDrag(ev);
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(dx) > touchSlop) dragging = true;
                if (dragging) {
                    card.setTranslationX(dx);
                    card.setRotation(dx / getWidth() * 15);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (clickListener != null) clickListener.onClick();
                } else if (Math.abs(dx) > getWidth() / 4f) {
                    vanishOnBtnClick(dx < 0 ? VANISH_TYPE_LEFT : VANISH_TYPE_RIGHT);
                } else {
                    card.setTranslationX(0);
                    card.setRotation(0);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                card.setTranslationX(0);
                card.setRotation(0);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
