package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import d.b.f1;
import d.b.i_2;

import f.c.c_2;
import f.c.g_2;

/**
 * Connects ChatPublishMainActivity's four views and three click handlers. It keeps each clicked
 * view so unbind can detach its listener.
 */
public class ChatPublishMainActivity_ViewBinding implements Unbinder {
    private ChatPublishMainActivity target;

    private View askView;
    private View historyView;
    private View shareView;

    @f1
    public ChatPublishMainActivity_ViewBinding(ChatPublishMainActivity target) {
        // The decor view is the search root, so ids resolve anywhere in the window.
        this(target, target.getWindow().getDecorView());
    }

    @f1
    public ChatPublishMainActivity_ViewBinding(final ChatPublishMainActivity target, View source) {
        this.target = target;

        View view;
        target.viewRoot = g_2.f(source, R.id.root_layout, "field 'viewRoot'", LinearLayout.class);
        target.questionView = g_2.f(source, R.id.ask_question, "field 'questionView'", EditText.class);
        target.answerRoot = g_2.f(source, R.id.chat_answer_root, "field 'answerRoot'", LinearLayout.class);
        target.answerView = g_2.f(source, R.id.ask_answer, "field 'answerView'", TextView.class);
        // Each handler only forwards to the activity method named in its string. Renaming that
        // method requires changing the call here.
        view = g_2.e(source, R.id.ask_2_ask, "method 'go2Ask'");
        askView = view;
        view.setOnClickListener(new c_2() {
            @Override
            public void a(View p0) {
                target.go2Ask();
            }
        });
        view = g_2.e(source, R.id.chat_history, "method 'go2history'");
        historyView = view;
        view.setOnClickListener(new c_2() {
            @Override
            public void a(View p0) {
                target.go2history();
            }
        });
        view = g_2.e(source, R.id.chat_share, "method 'share'");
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
        ChatPublishMainActivity target = this.target;
        // target is cleared next, so unbinding twice always throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewRoot = null;
        target.questionView = null;
        target.answerRoot = null;
        target.answerView = null;

        // Listeners are detached before the fields are dropped, so a click after unbind cannot
        // reach the finished activity.
        askView.setOnClickListener(null);
        askView = null;
        historyView.setOnClickListener(null);
        historyView = null;
        shareView.setOnClickListener(null);
        shareView = null;
    }
}
