package id.dorvezo.cirvame;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Tanda hidup perangkat ke server, dengan pilihan berbagi tempat dari prefs.
 */
final class Heartbeat {
    private Heartbeat() {}

    /** Kirim di thread latar; ping_at dicatat setelah server menjawab 200. */
    static void send(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences prefs = Ui.prefs(app);
                JSONObject body = new JSONObject()
                        .put("share_place", prefs.getBoolean("share_place", true));
                if (ServerClient.post(app, "/chat/heartbeat", body.toString()) == 200) {
                    prefs.edit().putLong("ping_at", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignored) {
            }
        }, "cirva-heartbeat").start();
    }
}
