// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Start/stop, routing of /v1/... to the area classes, the envelope, token auth, uploads, the web pages
// and version.json, state persistence, and the Java hooks tests use (SMS code, paying an order).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stubserver.Api.Handler;
import stubserver.Api.Reply;
import stubserver.Api.Req;

/**
 * Runs a JDK HttpServer on the loopback address with one context that dispatches by path. PUT
 * /upload/ stores bytes only for names already in uploads, /files/ serves from filesDir,
 * /version.json describes the published release, page paths return HTML, and /v1/ paths run the
 * handlers that the area classes register in the constructor. Each API call runs under a lock on
 * the server: parameters come from the query, then a form or JSON body, a Bearer token resolves
 * the caller, and routes not added through openRoute answer 401 without one. Every non-GET call
 * then saves state. State is loaded from state.json when the server is built and rewritten through
 * a temporary file and a move. With no stateDir nothing is saved, and stop() empties and deletes a
 * temporary files directory. Synchronized public hooks let tests read SMS codes, mark orders paid,
 * award points and publish versions or column pieces.
 */
public class StubServer {

    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();          // paths that need no token
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File stateDir, filesDir;
    private HttpServer http;
    private ExecutorService pool;
    State st;

    private StubServer(File stateDir) throws IOException {
        this.stateDir = stateDir;
        if (stateDir != null) {
            filesDir = new File(stateDir, "files");
            File f = new File(stateDir, "state.json");
            st = f.exists() ? gson.fromJson(Files.readString(f.toPath()), State.class) : new State();
        } else {
            filesDir = Files.createTempDirectory("stubserver-files").toFile();
            st = new State();
        }
        filesDir.mkdirs();
        Accounts.register(this);
        Articles.register(this);
        Social.register(this);
        Match.register(this);
        Topics.register(this);
        Groups.register(this);
        Chat.register(this);
        Points.register(this);
    }

