/*
 * Shares one local Python stub server among all tests in the JVM. start launches it only when
 * nothing answers on the port, and login posts a form and copies the session cookie into
 * CookieManager. log fetches the server's JSON list of received posts, while await and until poll
 * that log or a condition and idle the main looper between tries. click searches the view tree
 * depth-first to tap a row by its text. start or login must run before log or await, since those
 * read from the server.
 */
package id.dorvezo.cirvame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helper: runs stubs/cirva_server.py on the port of capacitor.config.json and logs in. */
final class Stub {
    /**
     * The host and port here must match those that listening probes and that the server listens
     * on.
     */
    static final String ORIGIN = "http://127.0.0.1:8765";
    private static Process process;

    private Stub() {}

    /**
     * synchronized stops two callers from launching the server at once; a server already listening
     * is reused, and then process stays null.
     */
    static synchronized void start() throws Exception {
        if (!listening()) {
            process = new ProcessBuilder("python3", new File("stubs/cirva_server.py").getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            // The hook kills the launched process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits up to 100 × 100 ms, about 10 s, for the port to open; if it never does, start
            // still returns and later requests fail.
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A successful TCP connect counts as listening, and any exception, such as a refused
        // connection, counts as not.
        try (Socket ignored = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Logs in on the stub and hands the session cookie to the app's CookieManager. */
    static void login() throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + "/cirva-messenger/login").openConnection();
        // Redirects are not followed, so the Set-Cookie header of the login response itself is
        // read; split keeps only the name=value part before the first attribute, and a missing
        // header makes this throw.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("email=test".getBytes(StandardCharsets.UTF_8));
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        CookieManager.getInstance().setCookie(ORIGIN, cookie);
    }

    /** The host device's WebView package, which the Capacitor bridge checks before loading. */
    static void webView() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.google.android.webview";
        // Robolectric then reports this package info as the installed WebView.
        info.versionName = "130.0.6723.58";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(info);
    }

    static JSONArray log() throws Exception {
        try (InputStream in = new URL(ORIGIN + "/__log").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONArray(out.toString("UTF-8"));
        }
    }

    /** Waits (running the main looper) for a logged post that the predicate accepts, after skip entries. */
    static JSONObject await(int skip, Predicate<JSONObject> wanted) throws Exception {
        // Polls up to 100 times with 50 ms idles between, about 5 s plus request time, and returns
        // the first match in log order at or after index skip.
        for (int i = 0; i < 100; i++) {
            JSONArray log = log();
            for (int k = skip; k < log.length(); k++) {
                if (wanted.test(log.getJSONObject(k))) return log.getJSONObject(k);
            }
            idle(50);
        }
        throw new AssertionError("stub never logged the post");
    }

    /** Clicks the nearest clickable parent of the first TextView that shows this text. */
    static void click(android.view.View root, String text) {
        android.view.View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
        v.performClick();
    }

    /**
     * Searches depth-first with children in index order, so the first exact text match in that
     * order wins.
     */
    private static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Sleeps real time so background threads can post their results, then runs everything queued
     * on the main looper.
     */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post back to it). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 × 25 ms, about 5 s, and checks once more after the loop so a condition
        // that becomes true on the last idle still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) idle(25);
        if (!condition.getAsBoolean()) throw new AssertionError("condition never held");
    }
}
