/*
 * Builds the settings screen entirely in code, as one scrolling column of section labels and
 * cards. Choice rows come from group(), which draws one chip per option. A tapped chip calls a
 * Pick callback that writes the choice into the Ui.prefs store, and the highlight moves only when
 * that callback returns true. Action cards from action() run their own click listener. The
 * location choice also posts to the server on a background thread, and turning the lock on is
 * refused when BiometricManager reports that no biometric or screen lock can be used.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Layar pengaturan aplikasi: tampilan, telepon, hemat data, keamanan,
 * tombol menu, dan lainnya.
 */
public class SettingsActivity extends Activity {
    /**
     * Labels and stored values are paired by position, so each label array must match its value
     * array in length and order. The tapped chip index picks the value.
     */
    private static final String[] TEXT_LABELS = {"Kecil", "Normal", "Besar", "Sangat besar"};
    private static final int[] TEXT_VALUES = {90, 100, 115, 130};
    private static final String[] VIEW_LABELS = {"100%", "110%", "120%", "130%"};
    private static final int[] VIEW_VALUES = {100, 110, 120, 130};
    /**
     * -1 is the off state. 0 and the positive values are checked against BiometricManager before
     * they are saved.
     */
    private static final String[] LOCK_LABELS = {"Mati", "Langsung", "1 menit", "5 menit"};
    private static final int[] LOCK_VALUES = {-1, 0, 60, 300}; // detik, -1 = mati
    private static final String[] THEME_LABELS = {"Ikuti HP", "Terang", "Gelap"};
    /**
     * The theme is stored as one of these strings, not as an index.
     */
    private static final String[] THEME_VALUES = {"system", "light", "dark"};

