package fr.zenlerex.widget.traiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class MainActivityTest {
    static final String OLD = "{\"ok\":true,\"mode\":\"subscriber\",\"sub\":{\"state\":\"old\"}}";
    final SharedPreferences prefs = BaseWidget.prefs(RuntimeEnvironment.getApplication());

    @BeforeClass public static void hub() throws Exception { HubStub.start(); }

    @Test public void frenchLightScreenWithStoredToken() {
        prefs.edit().putString("token", "w1.demo.abonne").apply();
        ViewGroup c = screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Fiche Traiteur — widget", text(c, 0));
        assertTrue(text(c, 1).endsWith("Deux widgets : « Fiche Traiteur — gratuit » et « Fiche Traiteur — abonné »."));
        assertEquals("w1.demo.abonne", text(c, 3));
        assertEquals(Color.parseColor("#f7f1e8"), ((ColorDrawable) ((ViewGroup) c.getParent()).getBackground()).getColor());
    }

    @Test @Config(qualifiers = "ru-night") public void russianDarkScreen() {
        ViewGroup c = screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Fiche Traiteur — виджет", text(c, 0));
        assertTrue(text(c, 1).endsWith("Виджеты: «Fiche Traiteur — бесплатный» и «Fiche Traiteur — подписчик»."));
        assertEquals("", text(c, 3));
        assertEquals(Color.parseColor("#17120e"), ((ColorDrawable) ((ViewGroup) c.getParent()).getBackground()).getColor());
        assertEquals("Сохранить", text(c, 4));
    }

    @Test public void malformedTokenIsRefused() {
        prefs.edit().putString("token", "w1.a.b").putString("json_subscriber", OLD).apply();
        assertEquals("Jeton invalide", save("w1.abc"));
        assertEquals("w1.a.b", prefs.getString("token", null));
        assertEquals(OLD, prefs.getString("json_subscriber", null));
    }

    @Test public void goodTokenIsStoredAndRefreshesTheSubscriberWidget() throws Exception {
        prefs.edit().putString("json_subscriber", OLD).apply();
        assertEquals("Enregistré", save(" w1.demo.abonne "));
        assertEquals("w1.demo.abonne", prefs.getString("token", null));
        assertNotEquals(OLD, prefs.getString("json_subscriber", null));
        WidgetTest.await(() -> prefs.getString("json_subscriber", "").contains("\"state\":\"active\""));
    }

    @Test public void emptyFieldClearsTheToken() throws Exception {
        prefs.edit().putString("token", "w1.a.b").apply();
        assertEquals("Enregistré", save(""));
        assertEquals("", prefs.getString("token", null));
        WidgetTest.await(() -> prefs.getString("json_subscriber", "").contains("\"state\":\"no-token\""));
    }

    @Test public void linkButtonsViewTheirAddresses() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup c = screen(a);
        String[] labels = {"Obtenir mon jeton", "Ouvrir Fiche Traiteur", "Aide et iPhone"};
        String[] urls = {"https://hub.example/traiteur/#token", Cfg.URL, Cfg.HUB + "traiteur/"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(c, 5 + i));
            c.getChildAt(5 + i).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
    }

    @Test public void everyResumeRefreshesTheFreeWidget() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        WidgetTest.await(() -> prefs.contains("json_"));
        prefs.edit().remove("json_").apply();
        ctl.pause().resume();
        WidgetTest.await(() -> prefs.contains("json_"));
    }

    /** Types the token, presses Save and returns the toast. */
    String save(String token) {
        ViewGroup c = screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((EditText) c.getChildAt(3)).setText(token);
        c.getChildAt(4).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static ViewGroup screen(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static String text(ViewGroup c, int i) { return ((TextView) c.getChildAt(i)).getText().toString(); }
}
