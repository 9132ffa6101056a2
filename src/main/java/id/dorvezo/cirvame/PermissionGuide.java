/*
 * Builds a scrollable list of permission and power-setting rows. Each row shows a title, a short
 * explanation and a status button. Each Row subclass supplies act(), which either requests runtime
 * permissions in the app or opens a system settings screen, and granted(), which reads the current
 * state. The constructor creates every row, adds its view and runs refresh() once, so the statuses
 * change only when refresh() is called again. A tap reaches act() only for a row that is still
 * missing or marked manual, and pendingCount() counts the non-manual rows whose check fails.
 */
package id.dorvezo.cirvame;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Pusat panduan izin dan daya.
 * Setiap baris memberi penjelasan singkat, lalu tombol untuk meminta izin dari dalam
 * aplikasi atau membuka halaman pengaturan sistem yang sesuai.
 */
final class PermissionGuide {

    /**
     * One request code is shared by every in-app permission request made from this guide.
     */
    private static final int REQ = 7301;

    private final Activity activity;
    /**
     * Outer container returned by view(); it wraps the vertical list so the rows can scroll.
     */
    private final ScrollView scroll;
    private final LinearLayout list;
    /**
     * Rows in display order. build() fills the list once, and refresh() and pendingCount() walk it
     * afterwards.
     */
    private final List<Row> rows = new ArrayList<>();

