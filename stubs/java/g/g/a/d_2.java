// Stand-in for the dialog of an unidentified dialog library (obfuscated name g.g.a.d_2, real name unknown,
// so the name is kept): only what this app calls; not the vendor's code.
// A Dialog with a background, title, message (links clickable) and a positive and a negative button.
package g.g.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class d_2 extends Dialog {

    private final LinearLayout content;
    private final TextView title;
    private final TextView message;
    private final LinearLayout buttons;

    public d_2(Context context) {
        super(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.WHITE);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        message = new TextView(context);
        message.setTextColor(Color.DKGRAY);
        message.setPadding(0, pad, 0, pad);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(title);
        content.addView(message);
        content.addView(buttons);
        setContentView(content);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Background drawable of the dialog. */
    public d_2 r(int drawableRes) {
        content.setBackgroundResource(drawableRes);
        return this;
    }

    /** Title and its text size (sp). */
    public d_2 D(String text, int textSize) {
        title.setText(text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return this;
    }

    /** Message. */
    public d_2 B(CharSequence text) {
        message.setText(text);
        return this;
    }

    /** Positive button. */
    public d_2 A(String text, g.g.a.g.a listener) {
        addButton(text, listener);
        return this;
    }

    /** Negative button (shown left of the positive one). */
    public d_2 y(String text, g.g.a.g.a listener) {
        Button button = addButton(text, listener);
        buttons.removeView(button);
        buttons.addView(button, 0);
        return this;
    }

    /** Whether back / outside touches close the dialog. */
    public d_2 i(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    private Button addButton(String text, final g.g.a.g.a listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.a(this);
        });
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
