package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadsServerPageAndFollowsMessageExtra() {
        Stub.webView();
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_done", true)
                .putLong("last_seen_code", 1).apply();
        MessageNotifier.show(RuntimeEnvironment.getApplication(), "Sari", "hai", "/cirva-messenger?with=42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("shown app clears message notifications", 0, shadowOf(nm).size());
        assertEquals(0, Ui.prefs(activity).getInt("unread_total", -1));
        assertEquals("http://127.0.0.1:8765/cirva-messenger",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(MainActivity.visible);

        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(MessageNotifier.EXTRA_MSG_URL, "/cirva-messenger?with=42"));
        assertEquals("http://127.0.0.1:8765/cirva-messenger?with=42",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        CallbackNotifier.show(activity, "missed", "Sari", "Tak terjawab", "/cirva-messenger?with=5", "5", "Sari");
        Notification missed = shadowOf(nm).getNotification("cb:5", CallbackNotifier.NOTIFY_ID);
        controller.newIntent(shadowOf(missed.actions[0].actionIntent).getSavedIntent());
        assertEquals("http://127.0.0.1:8765/cirva-messenger?with=5&autocall=5",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(nm).getNotification("cb:5", CallbackNotifier.NOTIFY_ID));
        CallbackNotifier.show(activity, "callback", "Sari", "Sari aktif", null, "6", "Sari");
        controller.newIntent(shadowOf(shadowOf(nm).getNotification("cb:6", CallbackNotifier.NOTIFY_ID)
                .actions[0].actionIntent).getSavedIntent());
        assertEquals("http://127.0.0.1:8765/cirva-messenger?autocall=6",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        controller.pause();
        assertFalse(MainActivity.visible);
    }

    @Test
    public void appLockAsksBeforePageClosesOnCancelAndLetsAcceptedCallThrough() {
        Stub.webView();
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_done", true)
                .putLong("last_seen_code", 1).putInt("lock_after", 0).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View page = controller.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, page.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.getVisibility());

        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("asked again after being away", View.INVISIBLE, page.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Batal");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());

        MainActivity call = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra(CallNotifier.EXTRA_CALL, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, call.findViewById(android.R.id.content).getVisibility());
    }
}
