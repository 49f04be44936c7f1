/*
 * Unit tests for Provider with no app running: M3U parsing and its refusals, category indexing and
 * counts, reading a country from a live group name, filtering, configuration validation, and
 * Provider.get against a local HttpServer.
 */
package tv.luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class ProviderTest {
    /**
     * Titles keep the list's order, so each assertion also checks the order.
     */
    private static List<String> titles(List<Media> items) {
        List<String> titles = new ArrayList<>();
        for (Media item : items) titles.add(item.title);
        return titles;
    }

    /**
     * Fails the test unless validate throws, and returns the message that would be shown to the
     * user.
     */
    private static String refusal(Provider.Config config) {
        return assertThrows(Exception.class, config::validate).getMessage();
    }

    @Test public void playlistEntriesAreSortedIntoFilmsSeriesAndLive() throws Exception {
        // The text begins with a byte order mark and spaces before #EXTM3U, which must still be
        // accepted; relative entry URLs are resolved against the playlist's own address given as
        // the second argument.
        Provider.Catalog catalog = Provider.parseM3u("\ufeff  #EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://p/a.png\" x-tvg-logo=\"http://p/b.png\" group-title=\"Films, nouveautés\",Le Film\nvod/1.ts\n"
                + "#EXTINF:-1,Sans groupe\nhttp://h/v/2.mkv?t=1\n"
                + "#EXTINF:-1 group-title=\"Policier\",Show S01E02 Pilote\nhttp://h/3\n#EXTINF:-1,show.s1e3\nhttp://h/4\n"
                + "#EXTINF:-1 group-title=\"Séries Jeunesse\",La Forêt\nhttp://h/5.ts\n"
                + "#EXTINF:-1 group-title=\"FR| Info\",Info\nhttp://h/6.ts\n"
                + "#EXTINF:-1,Ailleurs\nftp://h/7.ts\nhttp://h/orphelin.ts\n", "http://h/listes/get.m3u");
        assertEquals(Arrays.asList("Le Film", "Sans groupe"), titles(catalog.movies));
        assertEquals("http://h/listes/vod/1.ts", catalog.movies.get(0).url);
        // When both attributes are present, tvg-logo is used, not x-tvg-logo.
        assertEquals("http://p/a.png", catalog.movies.get(0).poster);
        // "S01E02" and "s1e3" gather under one series named Show, while a "Séries" group becomes a
        // series named after the group.
        assertEquals(Arrays.asList("Show", "Séries Jeunesse"), titles(catalog.series));
        assertEquals(Arrays.asList("Show S01E02 Pilote", "show.s1e3"), titles(catalog.episodes.get(catalog.series.get(0).id)));
        assertEquals("episode", catalog.episodes.get(catalog.series.get(1).id).get(0).kind);
        // The ftp entry and the URL with no #EXTINF line before it are dropped, so only the French
        // channel is live.
        assertEquals(Arrays.asList("Info"), titles(catalog.live));
        assertEquals("France", Provider.categories(catalog, "live").get(0).country);
    }

    @Test public void pagesThatAreNotCataloguePlaylistsAreRefused() {
        assertEquals("Ce lien ne contient pas de playlist M3U valide.", assertThrows(Exception.class, () -> Provider.parseM3u("<html></html>", "http://h/")).getMessage());
        // A segment tag such as #EXT-X-TARGETDURATION marks an HLS video rather than a catalogue.
        assertEquals("Ce lien correspond à une vidéo HLS. Ajoutez une playlist de catalogue M3U.",
                assertThrows(Exception.class, () -> Provider.parseM3u("#EXTM3U\n#EXT-X-TARGETDURATION:10\n", "http://h/")).getMessage());
        // An entry whose only URL is ftp leaves no playable item, which is its own refusal.
        assertEquals("La playlist ne contient aucun contenu lisible.", assertThrows(Exception.class, () -> Provider.parseM3u("#EXTM3U\n#EXTINF:-1,x\nftp://h/x\n", "http://h/")).getMessage());
    }

    @Test public void categoriesKeepServerOrderCountEachMembershipAndDropUnusedOnes() throws Exception {
        Provider.Catalog catalog = new Provider.Catalog();
        catalog.xtream = true;
        for (String id : new String[] {"1", "2", "3"}) catalog.movies.add(new Media("movie:" + id, "Film " + id, "movie", "", "", "", "mp4"));
        // Film 1 is in categories 3 and 5, film 2 in 7 and 5, and film 3 has an empty category id.
        catalog.memberships.put("movie:1", Arrays.asList("3", "5"));
        catalog.memberships.put("movie:2", Arrays.asList("7", "5"));
        catalog.memberships.put("movie:3", Arrays.asList(""));
        // Category 9 has no films, id 5 is listed twice and the last entry has a null id, all to
        // test how those cases are handled.
        Provider.indexCategories(catalog, "movies", new JSONArray("[{\"category_id\": \"5\", \"category_name\": \"Drame\"}, {\"category_id\": \"3\", \"category_name\": \"Action\"},"
                + " {\"category_id\": \"9\", \"category_name\": \"Vide\"}, {\"category_id\": \"5\", \"category_name\": \"Doublon\"}, {\"category_id\": null}]"));
        List<String> shown = new ArrayList<>();
        for (Provider.Category category : Provider.categories(catalog, "movies")) shown.add(category.name + " " + category.count);
        // Server order gives Drame with 2 films, then Action with 1; id 7 is unknown to the server
        // and is named after its id; film 3 falls under "Sans catégorie". Vide is dropped, and the
        // duplicate id 5 neither renames Drame nor adds a row.
        assertEquals(Arrays.asList("Drame 2", "Action 1", "Catégorie 7 1", "Sans catégorie 1"), shown);
    }

    @Test public void countriesAreReadFromTheStartOfLiveCategoryNames() {
        // A leading bar, a space instead of a hyphen, lower case and a colon separator are all
        // accepted.
        assertEquals("France", Provider.country("|FR| News"));
        assertEquals("États-Unis", Provider.country("États Unis · Sport"));
        assertEquals("Belgique", Provider.country("be: info"));
        // A word that only starts with a country code, with no separator after it, gives no
        // country.
        assertEquals("", Provider.country("FRIENDS"));
        assertEquals("", Provider.country("CANAL+"));
        // Only live categories get a country, so a film group starting with FR| gives "".
        assertEquals("", new Provider.Category("1", "FR| Films", "movies").country);
    }

    @Test public void filterCombinesCategoryCountryAndTitle() throws Exception {
        Provider.Catalog catalog = new Provider.Catalog();
        catalog.live.add(new Media("a", "Stade Un", "live", "", "", "FR| Sport", ""));
        catalog.live.add(new Media("b", "Info Continue", "live", "", "", "BE| Info", ""));
        catalog.live.add(new Media("c", "Stade Deux", "live", "", "", "BE| Info", ""));
        // organize runs before filter.
        Provider.organize(catalog);
        // A null category means any category; the country alone selects both Belgian channels, in
        // the order they were added.
        assertEquals(Arrays.asList("Info Continue", "Stade Deux"), titles(Provider.filter(catalog, "live", null, "Belgique", "")));
        // Title matching ignores case, and the category narrows the result further.
        assertEquals(Arrays.asList("Stade Deux"), titles(Provider.filter(catalog, "live", "BE| Info", "", "sTaDe")));
        assertEquals(Arrays.asList("Stade Un", "Stade Deux"), titles(Provider.filter(catalog, "live", null, "", "stade")));
        // Filtering films by a country matches nothing.
        assertTrue(Provider.filter(catalog, "movies", null, "Belgique", "").isEmpty());
    }

    @Test public void configurationsAreValidatedBeforeAnyRequest() throws Exception {
        new Provider.Config("demo", "", "", "").validate();
        // Spaces around the values and an upper-case scheme are accepted.
        new Provider.Config("xtream", " HTTPS://h:8080 ", " u ", "p").validate();
        // A port that is not a number and a space in the path make the address unparseable.
        assertEquals("Adresse du serveur invalide.", refusal(new Provider.Config("m3u", "http://h:port/x y", "", "")));
        assertEquals("Saisissez une adresse http:// ou https:// valide.", refusal(new Provider.Config("m3u", "ftp://h/liste.m3u", "", "")));
        // An address with a user and password before the host is refused, just like ftp and an
        // address with no scheme.
        assertEquals("Saisissez une adresse http:// ou https:// valide.", refusal(new Provider.Config("m3u", "http://u:p@h/liste.m3u", "", "")));
        assertEquals("Saisissez une adresse http:// ou https:// valide.", refusal(new Provider.Config("m3u", "h/liste.m3u", "", "")));
        assertEquals("Renseignez l’identifiant et le mot de passe du fournisseur.", refusal(new Provider.Config("xtream", "http://h", "u", "")));
    }

    @Test public void getFollowsRedirectsAndExplainsHttpErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /go/ answer 302, with a Location depending on the path; /go/nowhere
            // sends none. A -1 length sends headers with no body for every status except 200.
            int status = path.startsWith("/go/") ? 302 : path.equals("/denied") ? 403 : path.equals("/broken") ? 500 : 200;
            if (status == 302 && !path.equals("/go/nowhere")) exchange.getResponseHeaders().set("Location", path.equals("/go/loop") ? "/go/loop" : path.equals("/go/ftp") ? "ftp://h/x" : "../body");
            byte[] body = "contenu du catalogue".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // From /go/relative, "../body" resolves to /body, which answers 200 with the text.
            assertEquals("contenu du catalogue", Provider.get(base + "/go/relative", 1024));
            assertEquals("Trop de redirections du fournisseur.", assertThrows(Exception.class, () -> Provider.get(base + "/go/loop", 1024)).getMessage());
            assertEquals("Type d’adresse non pris en charge.", assertThrows(Exception.class, () -> Provider.get(base + "/go/ftp", 1024)).getMessage());
            assertEquals("Redirection du fournisseur invalide.", assertThrows(Exception.class, () -> Provider.get(base + "/go/nowhere", 1024)).getMessage());
            assertEquals("Accès refusé. Vérifiez les identifiants ou la validité de l’abonnement.", assertThrows(Exception.class, () -> Provider.get(base + "/denied", 1024)).getMessage());
            assertEquals("Le fournisseur ne répond pas correctement (HTTP 500).", assertThrows(Exception.class, () -> Provider.get(base + "/broken", 1024)).getMessage());
            // The body "contenu du catalogue" is 20 bytes, more than the 10-byte limit, so the
            // read stops with an error.
            assertEquals("Catalogue trop volumineux pour cette version.", assertThrows(Exception.class, () -> Provider.get(base + "/body", 10)).getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
