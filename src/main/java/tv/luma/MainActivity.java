/*
 * Builds a full-screen TV interface entirely in code and moves between these screens: profile
 * choice, catalog connection, loading, home, category choice, paged grids, movie details and the
 * handoff to playback. Every screen starts with shell(), which cancels any phone pairing and
 * replaces the whole content view, and then sets page so that onBackPressed and onResume can
 * decide where to go. Network work runs on background executors and returns through runOnUiThread.
 * A result is applied only if generation, or pairGeneration for pairing, still equals the value
 * captured when the work started, so a screen that has been left ignores late results. Profiles,
 * the connection and playback positions are kept by Store, while the loaded catalog stays in
 * memory until another load replaces it.
 */
package tv.luma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colours are ARGB ints with full alpha. LIME marks focus and the active tab, and MUTED is
     * used for secondary text.
     */
    private static final int BG = 0xff101415;
    private static final int PANEL = 0xff1b2223;
    private static final int WHITE = 0xfff5f5ee;
    private static final int MUTED = 0xffa5b1ad;
    private static final int LIME = 0xffc3ef78;
    /**
     * With a single thread, catalog loads, quick-connect lookups, episode lists and movie info run
     * one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Poster downloads use their own pool of three threads, so slow images never queue behind
     * catalog work on worker.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * sizeOf returns the pixel byte count, so the 8 MiB budget limits memory rather than the
     * number of entries. A poster decoded by loadImage is at most 500x700 ARGB pixels, about 1.4
     * MB, so at least five posters always fit.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    private Store store;
    /**
     * A null config means no readable connection is stored; a null catalog means nothing has been
     * loaded in this activity yet.
     */
    private Provider.Config config;
    private Provider.Catalog catalog;
    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout nav;
    /**
     * Names the current screen: "home", "profiles", "setup", "loading", "movies", "series",
     * "live", "episodes" or "movie-detail". onBackPressed, onResume and onStop branch on this
     * value.
     */
    private String page = "home";
    private Media currentSeries;
    /**
     * The category and country shown by the current browse or library screen. choose() and
     * returnFromMovie() copy them so a later back step can rebuild the same list.
     */
    private String selectedCategory = null;
    private String selectedCountry = "";
    /**
     * Taken from the series grid at the moment a series is opened, so that leaving its episode
     * list returns to that same filtered grid.
     */
    private String seriesCategory = null;
    private String seriesCountry = "";
    /**
     * Captured in choose() when a movie opens. returnFromMovie() uses these to go back to home, to
     * the category choice, or to the filtered movie grid.
     */
    private boolean movieReturnHome = true;
    private boolean movieReturnBrowsing = false;
    private String movieReturnCategory = null;
    private String movieReturnCountry = "";
    /**
     * True on the category-choice screen built by browse(), false on the grid built by library().
     * Back navigation treats the two screens differently.
     */
    private boolean browsing = false;
    /**
     * Every screen change increments this, and async work captures it, so any callback that
     * arrives after the user has moved on does nothing.
     */
    private int generation = 0;
    /**
     * Set when the setup screen is stopped while pairing is running, so that onResume creates a
     * fresh QR code instead of leaving a dead one on screen.
     */
    private boolean pairingPaused = false;

    /**
     * Store must exist before anything else, because every branch below reads it. An unreadable
     * saved connection leaves config null with a toast, which sends the user to setup. A stored
     * config is loaded with save=false because it is already persisted.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new Store(this);
        immersive();
        try { config = store.config(); } catch (Exception error) { toast("La connexion enregistrée est illisible. Reconnectez votre catalogue."); }
        if (store.selected().isEmpty()) profiles();
        else if (config == null) setup();
        else load(config, false);
    }
    /**
     * Hides the status and navigation bars. Sticky immersive mode lets them reappear briefly after
     * a swipe and then hide again.
     */
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
    /**
     * The flags are applied again each time the window regains focus, for example after a dialog
     * closes.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
    /**
     * Returning to home, for instance from PlayerActivity, rebuilds it so that the resume labels
     * and the continue rail read the latest positions from Store. Pairing restarts only if onStop
     * paused it and the panel is still known. The flag is cleared in every case.
     */
    @Override protected void onResume() {
        super.onResume();
        if (catalog != null && page.equals("home")) home();
        else if (pairingPaused && page.equals("setup") && pairPanel != null) phonePairing(pairPanel);
        pairingPaused = false;
    }
    @Override protected void onStop() {
        // Stopping pairing here ends polling while the screen is hidden and closes the session in
        // the background.
        if (page.equals("setup")) { cancelPairing(); pairingPaused = true; }
        super.onStop();
    }
    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel. At density
     * 1.5, dp(7) is 10.5 + 0.5, giving 11; at density 2, dp(12) is 24.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable item = new GradientDrawable(); item.setColor(fill); item.setCornerRadius(dp(12));
        // A stroke of 0 means no border is drawn.
        if (stroke != 0) item.setStroke(dp(2), stroke); return item;
    }
    private TextView text(String value, int size, int color) {
        TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(color); item.setFontFeatureSettings("kern"); return item;
    }
    private void heading(LinearLayout parent, String value, int size) {
        TextView item = text(value, size, WHITE); item.setTypeface(null, Typeface.BOLD); item.setPadding(0, dp(14), 0, dp(12)); parent.addView(item);
    }
    private LinearLayout column() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    private LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    private void space(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * D-pad focus swaps the button to a lime fill with dark text, because focus is the only
     * pointer on a TV. The fixed 46dp height and the 10dp right margin let buttons line up in
     * rows.
     */
    private Button button(String label, Runnable action) {
        Button item = new Button(this); item.setText(label); item.setAllCaps(false); item.setTextColor(WHITE); item.setTextSize(15);
        item.setMinHeight(dp(46)); item.setMinimumHeight(dp(46)); item.setPadding(dp(18), dp(8), dp(18), dp(8));
        item.setBackground(shape(PANEL, 0)); item.setOnClickListener(view -> action.run());
        item.setOnFocusChangeListener((view, focused) -> { item.setBackground(shape(focused ? LIME : PANEL, focused ? LIME : 0)); item.setTextColor(focused ? BG : WHITE); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)); params.setMargins(0, 0, dp(10), 0); item.setLayoutParams(params); return item;
    }
    /**
     * Cancels pairing first, so that leaving the setup screen by any route stops polling. It then
     * replaces the content view and leaves body as the empty column that the caller fills. nav is
     * created only when navigation is true, and tab() depends on that.
     */
    private void shell(String active, boolean navigation) {
        cancelPairing();
        root = column(); root.setBackgroundColor(BG); root.setPadding(dp(38), dp(18), dp(38), dp(16)); setContentView(root);
        LinearLayout top = row(); TextView brand = text("T▸  TOM TV", 23, LIME); brand.setTypeface(null, Typeface.BOLD);
        top.addView(brand, new LinearLayout.LayoutParams(dp(155), dp(50)));
        // The profile button shows the selected profile's name and reopens profile choice; the
        // Connexion button goes back to setup.
        if (navigation) { nav = row(); top.addView(nav, new LinearLayout.LayoutParams(0, dp(50), 1)); tab("Accueil", "home", active, this::home); tab("Films", "movies", active, () -> browse("movies", "")); tab("Séries", "series", active, () -> browse("series", "")); tab("Direct", "live", active, () -> browse("live", "")); top.addView(button(store.name(), this::profiles)); top.addView(button("Connexion", this::setup)); }
        else { TextView slogan = text("LE CINÉMA, À VOTRE RYTHME", 12, MUTED); slogan.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); top.addView(slogan, new LinearLayout.LayoutParams(0, dp(50), 1)); }
        root.addView(top); space(root, 12);
        // A height of 0 with weight 1 makes the scroll area take all the height left under the top
        // bar.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = column(); body.setPadding(0, 0, 0, dp(24)); scroll.addView(body);
    }
    /**
     * The tab matching the active key is labelled in lime. It must be called after shell(...,
     * true), because it adds to nav.
     */
    private void tab(String label, String key, String active, Runnable action) { Button item = button(label, action); if (key.equals(active)) item.setTextColor(LIME); nav.addView(item); }
    /**
     * Posted so that it runs after the views just added have been attached. It focuses the first
     * focusable view in body, which gives the D-pad a starting point, and does nothing if there
     * are none.
     */
    private void focusFirst() { body.post(() -> { for (View view : body.getFocusables(View.FOCUS_FORWARD)) if (view.isFocusable()) { view.requestFocus(); return; } }); }

    /**
     * Each profile button selects that profile and then continues to whichever step is still
     * missing: setup when there is no config, load when there is no catalog, otherwise home.
     */
    private void profiles() {
        generation++; page = "profiles"; browsing = false; shell("", false);
        heading(body, "Qui regarde ce soir ?", 36);
        body.addView(text("Un prénom suffit. Chacun retrouve ses films et ses épisodes.", 17, MUTED)); space(body, 24);
        LinearLayout list = column(); body.addView(list);
        JSONArray values = store.profiles();
        for (int index = 0; index < values.length(); index++) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            JSONObject value = values.optJSONObject(index); if (value == null) continue;
            String id = value.optString("id");
            Button item = button("◉   " + value.optString("name"), () -> { store.select(id); if (config == null) setup(); else if (catalog == null) load(config, false); else home(); });
            item.setLayoutParams(new LinearLayout.LayoutParams(dp(320), dp(56))); list.addView(item); space(list, 8);
        }
        body.addView(button("+  Ajouter un profil", this::addProfile)); space(body, 24);
        body.addView(text("Profils enregistrés sur ce téléviseur. Aucun e-mail ni mot de passe demandé.", 13, MUTED));
        // With no profiles saved, the create dialog opens at once over the screen that was just
        // built.
        focusFirst(); if (values.length() == 0) addProfile();
    }
    /**
     * The positive button's listener is replaced after the dialog is shown. This way a rejected
     * name from store.addProfile keeps the dialog open and shows the error on the field, whereas
     * the default handling would dismiss it.
     */
    private void addProfile() {
        // Names are limited to 30 characters as they are typed.
        EditText input = input("Prénom", false); input.setSingleLine(true); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        LinearLayout content = column(); content.setPadding(dp(24), dp(8), dp(24), 0); content.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Créer un profil").setView(content).setNegativeButton("Annuler", null).setPositiveButton("Créer", null).create();
        dialog.setOnShowListener(view -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try { String id = store.addProfile(input.getText().toString()); store.select(id); dialog.dismiss(); if (config == null) setup(); else if (catalog == null) load(config, false); else home(); }
            catch (Exception error) { input.setError(error.getMessage()); }
        })); dialog.show(); input.requestFocus();
    }
    /**
     * When password is true the input type masks the text. Fields fill the width at 54dp high,
     * with 12dp below each one.
     */
    private EditText input(String hint, boolean password) {
        EditText item = new EditText(this); item.setTextColor(WHITE); item.setHintTextColor(MUTED); item.setTextSize(17); item.setHint(hint);
        item.setSingleLine(true); item.setPadding(dp(14), dp(10), dp(14), dp(10)); item.setBackground(shape(PANEL, 0));
        item.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); params.setMargins(0, 0, 0, dp(12)); item.setLayoutParams(params);
        return item;
    }

    /**
     * Three mode buttons swap what is in the form column. The companion panel on the right holds
     * the QR pairing. The quick form is shown first and pairing starts right away.
     */
    private void setup() {
        generation++; page = "setup"; browsing = false; shell("", false);
        heading(body, "Votre catalogue, votre écran.", 34);
        body.addView(text("Connectez l’accès fourni par votre service de télévision.", 17, MUTED)); space(body, 18);

        LinearLayout modes = row(); body.addView(modes);
        LinearLayout layout = row(); layout.setGravity(Gravity.TOP); body.addView(layout);
        LinearLayout form = column();
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        formParams.topMargin = dp(18); formParams.rightMargin = dp(24); layout.addView(form, formParams);
        LinearLayout companion = column(); companion.setPadding(dp(18), dp(14), dp(18), dp(16)); companion.setBackground(shape(PANEL, 0));
        LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(dp(270), ViewGroup.LayoutParams.WRAP_CONTENT);
        companionParams.topMargin = dp(18); layout.addView(companion, companionParams);

        modes.addView(button("Connexion rapide", () -> quickForm(form)));
        modes.addView(button("Serveur + identifiants", () -> connectionForm(form, "xtream")));
        modes.addView(button("Lien M3U", () -> connectionForm(form, "m3u")));
        // The demo uses a "demo" config with empty fields and is saved like any other connection.
        modes.addView(button("Essayer la démo", () -> load(new Provider.Config("demo", "", "", ""), true)));
        quickForm(form); phonePairing(companion);
        // The way back to the catalog is offered only when one is already loaded.
        if (catalog != null) { space(body, 12); body.addView(button("Retour au catalogue", this::home)); }
        space(body, 18);
        body.addView(text("Le profil identifie le spectateur. L’accès au catalogue se configure une seule fois pour la télé.", 13, MUTED));
    }
    /**
     * Quick connect asks only for one password, which Pairing.quick turns into a full config on
     * the worker thread.
     */
    private void quickForm(LinearLayout form) {
        form.removeAllViews();
        heading(form, "Votre accès Tom TV", 24);

        EditText password = input("Mot de passe Tom TV", true);
        password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
        form.addView(password);
        form.addView(text("Votre catalogue s’ouvrira automatiquement. La connexion sera mémorisée sur cette télé.", 14, MUTED));
        space(form, 12);
        Button enter = button("Entrer", () -> {});
        form.addView(enter);

        // An empty key just puts focus back on the field. Otherwise the field is cleared at once
        // and the button is disabled, so that a second press cannot submit twice while the lookup
        // runs.
        enter.setOnClickListener(view -> {
            String key = password.getText().toString();
            if (key.isEmpty()) { password.requestFocus(); return; }
            password.setText(""); enter.setEnabled(false); enter.setText("Connexion…");
            int expected = generation;
            worker.execute(() -> {
                try {
                    Provider.Config resolved = Pairing.quick(key);
                    runOnUiThread(() -> {
                        // All three checks are needed. Switching form mode replaces the button but
                        // does not change generation, so the button's attachment to the window
                        // shows whether this form is still on screen.
                        if (!isDestroyed() && expected == generation && enter.isAttachedToWindow()) load(resolved, true);
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        // On failure the same checks apply. The button is enabled again, and a
                        // null exception message falls back to a generic retry text.
                        if (isDestroyed() || expected != generation || !enter.isAttachedToWindow()) return;
                        enter.setEnabled(true); enter.setText("Entrer");
                        String message = error.getMessage() == null ? "Connexion interrompue. Réessayez." : error.getMessage();
                        showError("Connexion rapide", message);
                    });
                }
            });
        });
        // The keyboard's action key acts like pressing Entrer, but only while the button is
        // enabled. Returning true consumes the event.
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (enter.isEnabled()) enter.performClick();
            return true;
        });
    }

    /**
     * The session whose QR code is currently shown; it is null when none is active.
     */
    private Pairing.Session pairSession;
    /**
     * Polls are scheduled on the main looper so they can touch views directly, and cancelPairing
     * removes them all in one call.
     */
    private final Handler pairHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread serialises session creation, polling and closing, so a close never runs at the
     * same time as a poll of the same session.
     */
    private final ExecutorService pairWorker = Executors.newSingleThreadExecutor();
    /**
     * Incremented by cancelPairing; each pairing attempt captures it and stops once it changes.
     */
    private int pairGeneration = 0;
    /**
     * Kept so that onResume can restart pairing in the same panel.
     */
    private LinearLayout pairPanel;

    /**
     * Increments pairGeneration so that in-flight callbacks drop their results, removes any
     * pending delayed poll, and closes the session on pairWorker. Because shutdown still runs
     * tasks already queued, the close queued from onDestroy still happens.
     */
    private void cancelPairing() {
        pairGeneration++;
        pairHandler.removeCallbacksAndMessages(null);
        Pairing.Session closing = pairSession;
        pairSession = null;
        if (closing != null && !pairWorker.isShutdown()) pairWorker.execute(() -> Pairing.close(closing));
    }

    private void phonePairing(LinearLayout panel) {
        // The previous attempt is cancelled before the new generation is captured, so only this
        // attempt passes the checks below.
        pairPanel = panel; cancelPairing(); int expected = pairGeneration; panel.removeAllViews();
        heading(panel, "Avec votre téléphone", 20);
        panel.addView(text("Scannez pour saisir vos accès IPTV.", 14, MUTED)); space(panel, 10);

        ImageView qrView = new ImageView(this); qrView.setContentDescription("QR code de connexion au téléphone");
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER); panel.addView(qrView, new LinearLayout.LayoutParams(dp(232), dp(232)));
        TextView code = text("", 18, LIME); TextView status = text("Préparation du QR code…", 13, MUTED); panel.addView(code); space(panel, 6); panel.addView(status);
        space(panel, 12);
        Button retry = button("Nouveau QR code", () -> phonePairing(panel)); retry.setEnabled(false); panel.addView(retry);

        pairWorker.execute(() -> {
            try {
                Pairing.Session created = Pairing.create();
                // Encodes the session link into a 600x600 QR matrix. The per-pixel loop below
                // fills 360,000 pixels, which is why this runs on pairWorker.
                BitMatrix matrix = new QRCodeWriter().encode(created.link(), BarcodeFormat.QR_CODE, 600, 600);
                Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
                // Set modules are drawn opaque black and the rest opaque white.
                for (int y = 0; y < matrix.getHeight(); y++) for (int x = 0; x < matrix.getWidth(); x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                runOnUiThread(() -> {
                    // If the user left or retried while the session was being created, the new
                    // session is closed instead of being kept.
                    if (isDestroyed() || expected != pairGeneration) { if (!pairWorker.isShutdown()) pairWorker.execute(() -> Pairing.close(created)); return; }
                    // The retry button is enabled only once a QR code or an error is shown.
                    pairSession = created; qrView.setImageBitmap(bitmap); code.setText("Télé " + created.code); retry.setEnabled(true);
                    pollPairing(created, expected, status, qrView);
                });
            } catch (Exception error) { runOnUiThread(() -> { if (expected == pairGeneration && !isDestroyed()) { status.setText("QR code indisponible. Vérifiez Internet puis réessayez."); retry.setEnabled(true); } }); }
        });
    }
    /**
     * Shows a countdown and polls on pairWorker, rescheduling itself on pairHandler until the
     * session is ready, expires or is cancelled. For example, an expiry 95,000 ms away gives 95
     * seconds, shown as "1:35".
     */
    private void pollPairing(Pairing.Session created, int expected, TextView status, ImageView qrView) {
        if (expected != pairGeneration || isDestroyed()) return;
        long remaining = Math.max(0, (created.expires - System.currentTimeMillis()) / 1000);
        // Once expired, the session is cancelled and the QR image cleared, so that a stale code
        // cannot be scanned.
        if (remaining <= 0) { cancelPairing(); qrView.setImageDrawable(null); status.setText("QR code expiré. Créez-en un nouveau."); return; }
        status.setText("En attente du téléphone · " + remaining / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", remaining % 60));
        // When the answer state is "ready", the payload becomes a config and the session is closed
        // on this thread. The user then confirms in a dialog that shows the server host and, for
        // the xtream type, the user name, but never the password.
        pairWorker.execute(() -> {
            try {
                JSONObject answer = Pairing.poll(created);
                if (answer.optString("state").equals("ready")) {
                    Provider.Config received = Pairing.config(created, answer.getJSONObject("payload")); Pairing.close(created);
                    runOnUiThread(() -> {
                        if (expected != pairGeneration || isDestroyed()) return;
                        cancelPairing(); qrView.setImageDrawable(null); status.setText("Accès reçus. Validez sur la télé.");
                        String host = android.net.Uri.parse(received.server).getHost();
                        new AlertDialog.Builder(this).setTitle("Accès reçus du téléphone").setMessage("Serveur : " + host + (received.type.equals("xtream") ? "\nIdentifiant : " + received.user : ""))
                            .setPositiveButton("Connecter le catalogue", (dialog, button) -> load(received, true)).setNegativeButton("Annuler", null).show();
                    });
                } else runOnUiThread(() -> { if (expected == pairGeneration) pairHandler.postDelayed(() -> pollPairing(created, expected, status, qrView), 2200); });
            } catch (Exception error) {
                // Network errors keep the same session and retry after 5 seconds instead of ending
                // pairing.
                runOnUiThread(() -> {
                    if (expected != pairGeneration || isDestroyed()) return;
                    status.setText("Connexion interrompue. Nouvelle tentative…");
                    pairHandler.postDelayed(() -> pollPairing(created, expected, status, qrView), 5000);
                });
            }
        });
    }

    /**
     * For the m3u type only the URL field is added; xtream also shows user and password. The saved
     * config fills the fields only when its type matches this form.
     */
    private void connectionForm(LinearLayout form, String type) {
        form.removeAllViews(); EditText server = input(type.equals("m3u") ? "https://…/playlist.m3u" : "https://votre-serveur:port", false); server.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI); form.addView(server);
        EditText user = input("Identifiant du fournisseur", false), pass = input("Mot de passe du fournisseur", true); if (type.equals("xtream")) { form.addView(user); form.addView(pass); }
        if (config != null && config.type.equals(type)) { server.setText(config.server); user.setText(config.user); pass.setText(config.password); }
        // validate() runs before any network work, and its message is shown as a toast.
        form.addView(button("Connecter le catalogue  →", () -> { Provider.Config next = new Provider.Config(type, server.getText().toString(), user.getText().toString(), pass.getText().toString()); try { next.validate(); load(next, true); } catch (Exception error) { toast(error.getMessage()); } }));
    }

    /**
     * Shows a loading screen, and its Retour button increments generation, which makes the pending
     * result be ignored. On success the config is saved first, when save is true. If saving
     * throws, config and catalog keep their previous values and the user returns to setup with the
     * error.
     */
    private void load(Provider.Config next, boolean save) {
        int expected = ++generation; page = "loading"; shell("", false); heading(body, "Votre séance se prépare…", 34);
        body.addView(text("Connexion et chargement des films, séries et chaînes.", 17, MUTED)); space(body, 24); ProgressBar progress = new ProgressBar(this); body.addView(progress, new LinearLayout.LayoutParams(dp(48), dp(48))); space(body, 18); body.addView(button("Retour", this::setup));
        worker.execute(() -> { try { Provider.Catalog loaded = Provider.load(next); runOnUiThread(() -> { if (isDestroyed() || expected != generation) return; try { if (save) store.saveConfig(next); config = next; catalog = loaded; home(); } catch (Exception error) { setup(); showError("Enregistrement impossible", error.getMessage()); } }); } catch (Exception error) { runOnUiThread(() -> { if (isDestroyed() || expected != generation) return; setup(); showError("Connexion impossible", friendly(error)); }); } });
    }
    /**
     * Maps known network, JSON and TLS failures to readable messages. A plain Exception's own
     * message is shown unchanged, and any other subclass gets a generic network text.
     */
    private String friendly(Exception error) { if (error instanceof java.net.UnknownHostException) return "Serveur introuvable. Vérifiez l’adresse et la connexion Internet."; if (error instanceof java.net.SocketTimeoutException) return "Le serveur met trop de temps à répondre. Réessayez."; if (error instanceof org.json.JSONException) return "Le serveur ne renvoie pas un catalogue compatible Xtream."; if (error instanceof javax.net.ssl.SSLException) return "La connexion sécurisée au fournisseur a échoué."; return error.getClass() == Exception.class ? error.getMessage() : "La connexion a échoué. Vérifiez le réseau et l’accès au fournisseur."; }

    /**
     * Without a catalog this goes to setup instead. The hero's main button resumes the first entry
     * from Store.continuing when there is one, or else opens the movie list.
     */
    private void home() {
        if (catalog == null) { setup(); return; }
        generation++; page = "home"; currentSeries = null; shell("home", true);
        LinearLayout hero = column(); hero.setPadding(dp(24), dp(12), dp(24), dp(12));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xff25392e, 0xff1a2423 }); background.setCornerRadius(dp(18)); hero.setBackground(background); body.addView(hero);
        hero.addView(text(config.type.equals("demo") ? "DÉMONSTRATION  ·  FILMS LIBRES" : "VOTRE ESPACE CINÉMA", 12, LIME));
        TextView title = text("Bonsoir, " + store.name() + ".", 28, WHITE); title.setTypeface(null, Typeface.BOLD); title.setPadding(0, dp(6), 0, dp(6)); hero.addView(title);
        hero.addView(text("Une histoire vous attend. Reprenez-la quand vous voulez.", 15, WHITE));
        space(hero, 8); LinearLayout action = row(); hero.addView(action);
        List<JSONObject> continuing = store.continuing(config.source());
        if (!continuing.isEmpty()) { Media next = Media.from(continuing.get(0).optJSONObject("media")); action.addView(button("▶  Reprendre " + shortTitle(next.title, 30), () -> choose(next))); }
        else action.addView(button("Découvrir les films  →", () -> browse("movies", "")));
        // Only the series count switches between singular and plural.
        action.addView(text(catalog.movies.size() + " films  ·  " + catalog.series.size() + (catalog.series.size() == 1 ? " série" : " séries"), 13, MUTED));

        // Each rail shows at most 18 cards; the continue list is read in full but stops adding
        // items at 18.
        if (!continuing.isEmpty()) { heading(body, "Continuer à regarder", 23); List<Media> items = new ArrayList<>(); for (JSONObject value : continuing) if (items.size() < 18) items.add(Media.from(value.optJSONObject("media"))); rail(items); }
        if (!catalog.movies.isEmpty()) { heading(body, "À l’affiche", 23); rail(catalog.movies.subList(0, Math.min(18, catalog.movies.size()))); }
        if (!catalog.series.isEmpty()) { heading(body, "Les séries à retrouver", 23); rail(catalog.series.subList(0, Math.min(18, catalog.series.size()))); }
        // Live channels get a rail only when the catalog has neither movies nor series.
        if (catalog.movies.isEmpty() && catalog.series.isEmpty()) { heading(body, "La télévision en direct", 23); rail(catalog.live.subList(0, Math.min(18, catalog.live.size()))); }
        focusFirst();
    }
    /**
     * Keeps the result at maximum characters including the ellipsis: a 40-character title with
     * maximum 30 becomes its first 29 characters plus "…".
     */
    private String shortTitle(String value, int maximum) { return value.length() > maximum ? value.substring(0, maximum - 1) + "…" : value; }
    /**
     * Builds a horizontally scrolling row of cards and appends it to body.
     */
    private void rail(List<Media> values) { HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setClipToPadding(false); scroll.setHorizontalScrollBarEnabled(false); LinearLayout rail = row(); rail.setPadding(dp(3), dp(4), dp(3), dp(6)); scroll.addView(rail); body.addView(scroll); for (Media item : values) rail.addView(card(item)); }

    /**
     * Builds a focusable 162x218dp tile. A coloured gradient and the title's first letter act as a
     * placeholder, and the poster image is layered above them once it has loaded.
     */
    private View card(Media media) {
        LinearLayout item = column(); item.setPadding(dp(3), dp(3), dp(3), dp(3)); item.setFocusable(true); item.setClickable(true); item.setBackground(shape(PANEL, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(162), dp(218)); params.setMargins(0, 0, dp(14), dp(12)); item.setLayoutParams(params);
        FrameLayout poster = new FrameLayout(this); item.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(138)));
        int[] colors = new int[] { 0xff32483d, 0xff374553, 0xff5a4438, 0xff443d57 };
        // Clearing the sign bit keeps the index non-negative. If the hash masked to 10, then 10 %
        // 4 = 2 selects the third colour, and the same title always gets the same colour.
        GradientDrawable art = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { colors[(media.title.hashCode() & 0x7fffffff) % colors.length], PANEL });
        art.setCornerRadius(dp(10)); poster.setBackground(art);
        // An empty title shows "L" as its letter.
        TextView letter = text(media.title.isEmpty() ? "L" : media.title.substring(0, 1).toUpperCase(java.util.Locale.ROOT), 64, 0x55ffffff); letter.setGravity(Gravity.CENTER);
        letter.setTypeface(null, Typeface.BOLD); poster.addView(letter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!media.poster.isEmpty()) { ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); loadImage(image, media.poster); }
        TextView name = text(media.title, 14, WHITE); name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(10), dp(9), dp(10), 0); item.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        // A saved position above 0 shows the resume time in lime; otherwise the label depends on
        // the kind.
        long position = store.position(config.source(), media); TextView detail = text(position > 0 ? "Reprendre · " + time(position) : media.kind.equals("series") ? "Voir les épisodes" : media.kind.equals("live") ? "En direct" : "Plus d’infos", 11, position > 0 ? LIME : MUTED); detail.setPadding(dp(10), dp(2), dp(10), 0); item.addView(detail);
        item.setOnFocusChangeListener((view, focused) -> item.setBackground(shape(focused ? 0xff35432d : PANEL, focused ? LIME : 0)));
        // The spoken description joins the title and the detail line, because the card itself has
        // no text of its own.
        item.setOnClickListener(view -> choose(media)); item.setContentDescription(media.title + ", " + detail.getText()); return item;
    }
    /**
     * A cache hit is set straight away. Otherwise the image is fetched on the images pool; only
     * http and https URLs are tried, and any failure is swallowed, which leaves the letter
     * placeholder visible.
     */
    private void loadImage(ImageView target, String url) {
        Bitmap cached = imageCache.get(url); if (cached != null) { target.setImageBitmap(cached); return; }
        images.execute(() -> {
            try {
                if (!url.startsWith("https://") && !url.startsWith("http://")) return;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
                byte[] data;
                try (java.io.InputStream input = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    // Images larger than 4 MiB are skipped.
                    while (true) { int size = input.read(chunk); if (size == -1) break; if (buffer.size() + size > 4 * 1024 * 1024) return; buffer.write(chunk, 0, size); }
                    data = buffer.toByteArray();
                } finally { connection.disconnect(); }
                // A first pass reads only the dimensions. inSampleSize then doubles until the
                // image fits within 500x700. For example, 2000x3000 goes to 1000x1500, then
                // 500x750, then 250x375 at a sample size of 8. Bytes that cannot be decoded report
                // a width of -1, stop the loop at once, and decode to null.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 500 || bounds.outHeight / options.inSampleSize > 700) options.inSampleSize *= 2;
                // The bitmap is cached before it is shown, so later cards with the same URL skip
                // the download.
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options); if (image == null) return; imageCache.put(url, image);
                // The bitmap is set only if the view is still attached; a screen rebuilt in the
                // meantime has discarded it.
                runOnUiThread(() -> { if (!isDestroyed() && target.isAttachedToWindow()) target.setImageBitmap(image); });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Any kind other than movies or series is titled as live.
     */
    private String kindTitle(String kind) { return kind.equals("movies") ? "Films" : kind.equals("series") ? "Séries" : "En direct"; }
    /**
     * Builds the category-choice screen. For live with no country selected, it first lists the
     * distinct country values in the order first seen, each with its channel count from
     * Provider.filter. Once a country is chosen, only that country's categories are listed.
     */
    private void browse(String kind, String country) { generation++; page = kind; browsing = true; selectedCategory = null; selectedCountry = country; shell(kind, true); heading(body, country.isEmpty() ? kindTitle(kind) : country, 32); if (!country.isEmpty()) body.addView(button("Tous les pays", () -> browse(kind, ""))); body.addView(button(country.isEmpty() ? "Tout voir" : "Toutes les chaînes — " + country, () -> library(kind, Provider.items(catalog, kind), 0, "", null, country)));
        if (catalog.categoryErrors.contains(kind)) body.addView(text("Les noms des catégories sont indisponibles. Réouvrez le catalogue pour réessayer.", 16, MUTED)); if (kind.equals("live") && country.isEmpty()) { List<String> countries = new ArrayList<>(); for (Provider.Category category : Provider.categories(catalog, kind)) if (!category.country.isEmpty() && !countries.contains(category.country)) countries.add(category.country); if (!countries.isEmpty()) heading(body, "Choisir un pays", 22); for (String value : countries) body.addView(button(value + " · " + Provider.filter(catalog, kind, null, value, "").size() + " chaînes", () -> library(kind, catalog.live, 0, "", null, value))); } heading(body, "Choisir une catégorie", 22); for (Provider.Category category : Provider.categories(catalog, kind)) { if (!country.isEmpty() && !category.country.equals(country)) continue; body.addView(button(category.name + " · " + category.count + " titres", () -> library(kind, Provider.items(catalog, kind), 0, "", category.id, country))); } focusFirst(); }
    /**
     * Opens a grid with no category and no country filter.
     */
    private void library(String kind, List<Media> values, int offset, String query) { library(kind, values, offset, query, null, ""); }
    /**
     * Builds a grid of up to 48 cards starting at offset. The back button leads from episodes to
     * the remembered series grid, and from other kinds to the category choice. Episodes are
     * searched locally by case-insensitive substring of the title, while other kinds go through
     * Provider.filter.
     */
    private void library(String kind, List<Media> values, int offset, String query, String category, String country) { generation++; page = kind; browsing = false; selectedCategory = category; selectedCountry = country; shell(kind, true); body.addView(button(kind.equals("episodes") ? "Retour aux séries" : "Catégories" + (country.isEmpty() ? "" : " — " + country), () -> { if (kind.equals("episodes")) library("series", catalog.series, 0, "", seriesCategory, seriesCountry); else browse(kind, country); })); String name = "";
        for (Provider.Category item : Provider.categories(catalog, kind)) if (item.id.equals(category)) name = item.name; if (!name.isEmpty() || !country.isEmpty()) heading(body, name.isEmpty() ? country : name, 26); heading(body, kind.equals("movies") ? "Films" : kind.equals("series") ? "Séries" : kind.equals("live") ? "En direct" : (currentSeries == null ? "Épisodes" : currentSeries.title), 32);
        LinearLayout tools = row(); body.addView(tools); EditText field = input("Rechercher un titre…", false); field.setText(query); tools.addView(field, new LinearLayout.LayoutParams(dp(380), dp(48)));
        tools.addView(button("Rechercher", () -> library(kind, values, 0, field.getText().toString().trim(), category, country)));
        List<Media> filtered = new ArrayList<>(); String lower = query.toLowerCase(java.util.Locale.ROOT); if (kind.equals("episodes")) { for (Media item : values) if (item.title.toLowerCase(java.util.Locale.ROOT).contains(lower)) filtered.add(item); } else filtered = Provider.filter(catalog, kind, category, country, query); space(body, 14); body.addView(text(filtered.size() + " titres", 13, MUTED)); space(body, 14);
        // The column count comes from the screen width minus padding, divided by about one card
        // width. At 960dp this gives (960 - 76) / 176 = 5, and there are never fewer than 2
        // columns.
        int columns = Math.max(2, (getResources().getConfiguration().screenWidthDp - 76) / 176); int end = Math.min(offset + 48, filtered.size());
        for (int index = offset; index < end;) { LinearLayout line = row(); body.addView(line); for (int count = 0; count < columns && index < end; count++, index++) line.addView(card(filtered.get(index))); }
        if (filtered.isEmpty()) body.addView(text("Aucun titre à afficher. Essayez une autre recherche ou vérifiez votre catalogue.", 17, MUTED));
        // Previous is clamped at offset 0, and Next starts exactly where this page ended. Each
        // page keeps the query, category and country.
        LinearLayout paging = row(); body.addView(paging); if (offset > 0) paging.addView(button("←  Précédents", () -> library(kind, values, Math.max(0, offset - 48), query, category, country))); if (end < filtered.size()) paging.addView(button("Suivants  →", () -> library(kind, values, end, query, category, country))); focusFirst(); }

    /**
     * A series records its grid's category and country only when opened from the series page, then
     * fetches its episodes under a fresh generation. A movie records where to return to before
     * opening details. Every other kind goes straight to playback.
     */
    private void choose(Media media) { if (media.kind.equals("series")) { seriesCategory = page.equals("series") ? selectedCategory : null; seriesCountry = page.equals("series") ? selectedCountry : ""; currentSeries = media; int expected = ++generation; toast("Chargement des épisodes…"); worker.execute(() -> { try { List<Media> episodes = Provider.episodes(config, media, catalog); runOnUiThread(() -> { if (!isDestroyed() && expected == generation) library("episodes", episodes, 0, ""); }); } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && expected == generation) showError("Épisodes indisponibles", friendly(error)); }); } }); } else if (media.kind.equals("movie")) { movieReturnHome = page.equals("home"); movieReturnBrowsing = browsing; movieReturnCategory = selectedCategory; movieReturnCountry = selectedCountry; openMovie(media); } else startPlayback(media); }
    private void openMovie(Media media) { int expected = ++generation; page = "movie-detail"; shell("movies", true); heading(body, "Chargement des informations…", 30); ProgressBar progress = new ProgressBar(this); body.addView(progress, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // If movie info fails, a MovieInfo holding only the poster is used, so the details screen
        // still opens with its fallback text.
        worker.execute(() -> { Provider.MovieInfo info; try { info = Provider.movieInfo(config, media); } catch (Exception ignored) { info = new Provider.MovieInfo(media.poster, media.poster, "", "", "", "", "", "", "", "", ""); } Provider.MovieInfo loaded = info; runOnUiThread(() -> { if (!isDestroyed() && expected == generation) movieDetails(media, loaded); }); }); }
    /**
     * Increments generation again, so any callback still pending from the loading screen is
     * ignored. The facts line puts separators only between the parts that are present; with only a
     * year and a rating, it shows the year, one separator, then the star and rating.
     */
    private void movieDetails(Media media, Provider.MovieInfo info) { generation++; page = "movie-detail"; shell("movies", true); body.addView(button("←  Retour aux films", this::returnFromMovie)); space(body, 18); LinearLayout hero = row(); hero.setGravity(Gravity.TOP); body.addView(hero);
        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(shape(PANEL, 0)); hero.addView(poster, new LinearLayout.LayoutParams(dp(240), dp(360))); if (!info.poster.isEmpty()) loadImage(poster, info.poster);
        LinearLayout details = column(); details.setPadding(dp(34), 0, 0, 0); hero.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        details.addView(text("TOM TV  ·  FILM", 13, LIME)); heading(details, media.title, 38); StringBuilder facts = new StringBuilder(); if (!info.year.isEmpty()) facts.append(info.year); if (!info.duration.isEmpty()) facts.append(facts.length() > 0 ? "   ·   " : "").append(info.duration); if (!info.rating.isEmpty()) facts.append(facts.length() > 0 ? "   ·   " : "").append("★ ").append(info.rating); if (!info.age.isEmpty()) facts.append(facts.length() > 0 ? "   ·   " : "").append(info.age); if (facts.length() > 0) details.addView(text(facts.toString(), 16, WHITE)); space(details, 14);
        details.addView(text(info.plot.isEmpty() ? "Les informations détaillées de ce film ne sont pas disponibles chez le fournisseur." : info.plot, 19, WHITE)); space(details, 18); details.addView(button("▶  Lecture", () -> startPlayback(media))); if (!info.cast.isEmpty()) { space(details, 20); credit(details, "Avec", info.cast); } if (!info.director.isEmpty()) credit(details, "Réalisation", info.director); if (!info.genre.isEmpty()) credit(details, "Genres", info.genre); if (!info.country.isEmpty()) credit(details, "Pays", info.country); focusFirst(); }
    /**
     * Adds a label column of 120dp next to a value that wraps in the remaining width.
     */
    private void credit(LinearLayout parent, String label, String value) { LinearLayout line = row(); line.setGravity(Gravity.TOP); TextView name = text(label, 14, MUTED); name.setTypeface(null, Typeface.BOLD); line.addView(name, new LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT)); line.addView(text(value, 15, WHITE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); parent.addView(line); space(parent, 7); }
    /**
     * Uses the targets captured by choose(), falling back to the filtered movie grid.
     */
    private void returnFromMovie() { if (movieReturnHome) home(); else if (movieReturnBrowsing) browse("movies", movieReturnCountry); else library("movies", catalog.movies, 0, "", movieReturnCategory, movieReturnCountry); }

    /**
     * A saved position offers resume, restart or cancel; live channels always start at 0.
     */
    private void startPlayback(Media media) { long saved = store.position(config.source(), media); if (saved > 0 && !media.kind.equals("live")) new AlertDialog.Builder(this).setTitle(media.title).setMessage("Reprendre à " + time(saved) + " ?").setPositiveButton("Reprendre", (dialog, button) -> play(media, saved)).setNeutralButton("Depuis le début", (dialog, button) -> play(media, 0)).setNegativeButton("Annuler", null).show(); else play(media, 0); }
    /**
     * PlayerActivity receives the media as JSON along with the start position, the profile and the
     * source, so it can look up positions under the same keys.
     */
    private void play(Media media, long position) { Intent intent = new Intent(this, PlayerActivity.class); intent.putExtra("media", media.json().toString()); intent.putExtra("position", position); intent.putExtra("profile", store.selected()); intent.putExtra("source", config.source()); startActivity(intent); }
    /**
     * Always shows hours: 3,725,000 ms is 3725 seconds, giving "1:02:05", and 90,000 ms gives
     * "0:01:30".
     */
    static String time(long milliseconds) { long seconds = milliseconds / 1000; return String.format(java.util.Locale.FRANCE, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    private void showError(String title, String message) { new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Compris", null).show(); }
    /**
     * Leaves the app only from home, or from profiles when nothing is loaded. Otherwise it steps
     * back one level: details go to their origin, episodes to the series grid, a grid to its
     * category choice, a country choice to all countries, and anything else to home or profiles.
     */
    @Override public void onBackPressed() { if (page.equals("home") || (page.equals("profiles") && catalog == null)) super.onBackPressed(); else if (page.equals("movie-detail")) returnFromMovie(); else if (page.equals("episodes")) library("series", catalog.series, 0, "", seriesCategory, seriesCountry); else if (catalog != null && (page.equals("movies") || page.equals("series") || page.equals("live")) && !browsing) browse(page, selectedCountry); else if (browsing && !selectedCountry.isEmpty()) browse(page, ""); else if (catalog != null) home(); else profiles(); }
    /**
     * generation is incremented first, so queued UI callbacks do nothing. cancelPairing queues the
     * session close before shutdown, which still runs queued tasks, while shutdownNow on the other
     * pools interrupts running downloads and loads.
     */
    @Override protected void onDestroy() { generation++; cancelPairing(); pairWorker.shutdown(); worker.shutdownNow(); images.shutdownNow(); super.onDestroy(); }
}
