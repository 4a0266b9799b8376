/*
 * Stand-in for the Snorby server's PHP endpoints (login.php, stats.php, events.php, ...) and for
 * Gravatar's avatar images, used by the app's tests and ./start. It keeps its data in memory,
 * loaded from stubs/server/seed.json, and is reached as the JVM's HTTP and HTTPS proxy on
 * 127.0.0.1: absolute-URI requests and CONNECT tunnels (TLS with target/stub-tls.p12). The path
 * picks the endpoint, the host is ignored.
 */
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnorbyServer {
    // Changed-stamp of every seed row: older than any local download, newer than the app's default start
    private static final String SEED_STAMP = "2014-01-01 00:00:00";
    private static final String[] TABLES = {"users", "sensors", "sig_classes", "signatures", "classifications", "events", "favorites"};
    private static final String[] HEX = {"ip_ver", "ip_hlen", "ip_tos", "ip_len", "ip_id", "ip_flags", "ip_off", "ip_ttl",
            "ip_proto", "ip_csum", "icmp_type", "icmp_code", "icmp_csum", "icmp_id", "icmp_seq"};
    private static SnorbyServer instance;

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Map<String, List<JSONObject>> data = new HashMap<>();
    private final Map<String, String> registrations = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();

    public static synchronized SnorbyServer start() {
        if (instance == null) {
            try {
                instance = new SnorbyServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private SnorbyServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        reset();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("javax.net.ssl.trustStore", "target/stub-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "snorby-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Back to the seed: data, favourites, registrations and request log. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
            for (String table : TABLES) {
                JSONArray rows = seed.getJSONArray(table);
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i).put("changed", SEED_STAMP));
                data.put(table, list);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        registrations.clear();
        log.clear();
    }

    /** The requests handled since start/reset, as "POST /stats.php o=get". */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    // One request per connection; a CONNECT tunnel carries one TLS-wrapped request
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] line = readLine(in).split(" ");
            if (line[0].equals("CONNECT")) {
                readHead(in);
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                String[] hostPort = line[1].split(":");
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(s, hostPort[0], Integer.parseInt(hostPort[1]), true)) {
                    ssl.setUseClientMode(false);
                    exchange(readLine(ssl.getInputStream()).split(" "), ssl.getInputStream(), ssl.getOutputStream());
                }
            } else {
                exchange(line, in, s.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exchange(String[] line, InputStream in, OutputStream out) throws Exception {
        String target = line[1];
        if (!target.startsWith("/")) target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        int q = target.indexOf('?');
        Map<String, String> fields = new LinkedHashMap<>();
        if (q >= 0) parse(target.substring(q + 1), fields);
        // Only a body announced by Content-Length is read. A chunked request body, which a real
        // HTTP server decodes, makes readHead return 0, so its form fields never reach handle.
        String body = new String(in.readNBytes(readHead(in)), StandardCharsets.UTF_8);
        parse(body, fields);
        Object answer = handle(line[0], q >= 0 ? target.substring(0, q) : target, fields);
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : (answer == null ? "Not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK")
                + "\r\nContent-Type: " + (answer instanceof byte[] ? "image/jpeg" : answer == null ? "text/plain" : "application/json; charset=utf-8")
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new java.io.EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    // Reads the header lines; returns the Content-Length (0 without one)
    private static int readHead(InputStream in) throws Exception {
        int length = 0;
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        return length;
    }

    private static void parse(String form, Map<String, String> fields) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private synchronized Object handle(String method, String path, Map<String, String> f) throws Exception {
        StringBuilder line = new StringBuilder(method + " " + path);
        f.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        log.add(line.toString());
        System.out.println("server: " + line);
        // Only the first six hex digits of the hash are used, as the colour. Query fields such as
        // s (size) or d (default image) are logged but ignored, so the answer is always an
        // 80-pixel square, unlike Gravatar, which scales the image to s and falls back to d for an
        // unknown hash.
        if (path.matches("/avatar/[0-9a-fA-F]{32}\\.jpg")) return avatar(Integer.parseInt(path.substring(8, 14), 16));
        String o = f.getOrDefault("o", "");
        switch (path) {
            case "/login.php": return login(f);
            case "/stats.php": return o.equals("get") ? stats() : answer(0, "Unknown operation");
            case "/sig_class.php":
                return list(o, f, "sig_classes", "sig_class_list", null, "sig_class_id", "sig_class_name");
            case "/signatures.php":
                return list(o, f, "signatures", "sig_list", "signature",
                        "sig_id", "sig_class_id", "sig_name", "sig_priority", "sig_rev", "sig_sid", "sig_gid");
            case "/sensors.php":
                return o.equals("edit") ? editSensor(f) : list(o, f, "sensors", "sensor_list", "sid", "sid", "name", "hostname");
            case "/classifications.php":
                if (o.equals("edit") || o.equals("delete")) return editClass(o, f);
                return list(o, f, "classifications", "class_list", "classification_id", "id", "name", "description", "locked");
            case "/events.php": return events(o, f);
            case "/hexdata.php": return hexdata(f);
            case "/register.php":
                registrations.put(f.get("regId"), f.get("name") + " <" + f.get("email") + ">");
                return answer(1, "Device registered");
            case "/register_remove.php":
                return registrations.remove(f.get("regId")) != null ? answer(1, "Device removed") : answer(0, "Unknown device");
            case "/register_status.php":
                return answer(1, "Notification status").put("status", registrations.containsKey(f.get("regId")));
            default: return null;
        }
    }

    private static JSONObject answer(int success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // First row of the table whose fields equal the given values (pairs of field name and value)
    private JSONObject find(String table, String... pairs) {
        for (JSONObject row : data.get(table)) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) match &= row.optString(pairs[i]).equals(pairs[i + 1]);
            if (match) return row;
        }
        return null;
    }

    private int count(String field, String value) {
        int n = 0;
        for (JSONObject e : data.get("events")) if (e.optString(field).equals(value)) n++;
        return n;
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        JSONObject user = find("users", "email", f.get("email"), "password", f.get("password"));
        if (user == null) return answer(0, "Incorrect email or password");
        return answer(1, "Login successful").put("name", user.get("name")).put("email", user.get("email"))
                .put("admin", user.get("admin")).put("id", user.get("id"));
    }

    private JSONObject stats() throws JSONException {
        int[] byPriority = new int[4];
        for (JSONObject e : data.get("events")) {
            byPriority[find("signatures", "sig_id", e.optString("signature")).getInt("sig_priority")]++;
        }
        return answer(1, "Stats").put("high", byPriority[1]).put("medium", byPriority[2]).put("low", byPriority[3]);
    }

    // o=download: every row; o=update: rows changed at or after start, stamps being whole seconds (everything when start is missing or empty)
    private JSONObject list(String o, Map<String, String> f, String table, String key, String countBy, String... names) throws JSONException {
        if (!o.equals("download") && !o.equals("update")) return answer(0, "Unknown operation");
        String start = o.equals("update") ? f.getOrDefault("start", "") : "";
        JSONArray rows = new JSONArray();
        for (JSONObject row : data.get(table)) {
            if (!start.isEmpty() && row.getString("changed").compareTo(start) < 0) continue;
            JSONObject out = new JSONObject(row, names);
            if (countBy != null) out.put("events_count", count(countBy, row.optString(names[0])));
            rows.put(out);
        }
        return answer(1, rows.length() + " rows").put(key, rows);
    }

    private JSONObject editSensor(Map<String, String> f) throws JSONException {
        JSONObject sensor = find("sensors", "sid", f.get("sid"));
        if (sensor == null) return answer(0, "Unknown sensor");
        sensor.put("name", f.get("name")).put("changed", now());
        return answer(1, "Sensor updated");
    }

    private JSONObject editClass(String o, Map<String, String> f) throws JSONException {
        JSONObject c = find("classifications", "id", f.get("id"));
        if (c == null) return answer(0, "Unknown classification");
        if (c.getInt("locked") == 1) return answer(0, "Classification is locked");
        if (o.equals("edit")) {
            c.put("name", f.get("name")).put("description", f.get("description")).put("changed", now());
            return answer(1, "Classification updated");
        }
        data.get("classifications").remove(c);
        for (JSONObject e : data.get("events")) {
            if (e.optString("classification_id").equals(f.get("id"))) e.put("classification_id", 0).put("changed", now());
        }
        return answer(1, "Classification deleted");
    }

    private String group(JSONObject e) {
        return e.optString("ip_src") + " " + e.optString("ip_dst") + " " + e.optString("signature") + " " + e.optString("classification_id");
    }

    // An event_list row: the event's ids and time, its signature, and the size of its group
    private JSONObject eventRow(JSONObject e) throws JSONException {
        JSONObject sig = find("signatures", "sig_id", e.optString("signature"));
        int size = 0;
        for (JSONObject other : data.get("events")) if (group(other).equals(group(e))) size++;
        return new JSONObject().put("event_id", e.get("id")).put("ip_src", e.get("ip_src")).put("ip_dst", e.get("ip_dst"))
                .put("signature", e.get("signature")).put("signature_name", sig.get("sig_name"))
                .put("priority", sig.get("sig_priority")).put("classification_id", e.get("classification_id"))
                .put("timestamp", e.get("timestamp")).put("number_of_events", size)
                .put("event_sid", e.get("sid")).put("event_cid", e.get("cid"));
    }

    private JSONObject events(String o, Map<String, String> f) throws JSONException {
        JSONArray rows = new JSONArray();
        String uid = f.get("user_id");
        switch (o) {
            case "download": {
                // newest event first, one row per group
                List<JSONObject> events = new ArrayList<>(data.get("events"));
                events.sort(Comparator.comparing((JSONObject e) -> e.optString("timestamp")).thenComparing(e -> e.optInt("id")).reversed());
                Set<String> seen = new HashSet<>();
                for (JSONObject e : events) if (seen.add(group(e))) rows.put(eventRow(e));
                return answer(1, rows.length() + " events").put("event_list", rows);
            }
            case "getfav":
                if (find("users", "id", uid) == null) return answer(0, "Unknown user");
                for (JSONObject fav : data.get("favorites")) {
                    if (fav.optString("user_id").equals(uid)) rows.put(eventRow(find("events", "sid", fav.optString("sid"), "cid", fav.optString("cid"))));
                }
                return answer(1, rows.length() + " favorites").put("event_list", rows);
            case "classify": {
                String to = f.get("classification_id"), from = f.get("old_classification_id");
                if (!"0".equals(to) && find("classifications", "id", to) == null) return answer(0, "Unknown classification");
                int n = 0;
                for (JSONObject e : data.get("events")) {
                    if (e.optString("ip_src").equals(f.get("ip_src")) && e.optString("ip_dst").equals(f.get("ip_dst"))
                            && e.optString("signature").equals(f.get("signature")) && e.optString("classification_id").equals(from)) {
                        e.put("classification_id", Integer.parseInt(to)).put("changed", now());
                        n++;
                    }
                }
                if (n == 0) return answer(0, "No such events");
                for (String id : new String[]{from, to}) {
                    JSONObject c = find("classifications", "id", id);
                    if (c != null) c.put("changed", now());
                }
                return answer(1, n + " events classified");
            }
            case "addfav":
            case "delfav": {
                String sid = f.get("event_sid"), cid = f.get("event_cid");
                if (find("events", "sid", sid, "cid", cid) == null) return answer(0, "Unknown event");
                JSONObject fav = find("favorites", "user_id", uid, "sid", sid, "cid", cid);
                if (o.equals("delfav")) {
                    if (fav == null) return answer(0, "Not in favorites");
                    data.get("favorites").remove(fav);
                    return answer(1, "Removed from favorites");
                }
                if (fav != null) return answer(0, "Already in favorites");
                data.get("favorites").add(new JSONObject().put("user_id", uid).put("sid", sid).put("cid", cid));
                return answer(1, "Added to favorites");
            }
            default:
                return answer(0, "Unknown operation");
        }
    }

    private JSONObject hexdata(Map<String, String> f) throws JSONException {
        JSONObject e = find("events", "sid", f.get("event_sid"), "cid", f.get("event_cid"));
        if (e == null || !"download".equals(f.get("o"))) return answer(0, "Unknown event");
        JSONObject out = answer(1, "Packet data");
        for (String name : HEX) out.put(name, e.get(name));
        return out.put("hex", e.get("payload"));
    }

    // Gravatar: a plain 80x80 JPEG square of the given colour
    private static byte[] avatar(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 80; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
