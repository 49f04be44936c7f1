/*
 * Stand-in for the TV set and its remote, which these machines lack. It runs the app under
 * Robolectric on the qualifiers of a TV screen, starting the launcher activity that the manifest
 * names, and takes remote commands one a line: up, down, left, right, ok, back, "type TEXT" (the
 * on-screen keyboard), "press LABEL" (focus the shown control of that text, then ok), "wait
 * SECONDS", home (the TV's home screen, then the app again from the launcher), restart (close
 * the app and open it again with its data) and quit. After each command
 * it prints the screen, the top window first, the focused control marked with », the latest
 * toast, and writes it to a PNG. It follows startActivity and finish as Android does, and plays
 * the decoder's part for a VideoView: the video is ready at once, plays while time passes and
 * ends after luma.tv.length seconds. A QR code on the screen is read as a phone camera would.
 * main() also starts the provider and account stand-ins of stubs/ and reads standard input.
 */
package tv.luma.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Tv.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Tv {
    /** A 1080p television seen at 960×540 dp, one pixel a dp. */
    public static final String SCREEN = "w960dp-h540dp-land-television-mdpi-notouch";
    private final int length = Integer.getInteger("luma.tv.length", 600) * 1000;
    /** Where the screens are written; empty writes none. */
    private final String shots = System.getProperty("luma.tv.shots", "target/tv");
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int shot = 0;
    private Toast toast = null;

    public static void main(String[] args) throws Exception {
        ProviderServer provider = new ProviderServer(Integer.getInteger("luma.provider.port", 8088),
                Paths.get(System.getProperty("luma.provider.data", "stubs/catalogue.json")),
                Paths.get(System.getProperty("luma.provider.playlist", "stubs/playlist.m3u")));
        AccountServer accounts = new AccountServer(Integer.getInteger("luma.pairing.port", 8089),
                Paths.get(System.getProperty("luma.pairing.data", "stubs/accounts.json")), provider.address());
        System.setProperty("luma.pairing", accounts.address());
        System.err.println("Fournisseur : " + provider.address() + " · Service Tom TV : " + accounts.address());
        Result result = new JUnitCore().run(Tv.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        provider.stop();
        accounts.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void watch() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(open());
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit");) System.out.println(command(line));
        close();
    }

    /** Starts the launcher activity, as the TV's home screen does. */
    public String open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
        stack.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
        return settle();
    }

    public void close() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.dismiss();
        for (int index = stack.size() - 1; index >= 0; index--) {
            ActivityController<? extends Activity> controller = stack.remove(index);
            if (index == stack.size()) controller.pause().stop();
            controller.destroy();
        }
    }

    public String command(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        if (stack.isEmpty() && !parts[0].equals("restart")) return "L’application est fermée : restart la rouvre.";
        switch (parts[0]) {
            case "up": move(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP); break;
            case "down": move(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN); break;
            case "left": move(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT); break;
            case "right": move(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT); break;
            case "ok": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "type": {
                View focused = window().getDecorView().findFocus();
                if (!(focused instanceof EditText)) return "Aucun champ de saisie n’est sélectionné.\n" + settle();
                ((EditText) focused).append(argument);
                break;
            }
            case "press": {
                View control = find(window().getDecorView(), argument);
                if (control == null) return "Aucun contrôle « " + argument + " » à l’écran.\n" + settle();
                if (control.requestFocus()) key(KeyEvent.KEYCODE_DPAD_CENTER); else control.performClick();
                break;
            }
            case "wait": pass((long) (Double.parseDouble(argument) * 1000)); break;
            // Unlike a real home press, no home screen is drawn between stop and restart, and
            // onSaveInstanceState is not called, because ActivityController.stop does not save
            // state.
            case "home": stack.get(stack.size() - 1).pause().stop().restart().resume(); break;
            case "restart": close(); return open();
            default: return "Commandes : up, down, left, right, ok, back, home, type TEXTE, press LIBELLÉ, wait SECONDES, restart, quit.";
        }
        return settle();
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** The newest dialog still showing over the current activity. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--)
            if (dialogs.get(index).isShowing() && !stack.isEmpty() && owner(dialogs.get(index).getContext()) == current()) return dialogs.get(index);
        return null;
    }

    private static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    private Window window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow() : current().getWindow();
    }

    private boolean key(int code) {
        Dialog dialog = dialog();
        Window.Callback target = dialog != null ? dialog : current();
        boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return handled;
    }

    /** As the view root does: a key no view takes moves the focus to the nearest control that way. */
    private void move(int code, int direction) {
        if (key(code)) return;
        View focused = window().getDecorView().findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (focused == null) window().getDecorView().requestFocus(direction);
        else if (next != null) next.requestFocus(direction);
    }

    /** The shown text equal to the label (else starting with it), up to the control that holds it. */
    private static View find(View root, String label) {
        String wanted = label.replaceAll("\\s+", " ").trim();
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        TextView match = null;
        for (TextView item : texts) if (plain(item.getText()).equals(wanted)) { match = item; break; }
        for (TextView item : texts) if (match == null && plain(item.getText()).startsWith(wanted)) match = item;
        View control = match;
        while (control != null && !control.isClickable() && control.getParent() instanceof View) control = (View) control.getParent();
        return control != null && control.isClickable() ? control : match;
    }

    private static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && !(view instanceof EditText)) texts.add((TextView) view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), texts);
    }

    private static String plain(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Time passes in steps of a tenth of a second, on the app's clock and on the machine's alike. */
    private void pass(long milliseconds) throws Exception {
        for (long passed = 0, step = 100; passed < milliseconds && !stack.isEmpty(); passed += step) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            VideoView video = first(current().getWindow().getDecorView(), VideoView.class);
            if (video != null && video.isPlaying()) {
                // Robolectric's VideoView does not move its position as the looper clock runs, so
                // playback is pushed forward here by each step and capped at length.
                video.seekTo((int) Math.min(length, video.getCurrentPosition() + step));
                if (video.getCurrentPosition() >= length) shadowOf(video).getOnCompletionListener().onCompletion(null);
            }
            follow();
        }
    }

    /** Starts what the current activity started, and goes back to the one below when it finishes. */
    private void follow() throws Exception {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            Intent next = shadowOf(top.get()).getNextStartedActivity();
            if (next != null) {
                top.pause();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                stack.add(started);
                top.stop();
                VideoView video = first(started.get().getWindow().getDecorView(), VideoView.class);
                if (video != null) {
                    // Every video gets the same duration, luma.tv.length, whatever stream its
                    // address points to, where a real decoder reports the stream's own length.
                    shadowOf(video).setDuration(length);
                    // Robolectric's VideoView shadow only stores the listeners and never calls
                    // them, so the prepared callback is called here by hand.
                    if (shadowOf(video).getOnPreparedListener() != null) shadowOf(video).getOnPreparedListener().onPrepared(null);
                }
            } else if (top.get().isFinishing()) {
                top.pause();
                stack.remove(top);
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                top.stop().destroy();
            } else return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = first(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A tenth of a second passes, so that the frames of a new window are laid out and drawn. */
    private String settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
        if (stack.isEmpty()) return "L’application est fermée : restart la rouvre.";
        StringBuilder out = new StringBuilder();
        Dialog dialog = dialog();
        if (dialog != null) out.append("┌ Fenêtre\n").append(render(dialog.getWindow().getDecorView())).append("\n└\n");
        out.append(render(current().getWindow().getDecorView()));
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            out.append("\nToast : « ").append(ShadowToast.getTextOfLatestToast()).append(" »");
        }
        String picture = capture(dialog);
        return out.append(picture.isEmpty() ? "" : "\nÉcran : " + picture).toString().replaceAll("\n{2,}", "\n");
    }

    private static String render(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String mark = view.isFocused() ? "» " : "";
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean hidden = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            String value = field.getText().length() == 0 ? field.getHint() + " (vide)" : hidden ? "•".repeat(field.getText().length()) : field.getText().toString();
            return mark + "[" + value + "]" + (field.getError() == null ? "" : " ⚠ " + field.getError());
        }
        if (view instanceof Button) return mark + "[" + plain(((Button) view).getText()) + "]" + (view.isEnabled() ? "" : " (inactif)");
        if (view instanceof TextView) return mark + plain(((TextView) view).getText());
        if (view instanceof ProgressBar) return "(chargement)";
        if (view instanceof VideoView) {
            long seconds = ((VideoView) view).getCurrentPosition() / 1000;
            return "[Vidéo " + shadowOf((VideoView) view).getVideoURIString() + (((VideoView) view).isPlaying() ? " · lecture " : " · pause ")
                    + String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) + "]";
        }
        if (view instanceof ImageView) return picture((ImageView) view);
        if (!(view instanceof ViewGroup)) return "";
        ViewGroup group = (ViewGroup) view;
        List<String> parts = new ArrayList<>();
        for (int index = 0; index < group.getChildCount(); index++) {
            String part = render(group.getChildAt(index));
            if (!part.isEmpty()) parts.add(part);
        }
        if (view.isClickable() && !parts.isEmpty()) return mark + "[" + String.join(" / ", parts) + "]";
        boolean line = !(group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL) && parts.stream().noneMatch(part -> part.contains("\n"));
        return String.join(line ? "   " : "\n", parts);
    }

    /** A loaded image shows as [image]; a QR code is read as a phone camera would read it. */
    private static String picture(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return "";
        CharSequence description = view.getContentDescription();
        if (description == null || !description.toString().contains("QR")) return "[image]";
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return "[QR code : " + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText() + "]";
        } catch (Exception unreadable) {
            return "[QR code illisible]";
        }
    }

    private String capture(Dialog dialog) throws Exception {
        View screen = current().getWindow().getDecorView();
        if (shots.isEmpty() || screen.getWidth() == 0) return "";
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File(shots, String.format("ecran-%03d.png", ++shot));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        return file.getPath();
    }
}
