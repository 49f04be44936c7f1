/*
 * Builds a media catalog from one of three sources: a fixed demo set, an M3U playlist fetched over
 * HTTP, or a player_api.php endpoint (type "xtream"). It then sorts the entries into movie, series
 * and live lists, each with a category index. load() validates the Config, fetches text through
 * get(), and fills a Catalog either with parseM3u or with readItems followed by indexCategories
 * for each kind. The Catalog is the shared state: item lists, per-item category memberships,
 * cached episode lists and category lists all use the same item ids, so categories must be indexed
 * after the items are read. filter(), categoryIds() and episodes() read that state later, and
 * country() tags live categories with a display country.
 */
package tv.luma;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chargement des fournisseurs (Xtream, M3U, démo) et normalisation du catalogue. */
final class Provider {
    /**
     * Provider settings as entered, where type is tested as "demo", "m3u" or "xtream"; server and
     * user are trimmed, but the password is kept exactly as typed.
     */
    static final class Config {
        final String type;
        final String server;
        final String user;
        final String password;

        Config(String type, String server, String user, String password) {
            this.type = type;
            this.server = server.trim();
            this.user = user.trim();
            this.password = password;
        }

        /**
         * Writes all four fields, password included; from() reverses it, and optString turns
         * missing keys into empty strings so the constructor's trim() never receives null.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("type", type).put("server", server)
                    .put("user", user).put("password", password);
        }

        static Config from(JSONObject object) {
            return new Config(object.optString("type"), object.optString("server"),
                    object.optString("user"), object.optString("password"));
        }

        /**
         * Identifies a provider by type, server and user but not password, so changing only the
         * password keeps the same id; the result is the 32-hex-character form produced by hash().
         */
        String source() {
            return hash(type + "|" + server + "|" + user);
        }

        /**
         * The demo type needs no address; the other types must give an absolute http or https URL
         * with a host and no user-info part, and only xtream also requires both credentials.
         */
        void validate() throws Exception {
            if (type.equals("demo")) return;
            URI uri;
            try {
                // URI.create throws an unchecked exception on malformed text; it is rethrown as a
                // checked one carrying a user-facing message.
                uri = URI.create(server);
            } catch (Exception ignored) {
                throw new Exception("Adresse du serveur invalide.");
            }
            String scheme = uri.getScheme();
            if (uri.getHost() == null || (!"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme)) || uri.getUserInfo() != null) {
                throw new Exception("Saisissez une adresse http:// ou https:// valide.");
            }
            if (type.equals("xtream") && (user.isEmpty() || password.isEmpty())) {
                throw new Exception("Renseignez l’identifiant et le mot de passe du fournisseur.");
            }
        }
    }

    /**
     * SHA-256 of the UTF-8 bytes, keeping only the first 16 of the 32 digest bytes, printed as 32
     * lowercase hex characters; %02x prints a negative byte as its unsigned two-digit form.
     */
    static String hash(String value) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 16; i++) out.append(String.format(Locale.ROOT, "%02x", raw[i]));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Form encoding writes spaces as '+'; a literal '+' has already become %2B, so the replace
     * only touches spaces and makes the result valid in both path segments and query strings.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String base(Config config) {
        // Strips trailing slashes and any pasted player_api.php / get.php path.
        return config.server.replaceAll("/+$", "")
                .replaceAll("/(player_api|get)\\.php.*$", "");
    }

    /**
     * An empty action gives the bare account request that load() uses to read user_info; action
     * values are fixed literals here, so they are appended without encoding.
     */
    private static String api(Config config, String action) {
        return base(config) + "/player_api.php?username=" + enc(config.user)
                + "&password=" + enc(config.password) + (action.isEmpty() ? "" : "&action=" + action);
    }

    /**
     * Builds base/kind/user/password/id.ext; the extension is used only if it is 1 to 8 letters or
     * digits. Example: kind "movie", id "42", "mkv" gives ".../movie/u/p/42.mkv", while "m3u8?x"
     * falls back to ".mp4".
     */
    private static String stream(Config config, String kind, String id, String extension) {
        String safe = extension.matches("[a-zA-Z0-9]{1,8}") ? extension : "mp4";
        return base(config) + "/" + kind + "/" + enc(config.user) + "/"
                + enc(config.password) + "/" + enc(id) + "." + safe;
    }

