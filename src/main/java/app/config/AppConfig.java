/*
 * Compile-time build constants: a debug flag set to false, an application id and a build type.
 */
package app.config;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zhengyi.library";
    public static final String BUILD_TYPE = "release";
}
