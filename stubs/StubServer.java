/*
 * Stand-in for the servers the app talks to, which can't be had here: one small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver), started in-process on a free port by the start and
 * by the tests. It does the work for real, in memory:
 * - the shell's backend (ServiceProtocol): device registration and the version check;
 * - the page that BatchGJApplication's "url" names;
 * - the user service at RequestFactory.userUrl: register, login and GetUserInfo, with accounts
 *   and sessions kept in memory;
 * - the two log collectors (TraceTable.reportUrl, ActionTraceTable.serverUrl): each records the
 *   uid, customerId and logs of a form post, a batch split at "|".
 */
package stubs;

import com.oblalor.android.bat.application.BatchGJApplication;
import com.oblalor.android.lib.network.RequestFactory;
import com.oblalor.android.lib.usertrace.ActionTraceTable;
import com.oblalor.android.lib.usertrace.TraceTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** Newest version the backend offers; newer than the app's 1.0.0 unless a caller sets it. */
    public volatile String newestVersion = "1.1.0";
    public volatile int upgradeDays = 3;
    /** When set, the backend answers every call with this HTTP status. */
    public volatile int backendStatus = 200;
    /** When set, the version check answers this text in place of its JSON. */
    public volatile String versionAnswer;

    /** Device name to user id; ids are made in order. */
    public final Map<String, String> devices = new HashMap<String, String>();
    public final AtomicInteger registrations = new AtomicInteger();
    public final AtomicInteger versionChecks = new AtomicInteger();

    /** When set, the user service answers every call with this HTTP status. */
    public volatile int userStatus = 200;
    /** How long the user service waits before it answers. */
    public volatile int userDelayMillis;
    /** The address query of the last registration. */
    public volatile String registerQuery;
    /** What each log collector received, and the HTTP status it answers with. */
    public final LogCollector clientLog = new LogCollector();
    public final LogCollector commercialLog = new LogCollector();

    public static final class LogCollector {
        public volatile int status = 200;
        public volatile String uid;
        public volatile String customerId;
        public final List<String> logs = new CopyOnWriteArrayList<String>();
        public final AtomicInteger posts = new AtomicInteger();
    }

    /** Accounts by login name, and the login id of each live session. */
    public final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    public final Map<String, String> sessions = new HashMap<String, String>();

    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final AtomicInteger nextLoginId = new AtomicInteger(5001);
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/backend/", this::backend);
        server.createContext("/page", this::page);
        server.createContext("/users", this::users);
        server.createContext("/clientlog", ex -> collect(ex, clientLog));
        server.createContext("/commerciallog", ex -> collect(ex, commercialLog));
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's server addresses at this server; call after the application started. */
    public void pointApp() {
        RequestFactory.backendUrl = url() + "/backend/";
        RequestFactory.userUrl = url() + "/users";
        TraceTable.reportUrl = RequestFactory.logUrl = url() + "/clientlog";
        ActionTraceTable.serverUrl = RequestFactory.commercialLogUrl = url() + "/commerciallog";
        BatchGJApplication.properties.setProperty("url", url() + "/page?source=client");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void backend(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(read(ex.getRequestBody()));
        String method = ex.getRequestURI().getPath().substring("/backend/".length());
        if (backendStatus != 200) {
            send(ex, backendStatus, "text/plain", "refused");
            return;
        }
        try {
            if (method.equals("UserRegister")) {
                registrations.incrementAndGet();
                String device = form.get("userName");
                String id;
                synchronized (devices) {
                    id = device == null ? null : devices.get(device);
                    if (id == null) {
                        id = String.valueOf(nextUserId.getAndIncrement());
                        if (device != null) {
                            devices.put(device, id);
                        }
                    }
                }
                send(ex, 200, "application/json", new JSONObject().put("userid", id).toString());
            } else if (method.equals("CheckVersion")) {
                versionChecks.incrementAndGet();
                String answer = versionAnswer;
                send(ex, 200, "application/json",
                        answer != null ? answer : checkVersion(ex.getRequestHeaders().getFirst("versionId")));
            } else {
                send(ex, 404, "text/plain", "unknown method " + method);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private String checkVersion(String clientVersion) throws JSONException {
        boolean older = clientVersion != null && compareVersions(clientVersion, newestVersion) < 0;
        JSONObject params = new JSONObject()
                .put("status", older ? 1 : 0)
                .put("errMessage", older ? "" : "已是最新版本")
                .put("data", new JSONObject()
                        .put("url", url() + "/download/client-" + newestVersion + ".apk")
                        .put("version", newestVersion)
                        .put("packageSize", "1.2M")
                        .put("description", "新版本 " + newestVersion)
                        .put("clientLogCount", 30)
                        .put("upgradeDays", upgradeDays));
        return new JSONObject().put("params", params).toString();
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private synchronized void users(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Thread.sleep(userDelayMillis);
        } catch (InterruptedException e) {
            return;
        }
        if (userStatus != 200) {
            send(ex, userStatus, "text/plain", "refused");
            return;
        }
        try {
            if (ex.getRequestMethod().equals("POST")) {
                registerQuery = ex.getRequestURI().getRawQuery();
                Map<String, String> form = parseForm(read(ex.getRequestBody()));
                register(ex, form.get("login_name"), form.get("password"));
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/users/GetUserInfo/")) {
                String loginId = path.substring("/users/GetUserInfo/".length());
                if (!loginId.equals(sessions.get(query.get("session_id")))) {
                    send(ex, 401, "text/plain", "no session");
                    return;
                }
                for (JSONObject account : accounts.values()) {
                    if (account.getString("LoginId").equals(loginId)) {
                        send(ex, 200, "application/json", new JSONObject().put("LoginId", loginId)
                                .put("LoginName", account.getString("LoginName")).put("IsPhone", false)
                                .put("Credit", account.getInt("Credit")).toString());
                        return;
                    }
                }
                send(ex, 404, "text/plain", "no user");
                return;
            }
            JSONObject account = accounts.get(query.get("login_name"));
            if (account == null || !account.getString("password").equals(query.get("password"))) {
                send(ex, 401, "text/plain", "wrong name or password");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account.getString("LoginId"));
            ex.getResponseHeaders().set("SessionId", session);
            ex.getResponseHeaders().set("Token", UUID.randomUUID().toString());
            send(ex, 200, "application/json", new JSONObject().put("LoginId", account.getString("LoginId"))
                    .put("LoginName", account.getString("LoginName")).put("Credit", account.getInt("Credit")).toString());
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** Makes the account; a name that breaks the client's rule answers 463, a taken one 472. */
    private void register(HttpExchange ex, String name, String password) throws IOException, JSONException {
        if (name == null || password == null || !name.matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$")
                || name.matches("(^(1(([35][0-9])|(47)|[8][0126789]))\\d{8}$)")
                || name.getBytes("GBK").length < 4 || name.getBytes("GBK").length > 20) {
            send(ex, 463, "text/plain", "invalid name");
        } else if (accounts.containsKey(name)) {
            send(ex, 472, "text/plain", "name taken");
        } else {
            JSONObject account = addAccount(name, password);
            send(ex, 200, "application/json", new JSONObject().put("LoginId", account.getString("LoginId"))
                    .put("LoginName", name).toString());
        }
    }

    public synchronized JSONObject addAccount(String name, String password) throws JSONException {
        JSONObject account = new JSONObject().put("LoginId", String.valueOf(nextLoginId.getAndIncrement()))
                .put("LoginName", name).put("password", password).put("Credit", 10);
        accounts.put(name, account);
        return account;
    }

    /** The client URL-encodes each value before the form is encoded, so a value is decoded twice. */
    private static void collect(HttpExchange ex, LogCollector collector) throws IOException {
        Map<String, String> form = parseForm(read(ex.getRequestBody()));
        collector.posts.incrementAndGet();
        if (collector.status != 200) {
            send(ex, collector.status, "text/plain", "refused");
            return;
        }
        collector.uid = URLDecoder.decode(form.get("uid"), StandardCharsets.UTF_8);
        collector.customerId = URLDecoder.decode(form.get("customerId"), StandardCharsets.UTF_8);
        String batch = form.get("log");
        if (batch != null) {
            collector.logs.addAll(Arrays.asList(URLDecoder.decode(batch, StandardCharsets.UTF_8).split("\\|")));
        } else {
            collector.logs.add(URLDecoder.decode(form.get("Log"), StandardCharsets.UTF_8));
        }
        send(ex, 200, "text/plain", "ok");
    }

    private void page(HttpExchange ex) throws IOException {
        send(ex, 200, "text/html; charset=utf-8",
                "<html><head><title>首页</title></head><body><h1>首页</h1></body></html>");
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
