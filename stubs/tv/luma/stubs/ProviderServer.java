/*
 * Stand-in for an IPTV provider, which can't be had on this machine: a small HTTP server on this
 * machine's loopback that does a provider's work from the data files of stubs/. player_api.php
 * checks the account and answers the actions the app sends from the catalogue (catalogue.json),
 * get.php serves the M3U playlist (playlist.m3u) to a known account, and /poster.png is the one
 * placeholder image the data names. "${base}" in the data stands for this server's address, and
 * "${user}" and "${password}" in the playlist for the account that asked for it.
 */
package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderServer {
    private final HttpServer server;
    private final JSONObject catalogue;
    private final String playlist;
    private final byte[] poster;

    /** Port 0 takes any free port; the poster is poster.png beside the catalogue. */
    public ProviderServer(int port, Path catalogueFile, Path playlistFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // address() needs the server already bound, so the data is read after create; with port 0
        // the substituted port is the one actually chosen.
        catalogue = new JSONObject(read(catalogueFile).replace("${base}", address()));
        playlist = read(playlistFile).replace("${base}", address());
        poster = Files.readAllBytes(catalogueFile.resolveSibling("poster.png"));
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String user = query.getOrDefault("username", ""), password = query.getOrDefault("password", "");
            // An account matches only when both username and password equal one entry of
            // "accounts"; with no such array nobody is known.
            boolean known = known(user, password);
            if (path.equals("/poster.png")) send(exchange, 200, "image/png", poster);
            else if (path.equals("/get.php") && known) send(exchange, 200, "audio/x-mpegurl", playlist
                    .replace("${user}", encode(user)).replace("${password}", encode(password)));
            else if (path.equals("/player_api.php") && query.getOrDefault("action", "").isEmpty()) send(exchange, 200,
                    new JSONObject().put("user_info", new JSONObject().put("username", user).put("auth", known ? 1 : 0).put("status", "Active")));
            else if (path.equals("/player_api.php") && known) {
                Object answer = answer(query.get("action"), query);
                if (answer == null) send(exchange, 404, new JSONObject().put("error", "not found"));
                else send(exchange, 200, answer);
            } else if (path.equals("/get.php") || path.equals("/player_api.php")) send(exchange, 401, new JSONObject().put("error", "unauthorized"));
            else send(exchange, 404, new JSONObject().put("error", "not found"));
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        }
    }

    private boolean known(String user, String password) {
        JSONArray accounts = catalogue.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("username").equals(user) && account.optString("password").equals(password)) return true;
        }
        return false;
    }

    private Object answer(String action, Map<String, String> query) throws Exception {
        switch (action) {
            case "get_vod_streams": return listing("movies");
            case "get_series": return listing("series");
            case "get_live_streams": return listing("live");
            case "get_vod_categories": return catalogue.optJSONArray("vod_categories");
            case "get_series_categories": return catalogue.optJSONArray("series_categories");
            case "get_live_categories": return catalogue.optJSONArray("live_categories");
            case "get_vod_info": {
                JSONObject movie = find("movies", "stream_id", query.get("vod_id"));
                return movie == null ? null : new JSONObject().put("info", movie.optJSONObject("info"))
                        .put("movie_data", new JSONObject().put("stream_id", movie.opt("stream_id")).put("name", movie.optString("name"))
                                .put("container_extension", movie.optString("container_extension")));
            }
            case "get_series_info": {
                JSONObject series = find("series", "series_id", query.get("series_id"));
                return series == null ? null : new JSONObject().put("info", new JSONObject().put("name", series.optString("name")))
                        .put("episodes", series.optJSONObject("episodes"));
            }
            // Any other action answers an empty array rather than 404.
            default: return new JSONArray();
        }
    }

    /** A list without the details that only the info actions give. */
    private JSONArray listing(String key) throws Exception {
        JSONArray items = catalogue.optJSONArray(key), output = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            // Each item is copied through its JSON text, so removing info and episodes leaves the
            // catalogue whole for get_vod_info and get_series_info.
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.remove("info");
            item.remove("episodes");
            output.put(item);
        }
        return output;
    }

    private JSONObject find(String key, String idField, String id) {
        JSONArray items = catalogue.optJSONArray(key);
        for (int i = 0; items != null && i < items.length(); i++)
            if (items.optJSONObject(i).optString(idField).equals(id)) return items.optJSONObject(i);
        return null;
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Decodes a query string or a form body. */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + (type.contains("charset") ? "" : "; charset=utf-8"), text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body is announced with -1, which tells the JDK server that no response body
        // follows.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
