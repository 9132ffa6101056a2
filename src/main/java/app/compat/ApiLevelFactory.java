/*
 * Chooses a handler by platform level. createHandler returns a DefaultHandler when SDK_INT is at
 * least 34 or cannot be read, and otherwise defers to BaseFactory. SDK_INT is read once, by
 * reflection, in a nested holder class whose initialization runs on first use.
 */
package app.compat;

import defaults.DefaultHandler;
import handlers.Handler2;
import platform.BaseFactory;

/** Memakai DefaultHandler pada level API 34 ke atas, atau bila level API tidak diketahui. */
public class ApiLevelFactory extends BaseFactory {

    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();

        public static final Integer sdkVersion;

        private SdkVersionHolder() {
        }

        // SDK_INT dibaca lewat refleksi; null bila tidak tersedia atau tidak positif.
        static {
            Object v;
            Integer sdkVersionInt = null;
            try {
                v = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable x) {
                v = null;
            }
            if (v instanceof Integer) {
                sdkVersionInt = (Integer) v;
            }

            // A zero or negative value is treated as unknown, the same as a failed lookup or a
            // value that is not an Integer.
            if (sdkVersionInt == null || sdkVersionInt <= 0) {
                sdkVersionInt = null;
            }
            sdkVersion = sdkVersionInt;
        }
    }

    private final boolean isSdkAtLeast(int targetSdk) {
        Integer sdkVersion = SdkVersionHolder.sdkVersion;
        // An unknown level passes the check. With 33, target 34 gives false and BaseFactory's
        // handler is used; with 34 or null it gives true.
        return sdkVersion == null || sdkVersion >= targetSdk;
    }

    @Override
    public Handler2 createHandler() {
        return isSdkAtLeast(34) ? new DefaultHandler() : super.createHandler();
    }
}
