/*
 * Exercises the app's screens and helpers under Robolectric. It covers first-start onboarding and
 * what's-new routing, the menu button and overlay back handling, the permission guide count, the
 * air screen, and the web view client's asset interception and scripts. It also covers network
 * watcher callbacks, custom view drawing and a parcel round trip of the messaging RemoteMessage.
 * Tests that build MainActivity first register a WebView package through Stub.webView, and the
 * preferences from Ui.prefs decide which start screen opens.
 */
package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Seeds the two preferences that the first test shows steer the start screens, onboarding_done
     * and last_seen_code, before building the main activity.
     */
    private MainActivity main() {
        Stub.webView();
        Ui.prefs(ctx).edit().putBoolean("onboarding_done", true).putLong("last_seen_code", 1).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartTourSetsDoneAndUpdateShowsWhatsNew() {
        Stub.webView();
        // With fresh preferences the first launch is expected to start OnboardingActivity, and
        // tapping "Lewati" there must store onboarding_done.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tour = shadowOf(first).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), tour.getComponent().getClassName());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, tour).setup().get();
        Stub.click(onboarding.getWindow().getDecorView(), "Lewati");
        assertTrue(Ui.prefs(ctx).getBoolean("onboarding_done", false));

        // Putting last_seen_code back to 0 makes the next launch open WhatsNewActivity, which is
        // expected to store 1; the current release is expected to be named "1.0" among three
        // loaded releases.
        Ui.prefs(ctx).edit().putLong("last_seen_code", 0).apply();
        MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent news = shadowOf(updated).getNextStartedActivity();
        assertEquals(WhatsNewActivity.class.getName(), news.getComponent().getClassName());
        Robolectric.buildActivity(WhatsNewActivity.class, news).setup();
        assertEquals(1, Ui.prefs(ctx).getLong("last_seen_code", 0));
        assertEquals("1.0", Releases.current(ctx).name);
        assertEquals(3, Releases.load(ctx).size());
    }

    @Test
    public void menuOpensSettingsAndBackClosesOverlayFirst() {
        MainActivity activity = main();
        MenuButton menu = null;
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The menu button is found by type among the content root's direct children; if none were
        // there, menu would stay null and the dispatch below would throw.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MenuButton) menu = (MenuButton) content.getChildAt(i);
        }
        // A down and an up at the same point, 9 ms apart, count as a tap that is expected to start
        // SettingsActivity.
        menu.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        menu.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A permission guide overlay is expected exactly when the guide reports pending
        // permissions, so the assertion follows whatever the shadow has granted.
        boolean guideShown = Overlay.isShowing(activity);
        assertEquals(new PermissionGuide(activity).pendingCount() > 0, guideShown);
        // An overlay shown with both flags true is expected to be marked closing by back, with the
        // activity kept running; for one shown with the last flag false, dismissTop must still
        // return true without setting closing.
        Overlay.Handle sheet = Overlay.show(activity, new TextView(activity), true, true);
        activity.onBackPressed();
        assertTrue(sheet.closing);
        assertFalse(activity.isFinishing());
        Overlay.Handle fixed = Overlay.show(activity, new TextView(activity), true, false);
        assertTrue(Overlay.dismissTop(activity));
        assertFalse(fixed.closing);
        // A plain Activity is enough to host an overlay; after destroy, isShowing must report
        // false for it.
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        Overlay.show(plain.get(), new TextView(plain.get()), true, false);
        plain.pause().stop().destroy();
        assertFalse("a destroyed activity's overlays are let go", Overlay.isShowing(plain.get()));
    }

    @Test
    public void permissionGuideCountsMissingGrants() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int before = new PermissionGuide(activity).pendingCount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        // Granting these three permissions is expected to lower the count by two, not three.
        assertEquals(before - 2, new PermissionGuide(activity).pendingCount());
    }

    @Test
    public void aboutAndAirScreensOpen() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(about.getWindow().getDecorView());
        // Posts an air notification first, so the test can check that none is left after the air
        // screen opens and its button is tapped; the started intent must carry the air url as the
        // message-url extra.
        AirNotifier.show(ctx, "a1", "5", "Sari", "text", "halo", "Air", "Sari menyapa", "/chat/air/a1");
        Intent air = new Intent(ctx, AirActivity.class).putExtra(AirNotifier.EXTRA_URL, "/chat/air/a1")
                .putExtra(AirNotifier.EXTRA_NAME, "Sari");
        AirActivity screen = Robolectric.buildActivity(AirActivity.class, air).setup().get();
        Stub.click(screen.getWindow().getDecorView(), "⚡  Buka dan balas");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("/chat/air/a1", open.getStringExtra(MessageNotifier.EXTRA_MSG_URL));
        assertTrue(shadowOf((android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void webViewClientServesOwnAssetsAndLoginStyle() throws Exception {
        MainActivity activity = main();
        android.webkit.WebView web = activity.getBridge().getWebView();
        CirvaWebViewClient client = (CirvaWebViewClient) activity.getBridge().getWebViewClient();
        // Paths under /__cirvame/ on the stub origin are expected to be answered from the app with
        // a fitting mime type, here png and ttf; the same path on another host gets null, so the
        // WebView loads it itself.
        WebResourceResponse logo = client.shouldInterceptRequest(web, request(Stub.ORIGIN + "/__cirvame/logo.png"));
        assertEquals("image/png", logo.getMimeType());
        assertTrue(logo.getData().read() >= 0);
        assertEquals("font/ttf", client.shouldInterceptRequest(web,
                request(Stub.ORIGIN + "/__cirvame/Montserrat-Medium.ttf")).getMimeType());
        assertNull(client.shouldInterceptRequest(web, request("http://example.invalid/__cirvame/logo.png")));
        // Finishing the login page is expected to evaluate a script that contains the theme
        // marker; viewportScript must put its number inside parentheses.
        client.onPageFinished(web, Stub.ORIGIN + "/cirva-messenger/login");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("cirvame-theme"));
        assertTrue(CirvaWebViewClient.viewportScript(125).contains("(125)"));
    }

    /**
     * Builds a GET request that is not main-frame, has no gesture and has no headers, used to feed
     * a single url to the client.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void networkWatcherReportsQualityChangesOnly() {
        // Collects each boolean the watcher reports, so the list shows both the values and how
        // often they came.
        List<Boolean> seen = new ArrayList<>();
        NetworkWatcher watcher = new NetworkWatcher(ctx, seen::add);
        watcher.start();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // The watcher is expected to have registered one callback, which the test takes and feeds
        // capability changes by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities slow = ShadowNetworkCapabilities.newInstance();
        shadowOf(slow).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(slow).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(slow).setLinkDownstreamBandwidthKbps(800);
        // The same validated cellular link at 800 kbps is delivered twice but must add true only
        // once; dropping to 0 kbps then adds false.
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), slow);
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), slow);
        shadowOf(slow).setLinkDownstreamBandwidthKbps(0);
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), slow);
        // This network has internet but no validated capability; set through the shadow, it must
        // not add to the list.
        NetworkCapabilities background = ShadowNetworkCapabilities.newInstance();
        for (int c : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(background).addCapability(c);
        }
        shadowOf(background).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCallbacksEnabled(true);
        shadowOf(cm).setNetworkCapabilities(ShadowNetwork.newInstance(77), background);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a background network is not rated", List.of(true, false), seen);
        // Losing the network is expected to report true again once the looper has run.
        callback.onLost(cm.getActiveNetwork());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false, true), seen);
        watcher.stop();
        // stop must unregister the callback it added.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void artDrawsOnCanvas() {
        // Each view is drawn twice into a 400×800 bitmap with SystemClock.sleep(16) between, and
        // the test passes if neither draw throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        for (View v : new View[]{new SeaView(ctx), new ArtView(ctx)}) {
            v.layout(0, 0, 400, 800);
            v.draw(canvas);
            SystemClock.sleep(16);
            v.draw(canvas);
        }
    }

    @Test
    public void remoteMessageRoundTripsThroughParcel() {
        Intent intent = new Intent().putExtra("google.message_id", "m-1").putExtra("google.product_id", 7);
        Parcel parcel = Parcel.obtain();
        new app.messaging.RemoteMessage(intent).writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, or createFromParcel would start past
        // the written data; the message id and an int extra must survive the trip.
        parcel.setDataPosition(0);
        app.messaging.RemoteMessage back = app.messaging.RemoteMessage.CREATOR.createFromParcel(parcel);
        assertEquals("m-1", back.getMessageId());
        assertEquals(7, back.getIntent().getIntExtra("google.product_id", 0));
    }
}
