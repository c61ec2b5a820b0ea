package dev.y5.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the real MainActivity with Robolectric as its host, as a phone or a TV, for a
 * number of seconds, printing what the screen shows as it changes, then writes a PNG of it. It
 * clicks nothing. Not a test; the start script runs it (-Dy5.device, -Dy5.seconds, -Dy5.server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void run() throws Exception {
        // Without properties it runs as a phone for 15 seconds with an empty saved server address.
        boolean tv = System.getProperty("y5.device", "phone").equals("tv");
        long seconds = Long.parseLong(System.getProperty("y5.seconds", "15"));
        String server = System.getProperty("y5.server", "");
        Application app = RuntimeEnvironment.getApplication();
        if (tv) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        } else RuntimeEnvironment.setQualifiers("w400dp-h800dp");
        app.getSharedPreferences("y5_stream", Context.MODE_PRIVATE).edit()
                .putString("discoveryAddress", "127.0.0.1").putString("server", server).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String last = "";
        int toasts = 0;
        // seconds * 10 + 1 passes of 100 ms: 15 seconds gives 151, so the last print comes after
        // the full time.
        for (long tick = 0; tick <= seconds * 10; tick++) {
            List<Toast> shownToasts = shadowOf(app).getShownToasts();
            // toasts counts those already printed, so each toast is printed once and in the order
            // shown.
            for (; toasts < shownToasts.size(); toasts++) {
                // The shadow keeps the toast's text in a field with no getter, so it is read by
                // reflection.
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
            }
            String shown = Screen.texts(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) shown += "[dialog]\n" + Screen.texts(dialog.getWindow().getDecorView());
            // Printing only on change keeps the output to the moments the screen moves.
            if (!shown.equals(last)) System.out.println("[screen]\n" + (last = shown));
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/start-" + (tv ? "tv" : "phone") + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("[picture] " + file);
        activity.finish();
    }
}
