/*
 * Turns connectivity callbacks into one boolean, weak or not, and hands it to the listener only
 * when it differs from the last value delivered. start registers a callback for the default
 * network. evaluate rates each capability change, and a lost default network counts as
 * weak. Every rating is posted to the main looper before pushQuality sees it, so the listener runs
 * on the main thread. resend clears last so the active network's rating is delivered even if
 * unchanged, and stop unregisters so start can register again.
 */
package id.dorvezo.cirvame;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

/**
 * Menilai kualitas jaringan aktif dan melaporkannya lewat
 * {@link Listener#onQuality(boolean)} hanya saat nilainya berubah.
 */
final class NetworkWatcher {
  interface Listener {
    /** true bila jaringan lemot atau tanpa internet tervalidasi. */
    void onQuality(boolean weak);
  }

  private static final long WEAK_KBPS = 1500;

  private final Context app;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback callback;
  /**
   * Null until the first value is delivered, so the first rating always reaches the listener.
   */
  private Boolean last;

  NetworkWatcher(Context ctx, Listener listener) {
    app = ctx.getApplicationContext();
    this.listener = listener;
  }

  private void evaluate(NetworkCapabilities nc) {
    if (nc == null) return;
    boolean validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    boolean wifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    int down = nc.getLinkDownstreamBandwidthKbps();
    // Example: validated cellular at 800 kbps is weak, at 0 kbps (unreported) it is not, and Wi-Fi
    // or Ethernet is weak only when not validated.
    boolean weak = !validated || (!wifi && down > 0 && down < WEAK_KBPS);
    main.post(() -> pushQuality(weak));
  }

  private void pushQuality(boolean weak) {
    if (last != null && last == weak) return;
    last = weak;
    listener.onQuality(weak);
  }

  /** Lupakan nilai terakhir dan nilai ulang jaringan aktif saat ini. */
  void resend() {
    // Cleared before evaluate so the re-posted rating is not dropped as a repeat.
    last = null;
    try {
      if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
        evaluate(connectivityManager.getNetworkCapabilities(
            connectivityManager.getActiveNetwork()));
      }
    } catch (Exception ignored) {
    }
  }

  void start() {
    try {
      connectivityManager =
          (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A registered callback makes repeated start calls return without registering twice.
      if (connectivityManager == null || callback != null) return;
      callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
          evaluate(nc);
        }

        @Override
        public void onLost(Network network) {
          main.post(() -> pushQuality(true));
        }
      };
      connectivityManager.registerDefaultNetworkCallback(callback);
    } catch (Exception error) {
      // Clearing the callback on failure lets a later start try again.
      callback = null;
    }
  }

  void stop() {
    try {
      if (connectivityManager != null && callback != null) {
        connectivityManager.unregisterNetworkCallback(callback);
      }
    } catch (Exception error) {
    }
    // connectivityManager is kept, so resend still works after stop.
    callback = null;
  }
}
