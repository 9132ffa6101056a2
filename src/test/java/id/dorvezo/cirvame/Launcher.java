package id.dorvezo.cirvame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Starts the app here, with Robolectric as its host: MainActivity against the stub server
 * (started when it is not running). Prints the page that the WebView loaded and what the stub
 * logged. Not part of the test run: mvn -q test -Dtest=Launcher [-Dlock_after=0]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Stub.start();
        Stub.webView();
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_done", true)
                .putLong("last_seen_code", Ui.versionCode(RuntimeEnvironment.getApplication()))
                .putInt("lock_after", Integer.getInteger("lock_after", -1)).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.findViewById(android.R.id.content).getVisibility() != View.VISIBLE) {
            System.out.println("App lock asked before the page; answered with success here.");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The WebView's login sets the session cookie; here the stub's login form is posted.
        Stub.login();
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        URLConnection page = new URL(url).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = page.getInputStream()) {
            System.out.println("MainActivity loaded " + url + ":\n" + new String(in.readAllBytes(), "UTF-8"));
        }
        int before = Stub.log().length();
        Heartbeat.send(activity);
        Stub.await(before, e -> e.optString("path").equals("/chat/heartbeat"));
        System.out.println("Stub log: " + Stub.log().toString(2));
    }
}
