package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import d.b.f1;
import d.b.i_2;

import f.c.g_2;

/**
 * Connects ChatMainActivity's list and empty-state view. There are no click handlers, so unbind
 * only clears the fields.
 */
public class ChatMainActivity_ViewBinding implements Unbinder {
    private ChatMainActivity target;

    @f1
    public ChatMainActivity_ViewBinding(ChatMainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @f1
    public ChatMainActivity_ViewBinding(ChatMainActivity target, View source) {
        this.target = target;

        target.zeroView = g_2.f(source, R.id.zeroView, "field 'zeroView'", LinearLayout.class);
        target.mListView = g_2.f(source, R.id.follow_listview, "field 'mListView'", RecyclerView.class);
    }

    @Override
    @i_2
    public void unbind() {
        ChatMainActivity target = this.target;
        // target is cleared next, so a second unbind always throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.zeroView = null;
        target.mListView = null;
    }
}
