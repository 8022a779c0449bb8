/*
 * Stand-in for the thermometers' cloud service, which can't be had here: a small HTTP server that
 * lists the devices of its data file (cloud-data.json beside it) and answers each device's state
 * and the packet times as CloudApiImpl reads them. Each device reports every reportInterval
 * seconds from the server's start, each report moving its sensors by their step, so that polling
 * sees new broadcasts as time passes; a device with a "failure" status answers with that status.
 *
 * Run: java -cp <classes and gson> cloud.CloudStandIn [data file] [port]
 */
package cloud;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A device's state is computed from the clock rather than stored: reports counts whole intervals
 * since start. With a reportInterval of 60, 150 s after start a device has made 2 reports, its
 * updated time is start plus 120 s, and each sensor reads base plus 2 × step. /packets lists the
 * report times that fell after the previous /packets call up to now and then moves that mark, so
 * each time is listed once; it is synchronized because it updates that shared mark. Unknown paths
 * get a 404, and a device with a failure gets that code, both with an error body carrying the
 * status.
 */
public class CloudStandIn {
    private final JsonArray devices;
    private final HttpServer server;
    private final long start = System.currentTimeMillis();
    private long lastPacketCall = start;

    public CloudStandIn(String dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            devices = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("devices");
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? args[0] : "stubs/cloud/cloud-data.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        cloud.start();
        System.out.println("Cloud stand-in at " + cloud.getBaseUrl());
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

    private long interval(JsonObject device) {
        return device.get("reportInterval").getAsLong() * 1000;
    }

    /** How many reports the device has made by the given time. */
    private long reports(JsonObject device, long time) {
        return (time - start) / interval(device);
    }

    /** A sensor's reading after the given number of reports. */
    private static float reading(JsonObject sensor, long reports) {
        return sensor.get("base").getAsFloat() + sensor.get("step").getAsFloat() * reports;
    }

    private JsonObject findDevice(String id) {
        for (JsonElement element : devices) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonElement state(JsonObject device, long now) {
        long reports = reports(device, now);
        long updated = start + reports * interval(device);
        JsonObject state = new JsonObject();
        state.add("unit", device.get("unit"));
        state.addProperty("updated", updated);
        state.addProperty("settings", start);
        state.add("reportInterval", device.get("reportInterval"));
        JsonArray sensors = new JsonArray();
        for (JsonElement element : device.getAsJsonArray("sensors")) {
            JsonObject sensor = new JsonObject();
            sensor.add("name", element.getAsJsonObject().get("name"));
            sensor.addProperty("value", reading(element.getAsJsonObject(), reports));
            sensor.addProperty("time", updated);
            sensors.add(sensor);
        }
        state.add("sensors", sensors);
        return state;
    }

    private synchronized JsonElement packets(long now) {
        JsonArray times = new JsonArray();
        for (JsonElement element : devices) {
            JsonObject device = element.getAsJsonObject();
            for (long report = reports(device, lastPacketCall) + 1; report <= reports(device, now); report++) {
                times.add(start + report * interval(device));
            }
        }
        lastPacketCall = now;
        return times;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("cloud: " + exchange.getRequestMethod() + " " + path);
        long now = System.currentTimeMillis();
        String[] parts = path.substring(1).split("/");
        int status = 200;
        JsonElement answer = null;
        if (path.equals("/devices")) {
            JsonArray list = new JsonArray();
            for (JsonElement element : devices) {
                JsonObject device = new JsonObject();
                device.add("id", element.getAsJsonObject().get("id"));
                device.add("label", element.getAsJsonObject().get("label"));
                list.add(device);
            }
            answer = list;
        } else if (path.equals("/packets")) {
            answer = packets(now);
        } else if (parts.length == 3 && parts[0].equals("devices") && parts[2].equals("state") && findDevice(parts[1]) != null) {
            JsonObject device = findDevice(parts[1]);
            if (device.has("failure")) {
                status = device.get("failure").getAsInt();
            } else {
                answer = state(device, now);
            }
        } else {
            status = 404;
        }
        byte[] bytes = (answer == null ? "{\"error\":" + status + "}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
