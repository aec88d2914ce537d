/*
 * Stand-in for the servers the app talks to, all on this machine (stubs/hosts points their names
 * at 127.0.0.1):
 *  - the speed-test server's socket protocol on port 8080: "Z" is answered "A<port>", "MOBILEDOWN"
 *    streams data until the client closes, any other line (an upload packet) is answered "OK";
 *  - HTTP on port 80, one request per connection: the speed-test paths (speedtest.php answers
 *    with a "PORT:" header, simple.download.test streams a body of its Content-Length, a POST is
 *    read whole and answered), the app's API (ip, login, init, result, points, tester) and the
 *    SDK's settings and reports.
 * Results, tester data and reports are kept in memory; logins, init data and SDK settings come
 * from the data files in stubs/data.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
    public static final int SOCKET_PORT = 8080;
    public static final int HTTP_PORT = 80;
    private static final long DOWNLOAD_LENGTH = 100L * 1024 * 1024;
    /** Each connection moves data at about this many bytes a second, as a link over a network would. */
    private static final long BYTES_PER_SECOND = 2L * 1024 * 1024;

    private static StubServers running;

    private final File dataDir;
    /** Every submitted result, as its form fields. */
    public final List<Map<String, String>> results = new ArrayList<>();
    /** Every tester data upload (its gps and mesh fields), as received. */
    public final List<Map<String, String>> testerData = new ArrayList<>();
    /** Every SDK report, as received. */
    public final List<String> reports = new ArrayList<>();

    private StubServers(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the servers once per process and returns them. */
    public static synchronized StubServers start() throws IOException {
        if (running == null) {
            StubServers servers = new StubServers(new File(System.getProperty("stubs.dir", "stubs"), "data"));
            servers.listen(SOCKET_PORT, true);
            servers.listen(HTTP_PORT, false);
            running = servers;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub servers on 127.0.0.1:" + SOCKET_PORT + " (socket) and :" + HTTP_PORT + " (HTTP)");
        Thread.currentThread().join();
    }

    private void listen(int port, final boolean socketProtocol) throws IOException {
        final ServerSocket server = new ServerSocket(port, 200, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket c = client) {
                            if (socketProtocol) serveSocket(c);
                            else serveHttp(c);
                        } catch (IOException | RuntimeException e) {
                            // the client went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveSocket(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("Z")) {
                out.write(("A" + SOCKET_PORT + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (line.equals("MOBILEDOWN")) {
                byte[] block = new byte[8192];
                while (true) {
                    out.write(block);
                    pace(block.length);
                }
            } else {
                pace(line.length() + 1);
                out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        }
    }

    private void serveHttp(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) return;
        Map<String, String> headers = new HashMap<>();
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
        byte[] body = new byte[0];
        // Only a Content-Length body is read: a chunked request body, which an HTTP/1.1 server
        // must decode, is left unread here and the request is served as if it had no body.
        if (headers.containsKey("content-length")) {
            // A Content-Length that is not a number throws NumberFormatException, which the worker
            // catches, so the connection closes with no reply where an HTTP server answers 400.
            body = readBody(in, Integer.parseInt(headers.get("content-length")));
            pace(body.length);
        }
        String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
        OutputStream out = client.getOutputStream();
        String caller = client.getInetAddress().getHostAddress();

        if (path.endsWith("simple.download.test") && method.equals("GET")) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nPORT: " + SOCKET_PORT + "\r\nContent-Length: " + DOWNLOAD_LENGTH
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] block = new byte[8192];
            for (long sent = 0; sent < DOWNLOAD_LENGTH; sent += block.length) {
                out.write(block);
                pace(block.length);
            }
            return;
        }
        if (path.endsWith("speedtest.php") || path.endsWith("upload.php") || path.endsWith("simple.download.test")) {
            respond(out, 200, "text/plain", "OK " + body.length, "PORT: " + SOCKET_PORT + "\r\n");
            return;
        }
        if (host.startsWith("sdk.")) {
            serveSdk(out, method, path, body);
            return;
        }
        serveApi(out, method, path, query, parseForm(new String(body, StandardCharsets.UTF_8)), caller);
    }

    private void serveApi(OutputStream out, String method, String path, Map<String, String> query,
                          Map<String, String> form, String caller) throws IOException {
        switch (path) {
            case "/ip":
                respond(out, 200, "text/plain", caller, "");
                return;
            case "/login":
                respond(out, 200, "text/plain", login(form.get("login"), form.get("password")), "");
                return;
            case "/init":
                respond(out, 200, "application/json", read("init.json"), "");
                return;
            case "/result":
                respond(out, 200, "application/json", submit(form, caller).toString(), "");
                return;
            case "/points":
                respond(out, 200, "application/json", points(query).toString(), "");
                return;
            case "/tester":
                synchronized (testerData) {
                    testerData.add(form);
                }
                respond(out, 200, "text/plain", "OK", "");
                return;
            default:
                respond(out, 404, "text/plain", "not found", "");
        }
    }

    private void serveSdk(OutputStream out, String method, String path, byte[] body) throws IOException {
        if (path.endsWith("/settings")) {
            respond(out, 200, "application/json", read("sdk_settings.json"), "");
        } else if (path.endsWith("/reports") && method.equals("POST")) {
            String report = new String(body, StandardCharsets.UTF_8);
            try {
                new JSONObject(report);
            } catch (JSONException e) {
                respond(out, 400, "application/json", "{\"error\":\"not a JSON report\"}", "");
                return;
            }
            synchronized (reports) {
                reports.add(report);
            }
            respond(out, 200, "application/json", "{\"stored\":true}", "");
        } else {
            respond(out, 404, "text/plain", "not found", "");
        }
    }

    /** The account's id when login and password match a line "login;password;id", else "-1". */
    private String login(String login, String password) throws IOException {
        for (String line : read("accounts.txt").split("\n")) {
            String[] f = line.trim().split(";");
            if (f.length == 3 && f[0].equals(login) && f[1].equals(password)) return f[2];
        }
        return "-1";
    }

    /** Stores a result; the reply's averages are over the stored results of its kind (Wi-Fi or mobile). */
    private JSONObject submit(Map<String, String> form, String caller) {
        JSONObject reply = new JSONObject();
        synchronized (results) {
            results.add(form);
            int id = results.size();
            boolean wifi = isWifi(form);
            double download = 0, upload = 0;
            int count = 0;
            for (Map<String, String> r : results) {
                if (isWifi(r) != wifi) continue;
                download += number(r, "download");
                upload += number(r, "upload");
                count++;
            }
            try {
                reply.put("test_id", Integer.toString(id));
                reply.put("test_id_pl", "");
                reply.put("avg_download", (int) Math.round(download / count));
                reply.put("avg_upload", (int) Math.round(upload / count));
                reply.put("country_name", "Localhost");
                reply.put("ip", caller);
                reply.put("isp", "Loopback ISP");
                reply.put("org", "Stub servers");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    /**
     * The stored results inside the area, averaged per grid cell and kind; a cell is a thousandth
     * of the world's width at zoom 0, halving with each zoom step.
     */
    private JSONArray points(Map<String, String> q) {
        double minLon = number(q, "minlon"), maxLon = number(q, "maxlon"), minLat = number(q, "minlat"), maxLat = number(q, "maxlat");
        double cell = 360.0 / 1000 * Math.pow(2, -Math.max(0, Math.min(20, number(q, "zoom")) - 6));
        Map<String, double[]> cells = new HashMap<>();
        synchronized (results) {
            for (Map<String, String> r : results) {
                double lat = number(r, "lat"), lon = number(r, "lon");
                if (lat < minLat || lat > maxLat || lon < minLon || lon > maxLon) continue;
                int type = (int) number(r, "type") % 10;
                String key = Math.floor(lat / cell) + ":" + Math.floor(lon / cell) + ":" + type;
                double[] sum = cells.computeIfAbsent(key, k -> new double[7]);
                sum[0] += lat; sum[1] += lon; sum[2] += number(r, "ping"); sum[3] += number(r, "download");
                sum[4] += number(r, "upload"); sum[5]++; sum[6] = type;
            }
        }
        JSONArray array = new JSONArray();
        try {
            for (double[] s : cells.values()) {
                JSONObject p = new JSONObject();
                p.put("lat", s[0] / s[5]);
                p.put("lon", s[1] / s[5]);
                p.put("type", (int) s[6]);
                p.put("ping", (int) Math.round(s[2] / s[5]));
                p.put("download", (int) Math.round(s[3] / s[5]));
                p.put("upload", (int) Math.round(s[4] / s[5]));
                array.put(p);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    private static boolean isWifi(Map<String, String> r) {
        return (int) number(r, "type") % 10 == 1;
    }

    private static double number(Map<String, String> values, String key) {
        try {
            return Double.parseDouble(values.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                form.put(key, value);
            }
        }
        return form;
    }

    private static void respond(OutputStream out, int status, String type, String body, String extraHeaders) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "; charset=utf-8\r\n" + extraHeaders + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    private static void pace(long bytes) {
        try {
            Thread.sleep(bytes * 1000 / BYTES_PER_SECOND);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') line.write(b);
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int off = 0;
        for (int n; off < length && (n = in.read(body, off, length - off)) > 0; ) off += n;
        return off == length ? body : java.util.Arrays.copyOf(body, off);
    }
}
