/*
 * Stand-in for the company's backend, which can't be had here: a small HTTP server that answers
 * the app's Retrofit calls from the data file beside it (backend-data.json) and from what the app
 * posts. It keeps a session (CSRF token and cookie, form login), redirects calls without one to
 * the login page, and prints each request it receives.
 *
 * Run: java -cp <classes and gson> backend.BackendStandIn [data file] [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    private static final String DELIVERY = "/rest/v1/mobile/delivery";
    private static final String SESSION_COOKIE = "SESSION";
    private static final String CSRF_HEADER = "X-CSRF-TOKEN";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    /** Session id to its CSRF token; a session that has logged in is also in loggedIn. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> loggedIn = new ConcurrentHashMap<>();
    /** Deliveries by guid, and what else was posted, by kind. */
    private final Map<String, JsonObject> deliveries = new LinkedHashMap<>();
    private final Map<String, List<JsonElement>> recorded = new HashMap<>();
    private int nextDeliveryId = 1000;
    private int nextEventRouteId = 500;
    private int nextEventId = 1;

    public BackendStandIn(String dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? args[0] : "stubs/backend/backend-data.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        backend.start();
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public String getUsername() {
        return data.getAsJsonObject("account").get("username").getAsString();
    }

    public String getPassword() {
        return data.getAsJsonObject("account").get("password").getAsString();
    }

    /** What was posted under a kind: devices, deliveries, comments, routeFinishes, eventFinishes, eventRoutes. */
    public synchronized List<JsonElement> getRecorded(String kind) {
        return new ArrayList<>(recorded.getOrDefault(kind, new ArrayList<>()));
    }

    private synchronized void record(String kind, JsonElement element) {
        recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(element);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("backend: " + method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            String session = getSession(exchange);
            if (path.equals("/rest/csrf")) {
                if (session == null) {
                    session = UUID.randomUUID().toString();
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(session, token);
                loggedIn.remove(session);
                exchange.getResponseHeaders().add(CSRF_HEADER, token);
                send(exchange, 200, "text/plain", "");
            } else if (path.equals("/login") && method.equals("POST")) {
                Map<String, String> form = parseForm(body);
                boolean valid = session != null && sessions.containsKey(session)
                        && sessions.get(session).equals(exchange.getRequestHeaders().getFirst(CSRF_HEADER))
                        && getUsername().equals(form.get("username")) && getPassword().equals(form.get("password"));
                if (valid) {
                    loggedIn.put(session, true);
                    exchange.getResponseHeaders().add(CSRF_HEADER, sessions.get(session));
                    send(exchange, 200, "text/plain", "");
                } else {
                    redirect(exchange, "/login?auth=failed");
                }
            } else if (path.equals("/login")) {
                send(exchange, 200, "text/html", "<html><body>Kirjaudu</body></html>");
            } else if (path.startsWith("/apk/")) {
                listApks(exchange, path.substring("/apk/".length()).replace("/", ""));
            } else if (session == null || !loggedIn.containsKey(session)
                    || !sessions.get(session).equals(exchange.getRequestHeaders().getFirst(CSRF_HEADER))) {
                redirect(exchange, "/login?auth=required");
            } else {
                JsonElement answer = answer(method, path, body.isEmpty() ? null : JsonParser.parseString(body));
                if (answer == null) {
                    send(exchange, 404, "text/plain", "Not found");
                } else {
                    send(exchange, 200, "application/json", gson.toJson(answer));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private synchronized JsonElement answer(String method, String path, JsonElement body) {
        Matcher matcher;
        if (method.equals("GET") && path.equals("/rest/v2/mobile/users")) {
            JsonArray users = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("users")) {
                JsonObject user = new JsonObject();
                for (String field : new String[]{"id", "name", "pin"}) {
                    user.add(field, element.getAsJsonObject().get(field));
                }
                users.add(user);
            }
            return users;
        } else if (method.equals("POST") && path.equals("/rest/v2/mobile/devices")) {
            record("devices", body);
            return gson.toJsonTree(String.valueOf(recorded.get("devices").size()));
        } else if (method.equals("GET") && path.equals(DELIVERY + "/default-comments")) {
            return data.get("defaultComments");
        } else if (method.equals("GET") && (matcher = match(path, "/users/(\\d+)/(routes|destinations)")) != null) {
            JsonObject user = findUser(Integer.parseInt(matcher.group(1)));
            return user == null ? null : user.get(matcher.group(2));
        } else if (method.equals("POST") && (matcher = match(path, "/users/(\\d+)/routes/add")) != null) {
            if (findUser(Integer.parseInt(matcher.group(1))) == null) {
                return null;
            }
            int eventId = nextEventId++;
            JsonArray eventRoutes = new JsonArray();
            for (JsonElement element : body.getAsJsonArray()) {
                JsonObject route = element.getAsJsonObject();
                JsonObject eventRoute = new JsonObject();
                eventRoute.addProperty("id", nextEventRouteId++);
                eventRoute.add("name", route.get("name"));
                eventRoute.add("routeId", route.get("id"));
                eventRoute.addProperty("eventId", eventId);
                eventRoute.addProperty("delivered", false);
                eventRoutes.add(eventRoute);
                record("eventRoutes", eventRoute);
            }
            return eventRoutes;
        } else if (method.equals("POST") && (path.equals(DELIVERY + "/destinations/add")
                || path.equals(DELIVERY + "/destinations/update"))) {
            JsonObject ids = new JsonObject();
            for (JsonElement element : body.getAsJsonArray()) {
                JsonObject delivery = element.getAsJsonObject();
                String guid = delivery.get("guid").getAsString();
                JsonObject stored = deliveries.get(guid);
                int id = stored != null ? stored.get("id").getAsInt() : nextDeliveryId++;
                delivery.addProperty("id", id);
                deliveries.put(guid, delivery);
                record("deliveries", delivery);
                ids.addProperty(guid, id);
            }
            return ids;
        } else if (method.equals("POST") && (matcher = match(path, "/events/(\\d+)/comment/add")) != null) {
            body.getAsJsonObject().addProperty("eventId", Integer.parseInt(matcher.group(1)));
            record("comments", body);
            return new JsonObject();
        } else if (method.equals("POST") && (matcher = match(path, "/(routes|events)/(\\d+)/finish")) != null) {
            JsonObject finish = new JsonObject();
            finish.addProperty("id", Integer.parseInt(matcher.group(2)));
            finish.add("timestamp", body);
            record(matcher.group(1).equals("routes") ? "routeFinishes" : "eventFinishes", finish);
            return new JsonObject();
        }
        return null;
    }

    private Matcher match(String path, String pattern) {
        Matcher matcher = Pattern.compile(Pattern.quote(DELIVERY) + pattern).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private JsonObject findUser(int id) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private void listApks(HttpExchange exchange, String app) throws IOException {
        JsonObject apks = data.getAsJsonObject("apks");
        if (!apks.has(app)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        StringBuilder listing = new StringBuilder("<html><body>\n");
        for (JsonElement name : apks.getAsJsonArray(app)) {
            listing.append("<a href=\"").append(name.getAsString()).append("\">").append(name.getAsString()).append("</a>\n");
        }
        send(exchange, 200, "text/html", listing.append("</body></html>\n").toString());
    }

    private String getSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
