package tv.luma;

import org.json.JSONException;
import org.json.JSONObject;

/** Un titre du catalogue : film, série, épisode ou chaîne en direct. */
final class Media {
    final String id;
    final String title;
    /** "movie", "series", "live" or "episode". */
    final String kind;
    final String url;
    final String poster;
    final String group;
    final String extension;

    Media(String id, String title, String kind, String url, String poster, String group, String extension) {
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.url = url;
        this.poster = poster;
        this.group = group;
        this.extension = extension;
    }

    /** Keys are never null and the values are strings, so put cannot fail. */
    JSONObject json() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("kind", kind).put("url", url)
                    .put("poster", poster).put("group", group).put("extension", extension);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** A missing key reads as "". */
    static Media from(JSONObject object) {
        return new Media(object.optString("id"), object.optString("title"), object.optString("kind"),
                object.optString("url"), object.optString("poster"), object.optString("group"),
                object.optString("extension"));
    }
}