    /**
     * Follows at most 6 redirects by hand and rechecks the scheme on every hop, so a redirect to a
     * non-http(s) address is refused. The body is read in 16 KiB chunks and decoded as UTF-8, and
     * the connection is closed on every hop through the finally block.
     */
    static String get(String value, int maxBytes) throws Exception {
        URL url = new URL(value);
        for (int hop = 0; hop < 6; hop++) {
            if (!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) {
                throw new Exception("Type d’adresse non pris en charge.");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            // Automatic redirects are turned off so that the loop counts each hop and checks each
            // target's protocol.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "LumaTV/0.1 AndroidTV");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new Exception("Redirection du fournisseur invalide.");
                    // A relative Location header is resolved against the address that returned it.
                    url = new URL(url, location);
                    continue;
                }
                if (status == 401 || status == 403) {
                    throw new Exception("Accès refusé. Vérifiez les identifiants ou la validité de l’abonnement.");
                }
                if (status < 200 || status >= 300) {
                    throw new Exception("Le fournisseur ne répond pas correctement (HTTP " + status + ").");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checking the interrupt flag between chunks lets a caller cancel a long
                        // download by interrupting the loading thread.
                        if (Thread.currentThread().isInterrupted()) throw new Exception("Chargement annulé.");
                        // The size is checked before writing, so the buffer never exceeds
                        // maxBytes. Example: with 1 MiB (1,048,576), holding 1,040,000 bytes plus
                        // a 16,384-byte chunk gives 1,056,384, which throws.
                        if (output.size() + read > maxBytes) throw new Exception("Catalogue trop volumineux pour cette version.");
                        output.write(buffer, 0, read);
                    }
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached only after six consecutive 3xx responses.
        throw new Exception("Trop de redirections du fournisseur.");
    }

    /**
     * Validation always runs first. An M3U source downloads the server address itself, with a
     * limit of 32 MiB. An xtream source must first report auth equal to 1, and a missing status
     * counts as "Active".
     */
    static Catalog load(Config config) throws Exception {
        config.validate();
        if (config.type.equals("demo")) return demo();
        if (config.type.equals("m3u")) return parseM3u(get(config.server, 32 * 1024 * 1024), config.server);
        JSONObject account = new JSONObject(get(api(config, ""), 1024 * 1024)).optJSONObject("user_info");
        if (account == null || account.optInt("auth", 0) != 1
                || !account.optString("status", "Active").equalsIgnoreCase("Active")) {
            throw new Exception("Accès refusé ou abonnement inactif.");
        }
        Catalog catalog = new Catalog();
        catalog.xtream = true;
        // Items are read before categories because indexCategories counts items per category; any
        // failure while reading items aborts the whole load.
        readItems(config, catalog, "movies", "get_vod_streams", "movie", "stream_id");
        readItems(config, catalog, "series", "get_series", "series", "series_id");
        readItems(config, catalog, "live", "get_live_streams", "live", "stream_id");
        String[] kinds = {"movies", "series", "live"};
        String[] actions = {"get_vod_categories", "get_series_categories", "get_live_categories"};
        // A failed category request does not stop the load: the kind is recorded in categoryErrors
        // and indexed with an empty array, so its categories are named only from item ids.
        for (int i = 0; i < kinds.length; i++) {
            JSONArray categories = new JSONArray();
            try { categories = new JSONArray(get(api(config, actions[i]), 8 * 1024 * 1024)); }
            catch (Exception ignored) { catalog.categoryErrors.add(kinds[i]); }
            indexCategories(catalog, kinds[i], categories);
        }
        return catalog;
    }

    /**
     * Other sources and non-movie items get a result built from the list poster, with every other
     * field empty. For xtream movies the numeric id is taken after the first ':' ("movie:42" gives
     * "42").
     */
    static MovieInfo movieInfo(Config config, Media movie) throws Exception {
        if (!config.type.equals("xtream") || !movie.kind.equals("movie")) {
            return new MovieInfo(movie.poster, movie.poster, "", "", "", "", "", "", "", "", "");
        }
        String id = movie.id.substring(movie.id.indexOf(':') + 1);
        JSONObject response = new JSONObject(get(api(config, "get_vod_info") + "&vod_id=" + enc(id), 4 * 1024 * 1024));
        JSONObject info = response.optJSONObject("info");
        JSONObject data = response.optJSONObject("movie_data");
        if (info == null) info = new JSONObject();
        if (data == null) data = new JSONObject();
        // Each default is the next source to try, so the first field present wins; a field that
        // exists but holds an empty string is kept rather than skipped.
        String poster = info.optString("movie_image", info.optString("cover_big",
                data.optString("stream_icon", data.optString("cover", movie.poster))));
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        // Only the first entry of backdrop_path is used; without one, the chain falls back to
        // backdrop, then cover_big, then the poster.
        String backdrop = backdrops != null && backdrops.length() > 0 ? backdrops.optString(0) : "";
        if (backdrop.isEmpty()) backdrop = info.optString("backdrop", info.optString("cover_big", poster));
        String plot = info.optString("plot", info.optString("description", data.optString("plot", data.optString("description", ""))));
        // Adds a space after any comma not already followed by whitespace: "A,B, C" becomes "A, B,
        // C".
        String cast = info.optString("cast", info.optString("actors", data.optString("cast", data.optString("actors", ""))))
                .replaceAll(",(?=\\S)", ", ");
        String releaseDate = info.optString("release_date", info.optString("releasedate",
                data.optString("release_date", data.optString("releasedate", ""))));
        // If no year field exists, the year is the first four characters of the release date, so
        // "2019-05-01" gives "2019".
        return new MovieInfo(
                poster,
                backdrop,
                plot,
                cast,
                info.optString("director", data.optString("director", "")),
                info.optString("genre", data.optString("genre", "")),
                info.optString("country", data.optString("country", "")),
                info.optString("rating", info.optString("rating_5based", data.optString("rating", ""))),
                info.optString("age", info.optString("mpaa_rating", data.optString("age", ""))),
                info.optString("year", data.optString("year", releaseDate.length() >= 4
                        ? releaseDate.substring(0, 4) : "")),
                info.optString("duration", data.optString("duration", ""))
        );
    }

    /**
     * Reads one listing of up to 32 MiB, skipping entries that are not objects or have no id. Each
     * item id is kind plus ':' plus the raw id, for example "movie:42", which movieInfo and
     * episodes later split back. Series items get no URL because playback happens per episode, and
     * the default extension is "ts" for live and "mp4" otherwise.
     */
    private static void readItems(Config config, Catalog catalog, String key, String action,
                                  String kind, String idField) throws Exception {
        List<Media> destination = items(catalog, key);
        JSONArray data = new JSONArray(get(api(config, action), 32 * 1024 * 1024));
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            if (entry == null) continue;
            String rawId = entry.optString(idField);
            if (rawId.isEmpty()) continue;
            String extension = entry.optString("container_extension",
                    kind.equals("live") ? "ts" : "mp4");
            String group = entry.optString("category_id", "");
            Media item = new Media(kind + ":" + rawId, entry.optString("name", "Sans titre"), kind,
                    kind.equals("series") ? "" : stream(config, kind, rawId, extension),
                    entry.optString("stream_icon", entry.optString("cover", "")), group, extension);
            destination.add(item);
            // A title may belong to several categories: category_ids lists them
            // alongside the scalar category_id.
            ArrayList<String> ids = new ArrayList<>();
            JSONArray multiple = entry.optJSONArray("category_ids");
            if (multiple != null) {
                for (int j = 0; j < multiple.length(); j++) {
                    // JSON null entries become empty strings so the check below skips them.
                    String value = multiple.isNull(j) ? "" : multiple.optString(j);
                    if (!value.isEmpty() && !ids.contains(value)) ids.add(value);
                }
            }
            // Example: category_ids ["3","5","3"] with category_id "5" gives ["3","5"].
            if (!group.isEmpty() && !ids.contains(group)) ids.add(group);
            // An item with no category at all gets the empty id, which indexCategories shows as
            // "Sans catégorie".
            if (ids.isEmpty()) ids.add("");
            catalog.memberships.put(kind + ":" + rawId, ids);
        }
    }