    PermissionGuide(Activity activity) {
        this.activity = activity;
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(20), dp(6), dp(20), dp(6));
        // The list fills the width and grows with its rows, which lets the ScrollView scroll it.
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        build();
    }

    private void build() {
        rows.add(new Row("Pemberitahuan", "Supaya pesan dan kabar langsung sampai ke HP kita.") {
            void act() {
                // The notification runtime permission exists only from API 33, and the in-app
                // dialog is used only on the first tap. Later taps, older devices and an already
                // granted permission all open the app's notification settings instead of repeating
                // the request.
                if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)
                        && firstAsk("notif")) {
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
                } else {
                    open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                }
            }
            // Reads whether notifications are enabled overall rather than only the runtime
            // permission, so turning them off in settings also shows the row as missing.
            boolean granted() { return NotificationManagerCompat.from(activity).areNotificationsEnabled(); }
        });

        rows.add(new Row("Panggilan layar penuh",
                "Telepon masuk tampil di layar, juga saat HP terkunci.") {
            void act() {
                // The full-screen intent settings page and its check exist only from API 34. On
                // older versions the row counts as ready, and a manual tap opens the app details
                // page.
                if (Build.VERSION.SDK_INT >= 34) {
                    open(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + activity.getPackageName())));
                } else {
                    openDetails();
                }
            }
            boolean granted() {
                if (Build.VERSION.SDK_INT < 34) return true;
                NotificationManager nm = (NotificationManager)
                        activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing NotificationManager is treated as granted, so the row does not stay
                // pending forever.
                return nm == null || nm.canUseFullScreenIntent();
            }
        });

        rows.add(new Row("Mikrofon dan kamera", "Untuk panggilan suara dan foto selfie.") {
            void act() {
                // Microphone and camera are requested together in one dialog, but only on the
                // first tap. Later taps go to the app details page.
                if (firstAsk("mic")) {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA}, REQ);
                } else {
                    openDetails();
                }
            }
            boolean granted() {
                return has(Manifest.permission.RECORD_AUDIO)
                        && has(Manifest.permission.CAMERA);
            }
        });

        rows.add(new Row("Lokasi (Absen dan telepon)",
                "Dipakai saat absen dari HP, dan untuk menampilkan nama kota kita di layar telepon (bisa dimatikan di Pengaturan).") {
            void act() {
                if (firstAsk("loc")) {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ);
                } else {
                    openDetails();
                }
            }
            // Either location precision counts as ready, so a user who grants only approximate
            // location sees this row as done.
            boolean granted() {
                return has(Manifest.permission.ACCESS_FINE_LOCATION)
                        || has(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        });

        rows.add(new Row("Tanpa batasan baterai",
                "Agar kabar tidak tertahan saat HP sedang hemat daya.") {
            void act() {
                // Asks the system directly to exempt this package. If nothing handles that
                // request, the general battery optimization list opens, and open() falls back
                // further to app details.
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            }
            boolean granted() {
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager counts as ready, for the same reason as the full-screen
                // check.
                return pm == null
                        || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
        });

        rows.add(new Row("Tampil di atas aplikasi lain",
                "Membantu telepon masuk muncul saat kita memakai aplikasi lain.") {
            void act() {
                open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            }
            boolean granted() { return Settings.canDrawOverlays(activity); }
        });

        // makerIntent() returns null when no known manufacturer name matches. In that case the
        // background-run row is left out entirely.
        final Intent maker = makerIntent();
        if (maker != null) {
            rows.add(new Row("Boleh jalan di latar belakang", makerHint(), true) {
                void act() { open(maker); }
                // This state cannot be read, so the row is marked manual and always offers the
                // "Atur" action.
                boolean granted() { return false; } // selalu dianggap belum siap
            });
        }

        // Views are built before refresh() runs, so every row's status TextView already exists
        // when refresh() sets it.
        for (Row row : rows) list.addView(rowView(row));
        refresh();
    }

    /** True untuk pemanggilan PERTAMA kali izin ini (belum pernah ditanya). */
    private boolean firstAsk(String key) {
        // The asked flag is written before returning, so only the first call per key gives true.
        // For example, firstAsk("mic") is true on the first tap and false on every later one.
        // Using apply() updates the in-memory value at once and writes it to disk in the
        // background.
        SharedPreferences sp = Ui.prefs(activity);
        boolean asked = sp.getBoolean("perm_asked_" + key, false);
        sp.edit().putBoolean("perm_asked_" + key, true).apply();
        return !asked;
    }

    // ————— baris —————

    private abstract class Row {
        final String title, sub;
        final boolean manual; // baris manual selalu tampil "Atur"
        /**
         * Assigned by rowView(). It stays null until the row's view is built, which is why
         * refresh() checks for it.
         */
        TextView status;
        Row(String title, String sub) { this(title, sub, false); }
        Row(String title, String sub, boolean manual) {
            this.title = title; this.sub = sub; this.manual = manual;
        }
        abstract void act();
        abstract boolean granted();
    }

    private boolean has(String perm) {
        return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private String makerHint() {
        // The manufacturer is lowercased for matching, and null becomes an empty string so that
        // every contains() check simply fails.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (m.contains("samsung"))
            return "Di Samsung: pastikan Cirva Me tidak masuk daftar \"Aplikasi tidur\".";
        return "Nyalakan \"Mulai otomatis\" untuk Cirva Me di halaman yang terbuka.";
    }

    private Intent makerIntent() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        // Each manufacturer family has its own list of package and activity pairs, tried in order.
        String[][] cands = null;
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))
            cands = new String[][]{
                    {"com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                    {"com.miui.securitycenter",
                            "com.miui.securitycenter.autostart.AutoStartManagementActivity"}};
        else if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus"))
            cands = new String[][]{
                    {"com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                    {"com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"}};
        else if (m.contains("vivo") || m.contains("iqoo"))
            cands = new String[][]{
                    {"com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                    {"com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"}};
        else if (m.contains("huawei") || m.contains("honor"))
            cands = new String[][]{
                    {"com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}};
        else if (m.contains("samsung"))
            cands = new String[][]{
                    {"com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"},
                    {"com.samsung.android.sm_cn",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"}};
        // An unrecognised manufacturer gets no intent and therefore no row.
        if (cands == null) return null;
        for (String[] c : cands) {
            Intent it = new Intent().setClassName(c[0], c[1]);
            // The first candidate whose activity resolves wins. If none resolves, the app details
            // page is returned, so a recognised manufacturer always gets a row.
            if (activity.getPackageManager().resolveActivity(it, 0) != null) return it;
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
    }

    private void open(Intent it) {
        // Any failure to start the given screen falls back to the app details page.
        try { activity.startActivity(it); } catch (Exception e) { openDetails(); }
    }

    private void openDetails() {
        try {
            // This is the last fallback. A failure here is swallowed, so the tap does nothing
            // instead of crashing.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {}
    }

    // ————— pembuat tampilan baris —————

    private View rowView(final Row row) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(Ui.fill(activity, 0xFF151B33, 14));
        r.setPadding(dp(14), dp(12), dp(12), dp(12));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(activity);
        t.setText(row.title); t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Ui.semi(activity)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        TextView s = new TextView(activity);
        s.setText(row.sub); s.setTextColor(0xFF9AA4BF);
        s.setTypeface(Ui.medium(activity)); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        s.setLineSpacing(0, 1.15f);
        text.addView(t); text.addView(s);
        // A width of 0 with weight 1 lets the text column take all the space left after the
        // fixed-size status button.
        r.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.status = new TextView(activity);
        row.status.setTypeface(Ui.semi(activity));
        row.status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.status.setGravity(Gravity.CENTER);
        // Granted non-manual rows ignore taps. Manual rows always act because their real state
        // cannot be checked.
        row.status.setOnClickListener(x -> { if (!row.granted() || row.manual) row.act(); });
        // The status button has a fixed size of 72 by 36 dp, with a 10 dp gap from the text.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(72), dp(36));
        slp.leftMargin = dp(10);
        r.addView(row.status, slp);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(8);
        r.setLayoutParams(rlp);
        return r;
    }

    /** Berapa izin yang masih kurang. */
    int pendingCount() {
        int n = 0;
        // Manual rows are skipped. For example, if two of the six automatic rows fail, the result
        // is 2, even though the manufacturer row's granted() is false.
        for (Row r : rows) if (!r.manual && !r.granted()) n++;
        return n;
    }

    /** Segarkan status setiap baris. */
    void refresh() {
        for (Row r : rows) {
            if (r.status == null) continue;
            // Manual rows always show "Atur" with the warm background, whatever granted() returns.
            boolean ok = r.granted() && !r.manual;
            r.status.setText(ok ? "✓ Siap" : "Atur");
            r.status.setTextColor(ok ? 0xFF4ADE80 : 0xFFFFFFFF);
            r.status.setBackground(ok ? Ui.fill(activity, 0, 10)
                    : Ui.warm(activity, 10));
        }
    }

    View view() { return scroll; }

    /**
     * Converts dp to pixels through Ui.dp using this activity's display.
     */
    private int dp(int v) { return Ui.dp(activity, v); }
}
