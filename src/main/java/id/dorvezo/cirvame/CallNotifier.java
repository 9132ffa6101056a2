/*
 * Posts a single high-priority incoming-call notification that rings until dismissed or until
 * RING_MS passes. Its full-screen intent opens CallActivity, its decline action broadcasts to
 * CallActionReceiver, and both a tap on the body and the accept action open MainActivity. show
 * stores the call id in shared preferences so cancelIfMatches can ignore end signals for other
 * calls. cancel removes the notification and broadcasts ACTION_ENDED, which CallActivity listens
 * for. Every post uses NOTIFICATION_ID and fixed request codes, so a newer call replaces the older
 * one.
 */
package id.dorvezo.cirvame;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * Full-screen incoming-call notification for native Android calls.
 * Single slot: a newer call replaces the older one.
 */
public final class CallNotifier {
    private CallNotifier() {}

    public static final String EXTRA_CALL = "cirva_call";     // boolean on MainActivity intent
    public static final String EXTRA_URL = "cirva_url";       // target in-app URL
    public static final String EXTRA_CALL_ID = "cirva_call_id"; // call id
    public static final String ACTION_DECLINE = "id.dorvezo.cirvame.CALL_DECLINE";
    /**
     * Sent by cancel only to this package.
     */
    public static final String ACTION_ENDED = "id.dorvezo.cirvame.CALL_ENDED";

    static final String CHANNEL_ID = "calls_ring";
    static final int NOTIFICATION_ID = 7001;
    /**
     * Used both as the notification timeout and as CallActivity's self-close delay, so the two end
     * together.
     */
    static final long RING_MS = 45_000L;   // ring timeout
    private static final String PREFS = "cirva_call_state";

    public static void show(Context context, String title, String body, String url, String callId, String tag, String theme, String themePhotos, String place) {
        // Passing null data means the geo, video and poster extras are never put; CallActivity
        // then reads them as null.
        show(context, title, body, url, callId, tag, theme, themePhotos, place, null);
    }

    public static void show(Context context, String title, String body, String url, String callId, String tag, String theme, String themePhotos, String place, Map<String, String> data) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Runs before notify so the channel exists on API 26 and later.
        ensureChannel(context, manager);

        // Remember this ring so cancelIfMatches dismisses only this call.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("call_id", callId == null ? "" : callId)
            .putString("tag", tag == null ? "" : tag).apply();

        // Request codes 1, 2 and 3 keep the three PendingIntents distinct. FLAG_UPDATE_CURRENT
        // overwrites the extras of an existing one, so a newer call's URL and id win.
        PendingIntent openApp = PendingIntent.getActivity(
            context,
            1,
            new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_CALL, true)
                .putExtra(EXTRA_URL, url == null ? "" : url),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Full-screen intent target = the custom call screen.
        Intent callScreen = new Intent(context, CallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("title", title)
            .putExtra("body", body)
            .putExtra(EXTRA_CALL_ID, callId == null ? "" : callId)
            .putExtra(EXTRA_URL, url == null ? "" : url)
            .putExtra("theme", theme == null ? "" : theme)
            .putExtra("theme_photos", themePhotos == null ? "" : themePhotos)
            .putExtra("place", place == null ? "" : place);
        // Copies only these three keys from data; a missing key becomes an empty string, which
        // CallActivity's checks reject.
        if (data != null) {
            String[] keys = {"geo", "theme_video", "theme_poster"};
            for (String key : keys) {
                String value = data.get(key);
                callScreen.putExtra(key, value == null ? "" : value);
            }
        }
        PendingIntent fullScreen = PendingIntent.getActivity(
            context,
            3,
            callScreen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent decline = PendingIntent.getBroadcast(
            context,
            2,
            new Intent(context, CallActionReceiver.class)
                .setAction(ACTION_DECLINE)
                .putExtra(EXTRA_CALL_ID, callId == null ? "" : callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing keeps it from being swiped away; the timeout removes it after 45 s even if
        // nobody answers.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cirva)
            .setContentTitle(title == null || title.isEmpty() ? "Panggilan masuk" : title)
            .setContentText(body == null ? "" : body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_MS)
            .setContentIntent(openApp)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, "Tolak", decline)
            .addAction(0, "Terima", openApp)
            .build();
        // Keep the sound repeating until the ring is dismissed.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Reusing the fixed id replaces any earlier call notification instead of stacking a second
        // one.
        manager.notify(NOTIFICATION_ID, notification);
        // Also open the call screen directly when the phone is in use and unlocked.
        launchDirectIfUnlocked(context, callScreen);
    }

    private static void ensureChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel returns early, so a channel created earlier keeps its sound and
        // vibration even if these settings change here.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
        // Ring with the default system ringtone.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        channel.enableVibration(true);
        // No initial delay, then vibrate 800 ms, pause 600 ms, vibrate 800 ms, pause 600 ms.
        channel.setVibrationPattern(new long[] {0, 800, 600, 800, 600});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /** Dismiss the current ring. */
    public static void cancel(Context context) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The broadcast below is sent even when the manager is unavailable, so an open call screen
        // still closes.
        if (manager != null) manager.cancel(NOTIFICATION_ID);
        // Closes CallActivity.
        context.sendBroadcast(new Intent(ACTION_ENDED).setPackage(context.getPackageName()));
    }

    /** Cancel only if the remembered call matches (empty = cancel anyway). */
    public static void cancelIfMatches(Context context, String callId, String tag) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String current = prefs.getString("call_id", "");
        // Only the call id is compared. For example, stored 42 with incoming 43 keeps ringing; an
        // empty stored or incoming id cancels anyway.
        boolean match = callId == null || callId.isEmpty()
            || current.isEmpty() || current.equals(callId);
        if (match) cancel(context);
    }

    /**
     * Starts the call screen directly only when the overlay permission is
     * granted and the phone is interactive and unlocked. Failures are ignored;
     * the notification is already posted.
     */
    private static void launchDirectIfUnlocked(Context context, Intent intent) {
        try {
            // Without overlay permission, starting an activity from the background may be blocked,
            // so only the full-screen notification is relied on.
            if (!Settings.canDrawOverlays(context)) return;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean interactive = pm != null && pm.isInteractive();
            boolean locked = km != null && km.isKeyguardLocked();
            // Skips when the screen is off or the keyguard is locked; a missing PowerManager
            // counts as not interactive.
            if (!interactive || locked) return;

            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
