/*
 * Keeps one notification per conversation, keyed by a tag built from the message URL or, without
 * one, the sender name. Each conversation's recent lines, unread count and title are stored
 * together as one JSON object in the PREFS store under the key "all". show appends a line, trims
 * to the last MAX_LINES, bumps the count and posts. afterReply either drops the conversation or
 * appends a failure line and reposts, while clearAll and clearThread remove state. Every entry
 * point that rewrites the JSON is synchronized on the class, so read-modify-write cycles from
 * different threads do not interleave, and each change leaves the sum of all counts in
 * unread_total in Ui.prefs.
 */
package id.dorvezo.cirvame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifikasi pesan per percakapan: baris-baris terakhir dalam gaya kotak
 * masuk, jumlah pesan belum dibaca, dan tombol "Balas" langsung dari
 * notifikasi. Status tiap percakapan disimpan sebagai JSON di preferensi.
 */
public final class MessageNotifier {

  /**
   * Extra carrying the conversation URL into MainActivity when the notification is tapped.
   */
  public static final String EXTRA_MSG_URL = "cirva_msg_url";
  static final String PREFS = "cirva_msg_state";
  static final String CHANNEL_ID = "messages";
  static final String ACTION_REPLY = "id.dorvezo.cirvame.MSG_REPLY";
  static final String ACTION_CLEAR = "id.dorvezo.cirvame.MSG_CLEAR";
  static final String EXTRA_TAG = "msg_tag";
  static final String EXTRA_PATH = "msg_path";
  static final String EXTRA_TITLE = "msg_title";
  static final String KEY_TEXT = "reply_text";
  /**
   * Cap on stored and shown lines per conversation; the unread count keeps growing past it.
   */
  private static final int MAX_LINES = 6;

  private MessageNotifier() {}

