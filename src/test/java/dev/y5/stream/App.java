/*
 * Wraps a Robolectric ActivityController for MainActivity and acts on it the way a user would.
 * start sets the device up as a phone or a TV and seeds preferences before building the activity.
 * Every action then lets the main looper run in 20 ms steps while sleeping the same real time, so
 * work on other threads keeps pace with the looper's clock. screen joins the activity's texts with
 * those of the latest showing AlertDialog and its list items. waitFor polls that text, or the
 * toasts, for up to 20 seconds, and click and type find views by exact text or content
 * description, so test labels must match the app's text character for character.
 */
package dev.y5.stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the real MainActivity the way a person does: reads the screen, clicks, types. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(ActivityController<MainActivity> controller) { this.controller = controller; activity = controller.get(); }

    /** Starts the app as a phone or a TV, discovery pointed at this machine, with saved preferences. */
    static App start(boolean tv, String... preferences) {
        // Qualifiers and the UI mode type are set before the activity is built; a TV gets a
        // 960×540 dp landscape screen, a phone 400×800 dp.
        if (tv) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
            UiModeManager modes = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        } else RuntimeEnvironment.setQualifiers("w400dp-h800dp");
        // discoveryAddress is written on every start; the extra preferences follow as key, value
        // pairs, and a last key with no value is skipped by the i + 1 bound.
        SharedPreferences.Editor editor = prefs().edit().putString("discoveryAddress", "127.0.0.1");
        for (int i = 0; i + 1 < preferences.length; i += 2) editor.putString(preferences[i], preferences[i + 1]);
        // commit writes synchronously, so the values are in place before setup creates the
        // activity.
        editor.commit();
        // setup() takes the activity through create, start and resume before any test step runs.
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The player on screen, or null. */
    Player player() {
        List<PlayerView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), PlayerView.class, views);
        // Only the first PlayerView in tree order counts; null when none is on screen.
        return views.isEmpty() ? null : views.get(0).getPlayer();
    }

    /**
     * A down and an up event make one full key press, followed by the usual 60 ms settle.
     */
    App key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return settle();
    }

    /**
     * Every request that this JVM sends from now on, as its address and headers: the JVM's cookie
     * hook sees each one. The tests' @After puts the hook back to none.
     */
    static List<String> requests() {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Connections made through java.net ask the default CookieHandler for cookies before
        // sending, so get sees each address with its request headers; returning an empty map adds
        // no cookies, and the list is synchronized because those calls come from the threads doing
        // the requests.
        CookieHandler.setDefault(new CookieHandler() {
            @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                seen.add(uri + " " + headers);
                return Map.of();
            }
            @Override public void put(URI uri, Map<String, List<String>> headers) {}
        });
        return seen;
    }

    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("y5_stream", Context.MODE_PRIVATE); }

    /** Lets the app run for a while, its clock in step with the real one. */
    App run(long millis) {
        // Whole 20 ms steps: run(60) makes 3 steps and run(1500) makes 75; any millis from 1 to 20
        // still makes one.
        for (long t = 0; t < millis; t += 20) step();
        return this;
    }

    private void step() {
        // The real sleep gives other threads the same 20 ms that the looper's clock moves on.
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    void until(String what, BooleanSupplier done) {
        // The limit is 20 seconds of wall time; on timeout the failure carries the whole screen so
        // the test shows what was there instead.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Waited for " + what + "; the screen shows:\n" + screen());
            step();
        }
    }

    /** Waits until the text is on screen, in a showing dialog, or is a whole toast. */
    App waitFor(String text) {
        until(text, () -> shows(text));
        return this;
    }

    /**
     * Screen text matches any substring, while a toast must have exactly this text to count.
     */
    boolean shows(String text) { return screen().contains(text) || ShadowToast.showedToast(text); }

    AlertDialog dialog() {
        // Only the most recent AlertDialog is looked at, and only while it is showing; an older
        // dialog left open behind it is not seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String screen() {
        AlertDialog dialog = dialog();
        // Dialog texts follow a [dialog] marker after the activity's texts, then its list items
        // one per line.
        return Screen.texts(activity) + (dialog == null ? "" : "[dialog]\n" + Screen.texts(dialog.getWindow().getDecorView())
                + String.join("\n", items(dialog)));
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // Items are read only when the dialog has a list view, so message dialogs add none.
        if (dialog.getListView() != null) for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    /** Clicks the view that shows the label (in a showing dialog first), or the dialog's list item. */
    App click(String label) {
        // Waiting first means a label that never appears fails with the screen dump after 20
        // seconds.
        waitFor(label);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            // The order is an exact dialog list item, then a view in the dialog, then the
            // activity; a showing dialog without the label falls through to the activity.
            int item = items(dialog).indexOf(label);
            if (item >= 0) { shadowOf(dialog).clickOnItem(item); return settle(); }
            View view = find(dialog.getWindow().getDecorView(), label);
            if (view != null) { view.performClick(); return settle(); }
        }
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) fail("No " + label + " to click on:\n" + screen());
        view.performClick();
        return settle();
    }

    /**
     * 60 ms after each action gives posted work three looper steps to run.
     */
    private App settle() { return run(60); }

    /** Types the values into the showing dialog's text fields, in order. */
    App type(String... values) {
        List<EditText> fields = new ArrayList<>();
        // Requires a showing dialog with at least as many EditText fields as values; fields are
        // filled in tree order, and any beyond the values keep their text.
        collect(dialog().getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        return this;
    }

    static View find(View view, String label) {
        // A view that is not visible hides its whole subtree, so a label found only there is not
        // found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A match is the exact text of a TextView or the exact content description; String.valueOf
        // turns a missing description into "null".
        boolean match = view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()));
        if (match) {
            // From the matching view it climbs to the first ancestor with a click listener, so a
            // label inside a card clicks the card; when none has one, the labelled view itself is
            // returned.
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.hasOnClickListeners()) return target;
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // The starting view is included when it has the type, then all descendants in depth-first
        // order, whether visible or not.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
