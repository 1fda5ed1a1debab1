/*
 * Binds ChatPublishMainActivity's root, question, answer-area and answer views from its layout and
 * routes the ask, history and share buttons to go2Ask, go2history and share. The three button
 * views are kept so that unbind can detach their listeners after clearing the activity's fields.
 */
package com.caltato.cozyou.chatbot;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.caltato.cozyou.R;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ChatPublishMainActivity_ViewBinding implements Unbinder {
    private ChatPublishMainActivity target;

    private View askView;
    private View historyView;
    private View shareView;

    @UiThread
    public ChatPublishMainActivity_ViewBinding(ChatPublishMainActivity target) {
        // The decor view as root covers the whole content layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ChatPublishMainActivity_ViewBinding(final ChatPublishMainActivity target, View source) {
        this.target = target;

        View view;
        // A missing or wrongly typed id throws with the field name in the message, so a layout
        // change shows up when the screen binds.
        target.viewRoot = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'viewRoot'", LinearLayout.class);
        target.questionView = Utils.findRequiredViewAsType(source, R.id.ask_question, "field 'questionView'", EditText.class);
        target.answerRoot = Utils.findRequiredViewAsType(source, R.id.chat_answer_root, "field 'answerRoot'", LinearLayout.class);
        target.answerView = Utils.findRequiredViewAsType(source, R.id.ask_answer, "field 'answerView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.ask_2_ask, "method 'go2Ask'");
        askView = view;
        // Debouncing drops a second click delivered before the first one is handled, so one tap
        // sends one ask request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.go2Ask();
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_history, "method 'go2history'");
        historyView = view;
        // Each handler only forwards to the activity method; the behaviour lives there.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.go2history();
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_share, "method 'share'");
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
        ChatPublishMainActivity target = this.target;
        // Calling unbind twice throws, because target is cleared right below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewRoot = null;
        target.questionView = null;
        target.answerRoot = null;
        target.answerView = null;

        // Detaching the listeners keeps the button views from holding the activity after unbind.
        askView.setOnClickListener(null);
        askView = null;
        historyView.setOnClickListener(null);
        historyView = null;
        shareView.setOnClickListener(null);
        shareView = null;
    }
}
