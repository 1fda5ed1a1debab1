/*
 * Compile-time build constants: application id, build type, distribution channel, a debug flag set
 * to false, and version code and name.
 */
package app.feed;

public final class BuildInfo {
    public static final String APPLICATION_ID = "com.caltato.cozyou";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "xiaomi";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.2.5";
}
