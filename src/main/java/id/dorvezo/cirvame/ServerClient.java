/*
 * Sends HTTP requests to the app's server for the WebView session, reusing the cookies that
 * CookieManager holds for the server origin. Each request starts from origin(), which reads the
 * server url from the bundled capacitor.config.json asset and keeps only its scheme, host and
 * port. The POST methods first load /cirva-messenger with the same cookie, pull the csrf-token
 * meta tag out of it, and then send that token with the real request. Every response body goes
 * through readLimited, which caps how much is kept and closes the stream. The network methods
 * block until the server answers or a timeout fires.
 */
package id.dorvezo.cirvame;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP ke server memakai cookie webview.
 */
final class ServerClient {
    private ServerClient() {}

    /** GET json dengan cookie webview. Null kalau gagal atau belum login. */
    static String getJson(Context context, String path) {
        // Any failure turns into null: a missing config asset, a bad url or a network error.
        // Callers only need a null check.
        try {
            String origin = origin(context);
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(origin);
            // Tanpa cookie sesi atau path relatif, tidak ada yang dikirim.
            if (cookie == null || cookie.isEmpty() || !path.startsWith("/")) return null;
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(origin + path).openConnection();
            // Redirect tidak diikuti; selain 200 dianggap gagal.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // Redirects are off, so a 3xx response arrives here as its own status and also yields
            // null.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return null;
            }
            // Keeps at most about 2,000,000 bytes plus one read chunk. See readLimited for how the
            // cap is applied.
            return readLimited(connection.getInputStream(), 2_000_000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads server.url from the capacitor.config.json asset, looking only at its first 100,000
     * bytes or so. Throws IOException when the asset is missing and JSONException when server or
     * url is absent.
     */
    static String homeUrl(Context context) throws IOException, JSONException {
        return new JSONObject(readLimited(context.getAssets().open("capacitor.config.json"), 100_000))
                .getJSONObject("server").getString("url");
    }

    static String origin(Context context) throws IOException, JSONException {
        URL base = new URL(homeUrl(context));
        return base.getProtocol() + "://" + base.getHost()
                + (base.getPort() > 0 ? ":" + base.getPort() : "");
    }

    /**
     * POST json dengan cookie webview + csrf dari halaman /cirva-messenger.
     * Return kode HTTP atau -1.
     */
    static int post(Context context, String path, String jsonBody) throws IOException, JSONException {
        // Token csrf diambil dari meta tag halaman /cirva-messenger (session). Returns -1 without
        // any network call when there is no cookie for the origin, and -1 for a non-200 page
        // (including a redirect) or a page without a token.
        String[] session = session(context);
        if (session == null) return -1;
        String origin = session[0];

        // The token is fetched fresh on every call, so each post costs two round trips.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", session[1]);
        connection.setRequestProperty("X-CSRF-TOKEN", session[2]);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        // Writing the body sends the request. Try-with-resources closes the output stream before
        // the status is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        // Any status is returned as it is, including 4xx and 5xx. The response body is never read,
        // and IO errors from here propagate to the caller.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /** Hasil kirim multipart: kode HTTP (atau -1/-2) dan pesan dari server. */
    static final class Sent {
        int code;
        String message = "";
    }

    /**
     * POST multipart (teks body dan lampiran opsional) dengan sesi webview.
     * Kode -1 kalau belum login, -2 kalau pengiriman gagal.
     */
    static Sent postMultipart(Context context, String path, String body,
                              String fileName, String mime, InputStream attachment) {
        // Failures are kept apart. -2 means an exception while finding the session, opening the
        // connection, writing the body or reading the status. -1 means session() found no cookie,
        // no 200 page or no token.
        Sent sent = new Sent();
        String[] session;
        try {
            session = session(context);
        } catch (Exception error) {
            sent.code = -2;
            return sent;
        }
        if (session == null) {
            sent.code = -1;
            return sent;
        }
        String origin = session[0];
        String boundary = "----cirvame" + System.currentTimeMillis();
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(90000);
            connection.setDoOutput(true);
            // Chunked streaming sends the body in 32 KB pieces. Without it, HttpURLConnection
            // would buffer the whole attachment to compute a Content-Length.
            connection.setChunkedStreamingMode(32 * 1024);
            connection.setRequestProperty("Cookie", session[1]);
            connection.setRequestProperty("X-CSRF-TOKEN", session[2]);
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
        } catch (Exception error) {
            sent.code = -2;
            return sent;
        }
        try (OutputStream out = connection.getOutputStream()) {
            // A null or empty body adds no body part. With no attachment either, only the closing
            // boundary is written.
            if (body != null && !body.isEmpty()) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"body\"\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            if (attachment != null) {
                // Quotes and line breaks are removed, so the name cannot close the quoted filename
                // or start a new header line. A null fileName with a non-null attachment throws
                // here and becomes -2.
                String safeName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"attachment\"; filename=\""
                        + safeName + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[32 * 1024];
                int read;
                // Copies until read returns 0 or less. For a normal stream that means end of data.
                while ((read = attachment.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            sent.code = -2;
            return sent;
        }
        try {
            // getResponseCode waits for the server reply, up to the 90 second read timeout.
            sent.code = connection.getResponseCode();
            try {
                // HttpURLConnection delivers the body of a 4xx or 5xx reply through the error
                // stream, and getInputStream would throw for those codes.
                InputStream stream = sent.code >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    String response = readLimited(stream, 20_000);
                    // Reads up to about 20,000 bytes of the response. A reply that is not JSON
                    // fails to parse and leaves message empty, while code keeps the real status.
                    sent.message = new JSONObject(response).optString("message", "");
                }
            } catch (Exception ignored) {
                // Tanpa pesan dari server, message tetap kosong.
            }
            connection.disconnect();
        } catch (Exception error) {
            sent.code = -2;
        }
        return sent;
    }

    /** Sesi mentah: [origin, cookie, csrf], atau null kalau belum login. */
    private static String[] session(Context context) throws IOException, JSONException {
        // The cookie and csrf lookup of post() and postMultipart, packed as origin, cookie and
        // token. Returns null for no cookie, a non-200 page or no token match. The pattern needs
        // name before content in the meta tag, separated only by whitespace. IO and JSON errors
        // propagate.
        String origin = origin(context);
        String cookie = CookieManager.getInstance().getCookie(origin);
        if (cookie == null || cookie.isEmpty()) return null;
        HttpURLConnection page =
                (HttpURLConnection) new URL(origin + "/cirva-messenger").openConnection();
        page.setInstanceFollowRedirects(false);
        page.setConnectTimeout(6000);
        page.setReadTimeout(6000);
        page.setRequestProperty("Cookie", cookie);
        page.setRequestProperty("Accept", "text/html");
        if (page.getResponseCode() != 200) {
            page.disconnect();
            return null;
        }
        Matcher token = Pattern.compile("name=\"csrf-token\"\\s+content=\"([^\"]+)\"")
                .matcher(readLimited(page.getInputStream(), 300_000));
        return token.find() ? new String[]{origin, cookie, token.group(1)} : null;
    }

    /**
     * The limit is checked after each read and before that chunk is written, so up to one extra
     * 8192-byte chunk can be kept. With limit 100,000, twelve full chunks give 98,304 bytes. The
     * thirteenth chunk is written, bringing the total to 106,496, and the next read is dropped.
     * Try-with-resources on the parameter closes the stream.
     */
    static String readLimited(InputStream stream, int limit) throws IOException {
        try (stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            int total = 0;
            while ((read = stream.read(chunk)) > 0 && total < limit) {
                buffer.write(chunk, 0, read);
                total += read;
            }
            // Bytes are decoded only once at the end, so chunk edges never split a multibyte
            // character.
            return buffer.toString("UTF-8");
        }
    }
}
