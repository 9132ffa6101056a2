/*
 * Routes incoming FCM data pushes by their "type" field to the app's own notifiers and hands every
 * other push to the Capacitor plugin's handler. Each recognised branch returns early, so super
 * only sees types none of them claims; a "message" push without a title also falls through to
 * super. Message, missed-call and air notifications are gated on the static MainActivity.visible
 * flag, while call, callback and call_end pushes are acted on regardless.
 */
package id.dorvezo.cirvame;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Layanan FCM Cirva sendiri: push data dgn "type" yg dikenal langsung di-dispatch ke
 * CallNotifier/MessageNotifier/CallbackNotifier/AirNotifier. Tipe data lain tetap
 * lewat `super` biar plugin bawaan tetep nanganin.
 */
public class CirvaMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        // Incoming calls are always shown, and the whole data map is passed on along with the
        // picked fields.
        if ("call".equals(type)) {
            CallNotifier.show(this,
                    data.get("title"), data.get("body"), data.get("url"),
                    data.get("call_id"), data.get("tag"),
                    data.get("theme"), data.get("theme_photos"), data.get("place"),
                    data);
            return;
        }

        if ("message".equals(type) && data.get("title") != null) {
            // Cuma kalau app lagi nggak tampil di depan.
            if (!MainActivity.visible) {
                MessageNotifier.show(this, data.get("title"), data.get("body"), data.get("url"));
            }
            return;
        }

        if ("missed".equals(type) || "callback".equals(type)) {
            // "callback" selalu ditampilin; "missed" cuma kalau app lagi nggak di depan.
            // Tag per peer, jadi notifikasi yg sama di-update bukan numpuk.
            if ("callback".equals(type) || !MainActivity.visible) {
                // type is passed unchanged; CallbackNotifier treats anything other than "missed"
                // as the peer-active variant.
                CallbackNotifier.show(this, type,
                        data.get("title"), data.get("body"), data.get("url"),
                        data.get("peer_id"), data.get("name"));
            }
            return;
        }

        if ("air".equals(type)) {
            // Only when the app isn't in front.
            if (!MainActivity.visible) {
                AirNotifier.show(this,
                        data.get("air_id"), data.get("peer_id"), data.get("name"),
                        data.get("kind"), data.get("preview"),
                        data.get("title"), data.get("body"), data.get("url"));
            }
            return;
        }

        // Removes a shown call notification when the call ends; matching by call id and tag is
        // left to CallNotifier.
        if ("call_end".equals(type)) {
            CallNotifier.cancelIfMatches(this, data.get("call_id"), data.get("tag"));
            return;
        }

        // Tipe lain: biarin plugin bawaan yg nanganin seperti biasa.
        super.onMessageReceived(remoteMessage);
    }
}
