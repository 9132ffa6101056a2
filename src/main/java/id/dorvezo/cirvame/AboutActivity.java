/*
 * Builds the about screen entirely in code, with no layout file. A scroll view wraps one vertical
 * page that stacks a logo, title, version line, short rule, five text cards, a signature and a
 * back button. The section helper builds each card and calls text for its heading and body, and
 * text also makes the standalone labels. Everything is assembled in onCreate and passed to
 * setContentView once, at the end.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutActivity extends Activity {
    /**
     * Returns a vertical card with a bold heading above a body in a different colour and smaller
     * size; it carries its own layout params, so the caller adds it without passing any.
     */
    private View section(String heading, String body) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.fill(this, 0xFF1B2342, 18.0f));
        card.setPadding(Ui.dp(this, 18.0f), Ui.dp(this, 16.0f), Ui.dp(this, 18.0f), Ui.dp(this, 16.0f));

        TextView title = text(heading, 15.5f, 0xFFFFFFFF, true);
        card.addView(title);

        // The body gets extra line spacing and a small top padding, so it sits apart from the
        // heading.
        TextView content = text(body, 13.5f, 0xFFC7CEE6, false);
        content.setLineSpacing(0, 1.3f);
        content.setPadding(0, Ui.dp(this, 6.0f), 0, 0);
        card.addView(content);

        // Full width and wrapped height make every card span the page and fit its text; the
        // bottom margin keeps consecutive cards apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 12.0f);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Shared label factory: the size is set in scaled pixels, so it follows the user's font-size
     * setting, and the bold flag only picks one of two typefaces.
     */
    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(bold ? Ui.semi(this) : Ui.medium(this));
        return t;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.darkBars(getWindow());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Ui.background());
        // Fill-viewport stretches the page to the screen height when its content is shorter than
        // the screen.
        scroll.setFillViewport(true);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(Ui.dp(this, 26.0f), Ui.dp(this, 44.0f), Ui.dp(this, 26.0f), Ui.dp(this, 32.0f));
        // The page spans the scroll view's width and grows with its content; that growth is what
        // lets the scroll view scroll.
        scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Logo Cirva.
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_cirva);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, 96.0f), Ui.dp(this, 96.0f));
        page.addView(logo, logoParams);

        TextView title = text("Cirva Me", 24f, 0xFFFFFFFF, true);
        title.setLetterSpacing(0.10f);
        // The title wraps its text, and the page's centre-horizontal gravity centres it; the
        // version line is added without params, so it takes the layout's defaults.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Ui.dp(this, 16.0f);
        page.addView(title, titleParams);

        TextView version = text("Versi " + Ui.versionName(this), 12.5f, 0xFF9AA4BF, false);
        page.addView(version);

        View rule = new View(this);
        rule.setBackground(Ui.warm(this, 2.0f));
        // The accent bar has a fixed size, and its top and bottom margins set the gaps around it
        // between the header block and the first card.
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(Ui.dp(this, 40.0f), Ui.dp(this, 3.0f));
        ruleParams.topMargin = Ui.dp(this, 18.0f);
        ruleParams.bottomMargin = Ui.dp(this, 22.0f);
        page.addView(rule, ruleParams);

        // Cards appear in the order they are added, and each call builds a fresh card with its own
        // params, so no view is shared between cards.
        page.addView(section("Hai, kenalan dulu!",
                "Cirva Me adalah versi ringan dari Cirva Enterprise. Kalau Cirva Enterprise itu \"kantor besar\" tempat semua urusan perusahaan dikelola, Cirva Me adalah ruang ngobrol yang selalu kita bawa di saku."));

        page.addView(section("Fokusnya: ngobrol antar tim",
                "Di sini kita berkirim pesan, foto, dan berkas dengan rekan satu tim, juga bisa telepon langsung. Tidak perlu membuka menu yang panjang, cukup buka aplikasinya dan mulai ngobrol."));

        page.addView(section("Ada Workspace buat kerjaan bareng",
                "Tugas, jadwal, dan progres kerja tim bisa dirapikan di Workspace, jadi semua orang tahu apa yang sedang dikerjakan dan apa yang perlu dibantu."));

        page.addView(section("Ada ruang sosial untuk setiap aktivitas",
                "Kabar baik, pencapaian kecil, sampai kegiatan harian tim bisa dibagikan seperti di media sosial. Saling beri semangat itu penting, kan?"));

        page.addView(section("Tetap tersambung, kapan pun",
                "Pesan dan panggilan masuk langsung berbunyi di HP, meski aplikasinya sedang tertutup. Kalau ada versi baru, kita bisa memperbaruinya sendiri dari menu."));

        TextView signature = text("Dibuat dengan semangat oleh Tim Contoh.\nTerima kasih sudah jadi bagian dari kita.",
                12.5f, 0xFF9AA4BF, false);
        signature.setGravity(Gravity.CENTER);
        signature.setLineSpacing(0, 1.25f);
        LinearLayout.LayoutParams signParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signParams.topMargin = Ui.dp(this, 26.0f);
        page.addView(signature, signParams);

        TextView back = text("Kembali", 15f, 0xFFFFFFFF, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.warm(this, 26.0f));
        // The back button calls finish, which closes this activity and returns to the screen that
        // started it.
        back.setOnClickListener(view -> finish());
        // The button is full width with a fixed height; only its top margin separates it from the
        // signature.
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52.0f));
        backParams.topMargin = Ui.dp(this, 24.0f);
        page.addView(back, backParams);

        // The content view is set once, after the whole tree is built, so the finished hierarchy
        // is attached in one step.
        setContentView(scroll);
    }
}
