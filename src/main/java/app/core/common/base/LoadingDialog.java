/*
 * Wraps one non-cancellable Dialog that shows a message. Each call to show builds a new dialog and
 * replaces the reference, so getDialog returns only the latest one and returns null before the
 * first show.
 */
package app.core.common.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltato.cozyou.R;

/**
 * 请求等待中的加载框：show 显示一条提示，getDialog().dismiss() 关闭。
 */
public class LoadingDialog {
    private Dialog dialog;

    public void show(Activity activity, String message) {
        View view = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_text)).setText(message);
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        // Back presses and outside taps cannot close it; the owner has to dismiss it through
        // getDialog().
        dialog.setCancelable(false);
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
