/*
 * Builds OkHttp requests for the app's server and runs them on one shared client: POST with a form
 * or JSON body, GET with query parameters, and PUT of raw bytes to an upload URL. Every URL first
 * passes through url(), so one system property can point all the fixed hosts at another server.
 * post() and get() add the bearer header from LoginSession when asked to. The public methods
 * differ only in body kind, token use, and whether they go through async() or sync().
 */
package app.common;

import android.text.TextUtils;

import app.net.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONObject;

/**
 * 网络请求工具：表单(Map)或 JSON 参数的 POST，带查询参数的 GET，上传地址的 PUT。
 * 带 Token 的请求附加 "Authorization: Bearer " + 登录 Token。
 * 非 Sync 的方法异步执行(回调在 OkHttp 线程)；Sync 方法在调用线程执行后再调用回调。
 */
public class HttpRequests {
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * One client is shared by every request, so its timeouts (10 s connect, 20 s read and write)
   * apply to all of them.
   */
  private static final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .build();

  /**
   * 代码中的固定服务器地址(https://203.0.113.10、http://203.0.113.10:8000、https://203.0.113.1)
   * 在设置了系统属性 cozyou.server 时换成该地址；未设置时保持原样。
   */
  public static String url(String url) {
    String server = System.getProperty("cozyou.server");
    if (TextUtils.isEmpty(server) || url == null) {
      return url;
    }
    // A trailing slash is dropped so that replacing the host keeps the single slash that starts
    // the path.
    if (server.endsWith("/")) {
      server = server.substring(0, server.length() - 1);
    }
    // Only a match at the start of the URL is replaced. The lookahead requires a slash or the end
    // of the string right after the host or port, so a longer host that merely begins the same way
    // is left alone. The optional port is part of the match and is replaced along with the host.
    return url.replaceFirst("^(https?://203\\.0\\.113\\.10(:8000)?|https?://203\\.0\\.113\\.1)(?=/|$)", server);
  }

  private static String token() {
    String token = LoginSession.getInstance().getToken();
    // A missing token becomes an empty string, so such requests still carry the header as "Bearer
    // " with nothing after it.
    return token == null ? "" : token;
  }

  private static RequestBody body(Map<String, String> params, JSONObject json) {
    // A JSON object takes precedence over form params; when both are passed, the map is ignored.
    if (json != null) {
      return RequestBody.create(JSON, json.toString());
    }
    FormBody.Builder builder = new FormBody.Builder();
    // A null map gives an empty form body, and null values are sent as empty strings rather than
    // skipped.
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
      }
    }
    return builder.build();
  }

  private static Request post(String url, Map<String, String> params, JSONObject json, boolean withToken) {
    Request.Builder builder = new Request.Builder().url(url(url)).post(body(params, json));
    if (withToken) {
      builder.header("Authorization", "Bearer " + token());
    }
    return builder.build();
  }

  private static Request get(String url, Map<String, String> params, boolean withToken) {
    // HttpUrl.get throws IllegalArgumentException on a malformed URL, so that failure reaches the
    // caller directly and no callback runs.
    HttpUrl.Builder urlBuilder = HttpUrl.get(url(url)).newBuilder();
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
      }
    }
    Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
    if (withToken) {
      builder.header("Authorization", "Bearer " + token());
    }
    return builder.build();
  }

  private static void async(Request request, Callback callback) {
    // The callback runs later on an OkHttp thread; the caller returns at once.
    client.newCall(request).enqueue(callback);
  }

  /** 在调用线程执行请求，然后调用回调 */
  private static void sync(Request request, Callback callback) {
    Call call = client.newCall(request);
    Response response;
    try {
      response = call.execute();
    } catch (IOException e) {
      // A transport failure reaches only onFailure, and there is no response to close.
      callback.onFailure(call, e);
      return;
    }
    try {
      callback.onResponse(call, response);
    } catch (IOException e) {
      // An IOException thrown while the callback reads the response is also reported through
      // onFailure, so one call can see onResponse and then onFailure.
      callback.onFailure(call, e);
    } finally {
      // The response is closed here whatever the callback did, so sync callbacks do not have to
      // close it themselves.
      response.close();
    }
  }

  // ---- 不带 Token(登录、注册、重置密码) ----

  public static void postForm(String url, Callback callback, Map<String, String> params) {
    async(post(url, params, null, false), callback);
  }

  public static void postFormSync(String url, Callback callback, Map<String, String> params) {
    sync(post(url, params, null, false), callback);
  }

  public static void requestAsync(String url, Callback callback, Map<String, String> params) {
    async(post(url, params, null, false), callback);
  }

  /** 调用方(AsyncTask.doInBackground)在返回前就读取回调的结果，所以在调用线程执行 */
  public static void submitAsync(String url, Callback callback, Map<String, String> params) {
    sync(post(url, params, null, false), callback);
  }

  public static void getRequest(String url, Callback callback, Map<String, String> params) {
    async(get(url, params, false), callback);
  }

  // ---- 带 Token ----

  public static void postWithToken(String url, Callback callback, Map<String, String> params, JSONObject json) {
    async(post(url, params, json, true), callback);
  }

  public static void postWithTokenAlt(String url, Callback callback, Map<String, String> params, JSONObject json) {
    // Same POST as postWithToken. The aliases below differ only in name, except that
    // requestWithParams always sends a form body.
    postWithToken(url, callback, params, json);
  }

  public static void request(String url, Callback callback, Map<String, String> params, JSONObject json) {
    postWithToken(url, callback, params, json);
  }

  public static void queryAsync(String url, Callback callback, Map<String, String> params, JSONObject json) {
    postWithToken(url, callback, params, json);
  }

  public static void requestWithParams(String url, Callback callback, Map<String, String> params) {
    postWithToken(url, callback, params, null);
  }

  public static void requestWithJson(String url, Callback callback, Map<String, String> params, JSONObject json) {
    postWithToken(url, callback, params, json);
  }

  public static void postWithTokenSync(String url, Callback callback, Map<String, String> params, JSONObject json) {
    sync(post(url, params, json, true), callback);
  }

  public static void getWithTokenAndParams(String url, Callback callback, Map<String, String> params) {
    async(get(url, params, true), callback);
  }

  /**
   * 把数据流 PUT 到上传地址(预签名 URL，不带 Token)。name 为文件名，用来判断 Content-Type。
   */
  public static void putStream(String url, Callback callback, Map<String, String> headers, String name, InputStream stream) {
    byte[] bytes;
    try {
      // The whole stream is read into memory before the request is built, so the body length is
      // known up front.
      bytes = Okio.buffer(Okio.source(stream)).readByteArray();
      stream.close();
    } catch (IOException e) {
      // No call exists yet, so onFailure receives null for it.
      callback.onFailure(null, e);
      return;
    }
    // The type comes from the file name's extension; a null name or an unknown extension falls
    // back to application/octet-stream.
    String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
    MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
    Request.Builder builder = new Request.Builder().url(url(url)).put(RequestBody.create(mediaType, bytes));
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // header() replaces any earlier value with the same name.
        builder.header(entry.getKey(), entry.getValue());
      }
    }
    async(builder.build(), callback);
  }

  public static void uploadFile(String url, Callback callback, Map<String, String> headers, String name, InputStream stream) {
    putStream(url, callback, headers, name, stream);
  }
}
