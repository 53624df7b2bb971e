/*
 * Settings screen, built in code with no layout file. Language comes from BaseWidget.lang and
 * colors from the system night mode. It prefills the token field from the shared preferences.
 * Saving checks the token's format, stores it, drops the subscriber cache and refreshes the
 * subscriber widget. Link buttons open pages in a viewer, and every resume refreshes the free
 * widget.
 */
package fr.zenlerex.widget.traiteur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Ecran de reglage : l'abonne colle ici son jeton d'abonnement. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean ru = "ru".equals(BaseWidget.lang());   // russe sauf si l'appareil est en francais
        // theme clair/sombre selon le système
        boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                       == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Picks the background, text and muted colors by night mode.
        final int BG = Color.parseColor(dark ? "#17120e" : "#f7f1e8"), FG = Color.parseColor(dark ? "#f3e9dd" : "#24180f"),
                  MUTED = Color.parseColor(dark ? "#b5a493" : "#6b5a4b");
        // Converts 20 dp to pixels: density 2.0 gives 40 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        sv.setFitsSystemWindows(true);        // sous la barre de statut
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(pad, pad, pad, pad);
        sv.addView(c);
        TextView t = new TextView(this); t.setText(Cfg.NAME + (ru ? " — виджет" : " — widget")); t.setTextSize(24); t.setTextColor(FG); c.addView(t);
        TextView m = new TextView(this); m.setTextColor(MUTED); m.setTextSize(15); m.setPadding(0, pad/2, 0, pad/2);
        m.setText(ru
            ? "Долгое нажатие на главном экране → Виджеты → " + Cfg.NAME + ". Виджеты: «" + getString(R.string.widget_free) + "» и «" + getString(R.string.widget_second) + "»."
            : "Appui long sur l'écran d'accueil → Widgets → " + Cfg.NAME + ". Deux widgets : « " + getString(R.string.widget_free) + " » et « " + getString(R.string.widget_second) + " ».");
        c.addView(m);

        TextView tl = new TextView(this); tl.setTextColor(FG); tl.setTextSize(16);
        tl.setText(ru ? "Токен абонента (w1.…) — хранится только на этом телефоне:" : "Jeton d'abonné (w1.…) — reste uniquement sur ce téléphone :"); c.addView(tl);
        final EditText e = new EditText(this); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); e.setSingleLine(false); e.setTextColor(FG); e.setHintTextColor(MUTED);
        // Shows the stored token, or an empty field when none is saved.
        e.setHint("w1.…"); e.setText(BaseWidget.prefs(this).getString("token", ""));
        c.addView(e);

        Button save = new Button(this); save.setText(ru ? "Сохранить" : "Enregistrer"); c.addView(save);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vv) {
            // An empty value is accepted and clears the token, so subscriber requests fall back to
            // "&v=subscriber".
            String k = e.getText().toString().trim();
            // The token must be "w1." followed by two runs of letters, digits, "_" or "-"
            // separated by a dot. "w1.abc.d-e" passes, while "w1.abc" is rejected with a long
            // toast.
            if (k.length() > 0 && !k.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) { Toast.makeText(MainActivity.this, ru?"Неверный токен":"Jeton invalide", Toast.LENGTH_LONG).show(); return; }
            // Removing the subscriber cache makes the widget show the loading state rather than
            // data from the previous token until the refresh completes.
            BaseWidget.prefs(MainActivity.this).edit().putString("token", k).remove("json_subscriber").apply();
            // Passes null because there is no broadcast to finish; the fetch runs on refresh's own
            // thread.
            BaseWidget.refresh(getApplicationContext(), SecondWidget.class, "subscriber", null);
            Toast.makeText(MainActivity.this, ru?"Сохранено":"Enregistré", Toast.LENGTH_SHORT).show();
        }});

        addLink(c, ru ? "Получить токен" : "Obtenir mon jeton", "https://hub.example/traiteur/#token");
        addLink(c, ru ? "Открыть Fiche Traiteur" : "Ouvrir Fiche Traiteur", Cfg.URL);
        addLink(c, ru ? "Помощь и iPhone" : "Aide et iPhone", Cfg.HUB + "traiteur/");
        setContentView(sv);
    }
    /**
     * Adds a button that opens the URL with ACTION_VIEW, keeping the label's case.
     */
    void addLink(LinearLayout c, String label, final String url) {
        Button bt = new Button(this); bt.setText(label); bt.setAllCaps(false); c.addView(bt);
        bt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }});
    }
    @Override protected void onResume() {
        super.onResume();   // rafraichir le widget gratuit au retour vers l'app
        // Runs on every return to the foreground, including the first start.
        BaseWidget.refresh(getApplicationContext(), FreeWidget.class, "", null);
    }
}
