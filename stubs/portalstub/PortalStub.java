package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the care-alert web portal, which can't be had here: only the endpoints the app
 * calls, on 127.0.0.1, state in memory. Data files (users.txt, release.properties, feed.jsonl)
 * come from system property portalstub.dir (default "stubs").
 * Run: java stubs/portalstub/PortalStub.java [port] (default 18765). Logs "METHOD path user|- status".
 */
public final class PortalStub {

    static final String FEED = "/pagination/mobile_saved_messages_feed.php";
    static final String START = "/iot_live/live_board.php";
    static final String LOGIN = "/login.php";
    private static final ZoneId LONDON = ZoneId.of("Europe/London");

    private final HttpServer server;
    private final Path dir = Path.of(System.getProperty("portalstub.dir", "stubs"));
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> heartbeats = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<String> acks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> addedRows = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong nextAckId = new AtomicLong(5000);
    private final SecureRandom rnd = new SecureRandom();

    private PortalStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PortalStub start(int port) throws IOException {
        return new PortalStub(port);
    }

    public static void main(String[] args) throws IOException {
        PortalStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("portal stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** Creates a session for user and returns its PHPSESSID value. */
    public String login(String user) {
        byte[] b = new byte[13];
        rnd.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), user);
        return sid.toString();
    }

    public String lastHeartbeat(String user) { return heartbeats.get(user); }

    public String fcmToken(String user) { return tokens.get(user); }

    public String savedSettings(String user) { return settings.get(user); }

    /** Raw bodies of the accepted acks, oldest first. */
    public List<String> acks() { synchronized (acks) { return new ArrayList<>(acks); } }

