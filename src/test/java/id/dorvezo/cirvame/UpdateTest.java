/*
 * Runs the update flow against the stub server. A newer release is expected to open an overlay
 * whose update button downloads the apk into the cache and starts the package installer. A
 * matching version code is expected to give an up-to-date toast and no overlay. A download that
 * gets a 404 is expected to show the error in the status text, re-enable the button and clear the
 * busy flag.
 */
package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void newerReleaseDownloadsAndStartsInstaller() throws Exception {
        Stub.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Stub.login();
        Stub.click(settings.getWindow().getDecorView(), "Periksa pembaruan");
        // The update check completes in the background, so the test waits for its overlay before
        // tapping "Perbarui".
        Stub.until(() -> Overlay.isShowing(settings));
        Stub.click(settings.getWindow().getDecorView(), "Perbarui");
        File apk = new File(settings.getCacheDir(), "cirvame-update.apk");
        Stub.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file must be larger than 100 000 bytes, so an empty or truncated download fails the
        // test.
        assertTrue(apk.length() > 100_000);
    }

    @Test
    public void sameVersionIsCurrent() throws Exception {
        Stub.start();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Stub.login();
        // Raising the installed version code to 2 is expected to make the stub's release count as
        // current, so only a toast should appear.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .setLongVersionCode(2);
        AppMenu.checkAndUpdate(activity, null);
        Stub.until(() -> ShadowToast.showedToast("Cirva Me sudah versi terbaru (1.0)."));
        assertTrue(!Overlay.isShowing(activity));
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        Stub.start();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Stub.login();
        Updater.Info info = new Updater.Info();
        info.versionName = "1.9";
        info.apkUrl = "/chat/app-update/gone.apk";
        TextView status = new TextView(activity);
        View button = new View(activity);
        boolean[] busy = new boolean[1];
        // Calls the download step directly; one-element arrays hold the target file, busy flag and
        // overlay handle, and the apk path is one the test expects the stub to answer with 404.
        AppMenu.startDownload(new File[]{new File(activity.getCacheDir(), "x.apk")}, activity, busy, status,
                new Overlay.Handle[1], new TextView(activity), new TextView(activity), new TextView(activity),
                new ProgressBar(activity), info, false, button);
        Stub.until(() -> status.getText().length() > 0);
        assertEquals("Unduhan gagal: HTTP 404", status.getText().toString());
        assertTrue(button.isEnabled() && !busy[0]);
    }
}
