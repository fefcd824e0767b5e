/*
 * Stand-in for the datasync backend, which can't be had here: a small HTTP server on this machine.
 * It keeps a JSON tree per app and serves it at /base/APP/PATH.json: GET reads (ordered by key,
 * with the startAt, endAt, limitToFirst and limitToLast parameters), PUT sets, PATCH merges, DELETE
 * removes (the client names pushed children itself); {".sv":"timestamp"} becomes the server's time. It keeps
 * each client session's onDisconnect operations and applies them when the session disconnects, and
 * records a wake-up for each subscription whose path is written to.
 * Sign-in at /auth/APP/OPERATION is a plain stand-in: accounts live in memory, codes that a real
 * backend would send by mail or SMS are kept for the caller to read (lastCode), and the OAuth page
 * signs the user in at once and redirects to redirect_uri.
 *
 * Start: java -cp target/test-classes:<org.json on the classpath> stubs.datasync.DatasyncBackend PORT
 */
package stubs.datasync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatasyncBackend {
    private final HttpServer server;
    private final Map<String, Object> trees = new HashMap<>();
    private final Map<String, List<String[]>> disconnectOps = new HashMap<>();
    private final List<String[]> wakeupSubscriptions = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> wakeups = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> oauthStates = new HashMap<>();

    public DatasyncBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (JSONException | RuntimeException e) {
                reply(exchange, 400, error("BAD_REQUEST", e.getMessage()));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value at a path of an app's tree, as JSON text. */
    public synchronized String value(String app, String path) {
        return json(get(trees.get(app), parts(path)));
    }

    /** The paths written to under the wake-up subscriptions of a device id. */
    public synchronized List<String> wakeups(String id) {
        return new ArrayList<>(wakeups.getOrDefault(id, new ArrayList<>()));
    }

    /** The code last sent to an identifier, as a mail or SMS would carry it. */
    public synchronized String lastCode(String id) {
        return codes.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String[] url = exchange.getRequestURI().getRawPath().split("/");
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body = text.isEmpty() ? null : new JSONTokener(text).nextValue();
        if (url.length > 2 && url[1].equals("auth")) {
            auth(exchange, url[2], String.join("/", Arrays.copyOfRange(url, 3, url.length)), params, body);
            return;
        }
        if (url.length > 1 && url[1].equals(".disconnect")) {
            for (String[] op : disconnectOps.getOrDefault(params.get("session"), new ArrayList<>())) {
                write(op[0], op[1], op[2], op[3] == null ? null : new JSONTokener(op[3]).nextValue());
            }
            disconnectOps.remove(params.get("session"));
            reply(exchange, 200, null);
            return;
        }
        if (url.length < 3 || !url[1].equals("base")) {
            reply(exchange, 404, error("NOT_FOUND", exchange.getRequestURI().getPath()));
            return;
        }
        String app = url[2];
        String path = URLDecoder.decode("/" + String.join("/", Arrays.copyOfRange(url, 3, url.length)).replaceAll("\\.json$", ""), "UTF-8");
        if (params.containsKey("ondisconnect")) {
            List<String[]> ops = disconnectOps.computeIfAbsent(params.get("session"), s -> new ArrayList<>());
            if (params.get("ondisconnect").equals("cancel")) {
                ops.removeIf(op -> op[0].equals(app) && op[1].equals(path));
            } else {
                ops.add(new String[]{app, path, params.get("ondisconnect"), body == null ? null : body.toString()});
            }
            reply(exchange, 200, null);
        } else if (params.containsKey("wakeup")) {
            String id = params.get("wakeup");
            wakeupSubscriptions.removeIf(s -> s[0].equals(app) && s[1].equals(path) && s[2].equals(id));
            if (method.equals("POST")) wakeupSubscriptions.add(new String[]{app, path, id});
            reply(exchange, 200, null);
        } else if (method.equals("GET")) {
            reply(exchange, 200, select(get(trees.get(app), parts(path)), params));
        } else {
            write(app, path, method.equals("PATCH") ? "update" : method.equals("DELETE") ? "remove" : "set", body);
            reply(exchange, 200, get(trees.get(app), parts(path)));
        }
    }

    private void write(String app, String path, String operation, Object value) throws JSONException {
        value = serverValues(value);
        Object tree = trees.get(app);
        if (operation.equals("update") && value instanceof JSONObject) {
            JSONObject changes = (JSONObject) value;
            for (String key : keys(changes)) {
                tree = put(tree, parts(path + "/" + key), changes.get(key));
            }
        } else {
            tree = put(tree, parts(path), operation.equals("remove") ? null : value);
        }
        trees.put(app, tree);
        for (String[] subscription : wakeupSubscriptions) {
            if (subscription[0].equals(app) && ((path + "/").startsWith(subscription[1] + "/")
                    || (subscription[1] + "/").startsWith(path + "/"))) {
                wakeups.computeIfAbsent(subscription[2], id -> new ArrayList<>()).add(path);
            }
        }
    }

    private static Object serverValues(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) return value == JSONObject.NULL ? null : value;
        JSONObject object = (JSONObject) value;
        if (object.length() == 1 && "timestamp".equals(object.opt(".sv"))) return System.currentTimeMillis();
        JSONObject result = new JSONObject();
        for (String key : keys(object)) {
            Object child = serverValues(object.get(key));
            if (child != null) result.put(key, child);
        }
        return result.length() == 0 ? null : result;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static List<String> parts(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) parts.add(part);
        return parts;
    }

    private static Object get(Object node, List<String> path) {
        for (String part : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        }
        return node;
    }

    /** Sets the value at the path and returns the new node; empty objects are dropped. */
    private static Object put(Object node, List<String> path, Object value) throws JSONException {
        if (path.isEmpty()) return value;
        JSONObject object = node instanceof JSONObject ? (JSONObject) node : new JSONObject();
        Object child = put(object.opt(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) object.remove(path.get(0));
        else object.put(path.get(0), child);
        return object.length() == 0 ? null : object;
    }

    /** The children selected by the query parameters, ordered by key. */
    private static Object select(Object node, Map<String, String> params) throws JSONException {
        if (!(node instanceof JSONObject) || !params.containsKey("orderBy")) return node;
        TreeMap<String, Object> children = new TreeMap<>();
        JSONObject object = (JSONObject) node;
        for (String key : keys(object)) {
            if (params.containsKey("startAt") && key.compareTo(params.get("startAt")) < 0) continue;
            if (params.containsKey("endAt") && key.compareTo(params.get("endAt")) > 0) continue;
            children.put(key, object.get(key));
        }
        List<String> keys = new ArrayList<>(children.keySet());
        if (params.containsKey("limitToFirst")) {
            keys = keys.subList(0, Math.min(keys.size(), Integer.parseInt(params.get("limitToFirst"))));
        } else if (params.containsKey("limitToLast")) {
            keys = keys.subList(Math.max(0, keys.size() - Integer.parseInt(params.get("limitToLast"))), keys.size());
        }
        JSONObject result = new JSONObject();
        for (String key : keys) result.put(key, children.get(key));
        return result.length() == 0 ? JSONObject.NULL : result;
    }

    private void auth(HttpExchange exchange, String app, String operation, Map<String, String> params, Object body)
            throws IOException, JSONException {
        JSONObject request = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        String provider = request.optString("provider", "password");
        String id = request.optString("id", request.optString("email"));
        String accountKey = app + "/" + provider + "/" + id;
        JSONObject account = accounts.get(accountKey);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject current = bearer == null ? null : tokens.get(bearer.replace("Bearer ", ""));
        switch (operation) {
            case "anonymous":
                reply(exchange, 200, signIn(app, "anonymous", UUID.randomUUID().toString(), null));
                return;
            case "custom":
                reply(exchange, 200, signIn(app, provider, request.getString("token"), null));
                return;
            case "token":
                JSONObject auth = tokens.get(request.getString("token"));
                reply(exchange, auth == null ? 401 : 200, auth == null ? error("INVALID_TOKEN", "unknown token") : auth);
                return;
            case "password":
            case "phone":
                String secret = operation.equals("phone") ? codes.get(request.optString("challenge")) : null;
                if (!matches(account, request) && !request.optString("password").equals(secret)) {
                    reply(exchange, 401, error("INVALID_CREDENTIALS", "wrong identifier or password"));
                } else {
                    reply(exchange, 200, signIn(app, provider, id, account));
                }
                return;
            case "account":
                if (account != null) {
                    reply(exchange, 409, error("EXISTING_IDENTITY", id + " already has an account"));
                    return;
                }
                account = new JSONObject().put("password", request.optString("password"))
                        .put("displayName", request.optString("displayName", id)).put("verified", false);
                accounts.put(accountKey, account);
                reply(exchange, 200, signIn(app, provider, id, account));
                return;
            case "change-password":
                if (!matches(account, new JSONObject().put("password", request.optString("oldPassword")))) {
                    reply(exchange, 401, error("INVALID_CREDENTIALS", "wrong identifier or password"));
                    return;
                }
                account.put("password", request.getString("newPassword"));
                reply(exchange, 200, signIn(app, provider, id, account));
                return;
            case "remove":
                // An identifier with its password names the account; without one, the signed-in identity.
                boolean named = !id.isEmpty();
                if (named ? !matches(account, request) : current == null) {
                    reply(exchange, 401, error("INVALID_CREDENTIALS", "wrong identifier or password"));
                } else {
                    accounts.remove(named ? accountKey
                            : app + "/" + current.getString("provider") + "/" + current.getString("providerUid"));
                    if (!named) tokens.remove(current.getString("webcomAuthToken"));
                    reply(exchange, 200, null);
                }
                return;
            case "code":
                String challenge = UUID.randomUUID().toString();
                String code = String.format("%06d", (int) (Math.random() * 1000000));
                codes.put(id, code);
                codes.put(challenge, code);
                reply(exchange, 200, new JSONObject().put("challenge", challenge));
                return;
            case "verify":
                String expected = codes.get(request.optString("challenge", id));
                if (expected == null || !expected.equals(request.optString("code"))) {
                    reply(exchange, 401, error("INVALID_CODE", "wrong verification code"));
                    return;
                }
                if (account == null) accounts.put(accountKey, account = new JSONObject());
                account.put("verified", true);
                if (request.has("password")) account.put("password", request.getString("password"));
                reply(exchange, 200, signIn(app, provider, id, account));
                return;
            case "profile":
                if (current == null) {
                    reply(exchange, 401, error("NOT_AUTHENTICATED", "sign in first"));
                    return;
                }
                JSONObject stored = accounts.computeIfAbsent(app + "/" + current.getString("provider") + "/"
                        + current.getString("providerUid"), k -> new JSONObject());
                stored.put("providerProfile", put(stored.opt("providerProfile"), parts(request.optString("path")),
                        request.opt("data")));
                reply(exchange, 200, null);
                return;
            case "oauth-result":
                JSONObject result = oauthStates.remove(request.optString("state"));
                reply(exchange, result == null ? 401 : 200, result == null ? error("AUTHENTICATION_ABORTED", "no sign-in for this state") : result);
                return;
            default:
                if (operation.startsWith("oauth/")) {
                    oauthStates.put(params.get("state"), signIn(app, operation.substring(6), UUID.randomUUID().toString(), null));
                    exchange.getResponseHeaders().add("Location", params.get("redirect_uri"));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                } else {
                    reply(exchange, 404, error("NOT_FOUND", operation));
                }
        }
    }

    private static boolean matches(JSONObject account, JSONObject request) {
        return account != null && request.optString("password").equals(account.optString("password"));
    }

    private JSONObject signIn(String app, String provider, String providerUid, JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject auth = new JSONObject().put("uid", provider + ":" + providerUid).put("provider", provider)
                .put("providerUid", providerUid).put("createdAt", System.currentTimeMillis())
                .put("expires", System.currentTimeMillis() / 1000 + 3600).put("webcomAuthToken", token);
        if (account != null) {
            auth.put("displayName", account.optString("displayName", providerUid));
            if (account.has("providerProfile")) auth.put("providerProfile", account.get("providerProfile"));
        }
        tokens.put(token, auth);
        return auth;
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static String json(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new DatasyncBackend(Integer.parseInt(args[0])).start();
    }
}
