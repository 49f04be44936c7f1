package tv.luma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the account and pairing service. Quick login trades the account password for the
 * provider access kept on the account. Phone pairing opens a session whose link a phone opens to
 * send an access; the TV polls the session until it is "ready" with that access as "payload".
 * The service's address is the system property luma.pairing.
 */
final class Pairing {
    private Pairing() { }

    static final class Session {
        final String id;
        final String code;
        /** Epoch ms on the TV's clock. */
        final long expires;

        Session(String id, String code, long expires) {
            this.id = id;
            this.code = code;
            this.expires = expires;
        }

        String link() {
            return base() + "/pair/" + id;
        }
    }

    private static String base() {
        return System.getProperty("luma.pairing", "http://localhost:8089").replaceAll("/+$", "");
    }

    static Provider.Config quick(String key) throws Exception {
        return Provider.Config.from(send("POST", "/quick", new JSONObject().put("password", key).toString()));
    }

    /** The service gives the lifetime in seconds, so the expiry follows the TV's own clock. */
    static Session create() throws Exception {
        JSONObject created = send("POST", "/sessions", "{}");
        return new Session(created.getString("id"), created.getString("code"),
                System.currentTimeMillis() + created.getLong("expires_in") * 1000);
    }

    static JSONObject poll(Session session) throws Exception {
        return new JSONObject(Provider.get(base() + "/sessions/" + session.id, 64 * 1024));
    }

    /** The payload holds the access as the phone typed it: type, server, user and password. */
    static Provider.Config config(Session session, JSONObject payload) {
        return Provider.Config.from(payload);
    }

    /** Runs inside a Runnable: a session the service already dropped is no error. */
    static void close(Session session) {
        try { send("DELETE", "/sessions/" + session.id, null); } catch (Exception ignored) { }
    }

    /** A refusal carries the service's reason in "error", which is thrown as it is. */
    private static JSONObject send(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod(method);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int read; input != null && (read = input.read(chunk)) != -1;) buffer.write(chunk, 0, read);
                String text = buffer.toString(StandardCharsets.UTF_8.name());
                JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status >= 300) throw new Exception(answer.optString("error", "Le service Tom TV ne répond pas correctement (HTTP " + status + ")."));
                return answer;
            }
        } catch (IOException error) {
            throw new Exception("Service Tom TV injoignable. Vérifiez la connexion Internet.");
        } finally {
            connection.disconnect();
        }
    }
}
