/*
 * Decides whether a caller may browse the music service. The app's own uid and the system uid pass
 * at once. Any other caller passes only if its claimed package belongs to the calling uid and has
 * the same signature as this app.
 */
package app.feed.player.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import app.music.util.Logger;

/**
 * 决定哪些调用方可以浏览 MusicService 的内容：本应用自己、系统，以及与本应用同一签名的应用。
 */
public class CallerAllowlist {

    private static final String TAG = Logger.makeLogTag(CallerAllowlist.class);

    private final String ownPackageName;

    public CallerAllowlist(Context context) {
        ownPackageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        // getPackagesForUid can return several packages for a shared uid, or null for an unknown
        // uid; the claimed name must be one of them, so a caller cannot pass by naming another
        // app's package.
        String[] packages = packageManager.getPackagesForUid(callingUid);
        boolean packageMatchesUid = false;
        if (packages != null) {
            for (String name : packages) {
                packageMatchesUid |= name.equals(callingPackage);
            }
        }
        if (packageMatchesUid
                && packageManager.checkSignatures(ownPackageName, callingPackage) == PackageManager.SIGNATURE_MATCH) {
            return true;
        }
        // A rejection is logged with the package and uid before false is returned.
        Logger.warn(TAG, "Caller not allowed: package=", callingPackage, " uid=", callingUid);
        return false;
    }
}
