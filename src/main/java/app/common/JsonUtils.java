/*
 * Converts between JSON text, org.json values, Java lists and Gson output. Failures give null or
 * an empty list, never an exception.
 */
package app.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * JSON 工具，AppUtils.toJsonArray 的反方向。
 */
public class JsonUtils {

  /**
   * 解析 JSON 对象，解析失败返回 null。
   */
  public static JSONObject parseJsonObject(String json) {
    if (json == null) {
      return null;
    }
    try {
      // Malformed text such as "{a" yields null, so callers must check for null.
      return new JSONObject(json);
    } catch (JSONException e) {
      return null;
    }
  }

  public static JSONObject parseObject(String json) {
    return parseJsonObject(json);
  }

  /**
   * JSON 字符串数组转为列表；null 得到空列表。
   */
  public static ArrayList<String> toStringList(JSONArray array) {
    ArrayList<String> list = new ArrayList<String>();
    if (array == null) {
      return list;
    }
    for (int i = 0; i < array.length(); i++) {
      // optString gives non-string elements in string form, e.g. 3 becomes "3".
      list.add(array.optString(i));
    }
    return list;
  }

  /**
   * 对象转 JSON 字符串（Gson，日志用）；null 得到 "null"。
   */
  public static String toJson(Object object) {
    // A new Gson instance is built on every call.
    return new Gson().toJson(object);
  }
}
