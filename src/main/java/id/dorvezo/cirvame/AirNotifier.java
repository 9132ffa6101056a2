/*
 * Posts the Push Air notification on a high-importance ringing channel, with a full-screen intent
 * to AirActivity, open and later actions, and a repeating sound. When the device is awake,
 * unlocked and has overlay permission, it also starts AirActivity directly. cancel reverses show
 * by removing the single shared notification and broadcasting ACTION_ENDED so that any open
 * AirActivity closes. The request codes for the three PendingIntents come from the push id, so
 * different ids get different codes.
 */
package id.dorvezo.cirvame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

/**
 * Notifikasi Push Air: HEADS-UP + nada dering (ringtone default + pola getar)
 * + popup full-screen via AirActivity.
 */
public final class AirNotifier {
  /**
   * cancel broadcasts this action only to this package, and AirActivity listens for it to finish
   * itself.
   */
  public static final String ACTION_ENDED = "id.dorvezo.cirvame.AIR_ENDED";
  /**
   * Extra keys on the AirActivity intent; AirActivity reads every key except air_id.
   */
  public static final String EXTRA_AIR_ID = "air_id";
  public static final String EXTRA_NAME = "air_name";
  public static final String EXTRA_KIND = "air_kind";
  public static final String EXTRA_PREVIEW = "air_preview";
  public static final String EXTRA_URL = "air_url";

  static final String CHANNEL_ID = "air_ring";
  /**
   * All pushes share this id, so each new show replaces the previous notification. It also serves
   * as the base for the PendingIntent request codes.
   */
  static final int NOTIFICATION_ID = 7300;
  /**
   * Used both as the AirActivity auto-close delay and in the notification builder.
   */
  static final long RING_MS = 40_000L;

  private AirNotifier() {}

  public static void cancel(Context context) {
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Removing the notification also stops its insistent sound.
    if (nm != null) nm.cancel(NOTIFICATION_ID);
    // Tutup AirActivity yang mungkin lagi nyala
    context.sendBroadcast(
      new Intent(ACTION_ENDED).setPackage(context.getPackageName())
    );
  }

  /**
   * Before Android O there are no channels, so sound and vibration come only from the notification
   * itself. Once a channel exists its settings are kept by the system, so later edits to this
   * method reach only fresh installs.
   */
  private static void ensureChannel(NotificationManager nm) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch =
        new NotificationChannel(
            CHANNEL_ID, "Push Air", NotificationManager.IMPORTANCE_HIGH
        );
    ch.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    ch.enableVibration(true);
    // Values alternate wait and vibrate times in milliseconds: start at once, then buzz 250, pause
    // 150, buzz 250, pause 150, buzz 600, then 500 of silence.
    ch.setVibrationPattern(new long[] { 0, 250, 150, 250, 150, 600, 500 });
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  /**
   * Buka AirActivity langsung kalau izin overlay ada, layar menyala dan
   * tidak ada lockscreen.
   */
  private static void launchDirectIfUnlocked(Context context, Intent airIntent) {
    try {
      // Without overlay permission the method returns quietly and leaves the full-screen intent to
      // the system. Any exception in these checks is ignored, so a failed direct launch never
      // stops the notification.
      if (!android.provider.Settings.canDrawOverlays(context)) return;
      android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
      android.app.KeyguardManager km = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      boolean screenOn = pm != null && pm.isInteractive();
      boolean locked = km != null && km.isKeyguardLocked();
      // The screen must be on and the keyguard unlocked; otherwise only the notification and its
      // full-screen intent are used.
      if (!screenOn || locked) return;
      context.startActivity(airIntent);
    } catch (Exception ignored) {}
  }

  static Intent openIntent(Context context, String url) {
    // NEW_TASK lets a non-activity context start it, and CLEAR_TOP with SINGLE_TOP reuse an
    // existing MainActivity that is on top. A null url becomes "" so the extra is always a string.
    return new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(MessageNotifier.EXTRA_MSG_URL, url == null ? "" : url);
  }

  public static void show(
      Context context,
      String airId,
      String peerId,
      String senderName,
      String kind,
      String preview,
      String title,
      String body,
      String url
  ) {
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // With no notification service, nothing is posted and no direct launch is attempted.
    if (nm == null) return;
    ensureChannel(nm);

    // Blank or whitespace-only names become "Teman"; other names are trimmed, so " Sari " becomes
    // "Sari".
    String name = senderName == null || senderName.trim().isEmpty()
        ? "Teman"
        : senderName.trim();
    // Only one to twelve digits are accepted as an id; for example "abc", "" or a thirteen-digit
    // value all become "0".
    String safeId = airId == null || !airId.matches("\\d{1,12}") ? "0" : airId;
    String safeTitle = title == null || title.isEmpty() ? "⚡ Push Air dari " + name : title;
    // An empty body falls back to the preview, and to "" if there is no preview either.
    String safeBody = body == null || body.isEmpty()
        ? (preview == null ? "" : preview)
        : body;
    String openUrl = url == null ? "" : url;

    // The masked hash times 4 gives a range of 0 to 1020 in steps of 4. For example, id "0" hashes
    // to 48, so its offset is 192 and its three request codes are 7492, 7493 and 7494.
    int offset = (safeId.hashCode() & 0xff) * 4;

    // PI normal "open MainActivity"
    PendingIntent openPi = PendingIntent.getActivity(
      context, NOTIFICATION_ID + offset,
      openIntent(context, openUrl),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // PI ke AirActivity (full-screen)
    Intent airIntent = new Intent(context, AirActivity.class)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_NO_USER_ACTION
      )
      .putExtra(EXTRA_URL, openUrl)
      .putExtra(EXTRA_AIR_ID, safeId)
      .putExtra(EXTRA_NAME, name)
      .putExtra(EXTRA_KIND, kind == null ? "text" : kind)
      .putExtra(EXTRA_PREVIEW, preview == null ? "" : preview);
    // offset + 1 gives the full-screen intent a request code of its own, so FLAG_UPDATE_CURRENT
    // does not overwrite the open intent's extras.
    PendingIntent fullScreenPi = PendingIntent.getActivity(
      context, NOTIFICATION_ID + offset + 1,
      airIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // offset + 2 keeps this third PendingIntent separate from the two activity intents, so it is
    // delivered to CallActionReceiver.
    PendingIntent laterPi = PendingIntent.getBroadcast(
      context,
      NOTIFICATION_ID + offset + 2,
      new Intent(context, CallActionReceiver.class)
        .setAction("id.dorvezo.cirvame.AIR_LATER"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification notification =
        new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cirva)
            .setColor(0xFFF97316)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(
                new NotificationCompat.BigTextStyle().bigText(safeBody)
            )
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_MS)
            .setContentIntent(openPi)
            .setFullScreenIntent(fullScreenPi, true)
            .addAction(0, "Nanti", laterPi)
            .addAction(0, "Buka", openPi)
            .build();
    // FLAG_INSISTENT makes the channel sound repeat until the notification is cancelled or opened.
    notification.flags |= Notification.FLAG_INSISTENT;
    // airIntent is built before this post and is reused for the direct launch that follows.
    nm.notify(NOTIFICATION_ID, notification);

    // Direct-launch: kalau ponsel awake & tidak lockscreen dgn izin overlay,
    // langsung buka AirActivity.
    launchDirectIfUnlocked(context, airIntent);
  }
}
