/*
 * Reads the release history from a JSON asset into Entry objects, each holding a list of Point
 * items. It also picks the entry that matches the installed version code, relying on the file's
 * order.
 */
package id.dorvezo.cirvame;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Riwayat rilis dari berkas aset.
 */
final class Releases {

    static final class Point {
        /**
         * Filled from the JSON keys "t" and "d"; a missing key gives an empty string.
         */
        String title = "", text = "";
    }

    static final class Entry {
        /**
         * Compared against the installed version code. A missing "code" key gives 0.
         */
        long code;
        String name = "", date = "", title = "", intro = "";
        final List<Point> points = new ArrayList<>();
    }

    private Releases() {}

    /** Rilis pertama yang tidak lebih baru dari versi terpasang, atau null bila tidak ada. */
    static Entry current(Context ctx) {
        long installed = Ui.versionCode(ctx);
        // Returns the first entry in file order whose code is not above the installed one. For
        // example, with codes 12, 10, 8 and installed 11, the result is the entry with code 10.
        for (Entry e : load(ctx)) if (e.code <= installed) return e;
        return null;
    }

    /** Semua rilis, urut seperti di berkas aset. */
    static List<Entry> load(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("cirvame/releases.json")) {
            // The buffer is sized from available(). The loop keeps reading until it is full or
            // read reports no more bytes, and n counts the bytes actually read.
            byte[] buf = new byte[in.available()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r <= 0) break;
                n += r;
            }
            // Only the n bytes actually read are decoded as UTF-8.
            JSONArray arr = new JSONArray(new String(buf, 0, n, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.code = o.optLong("code");
                e.name = o.optString("name");
                e.date = o.optString("date");
                e.title = o.optString("title");
                e.intro = o.optString("intro");
                JSONArray ps = o.optJSONArray("points");
                if (ps != null) for (int j = 0; j < ps.length(); j++) {
                    JSONObject p = ps.getJSONObject(j);
                    Point pt = new Point();
                    pt.title = p.optString("t");
                    pt.text = p.optString("d");
                    e.points.add(pt);
                }
                out.add(e);
            }
        } catch (Exception ignored) { /* tanpa riwayat bila aset absen */ }
        return out;
    }
}
