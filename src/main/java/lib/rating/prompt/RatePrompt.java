/*
 * Shows a two-button rating dialog whose texts come from one shared static RateConfig. The
 * positive button opens this app's own details page in the app market. setConfig swaps that config
 * for all later dialogs. showDialog reads it once per call, so a change reaches only dialogs built
 * afterwards.
 */
package lib.rating.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 应用评分弹窗：确认后打开应用市场中本应用的页面
 */
public class RatePrompt {

    private static RateConfig config = new RateConfig();

    public static void setConfig(RateConfig rateConfig) {
        config = rateConfig;
    }

    public static void showDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.rateText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme plus the caller's package name targets this app's own
                        // listing. If no installed app handles it, startActivity throws
                        // ActivityNotFoundException, which is caught so the tap does not crash.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(config.laterText, null)
                .show();
    }
}
