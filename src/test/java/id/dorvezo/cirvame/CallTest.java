package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm =
            shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void declineFromNotificationEndsCallOnServer() throws Exception {
        Stub.login();
        int before = Stub.log().length();
        CallNotifier.show(ctx, "Sari", "Memanggil", "/chat/call/77", "77", "t", "", "", "Bandung");
        Notification n = nm.getNotification(null, CallNotifier.NOTIFICATION_ID);
        assertNotNull(n.fullScreenIntent);
        assertEquals("Tolak", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Stub.await(before, e -> e.optString("path").equals("/chat/calls/77/end") && e.optInt("status") == 200);
        assertNull(nm.getNotification(null, CallNotifier.NOTIFICATION_ID));
    }

    @Test
    public void callScreenAcceptOpensCallPageAndDeclinePosts() throws Exception {
        Stub.login();
        Intent call = new Intent(ctx, CallActivity.class).putExtra("title", "Sari")
                .putExtra(CallNotifier.EXTRA_URL, "/chat/call/80").putExtra(CallNotifier.EXTRA_CALL_ID, "80");
        CallActivity accepting = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) accepting.findViewById(android.R.id.content)).getChildAt(0);
        String theme = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) theme = shadowOf((WebView) root.getChildAt(i)).getLastLoadedUrl();
        }
        assertTrue(theme, theme.startsWith("file:///android_asset/cirvame/call-theme.html?t=earth&p="));
        accepting.getAssets().open(theme.substring("file:///android_asset/".length(), theme.indexOf('?'))).close();
        Stub.click(accepting.getWindow().getDecorView(), "Terima");
        Intent opened = shadowOf(accepting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(CallNotifier.EXTRA_CALL, false));
        assertEquals("/chat/call/80", opened.getStringExtra(CallNotifier.EXTRA_URL));
        assertTrue(accepting.isFinishing());

        int before = Stub.log().length();
        CallActivity declining = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        Stub.click(declining.getWindow().getDecorView(), "Tolak");
        Stub.await(before, e -> e.optString("path").equals("/chat/calls/80/end"));
        assertTrue(declining.isFinishing());
    }

    @Test
    public void refusedWithoutSessionOrWithWrongToken() throws Exception {
        org.robolectric.shadows.ShadowCookieManager.resetCookies();
        java.net.CookieHandler.setDefault(null); // Capacitor may have installed one in an earlier test

        assertEquals(-1, ServerClient.post(ctx, "/chat/call-place", "{}"));
        android.webkit.CookieManager.getInstance().setCookie(Stub.ORIGIN, "cirva_session=forged");
        Stub.start();
        assertEquals(-1, ServerClient.post(ctx, "/chat/call-place", "{}"));
    }
}
