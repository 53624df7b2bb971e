/*
 * Drives the home-screen widgets: each subclass supplies a variant, which picks the API query and
 * the cache key. On update, every instance is first drawn from the cached JSON. A background
 * thread then fetches fresh JSON, caches it only when it reports "ok", redraws all instances and
 * releases the broadcast kept open by goAsync. render builds one RemoteViews per instance, in a
 * small or wide layout, and build fills it according to the response's "mode". The shared
 * preferences file holds the cache for each variant and the subscriber token that MainActivity
 * writes.
 */
package fr.zenlerex.widget.traiteur;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Widget Fiche Traiteur : récupère /api/widget/traiteur, met en cache la dernière réponse,
 * adapte l'affichage à la taille du widget et ouvre le site au tap. Le jeton se saisit dans MainActivity.
 */
public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * Returns "" for the free widget or "subscriber" for the token widget; "client" is also
     * handled by apiUrl. The value becomes the cache suffix, as in "json_subscriber".
     */
    abstract String variant();

    /** Langue : ru sauf préférence fr. */
    static String lang() { return Locale.getDefault().getLanguage().startsWith("fr") ? "fr" : "ru"; }
    /**
     * One private file holds the "token" entry and, per variant, "json_<variant>" (the last good
     * body) and "at_<variant>" (its save time in milliseconds).
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("sample_widget", Context.MODE_PRIVATE); }

    /**
     * The cached render comes first so an instance never waits on the network. goAsync keeps the
     * broadcast alive until the refresh thread calls finish.
     */
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        renderAll(ctx, getClass(), variant());                                      // affichage immédiat (cache)
        // Uses the application context because the thread outlives this receiver call.
        refresh(ctx.getApplicationContext(), getClass(), variant(), goAsync());     // puis rafraîchissement réseau
    }

    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle o) {
        // Redessiner l'instance au changement de taille pour garder le contenu compact
        render(ctx, mgr, id, variant());
    }

    /**
     * Always sends lang. The subscriber variant adds "&t=" with the URL-encoded token, or
     * "&v=subscriber" when no token is stored; client adds "&v=client"; the free variant adds
     * nothing.
     */
    static String apiUrl(Context ctx, String variant) throws Exception {
        String u = Cfg.HUB + "api/widget/traiteur?lang=" + lang();
        if ("subscriber".equals(variant)) {
            String t = prefs(ctx).getString("token", "");
            u += t.length() > 0 ? "&t=" + URLEncoder.encode(t, "UTF-8") : "&v=subscriber";
        } else if ("client".equals(variant)) u += "&v=client";
        return u;
    }

    /**
     * Runs on a new thread because fetch does blocking network I/O. pr is null when the settings
     * screen calls this outside a broadcast.
     */
    static void refresh(final Context ctx, final Class<?> cls, final String variant, final BroadcastReceiver.PendingResult pr) {
        new Thread(new Runnable() { public void run() {
            try {
                String body = fetch(apiUrl(ctx, variant));
                // A reply without ok=true, a network failure or unparsable JSON leaves the
                // previous cache untouched; the redraw below still happens.
                if (new JSONObject(body).optBoolean("ok"))
                    prefs(ctx).edit().putString("json_" + variant, body).putLong("at_" + variant, System.currentTimeMillis()).apply();
            } catch (Throwable ignore) { /* réseau indispo : on garde le cache */ }
            try { renderAll(ctx, cls, variant); } catch (Throwable ignore) {}
            // Reached after both guarded steps, so the pending broadcast is finished even when
            // fetch or render throws.
            if (pr != null) pr.finish();
        }}).start();
    }

    /**
     * Each of the connection and read timeouts is 8 s; any status other than 200 throws, so
     * refresh keeps the cache.
     */
    static String fetch(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "SampleWidget-Android/1.0 (" + Cfg.APP + ")");
        try {
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            // Stops once the buffer passes 256 KiB, so an oversized body is returned cut at that
            // point.
            while ((n = in.read(b)) > 0) { bo.write(b, 0, n); if (bo.size() > 256 * 1024) break; }
            return bo.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Redraws every placed instance of the given provider class with the cache of the given
     * variant.
     */
    static void renderAll(Context ctx, Class<?> cls, String variant) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, cls))) render(ctx, mgr, id, variant);
    }

    static void render(Context ctx, AppWidgetManager mgr, int id, String variant) {
        JSONObject cached = null;
        // An unreadable cache counts as no data, and build then shows the loading state.
        try { String s = prefs(ctx).getString("json_" + variant, null); if (s != null) cached = new JSONObject(s); } catch (Throwable ignore) {}
        RemoteViews views;
        // From API 31, both layouts are handed over keyed by size (110×110 and 220×100 dp), and
        // the system picks one per instance as it is resized.
        if (Build.VERSION.SDK_INT >= 31) {                      // tailles adaptatives (API 31+)
            Map<SizeF, RemoteViews> map = new HashMap<>();
            map.put(new SizeF(110f, 110f), build(ctx, R.layout.widget_small, cached, variant, id, true));
            map.put(new SizeF(220f, 100f), build(ctx, R.layout.widget_wide, cached, variant, id, false));
            views = new RemoteViews(map);
        } else {
            Bundle opts = mgr.getAppWidgetOptions(id);
            // Reads the minimum width from the instance options, using 250 when no options come
            // back. Below 200 the small layout is used: 180 gives small, while a missing value
            // (250) gives wide.
            int w = (opts != null) ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
            views = build(ctx, (w < 200) ? R.layout.widget_small : R.layout.widget_wide, cached, variant, id, w < 200);
        }
        mgr.updateAppWidget(id, views);
    }

    /**
     * Builds a PendingIntent that views the URL in a new task. Immutable, with the request code
     * chosen by build.
     */
    static PendingIntent open(Context ctx, String url, int req) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Same as open, but starts the settings screen, where the token is pasted.
     */
    static PendingIntent settings(Context ctx, int req) {
        Intent i = new Intent(ctx, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Request codes are id*10+1 for small and id*10+2 for wide, with +5 for the call-to-action.
     * For instance 7: small root 71, wide root 72, wide call-to-action 77. These keep the
     * identical settings intents of separate instances and targets from being merged.
     */
    static RemoteViews build(Context ctx, int layout, JSONObject j, String variant, int id, boolean small) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
        boolean ru = "ru".equals(lang());
        int req = id * 10 + (small ? 1 : 2);

        v.setTextViewText(R.id.name, Cfg.NAME);
        // Before any cached body exists, shows the localized loading text, hides the second line
        // and, in the wide layout, the badge and call-to-action, and opens the site on tap.
        if (j == null) {                                                // pas encore de données en cache
            v.setTextViewText(R.id.title, ru ? "Загрузка…" : "Chargement…");
            v.setViewVisibility(R.id.line, View.GONE);
            v.setOnClickPendingIntent(R.id.root, open(ctx, Cfg.URL, req));
            if (!small) { v.setViewVisibility(R.id.badge, View.GONE); v.setViewVisibility(R.id.cta, View.GONE); }
            return v;
        }
        String mode = j.optString("mode");
        // Defaults to the site address; it is the fallback for every tap target below.
        String url = j.optString("url", Cfg.URL);
        if (!small) { v.setTextViewText(R.id.badge, j.optString("label")); v.setViewVisibility(R.id.badge, View.VISIBLE); }

        JSONObject sub = j.optJSONObject("sub"), cl = j.optJSONObject("client");
        String title, line, cta = j.optString("cta"), ctaUrl = j.optString("ctaUrl", url);
        if ("subscriber".equals(mode) && sub != null) {
            title = sub.optString("title"); line = sub.optString("line");
            // In the wide layout, adds the tip under the line as "tipLabel: tip", or shows the tip
            // alone when the line is empty. For example, line "A", tipLabel "Tip", tip "B" gives
            // "A\nTip: B".
            if (!small) line = line.length() > 0 ? line + "\n" + j.optString("tipLabel") + ": " + j.optString("tip") : j.optString("tip");
            String st = sub.optString("state");
            // Without a usable token, the tap opens the settings screen and the call-to-action
            // label is replaced by a localized paste prompt.
            if ("no-token".equals(st) || "invalid".equals(st)) {        // coller le jeton dans l'app
                v.setOnClickPendingIntent(R.id.root, settings(ctx, req));
                cta = ru ? "Вставить токен" : "Coller le jeton";
            } else {                                                     // sinon → actionUrl du site
                v.setOnClickPendingIntent(R.id.root, open(ctx, sub.optString("actionUrl", url), req));
            }
            // The title takes the accent color only in the "active" state.
            v.setTextColor(R.id.title, ctx.getResources().getColor("active".equals(st) ? R.color.w_acc : R.color.w_text));
        } else if ("client".equals(mode) && cl != null) {
            String cur = cl.optString("current", "");
            // An empty value or the text "null" means no current item, so the tip is shown
            // instead.
            title = (cur.length() == 0 || "null".equals(cur)) ? j.optString("tip") : cur;
            JSONObject nextClosed = cl.optJSONObject("nextClosed");  // prochaine fermeture
            line = (nextClosed != null) ? nextClosed.optString("text") : "";
            v.setOnClickPendingIntent(R.id.root, open(ctx, cl.optString("accountUrl", url), req));
            v.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
        } else {                                                         // gratuit, ou client sans données
            title = j.optString("tip");
            line = j.optString("upgrade", "");
            // The upgrade text shows only in the wide layout and only when it is non-empty and not
            // "null".
            if (small || line.length() <= 0 || "null".equals(line)) line = "";
            v.setOnClickPendingIntent(R.id.root, open(ctx, url, req));
            v.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
        }
        v.setTextViewText(R.id.title, title);
        // Hiding an empty line avoids a blank row.
        v.setTextViewText(R.id.line, line); v.setViewVisibility(R.id.line, line.length() > 0 ? View.VISIBLE : View.GONE);
        if (!small) {
            v.setTextViewText(R.id.cta, "→ " + cta); v.setViewVisibility(R.id.cta, View.VISIBLE);
            // Settings open here also when subscriber mode has no "sub" object, although the root
            // tap then goes to url. Otherwise ctaUrl is used, which defaults to url.
            if ("subscriber".equals(mode) && (sub == null || "no-token".equals(sub.optString("state")) || "invalid".equals(sub.optString("state")))) {
                v.setOnClickPendingIntent(R.id.cta, settings(ctx, req + 5));
            } else {
                v.setOnClickPendingIntent(R.id.cta, open(ctx, ctaUrl, req + 5));
            }
        }
        return v;
    }
}
