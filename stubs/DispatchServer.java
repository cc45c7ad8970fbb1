/*
 * Stand-in for the dispatch server, which can't be had here. Not the real server: just what the
 * app calls, on loopback, for trying the app and for the tests (which start it in-process).
 *
 *   java stubs/DispatchServer.java [port] [apk version_code version_name [notes]]
 *
 * GET  /              a plain page (what the app's web view shows)
 * GET  /app/version   the newest build it was given, with the url of its APK if it has one (404 when none)
 * GET  /app/apk       that APK
 * POST /app/report    crash and error reports: stored and printed
 * POST /app/location  location reports: stored and printed; the reply hands out one queued order
 * POST /orders        the dispatcher's side: queue an order {"address", "title", "loud"}
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final List<String> locations = new CopyOnWriteArrayList<>();
    private final Queue<String> orders = new ConcurrentLinkedQueue<>();
    private volatile String build;   // version JSON without its url
    private volatile byte[] apk;
    private final HttpServer http;

    /** Port 0 takes a free one. */
    public DispatchServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The newest build, served at /app/version and /app/apk. */
    public void publish(int versionCode, String versionName, String notes, byte[] apkBytes) {
        apk = apkBytes;
        build = "\"version_code\":" + versionCode + ",\"version_name\":" + quote(versionName)
            + ",\"notes\":" + quote(notes);
    }

    public void queueOrder(String orderJson) {
        orders.add(orderJson);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = ex.getRequestMethod() + " " + path;
        if (!body.isEmpty()) System.out.println(key + " " + body);
        switch (key) {
            case "GET /" -> send(ex, 200, "text/html; charset=utf-8",
                "<html><body><h1>Dispatch (stand-in)</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            case "GET /app/version" -> {
                String b = build;
                if (b == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                String host = ex.getRequestHeaders().getFirst("Host");
                json(ex, "{" + b + (apk == null ? "" : ",\"url\":" + quote("http://" + host + "/app/apk")) + "}");
            }
            case "GET /app/apk" -> {
                byte[] a = apk;
                if (a == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/vnd.android.package-archive", a);
            }
            case "POST /app/report" -> { reports.add(body); json(ex, "{\"ok\":true}"); }
            case "POST /app/location" -> {
                locations.add(body);
                String order = orders.poll();
                json(ex, order == null ? "{\"ok\":true}" : "{\"ok\":true,\"order\":" + order + "}");
            }
            case "POST /orders" -> { queueOrder(body); json(ex, "{\"ok\":true}"); }
            default -> send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length >= 4) {
            server.publish(Integer.parseInt(args[2]), args[3], args.length > 4 ? args[4] : "",
                Files.readAllBytes(Path.of(args[1])));
        }
        System.out.println("dispatch stand-in on " + server.url());
    }
}