    /** Adds one feed row (a JSON object); data_id and timestamp are filled in when missing. Returns its data_id. */
    public long addFeedRow(String jsonLine) {
        String row = jsonLine.trim();
        synchronized (addedRows) {
            long id = num(row, "data_id");
            if (id <= 0) {
                id = 1;
                for (String r : feedRows()) id = Math.max(id, num(r, "data_id") + 1);
                row = "{\"data_id\":" + id + "," + row.substring(1);
            }
            if (str(row, "timestamp") == null) {
                String ts = ZonedDateTime.now(LONDON).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                row = "{\"timestamp\":\"" + ts + "\"," + row.substring(1);
            }
            addedRows.add(row);
            return id;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String user = null;
        String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"));
        if (sid != null) user = sessions.get(sid);
        int status;
        try {
            status = route(ex, user, sid);
        } catch (Exception e) {
            status = send(ex, 500, "text/plain", String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                + (user != null ? user : "-") + " " + status);
    }

    private int route(HttpExchange ex, String user, String sid) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        switch (path) {
            case LOGIN:
                if (post) {
                    Map<String, String> f = form(body);
                    String u = f.getOrDefault("username", "");
                    if (checkPassword(u, f.getOrDefault("password", ""))) {
                        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + login(u) + "; Path=/; HttpOnly");
                        return redirect(ex, START);
                    }
                    return send(ex, 401, "text/html", loginPage("Wrong user name or password."));
                }
                return send(ex, 200, "text/html", loginPage(""));
            case "/logout.php":
                if (sid != null) sessions.remove(sid);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=deleted; Path=/; Max-Age=0");
                return redirect(ex, LOGIN);
            case START:
                if (user == null) return redirect(ex, LOGIN);
                return send(ex, 200, "text/html", page("Live board", "<p>Signed in as " + user
                        + ".</p><a href=\"/iot_live/ncd_wall.html\">NCD wall</a> <a href=\"/iot_live/gnc_wall.html\">GNC wall</a> "
                        + "<a href=\"/iot_live/saved-messages.html\">Saved messages</a> <a href=\"/logout.php\">Sign out</a>"));
            case "/iot_live/ncd_wall.html":
                return send(ex, 200, "text/html", page("NCD wall", "<p>Nurse call wall.</p>"));
            case "/iot_live/gnc_wall.html":
                return send(ex, 200, "text/html", page("GNC wall", "<p>General call wall.</p>"));
            case "/iot_live/saved-messages.html":
                return send(ex, 200, "text/html", page("Saved messages", "<p>Saved messages.</p>"));
            case "/":
            case "/shop.html":
            case "/downloads.html":
                return send(ex, 200, "text/html", page("Portal", "<p>" + path + "</p>"));
            case "/airlert_mobile_android_latest_api.php":
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(dir.resolve("release.properties"))) { p.load(r); }
                return json(ex, 200, "{\"success\":true,\"latest_version_code\":"
                        + Integer.parseInt(p.getProperty("latest_version_code", "-1").trim())
                        + ",\"latest_version_name\":\"" + esc(p.getProperty("latest_version_name", ""))
                        + "\",\"downloads_page_url\":\"" + esc(p.getProperty("downloads_page_url", ""))
                        + "\",\"message_if_older\":\"" + esc(p.getProperty("message_if_older", "")) + "\"}");
            case FEED:
                if (post) return json(ex, 200, "{\"success\":true,\"data_id\":" + addFeedRow(body) + "}");
                if (user == null) return json(ex, 401, "{\"success\":false,\"error\":\"Not signed in\"}");
                String q = ex.getRequestURI().getRawQuery();
                String h = form(q == null ? "" : q).getOrDefault("hub_id", "");
                long hub = h.matches("\\d{1,9}") ? Long.parseLong(h) : 0;
                List<String> rows = new ArrayList<>();
                for (String r : feedRows()) if (hub <= 0 || num(r, "hub_id") == hub) rows.add(r);
                rows.sort(Comparator.comparing((String r) -> String.valueOf(str(r, "timestamp"))).reversed());
                return json(ex, 200, "{\"success\":true,\"rows\":[" + String.join(",", rows) + "]}");
        }
        if (!path.startsWith("/pagination/")) return send(ex, 404, "text/plain", "Not found");
        if (user == null) return json(ex, 401, "{\"success\":false,\"ok\":false,\"error\":\"Not signed in\"}");
        switch (path) {
            case "/pagination/nurse_call_ui_log.php":
                if (!post || !"mobile_saved_ack".equals(str(body, "action")))
                    return json(ex, 200, "{\"success\":false,\"error\":\"Unknown action\"}");
                if (num(body, "hub_id") <= 0) return json(ex, 200, "{\"success\":false,\"error\":\"Bad hub_id\"}");
                acks.add(body);
                return json(ex, 200, "{\"success\":true,\"data_ids\":[" + nextAckId.incrementAndGet() + "]}");
            case "/pagination/mobile_save_fcm_token.php":
                String t = str(body, "token");
                if (t == null || t.isBlank()) return json(ex, 400, "{\"success\":false,\"error\":\"No token\"}");
                tokens.put(user, t);
                return json(ex, 200, "{\"success\":true}");
            case "/pagination/mobile_device_heartbeat.php":
                heartbeats.put(user, body);
                return json(ex, 200, "{\"success\":true}");
            case "/pagination/apk_saved_messages_settings.php":
                if (post) {
                    if (!body.trim().startsWith("{")) return json(ex, 200, "{\"ok\":false,\"error\":\"Bad settings\"}");
                    settings.put(user, body.trim());
                    return json(ex, 200, "{\"ok\":true}");
                }
                String s = settings.get(user);
                return json(ex, 200, s == null ? "{\"ok\":false,\"error\":\"No saved layout\"}" : "{\"ok\":true,\"settings\":" + s + "}");
        }
        return send(ex, 404, "text/plain", "Not found");
    }

    /** Rows of feed.jsonl (re-read on each call, so a run may append to it) followed by rows added since start. */
    private List<String> feedRows() {
        List<String> out = new ArrayList<>();
        Path f = dir.resolve("feed.jsonl");
        try {
            if (Files.exists(f)) for (String l : Files.readAllLines(f)) if (!l.isBlank()) out.add(l.trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (addedRows) { out.addAll(addedRows); }
        return out;
    }

    private boolean checkPassword(String user, String password) throws IOException {
        for (String l : Files.readAllLines(dir.resolve("users.txt"))) {
            int i = l.indexOf(':');
            if (i > 0 && !l.startsWith("#") && l.substring(0, i).trim().equals(user) && l.substring(i + 1).trim().equals(password)) return true;
        }
        return false;
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("PHPSESSID=")) return p.substring(10);
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** First "key": number (or "key": "number") in the JSON text; -1 when absent. */
    static long num(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** First "key": "string" in the JSON text, unescaped (simple escapes only); null when absent. */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\([\"\\\\/])", "$1").replace("\\n", "\n");
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String page(String title, String inner) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + inner + "</body></html>";
    }

    private static String loginPage(String error) {
        return page("Sign in", (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + LOGIN + "\"><input name=\"username\" type=\"text\">"
                + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form>");
    }

    private static int redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().add("Location", to);
        return send(ex, 302, "text/plain", "");
    }

    private static int json(HttpExchange ex, int status, String body) throws IOException {
        return send(ex, status, "application/json", body);
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        return status;
    }
}
