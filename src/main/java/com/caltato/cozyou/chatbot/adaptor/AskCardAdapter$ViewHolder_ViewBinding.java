/*
 * Binds the five views of an AskCardAdapter.ViewHolder by id and later clears them. The
 * constructor fills each public field with a required view of the stated type, and unbind drops
 * the target and nulls those fields.
 */
package com.caltato.cozyou.chatbot.adaptor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltato.cozyou.R;
import com.caltato.cozyou.common.ui.AlignTextView.AlignTextView;

public class AskCardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AskCardAdapter.ViewHolder target;

  @UiThread
  public AskCardAdapter$ViewHolder_ViewBinding(AskCardAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view has another class;
    // the quoted text names the field in that error.
    target.shareView = Utils.findRequiredViewAsType(source, R.id.share_image, "field 'shareView'", ImageView.class);
    target.retryView = Utils.findRequiredViewAsType(source, R.id.refresh_image, "field 'retryView'", ImageView.class);
    target.questionView = Utils.findRequiredViewAsType(source, R.id.chat_question, "field 'questionView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.chat_time, "field 'timeView'", TextView.class);
    target.answerView = Utils.findRequiredViewAsType(source, R.id.chat_answer, "field 'answerView'", AlignTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AskCardAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shareView = null;
    target.retryView = null;
    target.questionView = null;
    target.timeView = null;
    target.answerView = null;
  }
}