    @Override public void onBackPressed() {
        // Tutup overlay native paling atas dulu, baru tutup layar ini.
        if (!Overlay.dismissTop(this)) super.onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.darkBars(getWindow());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Ui.background());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 22), Ui.dp(this, 40), Ui.dp(this, 22), Ui.dp(this, 30));
        // Full width, and height that grows with the content so the ScrollView can scroll it.
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("‹", 30, 0xFFFFFFFF, true);
        back.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 16), Ui.dp(this, 4));
        // The back arrow finishes the activity directly, without the overlay check that
        // onBackPressed makes.
        back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(text("Pengaturan", 22, 0xFFFFFFFF, true));
        root.addView(head);

        root.addView(sectionLabel("Tampilan"));
        // index maps the value from Ui.textZoom to a chip, and an unknown value such as 95 falls
        // back to chip 1, Normal. A tap stores the matching percent under text_zoom, so chip 2
        // stores 115.
        root.addView(group("Ukuran huruf",
                "Mengubah besar tulisan di halaman Messenger.",
                TEXT_LABELS, index(TEXT_VALUES, Ui.textZoom(this)),
                value -> {
                    Ui.prefs(this).edit().putInt("text_zoom", TEXT_VALUES[value]).apply();
                    return true;
                }));
        // An unknown value from Ui.viewScale falls back to chip 0, 100%.
        root.addView(group("Ukuran tampilan",
                "Memperbesar semuanya sekaligus (judul, foto profil, tombol). Pilih yang paling nyaman di layar kita.",
                VIEW_LABELS, index(VIEW_VALUES, Ui.viewScale(this)),
                value -> {
                    Ui.prefs(this).edit().putInt("view_scale", VIEW_VALUES[value]).apply();
                    return true;
                }));

        // Tema
        String theme = Ui.prefs(this).getString("theme", "system");
        // The last match wins. An unknown stored string leaves chip 0, Ikuti HP, which maps to
        // system.
        int themeIndex = 0;
        for (int i = 0; i < THEME_VALUES.length; i++) {
            if (THEME_VALUES[i].equals(theme)) themeIndex = i;
        }
        root.addView(group("Tema",
                "Terang atau gelap. Kalau halamannya punya tombol tema sendiri, tombol itu tetap bisa dipakai.",
                THEME_LABELS, themeIndex,
                value -> {
                    Ui.prefs(this).edit().putString("theme", THEME_VALUES[value]).apply();
                    // Unlike the other choices, this one also calls Ui.applyTheme right after
                    // saving.
                    Ui.applyTheme(this);
                    return true;
                }));

        root.addView(sectionLabel("Telepon"));
        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instead of
        // stacking a new one. The path to open travels in cirva_open_path.
        root.addView(action("Tema layar dering",
                "Pilih tampilan telepon kita: laut, hujan, kota, dan lainnya. Penelepon melihat pilihan kita.",
                v -> startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("cirva_open_path", "/chat/tema-dering"))));

        root.addView(group("Tampilkan lokasi saat menelepon",
                "Lawan bicara melihat nama kota atau kecamatan kita di layar telepon. Hanya nama tempat, bukan titik koordinat. Butuh izin Lokasi.",
                new String[]{"Nyala", "Mati"},
                Ui.prefs(this).getBoolean("share_place", true) ? 0 : 1,
                value -> {
                    boolean on = value == 0;
                    // ping_at is reset to 0 in the same edit as the new share_place value.
                    Ui.prefs(this).edit().putBoolean("share_place", on)
                            .putLong("ping_at", 0).apply();
                    // The thread gets the application context, so it does not keep this activity
                    // alive.
                    Context ctx = getApplicationContext();
                    // Android does not allow network calls on the main thread, so the post runs on
                    // a named background thread, followed by Heartbeat.send.
                    new Thread(() -> {
                        try {
                            // The body is {"show":true} or {"show":false}. The status and any
                            // exception are ignored, so Heartbeat.send runs either way.
                            ServerClient.post(ctx, "/chat/call-place",
                                    "{\"show\":" + on + "}");
                        } catch (Exception ignored) {}
                        Heartbeat.send(ctx);
                    }, "cirva-place").start();
                    // Returns true at once, so the chip is marked before the server call finishes
                    // or fails.
                    return true;
                }));

        // Hemat data. Media di chat menunggu diketuk saat sinyal lambat.
        root.addView(sectionLabel("Hemat data"));
        root.addView(group("Hemat otomatis di sinyal lemah",
                "Saat sinyal lambat, Mode hemat media menyala sendiri: foto dan video menunggu diketuk. Bila kita sudah memilih Mode hemat sendiri, pilihan kita yang dipakai.",
                new String[]{"Nyala", "Mati"},
                Ui.prefs(this).getBoolean("auto_saver", true) ? 0 : 1,
                value -> {
                    // auto_saver counts as true when never stored. Chip 0 stores true and chip 1
                    // stores false.
                    Ui.prefs(this).edit().putBoolean("auto_saver", value == 0).apply();
                    return true;
                }));

        root.addView(sectionLabel("Keamanan"));

        // Only 0, 60 and 300 map to their own chips. Any other value from Ui.lockAfter, including
        // -1, shows chip 0, Mati.
        int lockAfter = Ui.lockAfter(this);
        int lockPick = 0;
        if (lockAfter == 0) lockPick = 1;
        else if (lockAfter == 60) lockPick = 2;
        else if (lockAfter == 300) lockPick = 3;
        root.addView(group("Kunci aplikasi",
                "Minta sidik jari atau kunci layar HP saat Cirva Me dibuka. Panggilan masuk tetap bisa dijawab tanpa membuka kunci.",
                LOCK_LABELS, lockPick,
                value -> {
                    // Cek dulu, supaya tidak bisa bikin aplikasi terkunci tanpa jalan
                    // keluar.
                    if (LOCK_VALUES[value] >= 0 && BiometricManager.from(this).canAuthenticate(
                            BiometricManager.Authenticators.BIOMETRIC_WEAK
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                            != BiometricManager.BIOMETRIC_SUCCESS) {
                        // Only turning the lock on is checked, and Mati (-1) always saves. Either
                        // weak biometrics or a device PIN, pattern or password passes the check.
                        Toast.makeText(this,
                                "Pasang dulu PIN, pola, atau sidik jari di pengaturan HP, lalu coba lagi.",
                                Toast.LENGTH_LONG).show();
                        // Returning false keeps the previous chip highlighted, and nothing is
                        // saved.
                        return false;
                    }
                    Ui.prefs(this).edit().putInt("lock_after", LOCK_VALUES[value]).apply();
                    return true;
                }));

        root.addView(sectionLabel("Tombol menu"));
        root.addView(action("Kembalikan posisi tombol menu",
                "Tombol bulat di layar bisa digeser; ini mengembalikannya ke tepi kanan.",
                v -> {
                    MenuButton.resetPosition(this);
                    Toast.makeText(this, "Posisi tombol menu dikembalikan.",
                            Toast.LENGTH_SHORT).show();
                }));

        root.addView(sectionLabel("Lainnya"));
        root.addView(action(
                "Kirim notifikasi uji",
                "Contoh pesan masuk lengkap dengan tombol Balas.",
                v -> {
                    MessageNotifier.show(this, "Uji dari Cirva Me",
                            "Ini contoh pesan masuk. Coba tombol Balas di bawahnya.", "");
                    Toast.makeText(this, "Notifikasi uji dikirim. Tarik layar notifikasi.",
                            Toast.LENGTH_SHORT).show();
                }));
        root.addView(action("Lihat perkenalan lagi", "Slide singkat tentang keunggulan Cirva Me.",
                v -> startActivity(new Intent(this, OnboardingActivity.class)
                        .putExtra("replay", true))));
        root.addView(action("Yang baru", "Cerita tiap pembaruan, ditulis santai.",
                v -> startActivity(new Intent(this, WhatsNewActivity.class))));
        // The version name is read once, when the screen is built.
        root.addView(action("Periksa pembaruan", "Versi terpasang: " + Ui.versionName(this),
                v -> AppMenu.checkAndUpdate(this, null)));
        root.addView(action("Tentang Cirva Me", null,
                v -> startActivity(new Intent(this, AboutActivity.class))));

        // Baris diagnostik kecil
        TextView diag = text("Info tampilan: " + Ui.prefs(this).getString("diag", "belum ada")
                + " | huruf " + Ui.textZoom(this) + "% | skala "
                + Ui.viewScale(this) + "% | versi " + Ui.versionName(this), 11, 0xFF9AA4BF, false);
        // Shows the stored diag string, or belum ada when none is stored, plus zoom, scale and
        // version read at build time. This line does not refresh after a chip is tapped.
        diag.setPadding(0, Ui.dp(this, 18), 0, 0);
        root.addView(diag);
        setContentView(scroll);
    }

    /**
     * Returns true when the choice was applied. Returning false leaves the chip highlight
     * unchanged.
     */
    private interface Pick { boolean on(int index); }

    /**
     * Each option gets an equal-width chip, 42 dp high, with 6 dp between chips. selected should
     * be a valid index; an out-of-range value leaves every chip unhighlighted.
     */
    private View group(String title, String desc, String[] options, int selected, Pick pick) {
        LinearLayout card = card();
        card.addView(text(title, 15.5f, 0xFFFFFFFF, true));
        TextView d = text(desc, 12, 0xFF9AA4BF, false);
        d.setLineSpacing(0, 1.2f);
        d.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 12));
        card.addView(d);

        LinearLayout row = new LinearLayout(this);
        List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            TextView chip = text(options[i], 12.5f, 0xFFFFFFFF, true);
            chip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
            if (i > 0) p.leftMargin = Ui.dp(this, 6);
            // The loop index is copied to a final local so the click lambda can capture it.
            final int index = i;
            chip.setOnClickListener(v -> {
                // Callback membalas true kalau nilainya beneran diterapkan. Pilihan
                // yang ditolak (mis. mode kunci sebelum kunci HP dipasang) jangan
                // ditandai terpilih.
                if (!pick.on(index)) return;
                for (int j = 0; j < chips.size(); j++) style(chips.get(j), j == index);
            });
            chips.add(chip);
            row.addView(chip, p);
        }
        // The initial highlight is applied only after all chips exist.
        for (int i = 0; i < chips.size(); i++) style(chips.get(i), i == selected);
        card.addView(row);
        return card;
    }

    /**
     * Selected chips get the Ui.warm background and white text. The others get a flat dark fill
     * and grey text, with the same 14 radius.
     */
    private void style(TextView chip, boolean selected) {
        chip.setBackground(selected ? Ui.warm(this, 14) : Ui.fill(this, 0xFF2A3354, 14));
        chip.setTextColor(selected ? 0xFFFFFFFF : 0xFFC7CEE6);
    }

    /**
     * Returns the position of picked in values. On a miss, the fallback compares the array by
     * reference: only TEXT_VALUES falls back to 1, and every other array falls back to 0. A view
     * scale of 105, for example, gives 0.
     */
    private static int index(int[] values, int picked) {
        for (int i = 0; i < values.length; i++) if (values[i] == picked) return i;
        int mid = 1;
        return mid < values.length && values == TEXT_VALUES ? mid : 0;
    }

    /**
     * The whole card is the click target. A null sub leaves out the second line, as for the
     * Tentang Cirva Me card.
     */
    private View action(String title, String sub, View.OnClickListener click) {
        LinearLayout card = card();
        card.addView(text(title, 15, 0xFFFFFFFF, true));
        if (sub != null) {
            TextView s = text(sub, 12, 0xFF9AA4BF, false);
            s.setPadding(0, Ui.dp(this, 3), 0, 0);
            card.addView(s);
        }
        card.setOnClickListener(click);
        return card;
    }

    /**
     * Each call returns a fresh vertical card with its own LayoutParams: full width, content
     * height and a 10 dp gap below.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.fill(this, 0xFF1B2342, 18));
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
        LinearLayout.LayoutParams page = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        page.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(page);
        return card;
    }

    /**
     * Headings are upper-cased and letter-spaced, with 26 dp above and 8 dp below so each section
     * sits apart from the cards before it.
     */
    private View sectionLabel(String label) {
        TextView t = text(label.toUpperCase(), 11.5f, 0xFFFBBF24, true);
        t.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, 26);
        p.bottomMargin = Ui.dp(this, 8);
        t.setLayoutParams(p);
        return t;
    }

    /**
     * Sizes are in sp, so they follow the system font scale. When medium is true the view uses
     * Ui.semi, otherwise Ui.medium.
     */
    private TextView text(String value, float sp, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(medium ? Ui.semi(this) : Ui.medium(this));
        return view;
    }
}
