/*
 * Drives a verification-code button: each tick disables the TextView and shows the seconds left,
 * and finishing re-enables it with a retry label. Callers pass the total and tick durations, then
 * call start(), which CountDownTimer uses to run onTick and onFinish.
 */
package app.common;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class CodeCountdownTimer extends CountDownTimer {
  private TextView button;

  public CodeCountdownTimer(TextView button, long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.button = button;
  }

  @Override
  public void onFinish() {
    button.setText("重获验证码");
    button.setClickable(true);
  }

  @Override
  public void onTick(long millisUntilFinished) {
    button.setClickable(false);
    // Integer division floors, so 59999 ms left shows as 59s.
    button.setText(millisUntilFinished / 1000 + "s");
    SpannableString spannableString = new SpannableString(button.getText().toString());
    // set color for color span
    ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
    // apply the span to the first 2 characters
    spannableString.setSpan(span, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    button.setText(spannableString);
  }
}
