/*
 * Checks that MainActivity shows its first screen at once, without a server, in both the phone and
 * the TV layout. Each test builds the activity through setup(), reads all visible text with
 * Screen.texts and looks for fixed strings. The phone test uses a 400×800 dp configuration. The TV
 * test uses a 960×540 landscape configuration and also sets UiModeManager to television before the
 * activity is built.
 */
package dev.y5.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1: the app starts on a phone and on a TV and shows its home page at once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test @Config(qualifiers = "w400dp-h800dp")
    public void phoneShowsItsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = Screen.texts(activity);
        assertTrue(shown, shown.contains("Tu cine, en cualquier pantalla de casa."));
        assertTrue(shown, shown.contains("Conectar con el ordenador  →"));
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    public void tvShowsSideNavAndHero() {
        UiModeManager modes = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Set before buildActivity so the television mode is already in place when the activity is
        // created.
        shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = Screen.texts(activity);
        for (String label : new String[] {"Inicio", "Películas", "Series", "Directos", "Ajustes", "Perfil", "El cine empieza aquí."}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
    }
}
