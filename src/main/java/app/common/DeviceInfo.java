/*
 * Reads device identifiers, build fields and the locale language for guest login and logging. The
 * two identifier getters return an empty string instead of null, so callers can put the result
 * straight into request parameters. The other getters are plain reads of Build fields and the
 * default locale, and several pairs of them return the same value.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 设备信息(游客登录与日志用)。
 */
public class DeviceInfo {

  /**
   * 设备标识：ANDROID_ID。
   */
  @SuppressLint("HardwareIds")
  public static String getDeviceId(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // ANDROID_ID can come back null, which is mapped to an empty string.
    return id == null ? "" : id;
  }

  /**
   * IMEI；没有电话权限或读不到时为空串。
   */
  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getImei(Context context) {
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String imei = tm == null ? null : tm.getDeviceId();
      return imei == null ? "" : imei;
    } catch (SecurityException e) {
      return "";
    }
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getDeviceBrand() {
    return Build.BRAND;
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getLanguage() {
    // Returns only the language code, such as "zh" or "en", with no country part.
    return Locale.getDefault().getLanguage();
  }
}
