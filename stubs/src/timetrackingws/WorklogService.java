/*
 * Stand-in for the time-tracking web service that BeaconWSClient talks to (not the real service).
 * An HTTP server on 127.0.0.1 that answers login, getCostcenters, getWorkers, getWorklogs,
 * saveWorklog and deleteWorklog under any path, in the JSON that the app sends and reads.
 * Accounts, workers and cost centers come from stubs/data.json; the work days that the app saves
 * are kept in memory while it runs.
 * Alone: mvn -q test-compile exec:exec@stub (on port 8080)
 */
package timetrackingws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class WorklogService {

    private final HttpServer server;
    private final JSONArray accounts;
    /** logId to the stored day, and logId to its owner ("account/workerId") */
    private final Map<Integer, JSONObject> days = new TreeMap<>();
    private final Map<Integer, String> owners = new TreeMap<>();
    private int nextLogId = 1;

    public WorklogService(File data, int port) throws IOException, JSONException {
        accounts = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        WorklogService service = new WorklogService(new File("stubs/data.json"), 8080);
        System.out.println("Web-service stand-in at " + service.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/timetracking2ws/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(call, new JSONObject(body.isEmpty() ? "{}" : body));
            if (reply == null) {
                status = 404;
                reply = failure("Unbekannter Aufruf: " + call);
            }
        } catch (JSONException e) {
            status = 400;
            reply = failure(e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String call, JSONObject request) throws JSONException {
        JSONObject account = find(accounts, "account", request.optString("account"));
        if (account == null) {
            return failure("Unbekannter Account");
        }
        String user = request.optString("user");
        String password = request.optString("password");
        JSONObject worker = find(account.getJSONArray("workers"), "workerId", user);
        boolean admin = user.isEmpty() && account.getString("password").equals(password);
        if (!admin && (worker == null || !worker.getString("password").equals(password))) {
            return failure("Benutzer oder Passwort falsch");
        }
        String owner = account.getString("account") + "/" + user;
        switch (call) {
            case "login":
                return success();
            case "getCostcenters":
                return success().put("costCenters", account.getJSONArray("costCenters"));
            case "getWorkers":
                JSONArray workers = new JSONArray();
                JSONArray all = account.getJSONArray("workers");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject w = all.getJSONObject(i);
                    workers.put(new JSONObject().put("workerId", w.getString("workerId")).put("name", w.getString("name")));
                }
                return success().put("workers", workers);
            case "getWorklogs":
                return success().put("workLogs", worklogs(owner));
            case "saveWorklog":
                return save(owner, user, request);
            case "deleteWorklog":
                int logId = request.getInt("logId");
                if (!owner.equals(owners.get(logId))) {
                    return failure("Unbekannter Arbeitstag " + logId);
                }
                days.remove(logId);
                owners.remove(logId);
                return success();
            default:
                return null;
        }
    }

    /** The days that one worker of one account ("account/workerId") saved, oldest first. */
    public synchronized JSONArray worklogs(String owner) {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, JSONObject> day : days.entrySet()) {
            if (owner.equals(owners.get(day.getKey()))) {
                list.put(day.getValue());
            }
        }
        return list;
    }

    /** A day without logId is new; one with a logId replaces the stored day. */
    private JSONObject save(String owner, String user, JSONObject request) throws JSONException {
        int logId;
        if (request.has("logId")) {
            logId = request.getInt("logId");
            if (!owner.equals(owners.get(logId))) {
                return failure("Unbekannter Arbeitstag " + logId);
            }
        } else {
            logId = nextLogId++;
        }
        JSONObject day = new JSONObject()
                .put("logId", logId)
                .put("type", request.getString("type"))
                .put("tStart", request.getString("tStart"))
                .put("tEnd", request.optString("tEnd"))
                .put("driverId", user)
                .putOpt("location", request.optJSONObject("location"))
                .put("logEntries", request.getJSONObject("worklog").getJSONArray("logEntries"));
        days.put(logId, day);
        owners.put(logId, owner);
        return success().put("logId", logId);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject success() {
        return new JSONObject(Map.of("result", 0));
    }

    private static JSONObject failure(String message) {
        return new JSONObject(Map.of("result", -1, "message", String.valueOf(message)));
    }
}
