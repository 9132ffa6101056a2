/*
 * Taps settings rows by their visible label and checks what they store and what that changes. It
 * covers text zoom and view scale reaching a new main page's WebView, night mode, and place
 * sharing posted to the stub server. It also covers a lock delay that depends on biometric
 * availability, the menu side reset and a test notification.
 */
package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Ui.prefs(ctx);

    @Test
    public void zoomScaleAndThemeReachTheMainPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        // "Besar" and "120%" are expected to store a text zoom of 115 and a view scale of 120; a
        // main activity built afterwards must apply that zoom to its WebView.
        Stub.click(root, "Besar");
        Stub.click(root, "120%");
        assertEquals(115, Ui.textZoom(ctx));
        assertEquals(120, Ui.viewScale(ctx));
        Stub.webView();
        prefs.edit().putBoolean("onboarding_done", true).putLong("last_seen_code", 1).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(115, main.getBridge().getWebView().getSettings().getTextZoom());

        // Default night mode is process-wide static state, so the test puts it back to
        // follow-system after checking it.
        Stub.click(root, "Gelap");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void placeSharingPostsChoiceThenHeartbeat() throws Exception {
        Stub.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Stub.login();
        // Posts logged before the tap are skipped; "Mati" must store share_place false, post the
        // choice to call-place, send a heartbeat carrying it and then set ping_at.
        int before = Stub.log().length();
        Stub.click(settings.getWindow().getDecorView(), "Mati");
        assertFalse(prefs.getBoolean("share_place", true));
        assertEquals("{\"show\":false}", Stub.await(before,
                e -> e.optString("path").equals("/chat/call-place")).getString("body"));
        assertEquals("{\"share_place\":false}", Stub.await(before,
                e -> e.optString("path").equals("/chat/heartbeat")).getString("body"));
        Stub.until(() -> prefs.getLong("ping_at", 0) > 0);
    }

    @Test
    public void lockNeedsDeviceCredentialAndOtherActions() {
        prefs.edit().putString(MenuButton.PREF_SIDE, "left").apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        org.robolectric.shadows.ShadowBiometricManager biometric = org.robolectric.shadow.api.Shadow.extract(
                ctx.getSystemService(android.hardware.biometrics.BiometricManager.class));
        // While authentication is not possible, "Langsung" is expected to leave the lock delay at
        // -1; once it is possible, "1 menit" stores 60 seconds.
        biometric.setCanAuthenticate(false);
        Stub.click(root, "Langsung");
        assertEquals(-1, Ui.lockAfter(ctx));
        biometric.setCanAuthenticate(true);
        Stub.click(root, "1 menit");
        assertEquals(60, Ui.lockAfter(ctx));

        // The reset must remove the side seeded as left, and the test notification must show a
        // toast and post exactly one notification.
        Stub.click(root, "Kembalikan posisi tombol menu");
        assertFalse(prefs.contains(MenuButton.PREF_SIDE));
        Stub.click(root, "Kirim notifikasi uji");
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
