package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadsServerPageAndFollowsMessageExtra() {
        Stub.webView();
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_done", true)
                .putLong("last_seen_code", 1).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("http://127.0.0.1:8765/cirva-messenger",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(MainActivity.visible);

        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(MessageNotifier.EXTRA_MSG_URL, "/cirva-messenger?with=42"));
        assertEquals("http://127.0.0.1:8765/cirva-messenger?with=42",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        CallbackNotifier.show(activity, "missed", "Sari", "Tak terjawab", "/cirva-messenger?with=5", "5", "Sari");
        android.app.Notification missed = shadowOf((android.app.NotificationManager)
                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification("cb:5", CallbackNotifier.NOTIFY_ID);
        controller.newIntent(shadowOf(missed.actions[0].actionIntent).getSavedIntent());
        assertEquals("http://127.0.0.1:8765/cirva-messenger?with=5&autocall=5",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        controller.pause();
        assertFalse(MainActivity.visible);
    }
}