    /** Starts on 127.0.0.1:port (0 = any free port); state is kept in stateDir when given. */
    public static StubServer start(int port, File stateDir) throws IOException {
        StubServer s = new StubServer(stateDir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (stateDir == null) {
            File[] fs = filesDir.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            filesDir.delete();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Cozyou replacement server listening on " + s.url()
                + (args.length > 1 ? " (state in " + args[1] + ")" : ""));
        Thread.currentThread().join();
    }

    // ---- hooks for tests (stand-ins for the outside world) ----

    /** SMS gateway stand-in: the last code "texted" to this phone (the phone string as the client sent it). */
    public synchronized String lastSmsCode(String phone) {
        return st.smsCodes.get(phone);
    }

    /** Payment stand-in: what the payment provider would report; nothing else marks an order paid. */
    public synchronized void markOrderPaid(String orderId) {
        State.Order o = st.orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        o.paid = true;
        save();
    }

    /** The operator's grant of points (C币) to a user. */
    public synchronized void awardPoints(String uid, long points) {
        State.User u = st.users.get(uid);
        if (u == null) throw new IllegalArgumentException("no user " + uid);
        u.points += points;
        save();
    }

    /** A release as the operator would upload it: version.json then offers it, with the APK under /files/. */
    public synchronized void publishVersion(int versionCode, String versionName, String description,
                                            boolean forceUpdate, byte[] apk) throws IOException {
        State.Version v = st.version;
        v.versionCode = versionCode;
        v.versionName = versionName;
        v.description = description;
        v.forceUpdate = forceUpdate;
        v.apk = "cozyou-" + versionName + ".apk";
        Files.write(new File(filesDir, v.apk).toPath(), apk);
        save();
    }

    /** A reading-column piece (publishType 5) as the operator's editors would post it; articles/novel lists them. */
    public synchronized long publishColumnPiece(String columnTitle, String articleTitle, String authorName, String content) {
        State.Post p = Articles.newPost(st, "article", null);
        p.publishType = 5;
        p.columnTitle = columnTitle;
        p.articleTitle = articleTitle;
        p.authorName = authorName;
        p.content = content;
        save();
        return p.id;
    }

    /** The SMS gateway stand-in: prints the code that would be texted. */
    void sendSms(String phone, String code) {
        st.smsCodes.put(phone, code);
        System.out.println("[SMS stand-in] verification code for " + phone + ": " + code);
    }

    // ---- routing ----

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    void openRoute(String path, Handler h) {
        routes.put(path, h);
        open.add(path);
    }

    File file(String objname) {
        return new File(filesDir, new File(objname).getName());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/upload/") && method.equals("PUT")) {
                upload(ex, path.substring(8), body);
            } else if (path.startsWith("/files/")) {
                File f = file(path.substring(7));
                if (f.isFile()) send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                else send(ex, 404, "text/plain", "not found".getBytes());
            } else if (path.equals("/version.json")) {
                sendJson(ex, 200, version(base(ex)));
            } else if (Pages.PAGES.containsKey(path)) {
                send(ex, 200, "text/html; charset=utf-8", Pages.PAGES.get(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v1/") && routes.containsKey(path.substring(4))) {
                api(ex, path.substring(4), method, body);
            } else {
                sendJson(ex, 404, Reply.fail(404, "no such endpoint: " + path).envelope());
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Reply.fail(500, "server error: " + e).envelope());
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, String method, byte[] body) throws Exception {
        Req r;
        Reply reply;
        synchronized (this) {
            r = new Req(this, base(ex));
            params(r, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String uid = auth != null && auth.startsWith("Bearer ") ? st.tokens.get(auth.substring(7).trim()) : null;
            r.me = uid == null ? null : st.users.get(uid);
            if (r.me == null && !open.contains(name)) {
                reply = Reply.fail(401, "登录已失效，请重新登录");
                reply.http = 401;
            } else {
                try {
                    reply = routes.get(name).run(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.fail(500, "服务器错误：" + e);
                }
            }
            if (!method.equals("GET")) save();
        }
        sendJson(ex, reply.http, reply.envelope());
    }

    /** Query string, then form or JSON body; keys of a JSON "data" object are merged in as well. */
    private static void params(Req r, String query, String contentType, byte[] body) {
        form(r, query);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) r.p.put(e.getKey(), e.getValue());
            JsonElement d = o.get("data");
            if (d != null && d.isJsonObject())
                for (Map.Entry<String, JsonElement> e : d.getAsJsonObject().entrySet()) r.p.putIfAbsent(e.getKey(), e.getValue());
        } else if (!text.isEmpty() && (contentType == null || !contentType.contains("json"))) {
            form(r, text);
        }
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            r.p.put(k, new com.google.gson.JsonPrimitive(v));
        }
    }

    /** PUT to a handed-out upload URL stores the bytes (the original target was an object store). */
    private void upload(HttpExchange ex, String objname, byte[] body) throws IOException {
        synchronized (this) {
            if (!st.uploads.contains(objname)) {
                send(ex, 404, "text/plain", "unknown upload".getBytes());
                return;
            }
            Files.write(file(objname).toPath(), body);
            try {
                java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(body));
                if (img != null) st.imageSizes.put(objname, img.getWidth() + "," + img.getHeight());
            } catch (Exception ignored) {
                // not a picture the JDK reads: lists fall back to no size
            }
            save();
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    private synchronized Map<String, Object> version(String base) {
        State.Version v = st.version;
        return Api.obj("versionCode", v.versionCode, "versionName", v.versionName, "description", v.description,
                "downloadUrl", v.apk.isEmpty() ? "" : base + "/files/" + v.apk, "forceUpdate", v.forceUpdate, "number", 0);
    }

    synchronized void save() {
        if (stateDir == null) return;
        try {
            File tmp = new File(stateDir, "state.json.tmp");
            Files.writeString(tmp.toPath(), gson.toJson(st));
            Files.move(tmp.toPath(), new File(stateDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? "http://" + host : url();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private void sendJson(HttpExchange ex, int http, Object body) throws IOException {
        send(ex, http, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int http, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
