package fr.zenlerex.widget.traiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class WidgetTest {
    static final String FREE = "{'ok':true,'mode':'free','url':'https://u/','label':'Gratuit','tip':'Astuce A','upgrade':'Plus','cta':'Go','ctaUrl':'https://u/abo'}";
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void hub() throws Exception { HubStub.start(); }

    @Test public void freeWidgetDrawsTheCachedBody() {
        cache("", FREE);
        View small = view(place(FreeWidget.class, ""), false), wide = view(7, true);
        assertEquals("Fiche Traiteur|Astuce A|" + View.GONE, text(small, R.id.name) + "|" + text(small, R.id.title) + "|" + small.findViewById(R.id.line).getVisibility());
        assertEquals("Gratuit|Plus|→ Go", text(wide, R.id.badge) + "|" + text(wide, R.id.line) + "|" + text(wide, R.id.cta));
        assertEquals("https://u/", tap(small, R.id.root).getDataString());
        assertEquals("https://u/abo", tap(wide, R.id.cta).getDataString());
    }

    @Test public void loadingStateBeforeAnyCache() {
        View wide = view(place(FreeWidget.class, ""), true);
        assertEquals("Chargement…", text(wide, R.id.title));
        for (int hidden : new int[] {R.id.line, R.id.badge, R.id.cta}) assertEquals(View.GONE, wide.findViewById(hidden).getVisibility());
        assertEquals(Cfg.URL, tap(wide, R.id.root).getDataString());
    }

    @Test @Config(qualifiers = "ru") public void russianLoadingAndPastePrompt() {
        assertEquals("Загрузка…", text(view(place(SecondWidget.class, Cfg.SECOND), false), R.id.title));
        cache(Cfg.SECOND, "{'ok':true,'mode':'subscriber','sub':{'state':'no-token'}}");
        assertEquals("→ Вставить токен", text(view(place(SecondWidget.class, Cfg.SECOND), true), R.id.cta));
    }

    @Test public void activeSubscriberDrawing() {
        cache(Cfg.SECOND, "{'ok':true,'mode':'subscriber','tip':'B','tipLabel':'Astuce','ctaUrl':'https://u/c','sub':{'title':'Actif','line':'A','state':'active','actionUrl':'https://u/compte'}}");
        View small = view(place(SecondWidget.class, Cfg.SECOND), false), wide = view(7, true);
        assertEquals("Actif|A|A\nAstuce: B", text(small, R.id.title) + "|" + text(small, R.id.line) + "|" + text(wide, R.id.line));
        assertEquals(app.getColor(R.color.w_acc), ((TextView) small.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("https://u/compte", tap(small, R.id.root).getDataString());
        assertEquals("https://u/c", tap(wide, R.id.cta).getDataString());
    }

    @Test public void subscriberWithoutUsableTokenOpensSettings() {
        cache(Cfg.SECOND, "{'ok':true,'mode':'subscriber','cta':'Go','sub':{'title':'Inconnu','state':'invalid','actionUrl':'https://u/x'}}");
        View wide = view(place(SecondWidget.class, Cfg.SECOND), true);
        assertEquals(app.getColor(R.color.w_text), ((TextView) wide.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("→ Coller le jeton", text(wide, R.id.cta));
        assertEquals(MainActivity.class.getName(), tap(wide, R.id.root).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(wide, R.id.cta).getComponent().getClassName());
    }

    @Test public void clientDrawing() throws Exception {
        String client = "{'ok':true,'mode':'client','tip':'Astuce A','client':{'current':%s,'nextClosed':{'text':'Fermé lundi'},'accountUrl':'https://u/compte'}}";
        cache(Cfg.SECOND, String.format(client, "'Mariage'"));
        View small = view(place(SecondWidget.class, Cfg.SECOND), false);
        assertEquals("Mariage|Fermé lundi", text(small, R.id.title) + "|" + text(small, R.id.line));
        assertEquals("https://u/compte", tap(small, R.id.root).getDataString());
        cache(Cfg.SECOND, String.format(client, "null"));
        assertEquals("Astuce A", text(view(place(SecondWidget.class, Cfg.SECOND), false), R.id.title));
        assertTrue(BaseWidget.apiUrl(app, "client").endsWith("traiteur?lang=fr&v=client"));
    }

    @Test public void freeWidgetUpdateCachesTheHubReplyAndRedraws() throws Exception {
        update(place(FreeWidget.class, null));
        await(() -> BaseWidget.prefs(app).getLong("at_", 0) > 0);
        org.json.JSONObject body = new org.json.JSONObject(BaseWidget.prefs(app).getString("json_", null));
        assertEquals("free|Gratuit", body.getString("mode") + "|" + body.getString("label"));
        await(() -> body.optString("tip").equals(text(view(7, false), R.id.title)));
    }

    @Test public void subscriberWidgetSendsTheStoredToken() throws Exception {
        BaseWidget.prefs(app).edit().putString("token", "w1.demo.abonne").apply();
        update(place(SecondWidget.class, null));
        await(() -> "Abonnement actif".equals(text(view(7, false), R.id.title)));
    }

    @Test public void hubErrorsKeepTheCacheAndStillRedraw() throws Exception {
        int id = place(FreeWidget.class, "");
        HubStub.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", HubStub.port()), 0);
        try {
            cache("", FREE);
            update(id);
            await(() -> "Astuce A".equals(text(view(id, false), R.id.title)));
            failing.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
            failing.start();
            cache("", FREE.replace("Astuce A", "Astuce B"));
            update(id);
            await(() -> "Astuce B".equals(text(view(id, false), R.id.title)));
            assertEquals(FREE.replace("Astuce A", "Astuce B"), BaseWidget.prefs(app).getString("json_", null));
        } finally { failing.stop(0); HubStub.start(); }
    }

    @Test public void resizeRedrawsTheInstance() {
        int id = place(FreeWidget.class, "");
        cache("", FREE);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, FreeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new android.os.Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Astuce A", text(view(id, true), R.id.title));
    }

    void cache(String variant, String body) { BaseWidget.prefs(app).edit().putString("json_" + variant, body).apply(); }

    /** Binds instance 7 as the launcher does, drawn at once from the cache when a variant is given. */
    int place(Class<? extends BaseWidget> cls, String variant) {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, cls));
        if (variant != null) BaseWidget.renderAll(app, cls, variant);
        return 7;
    }

    /** Sends APPWIDGET_UPDATE as the launcher does; Robolectric hands it to both providers. */
    void update(int id) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The instance's last views, laid out as the small (110×110) or wide (220×100) widget. */
    static View view(int id, boolean wide) {
        Application app = RuntimeEnvironment.getApplication();
        Object info = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")).get(id);
        RemoteViews rv = ReflectionHelpers.getField(info, "lastRemoteViews");
        return rv.apply(app, new FrameLayout(app), (RemoteViews.InteractionHandler) null, wide ? new SizeF(220f, 100f) : new SizeF(110f, 110f));
    }

    static String text(View v, int id) { return String.valueOf(((TextView) v.findViewById(id)).getText()); }

    static Intent tap(View v, int id) {
        v.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
