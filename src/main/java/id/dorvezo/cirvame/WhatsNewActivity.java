/*
 * Shows a scrollable list of release cards, one for each entry from Releases.load whose version
 * code is not above the installed one, and highlights the card whose code equals the code of
 * Releases.current. Opening the screen stores the installed version code under "last_seen_code" in
 * Ui.prefs before any view is built. Every card and label is built in code through release and
 * text, with sizes converted by Ui.dp. The closing button only finishes the activity.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Halaman daftar pembaruan yang berisi semua rilis yang sudah terpasang
 * di perangkat ini (kode versi <= versi aplikasi terpasang). Rilis yang
 * sedang terpasang diberi tanda khusus.
 */
public class WhatsNewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.darkBars(getWindow());
        SharedPreferences p = Ui.prefs(this);
        // This runs on every open and uses apply, so the value is written asynchronously. It is
        // the same installed code that the loop below compares against each entry's code.
        p.edit().putLong("last_seen_code", Ui.versionCode(this)).apply();

        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Ui.background());
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int px = Ui.dp(this, 22), top = Ui.dp(this, 44);
        root.setPadding(px, top, px, Ui.dp(this, 30));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The column spans the full width and grows
        // with its content, which lets the ScrollView scroll it.
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(text("Yang baru di Cirva Me", 22, 0xffffffff, true));
        TextView sub = text("Cerita singkat tiap pembaruan: apa yang berubah dan kenapa kita senang dengan itu.",
                13, 0xff9aa4bf, false);
        sub.setLineSpacing(0, 1.25f);
        sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        root.addView(sub);

        long installed = Ui.versionCode(this);
        // This may be null. In that case no card gets the installed highlight, because the loop
        // checks for null.
        Releases.Entry current = Releases.current(this);
        for (Releases.Entry e : Releases.load(this)) {
            // Entries keep the order in which Releases.load returns them. With installed code 12,
            // an entry with code 13 is skipped, while entries 12 and 11 are shown.
            if (e.code > installed) continue; // belum terpasang di perangkat ini
            root.addView(release(e, current != null && e.code == current.code));
        }

        TextView back = text("Kembali", 15, 0xffffffff, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.warm(this, 26));
        back.setOnClickListener(v -> finish());
        // The button spans the full width and has a fixed height of 52dp.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        bp.topMargin = Ui.dp(this, 10);
        root.addView(back, bp);

        setContentView(scroll);
    }

    /**
     * Builds one card: a header with a "Versi" badge, then the date, title and intro, then one
     * bulleted row for each point. installedNow switches the card and badge backgrounds and adds
     * the yellow "Terpasang sekarang" label after the badge.
     */
    private View release(Releases.Entry e, boolean installedNow) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.fill(this, installedNow ? 0xff1f2850 : 0xff1b2342, 20));
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text("Versi " + e.name, 12, 0xffffffff, true);
        badge.setBackground(installedNow ? Ui.warm(this, 12) : Ui.fill(this, 0xff2a3354, 12));
        badge.setPadding(Ui.dp(this, 11), Ui.dp(this, 4), Ui.dp(this, 11), Ui.dp(this, 4));
        head.addView(badge);
        if (installedNow) {
            TextView cur = text("Terpasang sekarang", 11.5f, 0xfffbbf24, true);
            cur.setPadding(Ui.dp(this, 10), 0, 0, 0);
            head.addView(cur);
        }
        card.addView(head);

        TextView date = text(e.date, 11.5f, 0xff9aa4bf, false);
        date.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(date);

        TextView title = text(e.title, 17, 0xffffffff, true);
        title.setPadding(0, Ui.dp(this, 2), 0, 0);
        card.addView(title);

        TextView intro = text(e.intro, 13.5f, 0xffc7cee6, false);
        intro.setLineSpacing(0, 1.3f);
        intro.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        card.addView(intro);

        // An entry with no points gives a card that holds only the header, date, title and intro.
        for (Releases.Point pt : e.points) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, Ui.dp(this, 10), 0, 0);
            View dot = new View(this);
            dot.setBackground(Ui.warm(this, 4));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
            dotLp.topMargin = Ui.dp(this, 6);
            dotLp.rightMargin = Ui.dp(this, 12);
            row.addView(dot, dotLp);
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(text(pt.title, 14.5f, 0xffffffff, true));
            TextView t = text(pt.text, 13, 0xffb4bdd8, false);
            t.setLineSpacing(0, 1.3f);
            col.addView(t);
            // A width of 0 with weight 1 gives the text column the width left after the 8dp dot
            // and its 12dp right margin, so long text wraps instead of running past the card.
            row.addView(col, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(row);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 14);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Shared label factory. The size is in sp, so it follows the user's font scale, and semi picks
     * Ui.semi over Ui.medium as the typeface.
     */
    private TextView text(String s, float sp, int color, boolean semi) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(semi ? Ui.semi(this) : Ui.medium(this));
        return t;
    }
}
