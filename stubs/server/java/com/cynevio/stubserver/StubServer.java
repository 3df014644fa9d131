// Stand-in for the app's REST server: HTTP on 127.0.0.1 (JDK com.sun.net.httpserver), Basic auth,
// routing of /api/, the web pages and the /blob/ uploads, and the accessors tests use.
package com.cynevio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server. Start it with {@link #start(int)}, point the app at {@link #baseUrl()} and
 * stop it with {@link #stop()}. The seed is read from the file named by the system property
 * {@code stubserver.seed}, default {@code stubs/server/seed.json} relative to the working
 * directory.
 */
public final class StubServer {

    public static final String SEED_PROPERTY = "stubserver.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static final String SESSION_COOKIE = "stubsession";
    private static final Pattern API_VERSION = Pattern.compile("application/vnd\\.cynevio\\+json.*?;\\s*v=(\\d+)");

    private final ServerStore mStore;
    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final List<String> mRequests = new ArrayList<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final List<Object[]> mFailures = new ArrayList<>();

    private StubServer(ServerStore store, int port) throws IOException {
        mStore = store;
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.createContext("/", this::handle);
    }

    /** Loads the seed and starts serving on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        File seedFile = new File(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        if (!seedFile.isFile()) {
            throw new IOException("Seed file not found: " + seedFile.getAbsolutePath()
                    + " (set -D" + SEED_PROPERTY + "=<path>)");
        }
        ServerStore store;
        try {
            store = new ServerStore(new JSONObject(new String(Files.readAllBytes(seedFile.toPath()),
                    StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Invalid seed file " + seedFile + ": " + e.getMessage(), e);
        }
        StubServer server = new StubServer(store, port);
        server.mHttpServer.start();
        return server;
    }

    public int port() {
        return mHttpServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the app's server path (pref_server_path). */
    public String baseUrl() {
        return "http://" + mHttpServer.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---------------------------------------------------------------- accessors for tests

    /**
     * What the server keeps for a resource of a collection named as in the API ("properties",
     * "property-rooms", "problems", "device-info", ...), or null. A property comes whole, as GET
     * properties/{id} answers it.
     */
    public JSONObject resource(String type, String id) {
        try {
            return mStore.resourceForTest(type, id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything the server keeps in a collection, in the order stored. */
    public List<JSONObject> resources(String type) {
        try {
            return mStore.resourcesForTest(type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a change on the server side, as another device would: applies it to what the server
     * keeps and appends it to the property's changes feed. resourceType as the feed names it
     * ("property-item", "property-problem", "property-room-limitation", ...); state in the feed's
     * camelCase shape (for a Delete of a limitation link: its limitation and owner). Returns the
     * change id, which becomes the property's _lastPropertyChange.
     */
    public long recordChange(String propertyId, String operation, String resourceType, String resourceId,
                             JSONObject state) {
        try {
            return mStore.recordChange(propertyId, operation, resourceType, resourceId, state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entries POSTed to error-log, oldest first. */
    public List<JSONObject> errorLogs() {
        try {
            return mStore.errorLogs();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uploaded bytes: type "property-images", "property-room-images" or "blob" (item media). */
    public byte[] file(String type, String id) {
        return mStore.file(type, id);
    }

    /** How many requests came with this method to a path starting with pathPrefix ("/api/..."). */
    public int requestCount(String method, String pathPrefix) {
        synchronized (mRequests) {
            int count = 0;
            for (String request : mRequests) {
                int space = request.indexOf(' ');
                if (request.substring(0, space).equalsIgnoreCase(method)
                        && request.substring(space + 1).startsWith(pathPrefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Makes the next `times` requests with this method to a path starting with pathPrefix answer
     * status with an errors body, as a failing server would.
     */
    public void failNext(String method, String pathPrefix, int times, int status) {
        synchronized (mFailures) {
            mFailures.add(new Object[] {method, pathPrefix, times, status});
        }
    }

    /** The injected failure for this request, or null. */
    private ServerStore.Reply injectedFailure(String method, String path) {
        synchronized (mFailures) {
            for (Object[] failure : mFailures) {
                if (failure[0].equals(method) && path.startsWith((String) failure[1]) && (int) failure[2] > 0) {
                    failure[2] = (int) failure[2] - 1;
                    return ServerStore.Reply.error((int) failure[3], "Injected failure of " + method + " " + path);
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        ServerStore.Reply reply;
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.US);
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            synchronized (mRequests) {
                mRequests.add(method + " " + path);
            }
            byte[] body = readAll(exchange.getRequestBody());
            reply = injectedFailure(method, path);
            if (reply == null) {
                reply = route(exchange, method, path, parseQuery(uri.getRawQuery()), body);
            }
        } catch (Exception e) {
            reply = ServerStore.Reply.error(500, "Internal server error: " + e);
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.status == 204) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private ServerStore.Reply route(HttpExchange exchange, String method, String path,
                                    Map<String, String> query, byte[] body) throws JSONException, IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (path.startsWith("/blob/")) {
            // The signed upload URL of property-item-media: no app headers, no Basic auth.
            return mStore.blob(method, decode(path.substring("/blob/".length())), body, contentType);
        }
        if (path.startsWith("/api/")) {
            JSONObject user = basicUser(exchange);
            if (user == null) {
                return ServerStore.Reply.error(401, "Full authentication is required to access this resource");
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            Matcher version = API_VERSION.matcher(accept != null ? accept : "");
            if (version.find() && !"2".equals(version.group(1))) {
                return ServerStore.Reply.error(406, "Invalid API Version");
            }
            List<String> segments = new ArrayList<>();
            for (String segment : path.substring("/api/".length()).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment));
                }
            }
            if (segments.isEmpty()) {
                return ServerStore.Reply.error(404, "Not found: " + path);
            }
            ServerStore.Request request = new ServerStore.Request();
            request.method = method;
            request.segments = segments;
            request.query = query;
            request.body = body;
            request.contentType = contentType;
            request.accept = accept;
            request.user = user;
            request.baseUrl = baseUrl();
            return mStore.api(request);
        }
        if (path.startsWith("/report/show/") || path.startsWith("/report/htm2pdf/") || path.equals("/buyer-info/")
                || path.equals("/buyer-info")) {
            return page(exchange, method, path, query, body);
        }
        return ServerStore.Reply.error(404, "Not found: " + path);
    }

    /**
     * The web pages, authorized by the Basic header of the WebView's first load or by the session
     * cookie set on it (later requests of the page carry no Authorization header). The report's PDF
     * link carries the session in its query, as the app's download manager sends no cookie.
     */
    private ServerStore.Reply page(HttpExchange exchange, String method, String path, Map<String, String> query,
                                   byte[] body) throws JSONException, IOException {
        JSONObject user = basicUser(exchange);
        String session = null;
        String current = query.get("session");
        if (user == null) {
            current = current != null ? current : sessionCookie(exchange);
            user = sessionUser(current);
        } else {
            session = UUID.randomUUID().toString();
            current = session;
            synchronized (mSessions) {
                mSessions.put(session, user.getString("email"));
            }
        }
        if (user == null) {
            return ServerStore.Reply.error(401, "Full authentication is required to access this resource");
        }
        ServerStore.Reply reply;
        if (path.startsWith("/report/")) {
            boolean pdf = path.startsWith("/report/htm2pdf/");
            String id = path.substring(path.indexOf('/', "/report/".length()) + 1).replaceAll("/+$", "");
            String propertyId = decode(id);
            JSONObject data = mStore.reportData(propertyId);
            reply = !"GET".equals(method) ? ServerStore.Reply.error(405, "Method " + method + " is not allowed")
                    : data == null ? ServerStore.Reply.error(404, "Not found: property " + propertyId)
                    : pdf ? new ServerStore.Reply(200, ReportPdf.build(data), "application/pdf")
                    : ServerStore.Reply.html(200, WebPages.report(data, "/report/htm2pdf/" + id + "?session=" + current));
        } else {
            reply = buyerPage(method, query, body);
        }
        if (session != null) {
            reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
        }
        return reply;
    }

    /** GET shows the buyer form of ?property={id}/; POST (form-urlencoded) stores the buyer. */
    private ServerStore.Reply buyerPage(String method, Map<String, String> query, byte[] body)
            throws JSONException {
        String propertyId = query.get("property");
        if (propertyId != null) {
            propertyId = propertyId.replaceAll("/+$", "");
        }
        String address = propertyId != null ? mStore.propertyAddress(propertyId) : null;
        if (address == null) {
            return ServerStore.Reply.error(404, "Not found: property " + propertyId);
        }
        if ("GET".equals(method)) {
            return ServerStore.Reply.html(200, WebPages.buyerForm(propertyId, address, mStore.buyer(propertyId), null));
        }
        if (!"POST".equals(method)) {
            return ServerStore.Reply.error(405, "Method " + method + " is not allowed");
        }
        Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
        JSONObject buyer = new JSONObject();
        for (String field : new String[] {"firstName", "lastName", "email", "phone"}) {
            String value = form.get(field);
            if (value != null && !value.trim().isEmpty()) {
                buyer.put(field, value.trim());
            }
        }
        if (!buyer.has("firstName") && !buyer.has("lastName") && !buyer.has("email")) {
            return ServerStore.Reply.error(400, "Enter the buyer's name or email address");
        }
        mStore.storeBuyer(propertyId, buyer);
        return ServerStore.Reply.html(200, WebPages.buyerForm(propertyId, address, mStore.buyer(propertyId),
                "The buyer information was saved."));
    }

    /** The user of an "Authorization: Basic base64(email:password)" header, or null. */
    private JSONObject basicUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? null
                : mStore.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private JSONObject sessionUser(String session) {
        String email;
        synchronized (mSessions) {
            email = session == null ? null : mSessions.get(session);
        }
        return email == null ? null : mStore.user(email);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Runs the server on the port given (default 8080) until the process is killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
