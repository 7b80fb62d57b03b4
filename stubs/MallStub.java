// Stand-in for the mall's API server, which can't be had here: serves the app's calls
// from stubs/mall.json on 127.0.0.1. Standalone: java stubs/MallStub.java [port] (from /work/main).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MallStub {
    public final List<byte[]> attachments = Collections.synchronizedList(new ArrayList<>());
    public final List<String> attachmentTypes = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, List<Integer>> registrations = new ConcurrentHashMap<>();
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Map<String, Object> data;
    // session / SSO token -> the user's own map from data, so profile edits (even email) follow it
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    private MallStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        data = obj(new Json(file("mall.json")).value());
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static MallStub start(int port) throws IOException {
        MallStub s = new MallStub(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Mall stub listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).base);
    }

    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        Object r;
        try {
            URI u = ex.getRequestURI();
            r = route(ex, ex.getRequestMethod(), u.getPath(), form(u.getRawQuery()), ex.getRequestBody().readAllBytes());
        } catch (Fail f) {
            code = f.code;
            r = map("message", f.getMessage());
        } catch (Exception e) {
            code = e instanceof IllegalArgumentException ? 400 : 500;
            r = map("message", code == 400 ? "Bad request" : String.valueOf(e));
        }
        try {
            if (r != null) {
                send(ex, code, "application/json; charset=utf-8", json(r).getBytes(UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // Answers the JSON to send, or null when the response was already sent.
    private Object route(HttpExchange ex, String m, String p, Map<String, String> q, byte[] body) throws IOException {
        Map<String, String> f = m.equals("POST") && !p.equals("/avatar") ? form(new String(body, UTF_8)) : Map.of();
        switch (m + " " + p) {
            case "GET /settings": {
                Map<String, Object> out = new LinkedHashMap<>(obj(data.get("settings")));
                out.keySet().retainAll(Arrays.asList(q.getOrDefault("names", "").trim().split("\\s*,\\s*")));
                return map("settings", out);
            }
            case "GET /buttons":
                return map("buttons", data.get("buttons"));
            case "GET /config":
                return map("urls", data.get("urls"));
            case "POST /login": {
                Map<String, Object> u = user(f.get("email"));
                check(u != null && !sso(u) && f.getOrDefault("password", "").equals(u.get("password")), 401, "Wrong email or password");
                return signIn(u);
            }
            case "POST /sso/check":
                return map("extras", map("sso_user", sso(user(f.get("email")))));
            case "GET /sso/login": {
                String email = q.getOrDefault("email", ""), t = UUID.randomUUID().toString();
                Map<String, Object> u = user(email);
                if (sso(u)) {
                    tokens.put(t, u);
                }
                ex.getResponseHeaders().set("Location", data.get("callback")
                        + (sso(u) ? "?token=" + t : "?error=" + URLEncoder.encode("No account for " + email, UTF_8)));
                ex.sendResponseHeaders(302, -1);
                return null;
            }
            case "POST /sso/token": {
                Map<String, Object> u = tokens.remove(f.getOrDefault("token", ""));
                check(u != null, 401, "Invalid token");
                return signIn(u);
            }
            case "GET /my_profile":
                auth(ex);
                return data.get("my_profile");
            case "POST /profile": {
                Map<String, Object> u = auth(ex);
                check(f.getOrDefault("email", "@").contains("@"), 400, "Not a valid email address");
                for (String k : new String[] {"firstName", "lastName", "email", "phone", "securityPhone"}) {
                    String v = f.get(k.toLowerCase(Locale.ROOT));
                    if (v != null) {
                        u.put(k, v);
                    }
                }
                return map("user", pub(u));
            }
            case "POST /password": {
                Map<String, Object> u = auth(ex);
                check(f.getOrDefault("old", "").equals(u.get("password")), 403, "The current password is wrong");
                u.put("password", f.get("new"));
                return map("message", "Password changed");
            }
            case "POST /avatar":
                avatars.put((String) auth(ex).get("email"), body);
                return map("size", body.length);
            case "DELETE /avatar":
                return map("removed", avatars.remove((String) auth(ex).get("email")) != null);
            case "GET /centres": {
                String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                return map("centres", list("centres")
                        .filter(c -> ((String) c.get("name")).toLowerCase(Locale.ROOT).contains(needle)).toList());
            }
            case "POST /centres/register": {
                String email = (String) auth(ex).get("email"), id = f.getOrDefault("id", "").trim();
                Map<String, Object> c = list("centres").filter(o -> String.valueOf(o.get("id")).equals(id))
                        .findFirst().orElseThrow(() -> new Fail(404, "No such centre"));
                List<Integer> l = registrations.computeIfAbsent(email, k -> new CopyOnWriteArrayList<>());
                ((CopyOnWriteArrayList<Integer>) l).addIfAbsent(((Number) c.get("id")).intValue());
                return map("message", "Registered at " + c.get("name"));
            }
            default:
        }
        if (m.equals("POST") && p.matches("/form/[^/]+")) {
            return formPost(f);
        }
        String name = p.startsWith("/files/") ? p.substring(7) : "";
        Path path = Path.of("stubs", name);
        if (m.equals("GET") && name.matches("[\\w-]+\\.(rss|png)") && Files.isRegularFile(path)) {
            boolean png = name.endsWith(".png");
            send(ex, 200, png ? "image/png" : "application/rss+xml; charset=utf-8",
                    png ? Files.readAllBytes(path) : file(name).getBytes(UTF_8));
            return null;
        }
        throw new Fail(404, "Not found");
    }

    private Object formPost(Map<String, String> f) {
        List<byte[]> bytes = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String k : f.keySet().stream().filter(k -> k.matches("attachment_\\d{1,9}"))
                .sorted(Comparator.comparing(k -> Integer.valueOf(k.substring(11)))).toList()) {
            String v = f.get(k);
            int i = v.indexOf(";base64,");
            try {
                if (!v.startsWith("data:") || i < 0) {
                    throw new IllegalArgumentException();
                }
                bytes.add(Base64.getDecoder().decode(v.substring(i + 8)));
                types.add(v.substring(5, i).split(";")[0]);
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "Bad attachment");
            }
        }
        synchronized (attachments) {
            attachments.addAll(bytes);
            attachmentTypes.addAll(types);
        }
        int n = bytes.size();
        return map("received", n, "message", "Received " + n + (n == 1 ? " attachment" : " attachments"));
    }

    private static void check(boolean ok, int code, String message) {
        if (!ok) {
            throw new Fail(code, message);
        }
    }

    private Map<String, Object> auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> u = h != null && h.startsWith("Bearer ") ? sessions.get(h.substring(7).trim()) : null;
        check(u != null, 401, "Sign in first");
        return u;
    }

    private Map<String, Object> user(String email) {
        return list("users").filter(u -> email != null && email.trim().equalsIgnoreCase((String) u.get("email")))
                .findFirst().orElse(null);
    }

    private java.util.stream.Stream<Map<String, Object>> list(String key) {
        return ((List<?>) data.get(key)).stream().map(MallStub::obj);
    }

    private static boolean sso(Map<String, Object> u) {
        return u != null && Boolean.TRUE.equals(u.get("sso"));
    }

    private Map<String, Object> signIn(Map<String, Object> u) {
        String s = UUID.randomUUID().toString();
        sessions.put(s, u);
        return map("session", s, "user", pub(u), "localid", u.get("localid"), "roleid", u.get("roleid"), "profileid", u.get("profileid"));
    }

    private static Map<String, Object> pub(Map<String, Object> u) {
        return map("email", u.get("email"), "firstName", u.get("firstName"), "lastName", u.get("lastName"),
                "phone", u.get("phone"), "securityPhone", u.get("securityPhone"));
    }

    private String file(String name) throws IOException {
        return Files.readString(Path.of("stubs", name)).replace("$base", base);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    // Minimal JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double.
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                char end = c == '{' ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                for (i++; peek() != end; ) {
                    if (c == '[') {
                        l.add(value());
                    } else {
                        String k = str();
                        take(':');
                        m.put(k, value());
                    }
                    if (peek() != end) {
                        take(',');
                    }
                }
                i++;
                return c == '{' ? m : l;
            }
            if (c == '"') {
                return str();
            }
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String str() {
            take('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c == '\\') {
                    int k = "btnfr".indexOf(c = s.charAt(i++));
                    c = c == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : k >= 0 ? "\b\t\n\f\r".charAt(k) : c;
                }
            }
            return b.toString();
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private void take(char c) {
            check(peek() == c, 500, "Bad JSON at " + i + ": expected " + c);
            i++;
        }
    }

    // JSON writer for the same types (any Map / Collection).
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof Collection) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                if (isMap) {
                    write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                write(b, o);
            }
            b.append(isMap ? '}' : ']');
        } else if (v instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
