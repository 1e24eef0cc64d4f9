// Stand-in for the store's API server, on 127.0.0.1: answers the app's batched commands from a
// folder of files (pages as <pageId>.html, data as <keyList>.json, whose "ttl" field, if any, is
// the answer's ttl), serves any other GET as a plain file with its Content-Type and a
// Cache-Control max-age, takes the app's logs at /applog/crash and /applog/error, and keeps what it
// received.
package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    /** The ttl, in ms, of pages and of data without a ttl of their own. */
    public static final long TTL_MILLIS = 3600_000;

    /** The commands of each batch received, in order. */
    public final List<JSONArray> batches = new CopyOnWriteArrayList<>();
    /** The path of each file asked for. */
    public final List<String> gets = new CopyOnWriteArrayList<>();
    /** Each log received: its path, a space and its body. */
    public final List<String> logs = new CopyOnWriteArrayList<>();

    private final File folder;
    private HttpServer server;

    public ApiStandIn(File folder) {
        this.folder = folder;
    }

    /** Starts serving on the port, or on a free one for 0. */
    public ApiStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String apiUrl() {
        return url() + "/api";
    }

    /** @return the name and params of each command received, a batch a line */
    public String received() {
        StringBuilder text = new StringBuilder();
        for (JSONArray batch : batches) {
            text.append("batch:");
            for (int i = 0; i < batch.length(); i++) {
                JSONObject command = batch.optJSONObject(i);
                text.append(' ').append(command.optString("name")).append(command.optJSONObject("params"));
            }
            text.append('\n');
        }
        return text.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/api")) {
                JSONArray commands = new JSONObject(body).getJSONArray("commands");
                batches.add(commands);
                JSONArray responses = new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    responses.put(answer(commands.getJSONObject(i)));
                }
                send(exchange, 200, "application/json", new JSONObject().put("responses", responses).toString());
            } else if (path.startsWith("/applog/")) {
                logs.add(path + " " + body);
                send(exchange, 200, "application/json", "{}");
            } else {
                gets.add(path);
                File file = new File(folder, path.substring(1));
                if (file.isFile()) {
                    exchange.getResponseHeaders().set("Cache-Control", "max-age=" + TTL_MILLIS / 1000);
                    send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString());
        }
    }

    private JSONObject answer(JSONObject command) throws JSONException, IOException {
        String name = command.getString("name");
        JSONObject params = command.optJSONObject("params");
        JSONObject answer = new JSONObject().put("name", name);
        switch (name) {
            case "appStart":
                return answer.put("pageId", "start");
            case "openPushNotification":
                return answer.put("pageId", params.getString("notificationId"));
            case "getPage": {
                String pageId = params.getString("pageId");
                String content = read(pageId + ".html");
                return answer.put("pageId", pageId).put("url", url() + "/" + pageId + ".html").put("title", pageId)
                        .put("content", content == null ? "" : content).put("ttl", TTL_MILLIS);
            }
            case "dataRequest": {
                String data = read(params.getString("keyList") + ".json");
                return answer.put("code", data == null ? 404 : 200).put("keyList", params.getString("keyList"))
                        .put("dataKey", params.getString("dataKey")).put("request", params.toString())
                        .put("response", data == null ? "" : data).put("dataRequestId", params.optString("dataRequestId"))
                        .put("ttl", data == null ? 0 : new JSONObject(data).optLong("ttl", TTL_MILLIS));
            }
            default:
                return answer.put("status", "ok");
        }
    }

    private String read(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1);
        switch (extension) {
            case "html":
                return "text/html; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
