// Stand-in for the valvino web service: its wire API, in memory, on a port of this machine.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ValvinoService {
    private static final Map<String, List<String>> KEYS = new HashMap<>();
    /** Each log's id, with the key that shared it and its text. */
    private static final Map<String, String[]> LOGS = new HashMap<>();
    /** How often each key saw each error, its text without the leading time. */
    private static final Map<String, Integer> ERRORS = new HashMap<>();
    private static String base;

    /** Arguments: the port, then key=handle,handle for each key. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            KEYS.put(pair[0], pair.length < 2 || pair[1].isEmpty() ? List.of() : List.of(pair[1].split(",")));
        }
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ValvinoService::handle);
        server.start();
        System.out.println("valvino stand-in listening on " + base + " for keys " + KEYS.keySet());
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        int status = 200;
        String out;
        try {
            out = answer(x.getRequestMethod(), x.getRequestURI().getPath(),
                    x.getRequestHeaders().getFirst("Authorization"),
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (out == null) status = 204;
        } catch (Refusal e) {
            status = e.status;
            out = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            out = "bad request: " + e.getMessage();
        }
        byte[] body = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static String answer(String method, String path, String auth, String body) {
        String[] log = LOGS.get(path.replaceFirst("^/(raw/)?", ""));
        if (method.equals("GET") && log != null) return log[1];
        String key = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        List<String> handles = KEYS.get(key);
        if (handles == null) throw new Refusal(401, "the key is not valid");
        JsonObject o = new JsonObject();
        switch (method + " " + path.replaceFirst("^/logs/.+", "/logs/id")) {
            case "GET /server":
                o.add("webhooks", new Gson().toJsonTree(handles));
                return o.toString();
            case "POST /logs": {
                String id;
                do id = UUID.randomUUID().toString().substring(0, 8); while (LOGS.containsKey(id));
                LOGS.put(id, new String[] {key, body});
                long problems = body.lines().filter(l -> l.matches("\\[[\\d:]+\\] \\[[^\\]]*/(WARN|ERROR)\\]: .*")).count();
                System.out.println("stored log " + id + ": " + body.lines().count() + " lines, " + problems + " problems");
                o.addProperty("id", id);
                o.addProperty("url", base + "/" + id);
                o.addProperty("raw", base + "/raw/" + id);
                o.addProperty("problems", problems);
                return o.toString();
            }
            case "DELETE /logs/id": {
                String id = path.substring("/logs/".length());
                if (log == null && (log = LOGS.get(id)) == null) throw new Refusal(404, "there is no log " + id);
                if (!log[0].equals(key)) throw new Refusal(403, "log " + id + " was shared with another key");
                LOGS.remove(id);
                System.out.println("deleted log " + id);
                return null;
            }
            case "POST /alerts": {
                JsonObject alert = JsonParser.parseString(body).getAsJsonObject();
                for (String handle : targets(alert, handles)) {
                    System.out.println("delivered " + text(alert, "type") + " alert to " + handle + " (" + text(alert, "level")
                            + "): " + text(alert, "title") + (alert.has("message") ? " | " + text(alert, "message") : ""));
                }
                return null;
            }
            case "POST /errors": {
                JsonObject error = JsonParser.parseString(body).getAsJsonObject();
                List<String> to = targets(error, handles);
                String seen = key + "\n" + text(error, "text").replaceFirst("^\\[[\\d:]+\\] ", "");
                int count = ERRORS.merge(seen, 1, Integer::sum);
                if (count > 1) System.out.println("counted error " + text(error, "summary") + " (" + count + " times)");
                else for (String handle : to) System.out.println("delivered error to " + handle + ": " + text(error, "summary"));
                o.addProperty("count", count);
                return o.toString();
            }
            default:
                throw new Refusal(404, "no such call: " + method + " " + path);
        }
    }

    /** The named webhooks, each one the key's; without names, all of the key's. */
    private static List<String> targets(JsonObject o, List<String> handles) {
        if (!o.has("webhooks") || o.get("webhooks").isJsonNull()) return handles;
        List<String> named = new ArrayList<>();
        for (JsonElement handle : o.getAsJsonArray("webhooks")) {
            if (!handles.contains(handle.getAsString())) throw new Refusal(400, "unknown webhook " + handle.getAsString());
            named.add(handle.getAsString());
        }
        return named;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
