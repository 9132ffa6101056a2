package id.dorvezo.cirvame;

import android.content.Context;

import org.json.JSONObject;

/**
 * Menanyakan rilis terbaru ke server dan membandingkannya dengan versi terpasang.
 */
final class Updater {
    private Updater() {}

    /** Rilis terbaru menurut server. */
    static final class Info {
        long versionCode;
        String versionName;
        String notes;
        /** Path di server (atau URL penuh) berkas APK. */
        String apkUrl;
        /** Pembaruan wajib: dialog tidak bisa ditutup. */
        boolean force;
    }

    /** Null kalau server tak terjangkau, belum login, atau jawabannya rusak. Blocking. */
    static Info latest(Context context) {
        String json = ServerClient.getJson(context, "/chat/app-update");
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Info info = new Info();
            info.versionCode = o.getLong("version_code");
            info.versionName = o.optString("version_name", String.valueOf(info.versionCode));
            info.notes = o.optString("notes", "");
            info.apkUrl = o.getString("apk_url");
            info.force = o.optBoolean("force", false);
            return info;
        } catch (Exception error) {
            return null;
        }
    }

    static boolean isNewer(Context context, Info info) {
        return info.versionCode > Ui.versionCode(context);
    }
}
