package id.dorvezo.cirvame;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Layar utama: halaman web Cirva di webview Capacitor, tombol menu mengambang,
 * spanduk sinyal lemah, panduan izin, dan extra dari notifikasi.
 */
public class MainActivity extends BridgeActivity {
    /** True antara onResume dan onPause; notifier tidak memasang notifikasi selama layar ini tampil. */
    static volatile boolean visible;

    private MenuButton menu;
    private TextView banner;
    private NetworkWatcher network;
    private PermissionGuide guide;
    private BiometricPrompt lock;
    private boolean asking;
    /** Kapan layar ini ke belakang (elapsedRealtime); -1 = baru dibuka, 0 = tampil tanpa kunci. */
    private long awayAt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Ui.applyTheme(this);
        // BridgeActivity membuat bridge, memuat server.url, lalu meneruskan intent awal ke onNewIntent.
        super.onCreate(savedInstanceState);
        if (bridge == null) return;
        lock = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                asking = false;
                awayAt = 0;
                findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                finish(); // batal atau galat: halaman tetap tertutup
            }
        });
        bridge.setWebViewClient(new CirvaWebViewClient(bridge, url -> network.resend()));

        FrameLayout content = findViewById(android.R.id.content);
        banner = new TextView(this);
        banner.setText("Sinyal lemah atau tidak ada internet");
        banner.setTextColor(0xFFFFFFFF);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        banner.setBackground(Ui.warm(this, 0));
        banner.setVisibility(View.GONE);
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        menu = new MenuButton(this, () -> startActivity(new Intent(this, SettingsActivity.class)));
        content.addView(menu, new FrameLayout.LayoutParams(menu.size(), menu.size()));
        network = new NetworkWatcher(this, weak -> {
            banner.setVisibility(weak ? View.VISIBLE : View.GONE);
            // Halaman web menyalakan mode hemat media sendiri bila auto_saver nyala.
            bridge.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('cirvame:network',"
                    + "{detail:{weak:" + weak + ",autoSaver:" + Ui.prefs(this).getBoolean("auto_saver", true) + "}}))", null);
        });

        if (!Ui.prefs(this).getBoolean("onboarding_done", false)) {
            // Pemasangan baru: tur dulu, catatan rilis tidak perlu ditampilkan.
            Ui.prefs(this).edit().putLong("last_seen_code", Ui.versionCode(this)).apply();
            startActivity(new Intent(this, OnboardingActivity.class));
            return;
        }
        if (Ui.prefs(this).getLong("last_seen_code", 0) < Ui.versionCode(this)) {
            startActivity(new Intent(this, WhatsNewActivity.class));
        }
        guide = new PermissionGuide(this);
        if (guide.pendingCount() > 0) {
            guide.view().setBackground(Ui.fill(this, 0xFF151B33, 22));
            Overlay.show(this, guide.view(), false, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (network != null) network.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        if (bridge == null) return;
        MessageNotifier.clearAll(this);
        if (!asking) {
            int after = Ui.lockAfter(this);
            // Kunci aplikasi saat dibuka atau kembali setelah lock_after detik; panggilan yang diterima lewat.
            boolean due = awayAt < 0 || awayAt > 0 && SystemClock.elapsedRealtime() - awayAt >= after * 1000L;
            if (after >= 0 && due && !getIntent().getBooleanExtra(CallNotifier.EXTRA_CALL, false)) {
                asking = true;
                findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
                lock.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle("Buka Cirva Me")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build());
            } else awayAt = 0;
        }
        bridge.getWebView().getSettings().setTextZoom(Ui.textZoom(this));
        if (guide != null) guide.refresh();
        // Posisi dibaca ulang setelah tata letak, jadi resetPosition dari Settings ikut berlaku.
        menu.post(menu::restore);
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        if (network != null) network.stop();
        if (awayAt == 0) awayAt = SystemClock.elapsedRealtime();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (bridge == null || intent == null) return;
        String path = intent.getStringExtra(MessageNotifier.EXTRA_MSG_URL);
        if (intent.getBooleanExtra(CallNotifier.EXTRA_CALL, false)) {
            CallNotifier.cancel(this);
            path = intent.getStringExtra(CallNotifier.EXTRA_URL);
        }
        if (path == null || path.isEmpty()) path = intent.getStringExtra("cirva_open_path");
        if (path == null || path.isEmpty()) path = intent.getStringExtra(AirNotifier.EXTRA_URL);
        String peer = intent.getStringExtra(CallbackNotifier.EXTRA_AUTOCALL);
        boolean autocall = peer != null && !peer.isEmpty();
        if (autocall) CallbackNotifier.cancel(this, peer);
        if ((path == null || path.isEmpty()) && !autocall) return;
        try {
            // Push callback tanpa url: telepon balik dari beranda messenger.
            if (path == null || path.isEmpty()) path = ServerClient.homeUrl(this);
            if (autocall) path += (path.contains("?") ? "&" : "?") + "autocall=" + android.net.Uri.encode(peer);
            bridge.getWebView().loadUrl(path.startsWith("/") ? ServerClient.origin(this) + path : path);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        if (Overlay.dismissTop(this)) return;
        WebView web = bridge == null ? null : bridge.getWebView();
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
