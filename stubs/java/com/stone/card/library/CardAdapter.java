// Stand-in for the CardSlidePanel library class CardAdapter: only what this app calls; not the vendor's code.
package com.stone.card.library;

import android.graphics.Rect;
import android.view.View;

public abstract class CardAdapter {

    /** Layout each card is inflated from. */
    public abstract int getLayoutId();

    public abstract int getCount();

    /** Fills the card view with the item at index (views are reused from card to card). */
    public abstract void bindView(View view, int index);

    public abstract Object getItem(int index);

    /** Area of the card (in the panel's coordinates) where a drag may start; the whole card by default. */
    public Rect obtainDraggableArea(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
