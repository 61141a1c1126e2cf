// The stand-in for the app's servers, which can't be had: the hub, accounts, event center, online
// guide and upload storage (reached through the integration proxy address), and the event
// directory, attendee directory, live Q&A and authentication services (reached over HTTPS on
// 127.0.0.1:443, their host names mapped to this machine by the JVM's hosts file). It keeps in
// memory what the app posts, puts and deletes and answers GETs from what it holds; events, their
// content and users come from the JSON data files it is given (users.json, events.json).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final int HTTPS_PORT = 443;
    private static final int DIRECTORY_PAGE_SIZE = 4;
    private static final String[] PRIVATE_EVENT_KEYS = {"content", "short_code", "secret", "game", "players", "live_qa", "feed"};

    /** The servers' entity type of each content table. */
    private static final Map<String, String> ENTITY_TYPES = new HashMap<>();

    static {
        String[][] types = {{"activities", "Activity"}, {"pages", "Page"}, {"tags", "Tag"}, {"tracks", "Track"},
                {"presenters", "Presenter"}, {"locations", "Location"}, {"maps", "Map"}, {"launch_items", "LaunchItem"},
                {"surveys", "Survey"}, {"assets", "Asset"}, {"attendees", "Attendee"}, {"custom_list_items", "CustomListItem"}};
        for (String[] type : types) {
            ENTITY_TYPES.put(type[0], type[1]);
        }
    }

    private static StandInServer running;

    private final HttpServer http;
    private final HttpsServer https;
    /** host:port of the proxy address, where uploaded files are served from. */
    final String proxyAddress;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** token -> {user ident, event oid the token is limited to (or null)} */
    final Map<String, String[]> tokens = new HashMap<>();
    /** sign-in code -> {user ident, event oid or ""} */
    final Map<String, String[]> codes = new HashMap<>();
    /** collection key -> oid -> object */
    final Map<String, LinkedHashMap<String, JSONObject>> store = new HashMap<>();
    final List<JSONObject> contactShares = new ArrayList<>();
    /** push subscriptions, each as the app posted it with its apid */
    final List<JSONObject> subscriptions = new ArrayList<>();
    /** reports of feed posts and comments, each {oid, type, by} */
    final List<JSONObject> reports = new ArrayList<>();
    /** event oid -> deletions of its content, each {entity_type, entity_oid, deleted_at} */
    private final Map<String, List<JSONObject>> deletions = new HashMap<>();
    /** stored uploads: path -> bytes */
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> lastHeaders = new HashMap<>();

    private StandInServer(String proxyAddress) throws IOException, GeneralSecurityException {
        this.proxyAddress = proxyAddress;
        String[] hostAndPort = proxyAddress.split(":");
        http = HttpServer.create(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), 0);
        http.createContext("/", exchange -> serve(exchange, false));
        http.setExecutor(Executors.newFixedThreadPool(8));
        https = HttpsServer.create(new InetSocketAddress(hostAndPort[0], HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> serve(exchange, true));
        https.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        https.start();
    }

    /**
     * The TLS identity is the keystore named by javax.net.ssl.trustStore, which the app trusts.
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Starts the server on the proxy address (host:port, as the app's proxy_server setting names
     * it) and on 127.0.0.1:443, holding the data of the given directory. A running server is kept
     * and given the new data.
     */
    public static synchronized StandInServer start(File dataDirectory, String proxyAddress) throws IOException {
        if (running == null) {
            try {
                running = new StandInServer(proxyAddress);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        running.load(dataDirectory);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    public synchronized void load(File dataDirectory) throws IOException {
        users.clear();
        events.clear();
        tokens.clear();
        codes.clear();
        store.clear();
        contactShares.clear();
        deletions.clear();
        files.clear();
        try {
            for (JSONObject user : objects(readArray(new File(dataDirectory, "users.json")))) {
                users.put(user.getString("ident"), user);
            }
            for (JSONObject event : objects(readArray(new File(dataDirectory, "events.json")))) {
                String oid = event.getString("oid");
                if (!event.has("directory_info_url")) {
                    event.put("directory_info_url", "https://events.eventdirectory.example/api/client/events/" + oid + "/info");
                }
                for (JSONArray rows : tableRows(event)) {
                    for (JSONObject row : objects(rows)) {
                        row.put("updated_at", "2000-01-01T00:00:00Z");
                    }
                }
                events.put(oid, event);
            }
        } catch (JSONException e) {
            throw new IOException("unreadable data in " + dataDirectory, e);
        }
    }

    private static JSONArray readArray(File file) throws IOException, JSONException {
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static List<JSONArray> tableRows(JSONObject event) {
        List<JSONArray> rows = new ArrayList<>();
        JSONObject tables = event.optJSONObject("content") != null ? event.optJSONObject("content").optJSONObject("tables") : null;
        for (Iterator<String> names = tables != null ? tables.keys() : new ArrayList<String>().iterator(); names.hasNext(); ) {
            rows.add(tables.optJSONArray(names.next()));
        }
        return rows;
    }

    /** The current time in UTC, in the hub's form (2031-05-12T09:00:00Z). */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Whether a change made at time happened at or after since, both UTC times: a change in the
     * same second as the last sync is sent again rather than missed.
     */
    private static boolean notBefore(String time, String since) {
        return !Instant.parse(time).isBefore(Instant.parse(since));
    }

    /** The current local date-time in the form event dates are written in. */
    private static String localNow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------------------------------------
    // What tests and the start command change or read on the server.

    public synchronized JSONObject event(String oid) {
        return events.get(oid);
    }

    /** Changes an event's fields, as an organiser would. */
    public synchronized void updateEvent(String oid, JSONObject changes) throws JSONException {
        merge(events.get(oid), changes);
    }

    public synchronized void updateUser(String ident, JSONObject changes) throws JSONException {
        merge(users.get(ident), changes);
    }

    /** Adds or changes a content row of an event (rows are matched by oid). */
    public synchronized void updateContent(String eventOid, String table, JSONObject row) throws JSONException {
        JSONObject tables = events.get(eventOid).getJSONObject("content").getJSONObject("tables");
        if (!tables.has(table)) {
            tables.put(table, new JSONArray());
        }
        JSONArray rows = tables.getJSONArray(table);
        row.put("updated_at", now());
        for (JSONObject existing : objects(rows)) {
            if (existing.optString("oid").equals(row.optString("oid"))) {
                merge(existing, row);
                return;
            }
        }
        rows.put(row);
    }

    public synchronized void deleteContent(String eventOid, String table, String oid) throws JSONException {
        JSONArray rows = events.get(eventOid).getJSONObject("content").getJSONObject("tables").getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("oid").equals(oid)) {
                rows.remove(i);
                break;
            }
        }
        if (!deletions.containsKey(eventOid)) {
            deletions.put(eventOid, new ArrayList<JSONObject>());
        }
        deletions.get(eventOid).add(new JSONObject().put("entity_type", ENTITY_TYPES.get(table)).put("entity_oid", oid).put("deleted_at", now()));
    }

    /** The objects the app stored under a collection path for a user, e.g. client/v3/user/events/E/notes. */
    public synchronized List<JSONObject> collection(String ident, String path) {
        LinkedHashMap<String, JSONObject> items = store.get(ident + ":" + path);
        return items != null ? new ArrayList<>(items.values()) : new ArrayList<JSONObject>();
    }

    /** A user's collection under a path, made empty when it has none. */
    LinkedHashMap<String, JSONObject> collectionOf(String owner, String path) {
        if (!store.containsKey(owner + ":" + path)) {
            store.put(owner + ":" + path, new LinkedHashMap<String, JSONObject>());
        }
        return store.get(owner + ":" + path);
    }

    /** Puts a file in the upload storage, as an organiser uploads a map archive. */
    public synchronized void storeFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public synchronized List<JSONObject> contactShares() {
        return new ArrayList<>(contactShares);
    }

    public synchronized List<JSONObject> subscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Every user's objects under a collection path. */
    synchronized List<JSONObject> everyonesItems(String path) {
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, JSONObject>> collection : store.entrySet()) {
            if (collection.getKey().endsWith(":" + path)) {
                all.addAll(collection.getValue().values());
            }
        }
        return all;
    }

    /** The headers of the last request, by lower-case name. */
    public synchronized Map<String, String> lastHeaders() {
        return new HashMap<>(lastHeaders);
    }

    /** An uploaded file by its storage path, or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    static void merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, changes.get(key));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /**
     * One request: on the proxy address the first path segment names the server (hub, accounts,
     * ec, eg, s3); over HTTPS the host does.
     */
    class Request {
        final HttpExchange exchange;
        final String method;
        final String area;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange, boolean secure) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, "UTF-8"));
                }
            }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            area = secure ? host.split("\\.")[0] : path.isEmpty() ? "" : path.remove(0);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
            }
            body = bytes.toByteArray();
        }

        String segment(int index) {
            return index < path.size() ? path.get(index) : null;
        }

        String joined(int from) {
            return String.join("/", path.subList(Math.min(from, path.size()), path.size()));
        }

        JSONObject json() {
            try {
                return body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /**
         * The signed-in user's ident, from the access_token parameter, the Access-Token header or
         * the JSON body's access_token.
         */
        String user() {
            String token = query.get("access_token");
            if (token == null) {
                token = exchange.getRequestHeaders().getFirst("Access-Token");
            }
            if (token == null && json().has("access_token")) {
                token = json().optString("access_token");
            }
            String[] owner = token != null ? tokens.get(token) : null;
            return owner != null ? owner[0] : null;
        }
    }

    /** An answer: status, content type and body. */
    static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object json) {
            return new Response(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response status(int status) {
            return new Response(status, "application/json", ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String title) {
            return new Response(200, "text/html", ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange exchange, boolean secure) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange, secure);
            synchronized (this) {
                lastHeaders.clear();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    lastHeaders.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
                }
                response = route(request);
            }
        } catch (JSONException | IOException | RuntimeException e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || response.status == 204 || response.status == 302;
        exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response route(Request request) throws JSONException, IOException {
        switch (request.area) {
            case "accounts":
                return Accounts.route(this, request);
            case "hub":
                return Hub.route(this, request);
            case "ec":
                return eventCenter(request);
            case "s3":
                return Uploads.route(this, request);
            case "events":
                return "api".equals(request.segment(0)) ? directory(request) : Response.html("Events");
            case "attendees":
                return attendeeDirectory(request);
            case "auth":
                return liveQaState(request);
            case "liveqa":
                return liveQaModeratorPage(request);
            default:
                return Response.html(request.area + " " + request.joined(0));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Event directory (https://events.eventdirectory.example/api/client/...)

    static JSONObject publicEvent(JSONObject event) throws JSONException {
        JSONObject copy = new JSONObject(event.toString());
        for (String key : PRIVATE_EVENT_KEYS) {
            copy.remove(key);
        }
        return copy;
    }

    private Response directory(Request request) throws JSONException, IOException {
        // api/client/events/<oid>/info: what the app downloads an event from.
        if ("events".equals(request.segment(2)) && "info".equals(request.segment(4))) {
            JSONObject event = events.get(request.segment(3));
            if (event == null) {
                return Response.status(404);
            }
            if ("locked".equals(event.optString("type")) && !event.optString("secret").equals(request.query.get("event_secret"))) {
                return Response.status(403);
            }
            return Response.json(new JSONObject().put("event", publicEvent(event))
                    .put("database_url", "https://hub.pelnenix.example/client/v3/events/" + event.getString("oid") + "/database"));
        }
        // api/client/event_directory/<app>/directory: one page of a window's events.
        boolean past = "past".equals(request.query.get("window"));
        String search = request.query.get("search");
        List<JSONObject> listed = new ArrayList<>();
        for (JSONObject event : events.values()) {
            boolean ended = event.optString("end_date").compareTo(localNow()) < 0;
            boolean hidden = event.optBoolean("is_hidden");
            boolean matches = search == null || event.optString("name").toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))
                    || search.equals(event.optString("short_code"));
            if (ended == past && matches && (!hidden || (search != null && "true".equals(request.query.get("hidden"))))) {
                listed.add(publicEvent(event));
            }
        }
        listed.sort((a, b) -> (a.optString("start_date") + a.optString("end_date")).compareTo(b.optString("start_date") + b.optString("end_date")));
        int page = Integer.parseInt(request.query.containsKey("page") ? request.query.get("page") : "0");
        // The current window pages forward from the earliest; the past window back from the latest.
        int pages = (listed.size() + DIRECTORY_PAGE_SIZE - 1) / DIRECTORY_PAGE_SIZE;
        int from = past ? Math.max(0, listed.size() - (page + 1) * DIRECTORY_PAGE_SIZE) : page * DIRECTORY_PAGE_SIZE;
        int to = past ? listed.size() - page * DIRECTORY_PAGE_SIZE : Math.min(listed.size(), from + DIRECTORY_PAGE_SIZE);
        JSONObject links = new JSONObject();
        if (page + 1 < pages) {
            StringBuilder next = new StringBuilder("https://events.eventdirectory.example/").append(request.joined(0)).append("?page=").append(page + 1);
            for (Map.Entry<String, String> parameter : request.query.entrySet()) {
                if (!"page".equals(parameter.getKey()) && !"access_token".equals(parameter.getKey())) {
                    next.append('&').append(parameter.getKey()).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                }
            }
            links.put(past ? "prev" : "next", next.toString());
        }
        return Response.json(new JSONObject().put("links", links).put("events", new JSONArray(listed.subList(Math.max(0, from), Math.max(0, to)))));
    }

    // ---------------------------------------------------------------------------------------------
    // Live Q&A, from an event's "live_qa": {session oid: {enabled, active, moderators: [ident]}}

    private JSONObject liveQa(String eventOid, String sessionOid) {
        JSONObject event = events.get(eventOid);
        JSONObject liveQa = event != null ? event.optJSONObject("live_qa") : null;
        return liveQa != null ? liveQa.optJSONObject(sessionOid) : null;
    }

    private static boolean isModerator(JSONObject session, String user) {
        JSONArray moderators = session.optJSONArray("moderators");
        for (int i = 0; user != null && moderators != null && i < moderators.length(); i++) {
            if (user.equals(moderators.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** questions/events/E/periods/S: the session's state for the user. */
    private Response liveQaState(Request request) throws JSONException {
        JSONObject session = liveQa(request.segment(2), request.segment(4));
        if (!"questions".equals(request.segment(0)) || session == null) {
            return Response.status(404);
        }
        JSONObject attributes = new JSONObject().put("enabled", session.optBoolean("enabled")).put("active", session.optBoolean("active"))
                .put("moderator", isModerator(session, request.user()));
        JSONObject links = new JSONObject().put("create", "https://liveqa.pelnenix.example/" + request.segment(2) + "/questions/" + request.segment(4) + "/new");
        return Response.json(new JSONObject().put("data", new JSONObject().put("attributes", attributes).put("links", links)));
    }

    /** E/questions/S?moderator_token=T: the questions, for a moderator of the session. */
    private Response liveQaModeratorPage(Request request) throws JSONException {
        JSONObject session = liveQa(request.segment(0), request.segment(2));
        String[] owner = tokens.get(request.query.get("moderator_token"));
        if (session == null || owner == null || !isModerator(session, owner[0])) {
            return Response.status(403);
        }
        StringBuilder page = new StringBuilder("Questions");
        JSONArray questions = session.optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            page.append("\n").append(questions.optString(i));
        }
        return Response.html(page.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Event center (ec): incremental sync

    private Response eventCenter(Request request) throws JSONException {
        // notifications: POST subscribes a device (its token is the subscription's apid) to an
        // event's pushes; DELETE notifications/<apid>?resource_oid=... ends it.
        if ("notifications".equals(request.segment(0))) {
            if ("POST".equals(request.method)) {
                JSONObject subscription = request.json();
                subscription.put("apid", subscription.optString("device_token"));
                subscriptions.removeIf(s -> s.optString("apid").equals(subscription.optString("apid"))
                        && s.optString("resource_oid").equals(subscription.optString("resource_oid")));
                subscriptions.add(subscription);
                return Response.json(new JSONObject().put("apid", subscription.getString("apid")));
            }
            boolean removed = "DELETE".equals(request.method) && subscriptions.removeIf(s -> s.optString("apid").equals(request.segment(1))
                    && s.optString("resource_oid").equals(request.query.get("resource_oid")));
            return Response.status(removed ? 200 : 404);
        }
        // e/<event>/new_and_updated/<since>.js and e/<event>/deleted/<since>.js
        if ("e".equals(request.segment(0)) && request.path.size() == 4) {
            JSONObject event = events.get(request.segment(1));
            String since = request.segment(3).replace(".js", "");
            if (event == null) {
                return Response.status(404);
            }
            if ("deleted".equals(request.segment(2))) {
                JSONArray deleted = new JSONArray();
                for (JSONObject deletion : deletions.containsKey(event.getString("oid")) ? deletions.get(event.getString("oid")) : new ArrayList<JSONObject>()) {
                    if (notBefore(deletion.getString("deleted_at"), since)) {
                        deleted.put(deletion);
                    }
                }
                return Response.json(new JSONObject().put("timestamp", now()).put("deleted", deleted));
            }
            JSONObject tables = new JSONObject();
            JSONObject content = event.getJSONObject("content").getJSONObject("tables");
            for (Iterator<String> names = content.keys(); names.hasNext(); ) {
                String table = names.next();
                JSONArray changed = new JSONArray();
                for (JSONObject row : objects(content.getJSONArray(table))) {
                    if (notBefore(row.optString("updated_at"), since)) {
                        changed.put(row);
                    }
                }
                tables.put(table, changed);
            }
            return Response.json(new JSONObject().put("timestamp", now()).put("tables", tables));
        }
        return Response.status(404);
    }

    // ---------------------------------------------------------------------------------------------
    // Attendee directory (https://attendees.../attendee_directory/<event>/sync)

    private Response attendeeDirectory(Request request) throws JSONException {
        JSONObject event = events.get(request.segment(1));
        if (event == null) {
            return Response.status(404);
        }
        JSONArray attendees = event.getJSONObject("content").getJSONObject("tables").optJSONArray("attendees");
        return Response.json(new JSONObject().put("timestamp", now()).put("attendees", attendees != null ? attendees : new JSONArray()));
    }

    // ---------------------------------------------------------------------------------------------
    // The user store: what the app posts, puts and deletes under a path, per user.

    /**
     * path holds a collection (odd length, e.g. notes or schedule_items/X/schedule_item_invitees)
     * or one of its items (even length); base is the path before it.
     */
    Response userStore(Request request, String owner, String base, List<String> path) throws JSONException {
        boolean item = path.size() % 2 == 0;
        String collection = base + "/" + String.join("/", item ? path.subList(0, path.size() - 1) : path);
        LinkedHashMap<String, JSONObject> items = collectionOf(owner, collection);
        String oid = item ? path.get(path.size() - 1) : null;
        switch (request.method) {
            case "GET":
                if (!item) {
                    return Response.json(new JSONArray(items.values()));
                }
                return items.containsKey(oid) ? Response.json(items.get(oid)) : Response.status(404);
            case "POST":
                JSONObject created = request.json();
                if (!created.has("oid")) {
                    created.put("oid", UUID.randomUUID().toString());
                }
                created.put("updated_at", now());
                items.put(created.getString("oid"), created);
                return Response.json(created);
            case "PUT":
                JSONObject updated = items.containsKey(oid) ? items.get(oid) : new JSONObject().put("oid", oid);
                merge(updated, request.json());
                updated.put("updated_at", now());
                items.put(oid, updated);
                return Response.json(updated);
            case "DELETE":
                return items.remove(oid) != null ? Response.status(200) : Response.status(404);
            default:
                return Response.status(405);
        }
    }

    static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
