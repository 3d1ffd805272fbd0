/*
 * Stand-in for the app's backend server, which can't be had here: HTTP plumbing, routing, bearer
 * token checks and the answer envelopes. Both app bases (api_base_url, new_api_base_url) are this
 * server's root, e.g. http://localhost:8765/. State is in memory (State), loaded from
 * stubs/server/data.json. Run standalone with:
 *   java -cp target/test-classes:<gson jar> stubserver.StubServer 8765
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /**
     * How a route answers, and so how it refuses an unknown token, named after the reply type the app
     * reads: dto.Response, dto.LegacyResponse, Response<JsonObject> with a legacy or a v2 body, and
     * Void. NONE needs no token.
     */
    enum Env { NONE, RESPONSE, LEGACY_RESPONSE, LEGACY_JSON, JSON, VOID }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static class Route {
        final String method;
        final String[] parts;
        final Env env;
        final Handler handler;

        Route(String method, String pattern, Env env, Handler handler) {
            this.method = method;
            this.parts = trim(pattern).isEmpty() ? new String[0] : trim(pattern).split("/");
            this.env = env;
            this.handler = handler;
        }

        /** Matches decoded path segments; '*' takes one segment, '**' the rest (raw, undecoded). */
        List<String> match(String m, List<String> segs, List<String> raw) {
            if (!method.equals(m)) {
                return null;
            }
            List<String> args = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("**")) {
                    if (i >= raw.size()) {
                        return null;
                    }
                    args.add(String.join("/", raw.subList(i, raw.size())));
                    return args;
                }
                if (i >= segs.size()) {
                    return null;
                }
                if (parts[i].equals("*")) {
                    args.add(segs.get(i));
                } else if (!parts[i].equals(segs.get(i))) {
                    return null;
                }
            }
            return segs.size() == parts.length ? args : null;
        }
    }

    /** One request: path arguments, query and body parameters, the caller's user id. */
    static class Req {
        String method;
        String path;
        List<String> args = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, Part> parts = new LinkedHashMap<>();
        JsonObject json;
        String uid;
        String token;
        String contentType = "";
        byte[] body = new byte[0];

        String arg(int i) {
            return args.get(i);
        }

        /** A parameter from the body, else from the query string. */
        String p(String name) {
            String v = form.get(name);
            if (v == null && parts.containsKey(name)) {
                v = new String(parts.get(name).data, StandardCharsets.UTF_8);
            }
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v;
        }

        boolean has(String name) {
            return form.containsKey(name) || query.containsKey(name) || parts.containsKey(name);
        }
    }

    static class Part {
        String name;
        String filename;
        byte[] data;
    }

    /** A non-JSON answer (page, image, redirect). */
    static class Res {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();

        static Res html(String html) {
            Res r = new Res();
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res status(int status, JsonElement json) {
            Res r = new Res();
            r.status = status;
            r.type = "application/json; charset=utf-8";
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    public final State state;
    final String base;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    /** Starts a server on the port (0 picks a free one) with stubs/server/data.json of the working directory. */
    public static StubServer start(int port) {
        return start(port, "stubs/server/data.json");
    }

    public static StubServer start(int port, String dataPath) {
        try {
            return new StubServer(port, State.load(dataPath));
        } catch (Exception e) {
            throw new IllegalStateException("Stub server did not start on port " + port + " with " + dataPath, e);
        }
    }

    private StubServer(int port, State state) throws Exception {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        this.base = "http://localhost:" + http.getAddress().getPort() + "/";
        new TrainingRoutes(this).register();
        new ProfileRoutes(this).register();
        new SocialRoutes(this).register();
        new BoardRoutes(this).register();
        new ChallengeRoutes(this).register();
        new DeviceRoutes(this).register();
        new WebPages(this).register();
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Standalone: {@code stubserver.StubServer [port, default 8765] [data file]}. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String data = args.length > 1 ? args[1] : "stubs/server/data.json";
        StubServer server = start(port, data);
        System.out.println("Stub server listening on " + server.base + " (data " + data + ")");
    }

    void on(String method, String pattern, Env env, Handler handler) {
        routes.add(new Route(method, pattern, env, handler));
    }

    // ---- serving ----

    private void serve(HttpExchange ex) {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            String rawPath = ex.getRequestURI().getRawPath();
            r.path = trim(rawPath);
            List<String> raw = new ArrayList<>();
            List<String> segs = new ArrayList<>();
            if (!r.path.isEmpty()) {
                for (String s : r.path.split("/", -1)) {
                    raw.add(s);
                    segs.add(decode(s.replace("+", "%2B")));
                }
            }
            parseParams(ex.getRequestURI().getRawQuery(), r.query);
            r.body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            r.contentType = ct == null ? "" : ct;
            parseBody(r);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                r.token = auth.substring(7).trim();
            }

            Object answer = null;
            synchronized (state) {
                if (r.token != null) {
                    r.uid = state.tokens.get(r.token);
                }
                Route found = null;
                for (Route route : routes) {
                    List<String> args = route.match(r.method, segs, raw);
                    if (args == null) {
                        continue;
                    }
                    found = route;
                    r.args = args;
                    break;
                }
                if (found == null) {
                    answer = Res.status(404, obj("status", "error", "message", "No route " + r.method + " /" + r.path));
                } else if (found.env != Env.NONE && r.uid == null) {
                    answer = badToken(found.env);
                } else {
                    answer = found.handler.handle(r);
                }
            }
            Res res;
            if (answer instanceof Res) {
                res = (Res) answer;
            } else {
                res = Res.status(200, answer == null ? new JsonObject() : (JsonElement) answer);
            }
            for (Map.Entry<String, String> h : res.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            if (res.body.length == 0) {
                ex.sendResponseHeaders(res.status, -1);
            } else {
                ex.sendResponseHeaders(res.status, res.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(res.body);
                out.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] b = obj("status", "error", "code", 500, "message", String.valueOf(t)).toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** The refusal of an unknown or missing token, in the shape the route's callers read. */
    static Object badToken(Env env) {
        String msg = "Your session has expired. Please sign in again.";
        switch (env) {
            case RESPONSE:
            case JSON:
                return obj("success", false, "code", 91, "error", msg);
            case VOID:
                return Res.status(401, obj("status", "error", "code", 91, "message", msg, "messageTitle", "Session expired"));
            default:
                return failStatus(91, msg, "Session expired");
        }
    }

    // ---- envelopes ----

    /** LEGACY_JSON and LEGACY_RESPONSE success: {"status":"success","response":...}. */
    static JsonObject okStatus(JsonElement response) {
        return obj("status", "success", "response", response);
    }

    static JsonObject failStatus(int code, String message, String title) {
        return obj("status", "error", "code", code, "message", message, "messageTitle", title);
    }

    /** RESPONSE and JSON success: {"success":true,"response":...}. */
    static JsonObject okSuccess(JsonElement response) {
        JsonObject o = obj("success", true);
        if (response != null) {
            o.add("response", response);
        }
        return o;
    }

    static JsonObject failSuccess(String error) {
        return obj("success", false, "error", error);
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) {
                a.add(el(x));
            }
            return a;
        }
        return new Gson().toJsonTree(v);
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object x : items) {
            a.add(el(x));
        }
        return a;
    }

    /** A number rounded to two places, for distances. */
    static double r2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    // ---- parsing ----

    static String trim(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseBody(Req r) {
        if (r.body.length == 0) {
            return;
        }
        String ct = r.contentType.toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseParams(new String(r.body, StandardCharsets.UTF_8), r.form);
        } else if (ct.startsWith("application/json")) {
            try {
                JsonElement e = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    r.json = e.getAsJsonObject();
                }
            } catch (Exception ignored) {
            }
        } else if (ct.startsWith("multipart/")) {
            int b = r.contentType.indexOf("boundary=");
            if (b >= 0) {
                String boundary = r.contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
                parseMultipart(r.body, boundary, r.parts);
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, Part> into) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    p.name = headerParam(line, "name");
                    p.filename = headerParam(line, "filename");
                }
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            p.data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, p.data, 0, p.data.length);
            if (p.name != null) {
                into.put(p.name, p);
            }
            pos = next;
        }
    }

    private static String headerParam(String line, String name) {
        for (String piece : line.split(";")) {
            String t = piece.trim();
            if (t.startsWith(name + "=")) {
                return t.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
