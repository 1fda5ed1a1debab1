/*
 * Turns phone numbers and passwords into Base64 text of their UTF-8 bytes before they are sent
 * with register, login and reset requests.
 */
package app.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 手机号、密码发送前的编码(注册、登录、重置密码用同一种)：UTF-8 的 Base64。
 * 原来的密钥与算法不在代码中；这只是数据编码，不是加密。
 */
public class CryptoUtils {

  public static String encrypt(Context context, String text) {
    // NO_WRAP keeps the result on one line with no trailing newline, so it fits straight into a
    // form field, e.g. "ab" becomes "YWI=".
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }
}
