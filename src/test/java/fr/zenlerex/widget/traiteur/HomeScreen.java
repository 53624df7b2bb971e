package fr.zenlerex.widget.traiteur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start under Robolectric, as the README tells: prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test public void show() throws Exception {
        String lang = System.getProperty("lang", "fr"), token = System.getProperty("token");
        Locale.setDefault(new Locale(lang));
        RuntimeEnvironment.setQualifiers(lang + (Boolean.getBoolean("night") ? "-night" : ""));
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Settings screen (MainActivity) ==");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup c = MainActivityTest.screen(a);
        for (int i = 0; i < c.getChildCount(); i++) {
            TextView v = (TextView) c.getChildAt(i);
            System.out.println((v instanceof EditText ? "[field] " : v instanceof Button ? "[button] " : "") + v.getText());
        }
        if (token != null) {
            ((EditText) c.getChildAt(3)).setText(token);
            c.getChildAt(4).performClick();
            System.out.println("Save " + token + " → toast: " + ShadowToast.getTextOfLatestToast());
        }

        Class<?>[] widgets = {FreeWidget.class, SecondWidget.class};
        long sent = System.currentTimeMillis();
        for (int id = 1; id <= 2; id++) {
            shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, widgets[id - 1]));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, widgets[id - 1]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && (BaseWidget.prefs(app).getLong("at_", 0) < sent || BaseWidget.prefs(app).getLong("at_subscriber", 0) < sent); i++) Thread.sleep(50);
        Thread.sleep(200);   // the redraw follows the cache write
        for (int id = 1; id <= 2; id++) for (boolean wide : new boolean[] {false, true}) {
            System.out.println("== " + widgets[id - 1].getSimpleName() + (wide ? ", wide ==" : ", small =="));
            View w = WidgetTest.view(id, wide);
            for (int part : new int[] {R.id.name, R.id.badge, R.id.title, R.id.line, R.id.cta}) {
                View v = w.findViewById(part);
                if (v != null && v.getVisibility() == View.VISIBLE) System.out.println(app.getResources().getResourceEntryName(part) + ": " + ((TextView) v).getText());
            }
            for (int part : new int[] {R.id.root, R.id.cta}) {
                if (w.findViewById(part) == null || w.findViewById(part).getVisibility() != View.VISIBLE) continue;
                Intent to = WidgetTest.tap(w, part);
                System.out.println("tap " + app.getResources().getResourceEntryName(part) + " → " + (to.getData() != null ? to.getDataString() : "settings screen"));
            }
        }
    }
}
