// Stand-in for the Tencent QQ SDK class Tencent: only what this app calls; not the vendor's code.
package com.tencent.tauth;

public class Tencent {

    private static boolean permissionGranted;

    /** Records whether the user has agreed to the SDK's privacy terms. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }
}
