package tv.luma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the TV keeps between runs, as JSON in the app's preferences: the profiles and the chosen
 * one, the one saved connection, and each profile's playback progress per connection (source).
 * A progress list holds the unfinished titles only, last watched first.
 */
final class Store {
    private final SharedPreferences preferences;

    Store(Context context) {
        preferences = context.getSharedPreferences("tv.luma", Context.MODE_PRIVATE);
    }

    JSONArray profiles() {
        return array("profiles");
    }

    /** Returns the new profile's id; the message of a refused name is shown on the field. */
    String addProfile(String name) throws Exception {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) throw new Exception("Saisissez un prénom.");
        String id = UUID.randomUUID().toString();
        preferences.edit().putString("profiles", profiles().put(new JSONObject().put("id", id).put("name", trimmed)).toString()).apply();
        return id;
    }

    void select(String id) {
        preferences.edit().putString("selected", id).apply();
    }

    /** "" while no profile is chosen. */
    String selected() {
        return preferences.getString("selected", "");
    }

    String name() {
        JSONArray values = profiles();
        String id = selected();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && value.optString("id").equals(id)) return value.optString("name");
        }
        return "";
    }

    /** Null when no connection is saved; an unreadable one throws. */
    Provider.Config config() throws Exception {
        String saved = preferences.getString("config", null);
        return saved == null ? null : Provider.Config.from(new JSONObject(saved));
    }

    void saveConfig(Provider.Config config) throws Exception {
        if (!preferences.edit().putString("config", config.json().toString()).commit()) {
            throw new Exception("La connexion n’a pas pu être enregistrée sur cette télé.");
        }
    }

    /** The chosen profile's position in ms, 0 when the title was never left unfinished. */
    long position(String source, Media media) {
        for (JSONObject value : continuing(source)) if (id(value).equals(media.id)) return value.optLong("position");
        return 0;
    }

    /** Each entry holds "media" (the Media's json) and "position". */
    List<JSONObject> continuing(String source) {
        List<JSONObject> output = new ArrayList<>();
        JSONArray values = progress(selected(), source);
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null) output.add(value);
        }
        return output;
    }

    /** The title moves to the front of the list; a position of 0 (a finished title) removes it. */
    void savePosition(String profile, String source, Media media, long position) {
        JSONArray kept = new JSONArray();
        try {
            if (position > 0) kept.put(new JSONObject().put("media", media.json()).put("position", position));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        JSONArray values = progress(profile, source);
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && !id(value).equals(media.id)) kept.put(value);
        }
        preferences.edit().putString("progress|" + profile + "|" + source, kept.toString()).apply();
    }

    private JSONArray progress(String profile, String source) {
        return array("progress|" + profile + "|" + source);
    }

    private static String id(JSONObject value) {
        JSONObject media = value.optJSONObject("media");
        return media == null ? "" : media.optString("id");
    }

    private JSONArray array(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }
}
