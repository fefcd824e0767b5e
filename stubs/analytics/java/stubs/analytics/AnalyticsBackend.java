/*
 * Stand-in for the analytics SDK's backend, which can't be had here: a small HTTP server on this
 * machine that answers the paths UrlManager builds. It keeps every request body it receives per
 * path, hands out session ids, serves campaigns and the data wallet policy from the files it is
 * started with, and refuses any API key other than its own.
 *
 * Start: java -cp target/test-classes:<org.json on the classpath> stubs.analytics.AnalyticsBackend
 *        PORT API_KEY CAMPAIGNS_JSON POLICY_JSON
 */
package stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsBackend {
    public static final String SERVICE_DOMAIN = "svc";

    private final String apiKey;
    private final Path campaigns;
    private final Path policy;
    private final String countryCode;
    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final AtomicInteger failuresToCome = new AtomicInteger();

    public AnalyticsBackend(int port, String apiKey, Path campaigns, Path policy, String countryCode) throws IOException {
        this.apiKey = apiKey;
        this.campaigns = campaigns;
        this.policy = policy;
        this.countryCode = countryCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public AnalyticsBackend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received on a path such as /api/logs, oldest first. */
    public List<JSONObject> received(String path) {
        return received.getOrDefault(path, new ArrayList<>());
    }

    public void clear() {
        received.clear();
    }

    /** The next count requests are answered with a server error, as a backend that is down. */
    public void failNext(int count) {
        failuresToCome.set(count);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (failuresToCome.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            answer(exchange, 503, new JSONObject().put("success", false));
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            serveFile(exchange, path);
            return;
        }
        JSONObject body = readBody(exchange.getRequestBody());
        String key = body.optString("FAID", body.optString("api_key", null));
        if (key != null && !key.equals(apiKey)) {
            answer(exchange, 401, new JSONObject().put("success", false).put("error", "unknown API key"));
            return;
        }
        received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(body);
        JSONObject reply = new JSONObject().put("success", true);
        switch (path) {
            case "/api/deployment":
                reply.put("result", new JSONObject().put("service_domain", SERVICE_DOMAIN).put("countryCode", countryCode));
                break;
            case "/api/sessionId":
                reply.put("result", new JSONObject().put("sessionId", "session-" + sessionIds.incrementAndGet()));
                break;
            case "/api/campaigns":
                reply.put("result", readJson(campaigns));
                break;
            case "/api/data_wallet/policy":
                reply.put("result", readJson(policy));
                break;
            case "/api/logs":
            case "/api/attribute_values":
            case "/api/notification":
            case "/api/gdpr/collect":
            case "/api/gdpr/erasure":
            case "/api/user_test_devices/register_device_id":
                break;
            default:
                answer(exchange, 404, new JSONObject().put("success", false));
                return;
        }
        answer(exchange, 200, reply);
    }

    /** Files beside the campaigns file, such as the zips of template campaigns. */
    private void serveFile(HttpExchange exchange, String path) throws IOException, JSONException {
        Path file = campaigns.getParent().resolve(path.substring(1)).normalize();
        if (!file.startsWith(campaigns.getParent()) || !Files.isRegularFile(file)) {
            answer(exchange, 404, new JSONObject().put("success", false));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject readJson(Path file) throws IOException, JSONException {
        return file != null && Files.isRegularFile(file)
                ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                : new JSONObject();
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(new JSONTokener(text));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new AnalyticsBackend(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]), "FR").start();
        System.out.println("Analytics backend stand-in on port " + args[0]);
    }
}
