/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a controller whose two
 * methods do nothing, so code that hands over a service worker client runs without a WebView
 * provider.
 */
package id.dorvezo.cirvame;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; the bridge only hands a client to this controller. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Builds a new anonymous controller on each call; its settings getter returns null, so callers
     * must not use those settings, and any client passed in is dropped.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
