/*
 * Runs each user job of the app end to end under Robolectric, with the screen qualifiers taken
 * from Tv.SCREEN. Every test sends text commands through tv and asserts on the screen text those
 * commands return. Before each test, serve starts a ProviderServer and an AccountServer and points
 * the luma.pairing property at the account server, so every Pairing call reaches it; tests that
 * need other data call serve again partway through. Most tests create a profile, connect a
 * catalogue through server, playlist or the demo, and rely on until to wait for the expected
 * screen.
 */
package tv.luma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.luma.stubs.AccountServer;
import tv.luma.stubs.ProviderServer;
import tv.luma.stubs.Tv;

/** The jobs of the app, driven with the remote through the TV stand-in, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Tv.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * Default data for the provider server; tests that only change the account data pass these two
     * paths back to serve.
     */
    private static final Path CATALOGUE = Paths.get("stubs/catalogue.json");
    private static final Path PLAYLIST = Paths.get("stubs/playlist.m3u");
    private ProviderServer provider;
    private AccountServer accounts;
    private Tv tv;
    /**
     * Text from the most recent command; until overwrites it and link reads it, so link only sees
     * the screen from the last until.
     */
    private String screen = "";

    /**
     * serve runs before the Tv is built, so luma.pairing already names this test's account server
     * when the app first needs it.
     */
    @Before public void start() throws Exception {
        System.setProperty("luma.tv.shots", "");
        System.setProperty("luma.tv.length", "4");
        serve(CATALOGUE, PLAYLIST, Paths.get("stubs/accounts.json"));
        tv = new Tv();
    }

    /**
     * Closes the app first, then stops both servers, so nothing is still talking to them when they
     * go away.
     */
    @After public void stop() {
        tv.close();
        provider.stop();
        accounts.stop();
    }

    /**
     * Calling serve a second time stops the previous pair first. The provider is built before the
     * account server because the account server is given provider.address(), and luma.pairing is
     * set again each time, so the next Pairing request goes to the new server.
     */
    private void serve(Path catalogue, Path playlist, Path accountData) throws Exception {
        if (provider != null) { provider.stop(); accounts.stop(); }
        provider = new ProviderServer(0, catalogue, playlist);
        accounts = new AccountServer(0, accountData, provider.address());
        System.setProperty("luma.pairing", accounts.address());
    }

    /**
     * Writes the text to a new temp file and copies poster.png beside it, matching the stubs
     * directory where poster.png sits next to the data files. REPLACE_EXISTING is needed because
     * every call copies to the same sibling name in the temp directory.
     */
    private static Path file(String text) throws Exception {
        Path file = Files.createTempFile("luma", ".data");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/poster.png"), file.resolveSibling("poster.png"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Runs the commands, then lets time pass until the screen shows what is expected. */
    private String until(String expected, String... commands) throws Exception {
        for (String command : commands) screen = tv.command(command);
        for (int tries = 0; tries < 40 && !screen.contains(expected); tries++) screen = tv.command("wait 0.25");
        assertTrue(screen, screen.contains(expected));
        return screen;
    }

    /**
     * After a profile is created, the setup screen's headline is the sign that the app has moved
     * past the profile dialog.
     */
    private void profile() throws Exception {
        tv.open();
        until("Votre catalogue, votre écran.", "type Camille", "press Créer");
    }

    /**
     * Each "down" moves to the next field: address, then user, then password, before the connect
     * button is pressed.
     */
    private void server(String user, String password, String expected) throws Exception {
        until(expected, "press Serveur + identifiants", "down", "type " + provider.address(), "down", "type " + user, "down", "type " + password, "press Connecter le catalogue");
    }

    private void playlist(String link, String expected) throws Exception {
        until(expected, "press Lien M3U", "down", "type " + link, "press Connecter le catalogue");
    }

    /**
     * Captures the non-blank text that follows "QR code : " up to the closing bracket; the
     * assertion fails the test when no QR code is on screen.
     */
    private String link() {
        Matcher matcher = Pattern.compile("\\[QR code : (\\S+)]").matcher(screen);
        assertTrue(screen, matcher.find());
        return matcher.group(1);
    }

    @Test public void startOpensOnProfilesWithTheCreationDialog() throws Exception {
        screen = tv.open();
        assertTrue(screen, screen.contains("┌ Fenêtre\nCréer un profil") && screen.contains("Qui regarde ce soir ?"));
    }

    @Test public void profilesAreCreatedChosenAndSwitchedFromTheTopBar() throws Exception {
        tv.open();
        // A name of three spaces trims to empty, so Store.addProfile throws and its message is
        // shown beside the still-empty field.
        until("┌ Fenêtre\nCréer un profil\n[Prénom (vide)] ⚠ Saisissez un prénom.", "type   ", "press Créer");
        // "up" moves focus from the button back to the name field before typing.
        until("Votre catalogue, votre écran.", "up", "type Camille", "press Créer");
        until("Bonsoir, Camille.", "press Essayer la démo");
        // Pressing the profile in the top bar opens the list with the current profile marked; the
        // next line adds a second profile, and the last line switches back to the first.
        until("[◉ Camille]", "press Camille");
        until("Bonsoir, Léa.", "press + Ajouter un profil", "type Léa", "press Créer");
        until("Bonsoir, Camille.", "press Léa", "press ◉ Camille");
    }

    @Test public void demoLoadsTwoFilmsAndOneSeries() throws Exception {
        profile();
        until("2 films · 1 série", "press Essayer la démo");
        assertTrue(screen, screen.contains("Big Buck Bunny") && screen.contains("Sintel") && screen.contains("Exemples de lecture"));
    }

    @Test public void serverConnectionValidatesRefusesWrongCredentialsAndLoads() throws Exception {
        profile();
        until("Toast : « Saisissez une adresse http:// ou https:// valide. »", "press Serveur + identifiants", "down", "type localhost:8088", "press Connecter le catalogue");
        // A wrong password reaches the provider, and the refusal opens a dialog; "Compris" closes
        // it so the correct credentials can be entered.
        server("camille", "faux", "Connexion impossible");
        assertTrue(screen, screen.contains("Accès refusé ou abonnement inactif."));
        tv.command("press Compris");
        server("camille", "rideau-rouge", "3 films · 2 séries");
        until("Choisir un pays", "press Direct");
    }

    @Test public void playlistLinkLoadsFilmsSeriesAndLiveButNotAnotherPage() throws Exception {
        profile();
        // The player API page is not an M3U playlist, so Provider.parseM3u refuses it.
        playlist(provider.address() + "/player_api.php", "Connexion impossible");
        assertTrue(screen, screen.contains("Ce lien ne contient pas de playlist M3U valide."));
        tv.command("press Compris");
        playlist(provider.address() + "/get.php?username=camille&password=rideau-rouge&type=m3u_plus", "2 films · 2 séries");
        assertTrue(screen, screen.contains("Quai des Ombres") && screen.contains("Séries Jeunesse"));
        // The playlist's single French live group gives one country with one channel.
        until("France · 1 chaînes", "press Direct");
    }

    @Test public void quickLoginIgnoresAnEmptyFieldExplainsARefusalAndLoads() throws Exception {
        profile();
        // Pressing Entrer with an empty password keeps focus on the field and starts no request,
        // which the absence of "Connexion…" confirms.
        until("» [Mot de passe Tom TV (vide)]", "press Entrer");
        assertFalse(screen, screen.contains("Connexion…"));
        // The dialog text comes from the "error" field that Pairing.send throws as it is.
        until("┌ Fenêtre\nConnexion rapide\nMot de passe Tom TV inconnu.", "type faux", "press Entrer");
        until("3 films · 2 séries", "press Compris", "press Entrer", "type cinema-du-jeudi", "press Entrer");
    }

    @Test public void phonePairingSendsTheAccessToTheTvAndRenews() throws Exception {
        profile();
        until("[QR code : ");
        // Renewing must open a new session, so the second link must differ from the first.
        String first = link();
        until("[QR code : ", "press Nouveau QR code");
        assertNotEquals(first, link());
        // The pairing code is shown as two groups of three digits.
        assertTrue(screen, screen.matches("(?s).*Télé \\d{3} \\d{3}.*"));
        // The test posts the access form to the session link the way a phone would, with the
        // provider address URL-encoded because it holds a colon and slashes.
        HttpURLConnection phone = (HttpURLConnection) new URL(link()).openConnection();
        phone.setDoOutput(true);
        try (OutputStream output = phone.getOutputStream()) {
            output.write(("type=xtream&user=camille&password=rideau-rouge&server=" + URLEncoder.encode(provider.address(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(phone.getResponseCode() == 200);
        // Waiting lets the TV poll the session until it is ready; the dialog then shows the access
        // it received before anything is connected.
        until("┌ Fenêtre\nAccès reçus du téléphone\nServeur : localhost Identifiant : camille", "wait 2.5");
        until("3 films · 2 séries", "press Connecter le catalogue");
    }

    @Test public void anExpiredPairingCodeSaysSo() throws Exception {
        // session_seconds of 1 makes Pairing.create set expires to the current time plus 1 × 1000
        // ms, so a 1.5 s wait passes the expiry; the empty accounts map is enough because no login
        // happens.
        serve(CATALOGUE, PLAYLIST, file("{\"session_seconds\": 1, \"accounts\": {}}"));
        profile();
        until("QR code expiré. Créez-en un nouveau.", "wait 1.5");
    }

    @Test public void aSavedConnectionOpensTheCatalogueAndAnUnreadableOneLeadsToSetup() throws Exception {
        profile();
        until("Bonsoir, Camille.", "press Essayer la démo");
        // After a restart, a saved connection opens the catalogue directly, without the setup
        // screen.
        assertFalse(until("Bonsoir, Camille.", "restart").contains("Votre catalogue, votre écran."));
        // Overwrites the saved connection with text that is not valid JSON; commit() writes it
        // before the restart, so Store.config then throws and the app falls back to setup with a
        // toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv.luma", 0).edit().putString("config", "{illisible").commit();
        until("Toast : « La connexion enregistrée est illisible. Reconnectez votre catalogue. »", "restart");
        assertTrue(screen, screen.contains("Votre catalogue, votre écran."));
    }

    @Test public void homeGreetsCountsAndShowsTheLiveRailOnlyForALiveCatalogue() throws Exception {
        profile();
        server("camille", "rideau-rouge", "Bonsoir, Camille.");
        assertTrue(screen, screen.contains("3 films · 2 séries") && screen.contains("À l’affiche") && screen.contains("Les séries à retrouver"));
        // Without live channels the home screen has no live rail.
        assertFalse(screen, screen.contains("La télévision en direct"));
        // Restarts the servers with a playlist holding one French live channel and no films or
        // series.
        serve(CATALOGUE, file("#EXTM3U\n#EXTINF:-1 group-title=\"FR| Sport\",Stade Direct\n${base}/live/a/b/301.ts\n"), Paths.get("stubs/accounts.json"));
        until("Votre catalogue, votre écran.", "press Connexion");
        playlist(provider.address() + "/get.php?username=camille&password=rideau-rouge", "La télévision en direct");
        assertTrue(screen, screen.contains("0 films · 0 séries") && screen.contains("Stade Direct / En direct"));
    }

    @Test public void browseCountsCategoriesAndListsLiveCountriesFirst() throws Exception {
        profile();
        server("camille", "rideau-rouge", "Bonsoir");
        until("[Drame · 2 titres]", "press Films");
        // A category with no titles is not listed.
        assertTrue(screen, screen.contains("[Aventure · 1 titres]") && !screen.contains("Documentaires"));
        until("[BE| Info · 3 titres]", "press Direct");
        // Countries come before the category list: France with 2 channels, then Belgium with 3.
        assertTrue(screen, screen.indexOf("[France · 2 chaînes]\n[Belgique · 3 chaînes]") < screen.indexOf("Choisir une catégorie"));
        until("Tous les pays", "press Belgique · 3 chaînes", "back");
        // After picking Belgium and going back, the screen shows no French category.
        assertFalse(screen, screen.contains("FR| Sport"));
    }

    @Test public void libraryPagesByFortyEightSearchesAndNamesAFailedCategoryRequest() throws Exception {
        StringBuilder movies = new StringBuilder();
        // Builds 50 films, named "Film 01" to "Film 50" with %02d, all in category 1, separated by
        // commas except before the first.
        for (int index = 1; index <= 50; index++) movies.append(index == 1 ? "" : ",").append(String.format("{\"stream_id\": %d, \"name\": \"Film %02d\", \"category_id\": \"1\"}", index, index));
        serve(file("{\"accounts\": [{\"username\": \"camille\", \"password\": \"rideau-rouge\"}], \"movies\": [" + movies + "]}"), PLAYLIST, Paths.get("stubs/accounts.json"));
        profile();
        server("camille", "rideau-rouge", "50 films");
        // This data has no category names, so the page says so and falls back to "Catégorie 1".
        until("Les noms des catégories sont indisponibles.", "press Films");
        assertTrue(screen, screen.contains("[Catégorie 1 · 50 titres]"));
        until("50 titres", "press Tout voir");
        // One page holds 48 titles, so Film 48 is the last on page one and page one has no
        // "previous" button.
        assertTrue(screen, screen.contains("Film 48") && !screen.contains("Film 49") && !screen.contains("Précédents"));
        until("Film 49", "press Suivants →");
        assertTrue(screen, screen.contains("[← Précédents]") && !screen.contains("Film 48"));
        // The search "07" matches exactly one of the 50 names, Film 07, hence "1 titres".
        until("1 titres", "press Catégories", "press Tout voir", "down", "type 07", "press Rechercher");
        assertTrue(screen, screen.contains("Film 07"));
    }

    @Test public void aSeriesListsItsEpisodesFromTheServerOrThePlaylist() throws Exception {
        profile();
        server("camille", "rideau-rouge", "Bonsoir");
        until("[S   [image] / S2 · E2 — Le Dernier Témoin / Plus d’infos]", "press Quai des Ombres");
        // Episodes are ordered by season and then by episode, so S1 E1 comes before S2 E1.
        assertTrue(screen, screen.contains("4 titres") && screen.indexOf("S1 · E1 — Le Noyé du canal") < screen.indexOf("S2 · E1"));
        until("Votre catalogue, votre écran.", "press Connexion");
        playlist(provider.address() + "/get.php?username=camille&password=rideau-rouge", "Séries Jeunesse");
        // A playlist series is opened by its group name and lists the entries in that group as
        // episodes.
        until("Les Petits Explorateurs - La Rivière", "press Séries Jeunesse");
    }

    @Test public void filmDetailsComeFromTheServerFallBackAndReturnWhereOpened() throws Exception {
        profile();
        server("camille", "rideau-rouge", "Bonsoir");
        until("Le Phare des Glénan", "press Films", "press Aventure · 1 titres");
        until("Un gardien de phare recueille une navigatrice perdue dans la tempête.", "press Le Phare des Glénan");
        // Year, running time, rating, cast and genres all come from the server's detail answer.
        assertTrue(screen, screen.contains("2021 · 01:42:00 · ★ 7.4") && screen.contains("Avec   Léa Marin, Hugo Brest") && screen.contains("Genres   Aventure, Drame"));
        until("[Catégories]", "press ← Retour aux films");
        assertTrue(screen, screen.contains("Aventure\nFilms"));
        // With the provider stopped, opening the film shows the fallback message instead of the
        // details; the three backs then return to home.
        provider.stop();
        until("Les informations détaillées de ce film ne sont pas disponibles chez le fournisseur.", "press Le Phare des Glénan");
        until("Bonsoir", "back", "back", "back");
    }

    @Test public void playbackSavesThePositionOffersToResumeAndClearsItAtTheEnd() throws Exception {
        profile();
        until("Bonsoir", "press Essayer la démo");
        // Playback starts at 0:00:00 because no position is saved yet.
        until("[Vidéo https://storage.googleapis.com/exoplayer-test-media-0/BigBuckBunny_320x180.mp4 · lecture 0:00:00]", "press Big Buck Bunny", "press ▶ Lecture");
        // Two seconds of playback followed by back makes PlayerActivity.onPause save 2000 ms for
        // this profile and source, which puts the title in the continue-watching row.
        until("Continuer à regarder", "wait 2", "back", "back");
        assertTrue(screen, screen.contains("[▶ Reprendre Big Buck Bunny]") && screen.contains("Big Buck Bunny / Reprendre · 0:00:02"));
        until("Reprendre à 0:00:02 ?", "press ▶ Reprendre Big Buck Bunny", "press ▶ Lecture");
        // Choosing to resume starts the player at the saved 0:00:02 instead of at the beginning.
        until("· lecture 0:00:02]", "press Reprendre");
        // Playback reaches the end; the completion handler saves 0, which removes the entry, and
        // closes the player, so the detail screen with its play button is back.
        until("[▶ Lecture]", "wait 2.5");
        assertFalse(until("Bonsoir", "back").contains("Continuer à regarder"));
    }

    @Test public void liveChannelsNeverOfferToResume() throws Exception {
        profile();
        playlist(provider.address() + "/get.php?username=camille&password=rideau-rouge", "Bonsoir");
        until("Stade Direct", "press Direct", "press Tout voir");
        until("· lecture", "press Stade Direct");
        // PlayerActivity.save skips live titles, so leaving a channel after a second offers no
        // resume, and opening it again starts at 0:00:00.
        assertFalse(until("Stade Direct", "wait 1", "back").contains("Reprendre"));
        until("· lecture 0:00:00", "press Stade Direct");
    }

    @Test public void postersShowOnCardsAndACardWithoutOneShowsItsLetter() throws Exception {
        profile();
        server("camille", "rideau-rouge", "Bonsoir");
        until("[L   [image] / Le Phare des Glénan / Plus d’infos]");
        // A card without a poster shows only the title's first letter.
        assertTrue(screen, screen.contains("[L / La Dernière Marée / Plus d’infos]"));
    }

    @Test public void backWalksBackAndReturningToSetupRenewsTheQrCode() throws Exception {
        profile();
        until("[QR code : ");
        String first = link();
        // "home" returns to setup, and returning to setup creates a new QR code.
        until("[QR code : ", "home");
        assertNotEquals(first, link());
        server("camille", "rideau-rouge", "Bonsoir");
        until("Choisir une catégorie", "press Films", "press Drame · 2 titres", "back");
        until("Bonsoir", "back");
        until("Les Petits Explorateurs\n[Rechercher", "press Séries", "press Tout voir", "press Les Petits Explorateurs");
        until("» [Catégories]\nSéries\n[Rechercher", "back");
        until("Choisir une catégorie", "back");
        until("Bonsoir", "back");
        // Pressing the country's category button goes back to the country list, with "Tous les
        // pays" focused.
        until("Belgique\n» [Tous les pays]", "press Direct", "press Belgique · 3 chaînes", "press Catégories — Belgique");
        until("Bonsoir", "press Camille", "back");
        until("Bonsoir", "press Direct", "press Belgique · 3 chaînes", "press Catégories — Belgique", "press Connexion", "back");
        // Back from home closes the app.
        until("L’application est fermée", "back");
    }
}
