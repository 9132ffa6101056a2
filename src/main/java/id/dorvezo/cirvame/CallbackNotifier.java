/*
 * Posts and removes one notification per peer offering a callback, either after a missed call or
 * when the peer is active again. show fills in Indonesian defaults for a missing title or body. It
 * keys each notification by a "cb:" tag plus the shared NOTIFY_ID, so a newer notification for the
 * same peer replaces the older one. Two activity intents go to MainActivity: a tap on the body
 * only opens the chat URL, while the "Telepon balik" action also carries EXTRA_AUTOCALL with the
 * peer id. cancel removes an entry by rebuilding the same tag from a peer id.
 */
package id.dorvezo.cirvame;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Notifikasi "tawaran callback": panggilan tak terjawab ATAU peer sudah aktif lagi.
 * Ketuk = buka percakapan dlm webview; tombol "Telepon balik" = buka lagi dgn extra
 * EXTRA_AUTOCALL berisi id peer.
 *
 * Tag per peer (id tetep NOTIFY_ID) — notifikasi peer yg sama ke-update di tempat,
 * nggak nimbun banyak notif.
 */
public final class CallbackNotifier {

    private CallbackNotifier() {}

    /**
     * Every callback notification uses this id, so peers are told apart only by tag, and posting
     * for one peer never replaces another peer's notification.
     */
    static final int NOTIFY_ID = 7200;
    public static final String EXTRA_AUTOCALL = "cirva_autocall_peer";

    /** Buang notifikasi callback peer ini. */
    public static void cancel(Context context, String peerId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || peerId == null) return;
        // This matches only notifications that show tagged with a valid numeric peer id; ones
        // keyed by the name fallback are not reached by this tag.
        nm.cancel("cb:" + peerId, NOTIFY_ID);
    }

    /**
     * Terbitkan notifikasi. type: "missed" (panggilan tak terjawab) atau selain itu
     * (peer sudah aktif lagi). url = path chat web yg dibuka saat notifikasi diketuk.
     */
    public static void show(Context context, String type, String title, String body,
                             String url, String peerId, String peerName) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Pastikan channel "messages" sudah ada sebelum posting.
        MessageNotifier.ensureChannel(context, nm);

        boolean missed = "missed".equals(type);
        // A blank or whitespace-only name becomes "Teman", which the default title and the tag
        // fallback then use.
        String name = (peerName != null && !peerName.trim().isEmpty()) ? peerName.trim() : "Teman";
        if (title == null || title.isEmpty()) title = missed ? ("Panggilan tak terjawab dari " + name)
                : (name + " sudah aktif");
        if (body == null || body.isEmpty()) body = missed
                ? "Ketuk untuk membuka percakapan."
                : "Ketuk untuk menelepon balik.";
        if (url == null) url = "";
        // Only 1 to 12 ASCII digits pass; anything else, e.g. "12a", becomes empty, which drops
        // the call button and switches the tag to the name.
        if (peerId == null || !peerId.matches("\\d{1,12}")) peerId = "";

        // Example: peer "42" gives "cb:42"; an invalid id with name "Ani" gives "cb:Ani".
        String tag = "cb:" + (peerId.isEmpty() ? name : peerId);
        // The tag's hash seeds the request codes, base for the tap and base + 1 for the call
        // button, so the notification's two pending intents differ and FLAG_UPDATE_CURRENT
        // refreshes their extras on each repost.
        int base = tag.hashCode();

        // Tap badan notifikasi = SELALU buka chat peer (bukan nelpon otomatis) —
        // aksi nelpon ada di tombol terpisah.
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MessageNotifier.EXTRA_MSG_URL, url);
        PendingIntent openPi = PendingIntent.getActivity(context, base, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent call = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MessageNotifier.EXTRA_MSG_URL, url)
                .putExtra(EXTRA_AUTOCALL, peerId);
        PendingIntent callPi = PendingIntent.getActivity(context, base + 1, call,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context, MessageNotifier.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cirva)
                .setColor(0xFFF97316)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setCategory(missed ? NotificationCompat.CATEGORY_MISSED_CALL : NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openPi);
        // The call action needs a valid id; without one, only the body tap remains.
        if (!peerId.isEmpty()) {
            b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call,
                    "Telepon balik", callPi).build());
        }
        nm.notify(tag, NOTIFY_ID, b.build());
    }
}
