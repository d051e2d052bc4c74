/*
 * Calls valvino's HTTP API, blocking. Every public call goes through call, which adds the key as a
 * bearer token, sends with one HttpClient and turns any status outside 2xx into a Refused
 * exception. Bodies are built and read as JSON with Gson. The webhook handle list is the only
 * state that changes: connect fills it from /server, and a 401 answer to any call empties it
 * again.
 */
package org.valvino.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The link to valvino and the calls of its API. Every call blocks. */
public final class Connection {
    private static final Gson GSON = new Gson();

    /**
     * One client, reused for every call.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private final String api;
    private final String key;
    /** Empty until connected, and again once valvino refuses the key. */
    private volatile List<String> handles = Collections.emptyList();

    public Connection(String api, String key) {
        this.api = api.replaceAll("/+$", "");
        this.key = key;
    }

    public List<String> webhookHandles() {
        return handles;
    }

    /** Checks the key and fetches its webhook handles. */
    public void connect() throws IOException {
        List<String> got = new ArrayList<>();
        // Expects an object with a "webhooks" array of strings. The list is built in full before
        // it is assigned, so webhookHandles never returns a half-filled list.
        for (JsonElement handle : call("GET", "/server", null).getAsJsonArray("webhooks")) got.add(handle.getAsString());
        handles = Collections.unmodifiableList(got);
    }

    public UploadResult upload(String text) throws IOException {
        JsonObject o = call("POST", "/logs", text);
        // id, url and raw must be in the answer; a missing problems field becomes -1.
        return new UploadResult(o.get("id").getAsString(), o.get("url").getAsString(), o.get("raw").getAsString(),
                o.has("problems") ? o.get("problems").getAsInt() : -1);
    }

    public void delete(String id) throws IOException {
        // The id is URL-encoded, so characters such as / or ? in it cannot change the request
        // path.
        call("DELETE", "/logs/" + URLEncoder.encode(id, StandardCharsets.UTF_8), null);
    }

    public void send(EventMessage alert) throws IOException {
        // Gson writes the private fields, and leaves webhooks out while it is null.
        call("POST", "/alerts", GSON.toJson(alert));
    }

    /** Saves an error under Alerts; returns how often valvino has seen it. Null webhooks means all. */
    public int saveError(ErrorBlock block, List<String> webhooks) throws IOException {
        JsonObject o = GSON.toJsonTree(block).getAsJsonObject();
        // The field is added only when a list is given.
        if (webhooks != null) o.add("webhooks", GSON.toJsonTree(webhooks));
        // The answer must carry an integer count.
        return call("POST", "/errors", o.toString()).get("count").getAsInt();
    }

    private JsonObject call(String method, String path, String body) throws IOException {
        // A null body sends no body at all, which is how GET and DELETE are made.
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + path))
                .header("Authorization", "Bearer " + key)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> answer;
        try {
            answer = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so the interruption stays visible while
            // callers handle only IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling valvino", e);
        }
        // Cleared before the status check throws, so webhookHandles reads empty after any call
        // that got a 401.
        if (answer.statusCode() == 401) handles = Collections.emptyList();
        if (answer.statusCode() / 100 != 2) throw new Refused(answer.statusCode(), answer.body());
        // A 2xx answer with an empty body gives null, which delete and send ignore.
        return answer.body().isEmpty() ? null : JsonParser.parseString(answer.body()).getAsJsonObject();
    }

    /** An answer outside 2xx; a 401 means the key is not, or no longer, valid. */
    public static final class Refused extends IOException {
        /**
         * The HTTP status, such as 401 or 403, for callers to branch on.
         */
        public final int status;

        Refused(int status, String reason) {
            super("valvino answered " + status + ": " + reason);
            this.status = status;
        }
    }
}
