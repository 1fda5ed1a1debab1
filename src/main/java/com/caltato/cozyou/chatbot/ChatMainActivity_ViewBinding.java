/*
 * Attaches ChatMainActivity's list and empty-state views from its layout and clears them again on
 * unbind; it wires no click handlers.
 */
package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.Utils;

public class ChatMainActivity_ViewBinding implements Unbinder {
    private ChatMainActivity target;

    @UiThread
    public ChatMainActivity_ViewBinding(ChatMainActivity target) {
        // Searches from the decor view, which covers the whole content layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ChatMainActivity_ViewBinding(ChatMainActivity target, View source) {
        this.target = target;

        target.zeroView = Utils.findRequiredViewAsType(source, R.id.zeroView, "field 'zeroView'", LinearLayout.class);
        // Throws, naming the field, if the id is missing or is not a RecyclerView.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.follow_listview, "field 'mListView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ChatMainActivity target = this.target;
        // A second unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.zeroView = null;
        target.mListView = null;
    }
}
