/*
 * Extends Capacitor's bridge client so that each page start and finish triggers script injection
 * and a page callback. theme applies the stored viewport scale on the server's own host and, only
 * on the login path, injects a style block and DOM fix that are built once from assets and cached
 * in loginJs. Both scripts are written to run more than once, guarding with element ids and data
 * attributes, because theme runs at both page start and page finish. shouldInterceptRequest serves
 * three whitelisted asset files for /__cirvame/ paths on the same host and leaves every other
 * request to the bridge.
 */
package id.dorvezo.cirvame;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WebViewClient for Cirva Me. On pages of the own server it applies the saved
 * viewport scale and themes the login page (CSS from assets/cirvame/login.css, logo
 * and h1 "Cirva Me" via the DOM); requests under /__cirvame/ are served from the
 * bundled fonts and logo.
 */
final class CirvaWebViewClient extends BridgeWebViewClient {

    /**
     * The listener gets the URL at both page start and finish, so one load can report the same URL
     * twice.
     */
    interface PageListener {
        void onPage(String url); // dipanggil tiap halaman web mulai/selesai load
    }

    private static final String LOGIN_PATH = "/cirva-messenger/login";
    private final Bridge bridge;
    private final PageListener listener;
    /**
     * Stays null if building the script throws, so the next login page load tries again.
     */
    private String loginJs; // cache — login.css dibaca dari assets sekali, bukan tiap halaman load

    CirvaWebViewClient(Bridge bridge, PageListener listener) {
        super(bridge);
        this.bridge = bridge;
        this.listener = listener;
    }

    /** True if the URI points at the same host as the bridge's server URL. */
    private boolean ownHost(Uri u) {
        try {
            // Any parse failure or missing server host counts as foreign; the host comparison
            // ignores case, and scheme and port are not compared.
            Uri server = Uri.parse(bridge.getServerUrl());
            return server.getHost() != null && server.getHost().equalsIgnoreCase(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Theme ----

    private void theme(WebView webView, String url) {
        try {
            Uri u = Uri.parse(url);
            // Skala viewport simpanan user diterapkan tiap ke page server sendiri.
            if (ownHost(u)) {
                int scale = Ui.viewScale(webView.getContext());
                // At 100 nothing is injected here, leaving the page's own viewport tag untouched.
                if (scale != 100) webView.evaluateJavascript(viewportScript(scale), null);
            }
            if (!ownHost(u) || !LOGIN_PATH.equals(u.getPath())) return;
            if (loginJs == null) {
                // Read as UTF-8; a missing or unreadable asset throws and is swallowed below,
                // skipping the login theme for this load.
                String css = new String(readAll(webView.getContext().getAssets().open("cirvame/login.css")), "UTF-8");
                // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal,
                // so quotes or newlines in the file cannot break the script.
                loginJs = "(function(){" +
                        "if(!document.getElementById('cirvame-theme')){var st=document.createElement('style');st.id='cirvame-theme';st.textContent=" + JSONObject.quote(css) + ";(document.head||document.documentElement).appendChild(st);}" +
                        "function fix(){var l=document.querySelector('.logo');if(l&&!l.getAttribute('data-cm')){l.setAttribute('data-cm','1');l.innerHTML='<img src=\"/__cirvame/logo.png\" alt=\"\">';}var h=document.querySelector('h1');if(h&&h.textContent!=='Cirva Me')h.textContent='Cirva Me';}" +
                        "fix();document.addEventListener('DOMContentLoaded',fix);})();";
            }
            // The script runs at both start and finish; the style id, the data-cm marker and the
            // h1 text check keep repeated runs from adding duplicates.
            webView.evaluateJavascript(loginJs, null);
        } catch (Exception ignored) { }
    }

    /**
     * Skrip pengatur viewport (scale = persen). Isi tag `<meta name="viewport">` diganti
     * jadi `width=(lebar layar × 100 ÷ scale)`; kalau tag-nya belum ada, dibikin.
     * 100 = balik lagi ke isi META SEMULA (dibackupin sekali di atribut data-cm-orig).
     */
    static String viewportScript(int scale) {
        // Example: scale 125 on a 400-pixel-wide screen gives width=320, so content renders
        // larger, and scale 80 gives width=500. The original content is backed up only once, so
        // repeated calls never overwrite the backup with an already scaled value, and at 100 a
        // missing tag is not created.
        return "(function(S){function go(){var m=document.querySelector('meta[name=viewport]');" +
                "if(!m){if(S===100)return;m=document.createElement('meta');m.name='viewport';(document.head||document.documentElement).appendChild(m);}" +
                "if(!m.hasAttribute('data-cm-orig'))m.setAttribute('data-cm-orig',m.getAttribute('content')||'width=device-width, initial-scale=1');" +
                "if(S===100){m.setAttribute('content',m.getAttribute('data-cm-orig'));return;}" +
                "m.setAttribute('content','width='+Math.round(screen.width*100/S)+', viewport-fit=cover');}" +
                "go();document.addEventListener('DOMContentLoaded',go);})(" + scale + ");";
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The bridge's own handling runs first, then theming, then the listener.
        super.onPageFinished(webView, url);
        theme(webView, url);
        if (listener != null) listener.onPage(url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        theme(webView, url);
        if (listener != null) listener.onPage(url);
    }

    // ---- Bundled assets ----

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        String path = u.getPath();
        if (path != null && path.startsWith("/__cirvame/") && ownHost(u)) {
            // The prefix "/__cirvame/" is 11 characters, so name is the remainder, e.g.
            // "logo.png"; only the three exact names below map to an asset, so other names and
            // nested paths fall through to the bridge.
            String name = path.substring(11), asset, mime;
            if (name.equals("Montserrat-Medium.ttf") || name.equals("Montserrat-SemiBold.ttf")) { asset = "fonts/" + name; mime = "font/ttf"; }
            else if (name.equals("logo.png")) { asset = "cirvame/logo.png"; mime = "image/png"; }
            else { asset = null; mime = null; }
            if (asset != null) {
                try {
                    // The opened stream becomes the response body; if opening fails, the request
                    // falls back to the bridge below.
                    InputStream in = view.getContext().getAssets().open(asset);
                    Map<String, String> h = new HashMap<>();
                    h.put("Access-Control-Allow-Origin", "*");   // font dari origin lain tetep boleh
                    h.put("Cache-Control", "max-age=86400");
                    // No encoding is given because the fonts and logo are binary.
                    return new WebResourceResponse(mime, null, 200, "OK", h, in);
                } catch (Exception ignored) { }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = s.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }

}
