/*
 * Shared helpers of the native screens: the one preference store, dp sizes, rounded fills, the
 * bundled typefaces, the dark backdrop and bars, the display prefs that Settings writes, the
 * installed version and the day/night theme.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.PackageInfoCompat;

final class Ui {
    private Ui() {}

    private static Typeface semi, medium;

    /** Satu-satunya penyimpanan pengaturan yang dipakai semua layar. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("cirvame", Context.MODE_PRIVATE);
    }

    static int dp(Context ctx, float n) {
        return Math.round(n * ctx.getResources().getDisplayMetrics().density);
    }

    static Drawable fill(Context ctx, int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(ctx, radius));
        return d;
    }

    /** Gradasi merah ke oranye, warna tombol dan pilihan aktif. */
    static Drawable warm(Context ctx, float radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFD7263D, 0xFFF97316});
        d.setCornerRadius(dp(ctx, radius));
        return d;
    }

    static Typeface semi(Context ctx) {
        if (semi == null) semi = font(ctx, "fonts/Montserrat-SemiBold.ttf", Typeface.BOLD);
        return semi;
    }

    static Typeface medium(Context ctx) {
        if (medium == null) medium = font(ctx, "fonts/Montserrat-Medium.ttf", Typeface.NORMAL);
        return medium;
    }

    private static Typeface font(Context ctx, String asset, int fallback) {
        try {
            return Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (RuntimeException e) {
            return Typeface.defaultFromStyle(fallback);
        }
    }

    static Drawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B1020, 0xFF151B33});
    }

    static void darkBars(Window window) {
        window.setStatusBarColor(0xFF0B1020);
        window.setNavigationBarColor(0xFF151B33);
    }

    /** Persen ukuran huruf halaman web, 100 = normal. */
    static int textZoom(Context ctx) {
        return prefs(ctx).getInt("text_zoom", 100);
    }

    /** Persen skala viewport, 100 = bawaan halaman. */
    static int viewScale(Context ctx) {
        return prefs(ctx).getInt("view_scale", 100);
    }

    /** Detik sebelum kunci aplikasi aktif; -1 = mati. */
    static int lockAfter(Context ctx) {
        return prefs(ctx).getInt("lock_after", -1);
    }

    static long versionCode(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    static String versionName(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info == null || info.versionName == null ? "?" : info.versionName;
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Tema dari pengaturan: "light", "dark", selain itu ikuti HP. */
    static void applyTheme(Activity activity) {
        String theme = prefs(activity).getString("theme", "system");
        AppCompatDelegate.setDefaultNightMode("light".equals(theme)
                ? AppCompatDelegate.MODE_NIGHT_NO
                : "dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
