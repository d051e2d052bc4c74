// Stand-in for the valvino web service: its wire API, in memory, on a port of this machine.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public final class ValvinoService {
    private static final Gson GSON = new Gson();
    /**
     * Keys are filled only from the arguments at start, so a key that works then never gets a 401
     * later, unlike the lost key that ValvinoPlugin.lost handles.
     */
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
        Map<String, Object> in = body.startsWith("{") ? GSON.fromJson(body, Map.class) : Map.of();
        switch (method + " " + path.replaceFirst("^/logs/.+", "/logs/id")) {
            case "GET /server":
                return GSON.toJson(Map.of("webhooks", handles));
            case "POST /logs": {
                String id;
                do id = UUID.randomUUID().toString().substring(0, 8); while (LOGS.containsKey(id));
                LOGS.put(id, new String[] {key, body});
                // Problems are always counted here, so the answer never leaves them out, though
                // UploadResult allows -1 for a log valvino did not count.
                long problems = body.lines().filter(l -> l.matches("\\[[\\d:]+\\] \\[[^\\]]*/(WARN|ERROR)\\]: .*")).count();
                System.out.println("stored log " + id + ": " + body.lines().count() + " lines, " + problems + " problems");
                return GSON.toJson(Map.of("id", id, "url", base + "/" + id, "raw", base + "/raw/" + id, "problems", problems));
            }
            case "DELETE /logs/id": {
                String id = path.substring("/logs/".length());
                if (log == null && (log = LOGS.get(id)) == null) throw new Refusal(404, "there is no log " + id);
                if (!log[0].equals(key)) throw new Refusal(403, "log " + id + " was shared with another key");
                LOGS.remove(id);
                System.out.println("deleted log " + id);
                return null;
            }
            case "POST /alerts":
                for (Object handle : targets(in, handles)) {
                    System.out.println("delivered " + in.get("type") + " alert to " + handle + " (" + in.get("level") + "): "
                            + in.get("title") + (in.containsKey("message") ? " | " + in.get("message") : ""));
                }
                return null;
            case "POST /errors": {
                List<?> to = targets(in, handles);
                int count = ERRORS.merge(key + "\n" + ((String) in.get("text")).replaceFirst("^\\[[\\d:]+\\] ", ""), 1, Integer::sum);
                if (count > 1) System.out.println("counted error " + in.get("summary") + " (" + count + " times)");
                else for (Object handle : to) System.out.println("delivered error to " + handle + ": " + in.get("summary"));
                return GSON.toJson(Map.of("count", count));
            }
            default:
                throw new Refusal(404, "no such call: " + method + " " + path);
        }
    }

    /** The named webhooks, each one the key's; without names, all of the key's. */
    private static List<?> targets(Map<String, Object> in, List<String> handles) {
        List<?> named = (List<?>) in.get("webhooks");
        if (named == null) return handles;
        for (Object handle : named) if (!handles.contains(handle)) throw new Refusal(400, "unknown webhook " + handle);
        return named;
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
