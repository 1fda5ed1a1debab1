package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import d.b.f1;
import d.b.i_2;

import f.c.c_2;
import f.c.g_2;

/**
 * Connects AskDetailActivity's four views and two click handlers. unbind releases them so the
 * activity is not kept alive through the listeners.
 */
public class AskDetailActivity_ViewBinding implements Unbinder {
    private AskDetailActivity target;

    private View cancelView;
    private View shareView;

    @f1
    public AskDetailActivity_ViewBinding(AskDetailActivity target) {
        // The decor view is used as the root, so ids are searched across the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @f1
    public AskDetailActivity_ViewBinding(final AskDetailActivity target, View source) {
        this.target = target;

        View view;
        target.qView = g_2.f(source, R.id.ask_question, "field 'qView'", TextView.class);
        target.timeView = g_2.f(source, R.id.ask_time, "field 'timeView'", TextView.class);
        target.aView = g_2.f(source, R.id.ask_answer, "field 'aView'", TextView.class);
        target.retryBtn = g_2.f(source, R.id.ask_retry, "field 'retryBtn'", Button.class);
        view = g_2.e(source, R.id.ask_cancel, "method 'askCancel'");
        // The clicked views are kept in fields only so unbind can detach their listeners.
        cancelView = view;
        view.setOnClickListener(new c_2() {
            @Override
            public void a(View p0) {
                target.askCancel();
            }
        });
        view = g_2.e(source, R.id.ask_share, "method 'share'");
        shareView = view;
        view.setOnClickListener(new c_2() {
            @Override
            public void a(View p0) {
                target.share();
            }
        });
    }

    @Override
    @i_2
    public void unbind() {
        AskDetailActivity target = this.target;
        // target is cleared next, so calling unbind a second time always throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.qView = null;
        target.timeView = null;
        target.aView = null;
        target.retryBtn = null;

        // Listeners are removed so a late click cannot reach a finished activity.
        cancelView.setOnClickListener(null);
        cancelView = null;
        shareView.setOnClickListener(null);
        shareView = null;
    }
}