    /**
     * Catalogs from parseM3u and demo carry their episodes in catalog.episodes, so those series
     * are answered without a request; otherwise the series info is fetched, with a limit of 8 MiB.
     */
    static List<Media> episodes(Config config, Media series, Catalog catalog) throws Exception {
        if (catalog.episodes.containsKey(series.id)) return catalog.episodes.get(series.id);
        String id = series.id.substring(series.id.indexOf(':') + 1);
        JSONObject response = new JSONObject(get(api(config, "get_series_info") + "&series_id=" + enc(id), 8 * 1024 * 1024));
        JSONObject bySeason = response.optJSONObject("episodes");
        ArrayList<Media> output = new ArrayList<>();
        if (bySeason == null) return output;
        ArrayList<String> seasons = new ArrayList<>();
        bySeason.keys().forEachRemaining(seasons::add);
        // Season keys sort numerically, and any key that is not a number sorts as 0; the sort is
        // stable, so ties keep their JSON order. Example: "10","2","1" becomes "1","2","10".
        seasons.sort(Comparator.comparingInt(value -> {
            try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
        }));
        for (String season : seasons) {
            JSONArray array = bySeason.optJSONArray(season);
            if (array == null) continue;
            ArrayList<JSONObject> episodes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null)
                episodes.add(array.optJSONObject(i));
            // Episodes within a season are ordered by episode_num, and a missing number counts as
            // 0.
            episodes.sort(Comparator.comparingInt(value -> value.optInt("episode_num")));
            for (JSONObject episode : episodes) {
                String episodeId = episode.optString("id");
                String extension = episode.optString("container_extension", "mp4");
                if (episodeId.isEmpty()) continue;
                JSONObject meta = episode.optJSONObject("info");
                // Titles read like "S2 · E5 — Pilot". Episode streams use the "series" path
                // segment, and the group field holds the series title.
                output.add(new Media("episode:" + episodeId, "S" + season + " · E"
                        + episode.optString("episode_num", "?") + " — " + episode.optString("title", series.title),
                        "episode", stream(config, "series", episodeId, extension),
                        meta == null ? series.poster : meta.optString("movie_image", series.poster),
                        series.title, extension));
            }
        }
        return output;
    }

    /**
     * Any kind other than "movies" or "series" returns the live list.
     */
    static List<Media> items(Catalog catalog, String kind) {
        if (kind.equals("movies")) return catalog.movies;
        if (kind.equals("series")) return catalog.series;
        return catalog.live;
    }

    /**
     * Memberships are recorded only by readItems; M3U and demo items fall back to their single
     * group string, which organize also uses as their category id.
     */
    static List<String> categoryIds(Catalog catalog, Media item) {
        if (catalog.memberships.containsKey(item.id)) return catalog.memberships.get(item.id);
        return Collections.singletonList(item.group);
    }

    static List<Category> categories(Catalog catalog, String kind) {
        return catalog.categories.getOrDefault(kind, Collections.emptyList());
    }

    /**
     * A null categoryId means any category, and an empty country means any country. An empty query
     * matches every title because contains("") is true, and matching ignores case. Only live
     * categories carry a country, so for other kinds a non-empty country leaves the result empty.
     */
    static List<Media> filter(Catalog catalog, String kind, String categoryId,
                              String country, String query) {
        List<String> countryIds = new ArrayList<>();
        for (Category category : categories(catalog, kind))
            if (category.country.equals(country)) countryIds.add(category.id);

        List<Media> visible = new ArrayList<>();
        for (Media item : items(catalog, kind)) {
            List<String> ids = categoryIds(catalog, item);
            if (categoryId != null && !ids.contains(categoryId)) continue;
            if (!country.isEmpty() && Collections.disjoint(ids, countryIds)) continue;
            if (!item.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            visible.add(item);
        }
        return visible;
    }

    /**
     * Server categories come first, in server order, and the first occurrence of an id wins. Ids
     * used by items but unknown to the server get generated names: the empty id becomes "Sans
     * catégorie", an xtream id becomes "Catégorie 7", and any other id (an M3U group title) is
     * used as its own name.
     */
    static void indexCategories(Catalog catalog, String kind, JSONArray remote) {
        LinkedHashMap<String, Category> byId = new LinkedHashMap<>();
        for (int i = 0; i < remote.length(); i++) {
            JSONObject data = remote.optJSONObject(i);
            if (data == null || data.isNull("category_id")) continue;
            String id = data.optString("category_id");
            if (!byId.containsKey(id)) byId.put(id, new Category(id,
                            data.optString("category_name", "Catégorie " + id), kind));
        }
        for (Media item : items(catalog, kind)) {
            for (String id : categoryIds(catalog, item)) {
                if (!byId.containsKey(id)) byId.put(id, new Category(id,
                        id.isEmpty() ? "Sans catégorie"
                                : catalog.xtream ? "Catégorie " + id : id, kind));
                // A title counts in every category that exposes it.
                byId.get(id).count++;
            }
        }
        List<Category> usable = new ArrayList<>();
        // Categories that no item references are dropped, including ones the server listed; the
        // new list replaces any earlier one for this kind.
        for (Category category : byId.values()) if (category.count > 0) usable.add(category);
        catalog.categories.put(kind, usable);
    }

    /**
     * Indexes every kind with no server categories, so all categories come from the items' group
     * values.
     */
    static Catalog organize(Catalog catalog) {
        for (String kind : new String[]{"movies", "series", "live"})
            indexCategories(catalog, kind, new JSONArray());
        return catalog;
    }

    /**
     * The name must follow the start of the line or whitespace, so "tvg-logo" does not match
     * inside "x-tvg-logo"; the value stops at the next double quote, and a missing attribute gives
     * "".
     */
    private static String attr(String line, String name) {
        Matcher matcher = Pattern.compile("(?:^|\\s)" + Pattern.quote(name)
                + "=\"([^\"]*)\"").matcher(line);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The header check ignores a byte-order mark and leading whitespace. A playlist containing HLS
     * segment or variant tags is refused, because this code expects a catalog playlist rather than
     * a single stream.
     */
    static Catalog parseM3u(String content, String baseAddress) throws Exception {
        if (!content.replace("\ufeff", "").trim().startsWith("#EXTM3U")) {
            throw new Exception("Ce lien ne contient pas de playlist M3U valide.");
        }
        if (content.contains("#EXT-X-TARGETDURATION") || content.contains("#EXT-X-STREAM-INF")) {
            throw new Exception("Ce lien correspond à une vidéo HLS. Ajoutez une playlist de catalogue M3U.");
        }
        Catalog catalog = new Catalog();
        // Example: "Show Name S01E02 Pilot" gives series "Show Name", season "01" and episode
        // "02"; matching ignores case, and separators between the name and the S are dropped.
        Pattern episodePattern = Pattern.compile("(?i)^(.*?)\\s*[. _-]*S(\\d{1,3})[ ._-]*E(\\d{1,3})(.*)$");
        // Holds the latest #EXTINF line until the next URL line; other # lines are ignored, and a
        // URL with no pending #EXTINF is skipped.
        String pending = "";
        for (String rawLine : content.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.startsWith("#EXTINF:")) {
                pending = line;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || pending.isEmpty()) continue;
            String resolved;
            try {
                // Relative entries are resolved against the playlist address; entries that cannot
                // be parsed, or that do not resolve to http(s), are dropped together with their
                // #EXTINF.
                resolved = new URI(baseAddress).resolve(line).toString();
            } catch (Exception ignored) {
                pending = "";
                continue;
            }
            if (!resolved.startsWith("https://") && !resolved.startsWith("http://")) {
                pending = "";
                continue;
            }
            // The title follows the first comma outside double quotes, because attribute values
            // may contain commas. Example: #EXTINF:-1 group-title="A, B",News gives "News".
            int separator = -1;
            boolean quoted = false;
            for (int i = 0; i < pending.length(); i++) {
                if (pending.charAt(i) == '"') quoted = !quoted;
                if (pending.charAt(i) == ',' && !quoted) {
                    separator = i;
                    break;
                }
            }
            String title = separator < 0 ? "Sans titre" : pending.substring(separator + 1).trim();
            String logo = attr(pending, "tvg-logo");
            String group = attr(pending, "group-title");
            // The group, the type attribute and the URL are lowercased and joined, so a keyword in
            // any of them decides the kind.
            String type = (group + " " + attr(pending, "type") + " " + resolved)
                    .toLowerCase(Locale.ROOT);
            Matcher episode = episodePattern.matcher(title);
            // Episodes are grouped by a hash of the lowercased series title, so "Show" and "show"
            // merge; the first episode supplies the series logo and group.
            if (episode.matches()) {
                String seriesTitle = episode.group(1).trim();
                String seriesId = "m3u-series:" + hash(seriesTitle.toLowerCase(Locale.ROOT));
                if (!catalog.episodes.containsKey(seriesId)) {
                    catalog.series.add(new Media(seriesId, seriesTitle, "series", "", logo, group, ""));
                    catalog.episodes.put(seriesId, new ArrayList<>());
                }
                catalog.episodes.get(seriesId).add(new Media("m3u:" + hash(resolved), title,
                        "episode", resolved, logo, seriesTitle, ""));
            } else {
                // A movie keyword or a video file extension at the end of the URL, optionally
                // followed by a query, marks a movie; the check uses substrings, so group "Films"
                // matches "film".
                boolean movie = type.contains("movie") || type.contains("film") || type.contains("vod")
                        || type.matches(".*\\.(mp4|mkv|avi|mov)([?].*)?$");
                boolean series = type.contains("series") || type.contains("séries");
                // When both movie and series keywords appear, the movie reading wins.
                String kind = movie ? "movie" : (series ? "episode" : "live");
                Media item = new Media("m3u:" + hash(resolved), title, kind, resolved, logo, group, "");
                // Series entries without an SxxEyy title are gathered into one series per group
                // title; an empty group is shown as "Séries".
                if (series && !movie) {
                    String seriesId = "m3u-group:" + hash(group);
                    if (!catalog.episodes.containsKey(seriesId)) {
                        catalog.series.add(new Media(seriesId, group.isEmpty() ? "Séries" : group,
                                "series", "", logo, group, ""));
                        catalog.episodes.put(seriesId, new ArrayList<>());
                    }
                    catalog.episodes.get(seriesId).add(item);
                } else (movie ? catalog.movies : catalog.live).add(item);
            }
            pending = "";
        }
        // Fails only when all three lists are empty.
        if (catalog.movies.isEmpty() && catalog.series.isEmpty() && catalog.live.isEmpty())
            throw new Exception("La playlist ne contient aucun contenu lisible.");
        return organize(catalog);
    }

    /**
     * A fixed catalog of two movies and one series whose single episode reuses the first movie's
     * URL. The episode list is stored up front, so episodes() never goes to the network, and the
     * group strings become the category names through organize.
     */
    private static Catalog demo() {
        Catalog catalog = new Catalog();
        catalog.movies.add(new Media("demo:bbb", "Big Buck Bunny", "movie",
                "https://storage.googleapis.com/exoplayer-test-media-0/BigBuckBunny_320x180.mp4",
                "", "Blender Foundation · film de démonstration", "mp4"));
        catalog.movies.add(new Media("demo:sintel", "Sintel", "movie",
                "https://storage.googleapis.com/shaka-demo-assets/sintel-mp4-only/dash.mpd",
                "", "Blender Foundation · film de démonstration", "mpd"));
        Media series = new Media("demo:series", "Exemples de lecture", "series", "", "", "Épisodes de démonstration", "");
        catalog.series.add(series);
        catalog.episodes.put(series.id, Collections.singletonList(
                new Media("demo:episode1", "S1 · E1 — Big Buck Bunny", "episode",
                        catalog.movies.get(0).url, "", series.title, "mp4")));
        return organize(catalog);
    }

    /**
     * Shared result of a load. The three item lists hold the items, episodes is keyed by series
     * id, and categories is keyed by "movies", "series" or "live". memberships maps item id to
     * category ids, categoryErrors lists kinds whose category request failed, and xtream controls
     * how unknown categories are named.
     */
    static final class Catalog {
        final List<Media> movies = new ArrayList<>();
        final List<Media> series = new ArrayList<>();
        final List<Media> live = new ArrayList<>();
        final Map<String, List<Media>> episodes = new LinkedHashMap<>();
        final Map<String, List<Category>> categories = new LinkedHashMap<>();
        final Map<String, List<String>> memberships = new LinkedHashMap<>();
        final List<String> categoryErrors = new ArrayList<>();
        boolean xtream = false;
    }

    /**
     * The country is derived only for live categories and is empty otherwise; count starts at 0
     * and is filled by indexCategories.
     */
    static final class Category {
        final String id;
        final String name;
        final String country;
        int count;

        Category(String id, String name, String kind) {
            this.id = id;
            this.name = name;
            country = kind.equals("live") ? Provider.country(name) : "";
        }
    }

    /**
     * Movie details as strings, each empty when the provider gives nothing.
     */
    static final class MovieInfo {
        final String poster;
        final String backdrop;
        final String plot;
        final String cast;
        final String director;
        final String genre;
        final String country;
        final String rating;
        final String age;
        final String year;
        final String duration;

        MovieInfo(String poster, String backdrop, String plot, String cast, String director,
                  String genre, String country, String rating, String age, String year,
                  String duration) {
            this.poster = poster;
            this.backdrop = backdrop;
            this.plot = plot;
            this.cast = cast;
            this.director = director;
            this.genre = genre;
            this.country = country;
            this.rating = rating;
            this.age = age;
            this.year = year;
            this.duration = duration;
        }
    }

    /**
     * Accents are removed by NFD decomposition, so "États Unis" becomes "ETATS UNIS". Leading
     * symbols are stripped, so "|FR| News" becomes "FR| NEWS" and matches France. Returns "" when
     * no rule matches.
     */
    static String country(String rawName) {
        String name = Normalizer.normalize(rawName, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT)
                .replaceFirst("^[^A-Z0-9]+", "");
        // Display name, then the alternatives a category name may start with.
        String[][] countries = {
                {"France", "FR|FRA|FRANCE"},
                {"Belgique", "BE|BEL|BELGIQUE|BELGIUM"},
                {"Suisse", "CH|CHE|SUISSE|SWITZERLAND"},
                {"Luxembourg", "LU|LUX|LUXEMBOURG"},
                {"Canada", "CA|CAN|CANADA|QUEBEC|QC"},
                {"Royaume-Uni", "UK|GB|GBR|UNITED KINGDOM|ROYAUME UNI"},
                {"États-Unis", "US|USA|UNITED STATES|ETATS UNIS"},
                {"Espagne", "ES|ESP|ESPAGNE|SPAIN"},
                {"Portugal", "PT|PRT|PORTUGAL"},
                {"Italie", "IT|ITA|ITALIE|ITALY"},
                {"Allemagne", "DE|DEU|GERMANY|ALLEMAGNE"},
                {"Pays-Bas", "NL|NLD|NETHERLANDS|PAYS BAS"},
                {"Maroc", "MA|MAR|MOROCCO|MAROC"},
                {"Algérie", "DZ|DZA|ALGERIA|ALGERIE"},
                {"Tunisie", "TN|TUN|TUNISIA|TUNISIE"},
                {"Turquie", "TR|TUR|TURKEY|TURQUIE"}
        };
        // Rules are tried in table order and the first match wins. An alternative must be followed
        // by the end or a non-alphanumeric character, so "FR NEWS" matches but "FRIENDS" and
        // "CANAL" do not.
        for (String[] rule : countries)
            if (Pattern.compile("^(?:" + rule[1] + ")(?:$|[^A-Z0-9])").matcher(name).find())
                return rule[0];
        return "";
    }
}