  public static synchronized void show(Context ctx, String senderName,
      String text, String msgUrl) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureChannel(ctx, nm);
    String sender = senderName == null || senderName.isEmpty()
        ? "Pesan baru" : senderName;
    String line = text == null ? "" : text;
    String url = msgUrl == null ? "" : msgUrl;
    String tag = "m:" + (url.isEmpty() ? sender : url);
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONObject all = load(sp);
    JSONObject t = all.optJSONObject(tag);
    if (t == null) t = new JSONObject();
    JSONArray lines = t.optJSONArray("lines");
    if (lines == null) lines = new JSONArray();
    lines.put(line);
    JSONArray trimmed = new JSONArray();
    // Keeps only the newest MAX_LINES entries: with 7 lines the loop starts at index 1 and copies
    // indices 1 to 6.
    for (int i = Math.max(0, lines.length() - MAX_LINES);
         i < lines.length(); i++) trimmed.put(lines.opt(i));
    try {
      t.put("lines", trimmed);
      t.put("count", t.optInt("count", 0) + 1);
      t.put("title", sender);
      t.put("url", url);
      all.put(tag, t);
    } catch (Exception ignored) {}
    // apply updates the in-memory preferences at once, so the next synchronized call reads this
    // state even before the disk write finishes.
    sp.edit().putString("all", all.toString()).apply();
    post(ctx, nm, tag, t, url);
    refreshAll(ctx, nm, all);
  }

  /** Simpan total pesan belum dibaca dari semua percakapan. */
  private static void refreshAll(Context ctx, NotificationManager nm,
      JSONObject all) {
    Ui.prefs(ctx).edit()
        .putInt("unread_total", total(all)).apply();
  }

  private static void post(Context ctx, NotificationManager nm, String tag,
      JSONObject t, String msgUrl) {
    String sender = t.optString("title", "Pesan baru");
    JSONArray lines = t.optJSONArray("lines");
    int count = t.optInt("count", 1);
    String preview = lines != null && lines.length() > 0
        ? lines.optString(lines.length() - 1) : "";
    // Hashing the tag gives each conversation its own request code, barring hash collisions, so
    // FLAG_UPDATE_CURRENT does not overwrite another conversation's extras.
    int rc = tag.hashCode();
    Intent open = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_MSG_URL, msgUrl);
    PendingIntent onClick = PendingIntent.getActivity(ctx, rc, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent delIntent = new Intent(ctx, ReplyReceiver.class)
        .setAction(ACTION_CLEAR).putExtra(EXTRA_TAG, tag);
    // Broadcast with ACTION_CLEAR and the tag for ReplyReceiver, made immutable since nothing
    // fills it in.
    PendingIntent onDelete = PendingIntent.getBroadcast(ctx, rc, delIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_cirva)
        .setColor(0xfff97316)
        .setContentTitle(sender).setContentText(preview)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(false)
        .setContentIntent(onClick).setDeleteIntent(onDelete);
    // gaya kotak masuk: pengirim sebagai judul, baris-baris terakhir di bawahnya
    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(sender);
    if (lines != null) {
      for (int i = 0; i < lines.length(); i++) style.addLine(lines.optString(i));
    }
    // The summary text and number only appear once a conversation holds more than one unread
    // message.
    if (count > 1) style.setSummaryText(count + " pesan baru");
    b.setStyle(style);
    if (count > 1) b.setNumber(count);
    // "Balas": hanya bila URL percakapan punya jalur kirim, atau tanpa URL.
    String path = replyPath(msgUrl);
    // With no URL the reply intent carries an empty path; with a URL that replyPath cannot turn
    // into a send path, no reply action is added.
    if (path != null || msgUrl.isEmpty()) {
      RemoteInput ri = new RemoteInput.Builder(KEY_TEXT).setLabel("Balas").build();
      Intent reply = new Intent(ctx, ReplyReceiver.class)
          .setAction(ACTION_REPLY).putExtra(EXTRA_TAG, tag)
          .putExtra(EXTRA_PATH, path != null ? path : "")
          .putExtra(EXTRA_TITLE, sender);
      // On API 31 and later the reply PendingIntent is mutable so the system can add the typed
      // RemoteInput text; rc + 1 keeps its request code apart from the click and delete intents.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
      PendingIntent onReply = PendingIntent.getBroadcast(ctx, rc + 1, reply,
          flags);
      b.addAction(new NotificationCompat.Action.Builder(
          R.drawable.ic_stat_cirva, "Balas", onReply)
          .addRemoteInput(ri)
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setShowsUserInterface(false).build());
    }
    Notification n = b.build();
    // angka badge pada launcher yang menyediakan field extraNotification
    try {
      // Reflection lets this run where Notification has no such field; the count set is the total
      // over all conversations re-read from PREFS, and any missing field, method or failing call
      // is swallowed.
      Object extra = n.getClass().getField("extraNotification")
          .get(n);
      extra.getClass().getMethod("setMessageCount", int.class)
          .invoke(extra, total(load(ctx.getSharedPreferences(PREFS,
              Context.MODE_PRIVATE))));
    } catch (Throwable ignored) {}
    // The tag plus the fixed id 7100 identifies the conversation's notification, so reposting the
    // same tag replaces it and cancel(tag, 7100) removes it.
    nm.notify(tag, 7100, n);
  }

  /** Perbarui notifikasi setelah balasan terkirim atau gagal. */
  static synchronized void afterReply(Context ctx, String tag, String title,
      boolean sent) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONObject all = load(sp);
    if (sent) {
      // A sent reply discards the conversation's lines and count together with its notification.
      all.remove(tag);
      sp.edit().putString("all", all.toString()).apply();
      nm.cancel(tag, 7100);
    } else {
      // gagal: tambahkan baris pemberitahuan lalu tampilkan ulang
      JSONObject t = all.optJSONObject(tag);
      if (t == null) {
        // Without stored state there is nothing to repost, so any leftover notification is just
        // removed.
        nm.cancel(tag, 7100);
        return;
      }
      try {
        JSONArray lines = t.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();
        // This line is not trimmed to MAX_LINES and the unread count is left unchanged.
        lines.put("Balasan belum terkirim. Ketuk untuk membuka percakapan.");
        t.put("lines", lines);
        all.put(tag, t);
      } catch (Exception ignored) {}
      sp.edit().putString("all", all.toString()).apply();
      // The URL passed on is the one show stored, empty when the tag holds the sender name.
      post(ctx, nm, tag, t, t.optString("url", ""));
    }
    refreshAll(ctx, nm, all);
  }

  /** Hapus semua notifikasi pesan dan reset total belum dibaca. */
  public static synchronized void clearAll(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // An exact string check lets the empty case return without parsing or cancelling anything;
    // toString of an empty JSONObject also yields "{}".
    if (sp.getString("all", "{}").equals("{}")) return;
    JSONObject all = load(sp);
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) {
      // Each key of the stored object is a tag, so cancelling every key removes each conversation
      // notification posted with id 7100.
      Iterator<String> it = all.keys();
      while (it.hasNext()) nm.cancel(it.next(), 7100);
    }
    sp.edit().putString("all", "{}").apply();
    Ui.prefs(ctx).edit().putInt("unread_total", 0).apply();
  }

  /**
   * Removes one conversation's state and recomputes unread_total; it does not cancel the
   * notification.
   */
  static synchronized void clearThread(Context ctx, String tag) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONObject all = load(sp);
    all.remove(tag);
    sp.edit().putString("all", all.toString()).apply();
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) refreshAll(ctx, nm, all);
  }

  static void ensureChannel(Context ctx, NotificationManager nm) {
    // Channels exist only from API 26; an existing channel is not recreated.
    if (Build.VERSION.SDK_INT >= 26
        && nm.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
          "Pesan", NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
  }

  private static JSONObject load(SharedPreferences sp) {
    try {
      return new JSONObject(sp.getString("all", "{}"));
    } catch (Exception ignore) {
      return new JSONObject();
    }
  }

  private static int total(JSONObject all) {
    int sum = 0;
    Iterator<String> it = all.keys();
    while (it.hasNext()) {
      JSONObject t = all.optJSONObject(it.next());
      // Non-object entries are skipped and a missing count adds 0.
      if (t != null) sum += t.optInt("count", 0);
    }
    return sum;
  }

  /** URL percakapan (?with=N atau ?group=N) jadi path kirim balasan. */
  static String replyPath(String msgUrl) {
    try {
      Uri u = Uri.parse(msgUrl);
      String with = u.getQueryParameter("with");
      // Example: "?with=42" gives "/chat/42/send" and "?group=7" gives "/chat/groups/7/send"; with
      // is checked first, and a value that is not 1 to 12 digits, such as "42a", is rejected.
      if (with != null && with.matches("\\d{1,12}")) return "/chat/" + with + "/send";
      String group = u.getQueryParameter("group");
      if (group != null && group.matches("\\d{1,12}"))
        return "/chat/groups/" + group + "/send";
    } catch (Exception ignored) {}
    return null;
  }
}
