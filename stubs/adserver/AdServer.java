/*
 * Stand-in for the ad server, which this project does not rebuild. On 127.0.0.1, on a free port, it serves the
 * advertised APK files over HTTP (GET /apk/<name>; 404 for a file it does not hold) and takes the report requests
 * (GET /report?type=..&id=..&pkg=..), keeping them for whoever started it to read.
 */
package adserver;

import android.content.ContentValues;
import android.content.Context;

import com.altavel.adsdk.utils.DatabaseUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer implements Closeable {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> fileRequests = new ConcurrentHashMap<>();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private volatile CountDownLatch held;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apk/", this::serveFile);
        server.createContext("/report", this::takeReport);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Serves body as /apk/name from now on. */
    public void putFile(String name, byte[] body) {
        files.put(name, body);
    }

    /** How many times /apk/name was asked for. */
    public int fileRequests(String name) {
        AtomicInteger count = fileRequests.get(name);
        return count == null ? 0 : count.get();
    }

    /** The reports taken so far, each its query parameters. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    /** From now on each file is sent in two halves, the second only after release(), as over a slow network. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch latch = held;
        held = null;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** Stores the record that the SDK's ad-loading part (not in this project) keeps for an ad of this server. */
    public void addRecord(Context context, long id, String apkName, String appname) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("url", url("/apk/" + apkName));
        values.put("appname", appname);
        values.put("report_url", url("/report"));
        DatabaseUtils helper = new DatabaseUtils(context);
        helper.getWritableDatabase().insertOrThrow(DatabaseUtils.TABLE, null, values);
        helper.close();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        fileRequests.computeIfAbsent(name, key -> new AtomicInteger()).incrementAndGet();
        byte[] body = files.get(name);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        CountDownLatch latch = held;
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            if (latch != null) {
                latch.await(30, TimeUnit.SECONDS);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void takeReport(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        reports.add(query);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }
}
