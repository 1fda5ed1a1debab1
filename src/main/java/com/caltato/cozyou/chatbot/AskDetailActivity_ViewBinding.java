/*
 * Connects AskDetailActivity's annotated fields to views in its layout and wires the cancel and
 * share buttons to askCancel and share; unbind reverses all of it. The retry button is looked up
 * here, but the activity sets its click handler itself.
 */
package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AskDetailActivity_ViewBinding implements Unbinder {
    private AskDetailActivity target;

    private View cancelView;
    private View shareView;

    @UiThread
    public AskDetailActivity_ViewBinding(AskDetailActivity target) {
        // Uses the window's decor view as the search root, so the whole inflated layout is
        // searched.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AskDetailActivity_ViewBinding(final AskDetailActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws an exception naming the field if the id is missing or the view has
        // the wrong type.
        target.qView = Utils.findRequiredViewAsType(source, R.id.ask_question, "field 'qView'", TextView.class);
        target.timeView = Utils.findRequiredViewAsType(source, R.id.ask_time, "field 'timeView'", TextView.class);
        target.aView = Utils.findRequiredViewAsType(source, R.id.ask_answer, "field 'aView'", TextView.class);
        target.retryBtn = Utils.findRequiredViewAsType(source, R.id.ask_retry, "field 'retryBtn'", Button.class);
        view = Utils.findRequiredView(source, R.id.ask_cancel, "method 'askCancel'");
        cancelView = view;
        // The debouncing listener drops a repeated click delivered before the first one is
        // handled, so askCancel or share runs once per tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.askCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.ask_share, "method 'share'");
        shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.share();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AskDetailActivity target = this.target;
        // Guards against a second unbind, since the target is cleared right below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.qView = null;
        target.timeView = null;
        target.aView = null;
        target.retryBtn = null;

        // Listeners are removed so the views no longer hold a reference to the activity after
        // unbinding.
        cancelView.setOnClickListener(null);
        cancelView = null;
        shareView.setOnClickListener(null);
        shareView = null;
    }
}
