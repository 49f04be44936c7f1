/*
 * Stand-in for the app's own account and pairing service, which can't be had on this machine: a
 * small HTTP server on this machine's loopback that follows the protocol of tv.luma.Pairing.
 * POST /quick trades an account password for the provider access kept in accounts.json ("${provider}"
 * there stands for the provider stand-in's address). POST /sessions opens a pairing session, GET
 * /sessions/ID polls it and DELETE /sessions/ID drops it; /pair/ID is the link of the QR code,
 * a plain form where a phone sends an access for that session. A session lives session_seconds.
 */
package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AccountServer {
    private final HttpServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    public AccountServer(int port, Path accountsFile, String providerAddress) throws Exception {
        data = new JSONObject(ProviderServer.read(accountsFile).replace("${provider}", providerAddress));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = path.substring(path.lastIndexOf('/') + 1);
            // The session is looked up, and dropped if expired, on every request whatever its
            // path; for /quick or /sessions the last path segment just matches no session.
            JSONObject session = live(id);
            if (method.equals("POST") && path.equals("/quick")) quick(exchange, new JSONObject(body).optString("password"));
            else if (method.equals("POST") && path.equals("/sessions")) {
                String created = hex(16), code = String.format("%03d %03d", random.nextInt(1000), random.nextInt(1000));
                long seconds = data.optLong("session_seconds", 300);
                // The expiry is kept on this server's clock, while Pairing.create rebuilds its own
                // from expires_in on the TV's clock.
                sessions.put(created, new JSONObject().put("code", code).put("expires", System.currentTimeMillis() + seconds * 1000));
                ProviderServer.send(exchange, 201, new JSONObject().put("id", created).put("code", code).put("expires_in", seconds));
            } else if (path.startsWith("/sessions/") && session == null) ProviderServer.send(exchange, 404, new JSONObject().put("error", "Session expirée ou fermée."));
            else if (method.equals("GET") && path.startsWith("/sessions/")) ProviderServer.send(exchange, 200, session.has("payload")
                    ? new JSONObject().put("state", "ready").put("payload", session.getJSONObject("payload")) : new JSONObject().put("state", "waiting"));
            else if (method.equals("DELETE") && path.startsWith("/sessions/")) { sessions.remove(id); ProviderServer.send(exchange, 204, "text/plain", new byte[0]); }
            else if (path.startsWith("/pair/") && session == null) page(exchange, 404, "<p>Ce QR code a expiré. Créez-en un nouveau sur la télé.</p>");
            else if (method.equals("GET") && path.startsWith("/pair/")) page(exchange, 200, "<p>Télé " + session.getString("code") + "</p>"
                    + "<form method=\"post\"><select name=\"type\"><option value=\"xtream\">Serveur + identifiants</option><option value=\"m3u\">Lien M3U</option></select>"
                    + "<input name=\"server\" placeholder=\"Adresse du serveur ou lien M3U\"><input name=\"user\" placeholder=\"Identifiant\">"
                    + "<input name=\"password\" type=\"password\" placeholder=\"Mot de passe\"><button>Envoyer à la télé</button></form>");
            else if (method.equals("POST") && path.startsWith("/pair/")) {
                Map<String, String> form = ProviderServer.query(body);
                // A later form post for the same session replaces the payload; a missing field
                // becomes "" and a missing type "xtream".
                session.put("payload", new JSONObject().put("type", form.getOrDefault("type", "xtream")).put("server", form.getOrDefault("server", ""))
                        .put("user", form.getOrDefault("user", "")).put("password", form.getOrDefault("password", "")));
                page(exchange, 200, "<p>Accès envoyés. Validez sur la télé.</p>");
            } else ProviderServer.send(exchange, 404, new JSONObject().put("error", "Adresse inconnue du service."));
        } catch (Exception error) {
            // Any failure, such as a /quick body that is not JSON, answers 400 with a fixed
            // message, which Pairing.send throws as it is.
            ProviderServer.send(exchange, 400, "application/json", "{\"error\": \"Requête invalide.\"}");
        }
    }

    private void quick(HttpExchange exchange, String password) throws Exception {
        JSONObject access = data.getJSONObject("accounts").optJSONObject(password);
        if (access == null) ProviderServer.send(exchange, 403, new JSONObject().put("error", "Mot de passe Tom TV inconnu. Vérifiez-le dans votre espace client."));
        else ProviderServer.send(exchange, 200, access);
    }

    /** An expired session is dropped as soon as it is asked for. */
    private JSONObject live(String id) {
        JSONObject session = sessions.get(id);
        if (session != null && session.optLong("expires") < System.currentTimeMillis()) sessions.remove(id);
        return sessions.get(id);
    }

    private String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    private static void page(HttpExchange exchange, int status, String content) throws IOException {
        ProviderServer.send(exchange, status, "text/html", "<!doctype html><html lang=\"fr\"><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Tom TV</title><body>" + content + "</body></html>");
    }
}
