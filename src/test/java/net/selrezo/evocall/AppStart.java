/*
 * Drives MainActivity under Robolectric from the command line. It may store a login host, then
 * starts the activity, replays the scripted steps, prints the visible texts and renders a PNG.
 * settle runs after startup and after every step so that asynchronous results reach the screen.
 * roots gathers the activity window plus any showing dialog; find searches them dialog first,
 * while print and screenshot take them in order.
 */
package net.selrezo.evocall;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.prefs.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs MainActivity under Robolectric, as the README says
 * (mvn -q test -Dtest=AppStart). Optional system properties:
 * evocall.host  the server address, stored as the login host;
 * evocall.steps what a user does, ";"-separated: "click:TEXT" taps the visible view with that
 *               text (an open dialog first), "type:VIEW_ID=TEXT" types into a field.
 * Prints the texts on screen (and of an open dialog) and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // With the empty default, no host is written and the stored login settings stay as they
        // were.
        String host = System.getProperty("evocall.host", "");
        if (!host.isEmpty()) {
            LoginManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setHost(host);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // An unset property splits into one empty string, and "a;;b" yields an empty entry; both
        // are skipped below.
        for (String step : System.getProperty("evocall.steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            MainActivity activity = controller.get();
            // Limit 2 keeps later colons in the text, so "click:Save: all" gives "click" and
            // "Save: all". A step without a colon has no parts[1]. Prefixes other than "click" and
            // "type" do nothing but still settle.
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("click")) {
                View view = find(roots(activity), parts[1]);
                if (view == null) {
                    throw new IllegalArgumentException("nothing to click with the text " + parts[1]);
                }
                view.performClick();
            } else if (parts[0].equals("type")) {
                String[] field = parts[1].split("=", 2);
                // field[0] is the name of an id resource in the app package; limit 2 keeps any "="
                // inside the typed text.
                int id = activity.getResources().getIdentifier(field[0], "id", activity.getPackageName());
                ((EditText) activity.findViewById(id)).setText(field[1]);
            }
            settle();
        }
        // Roots are read again because the last step may have opened or closed a dialog.
        List<View> roots = roots(controller.get());
        for (View root : roots) {
            System.out.println(root == roots.get(0) ? "== screen ==" : "== dialog ==");
            print(root);
        }
        screenshot(roots, new File("target/screen.png"));
        System.out.println("screenshot: target/screen.png");
    }

    /** Lets the main looper (with its clock) and the network threads run for three seconds. */
    static void settle() throws InterruptedException {
        // Sixty rounds of 50 ms advance the looper clock by 3 s and sleep for as long, so delayed
        // main-thread posts and real network threads progress together.
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        // The latest dialog can already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private static View find(List<View> roots, String text) {
        // Walks backwards so that the dialog, added after the decor view, is searched before the
        // screen beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // isShown is false when any ancestor is hidden, so hidden subtrees are skipped whole.
        if (!view.isShown()) {
            return null;
        }
        // Matches the full text exactly. A label inside a clickable row climbs to the row; if
        // nothing up to the root is clickable, the label itself is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        // Lets views without text, such as image buttons, match by content description; these are
        // returned without climbing.
        if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; a line looks like "[Button] Login".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(List<View> roots, File file) throws Exception {
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : roots.subList(1, roots.size())) {
            canvas.save();
            // Centres each dialog on the screen: a 720-wide screen and a 600-wide dialog give an x
            // offset of 60. save and restore undo the shift before the next dialog.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
