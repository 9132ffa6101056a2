/*
 * Chooses the default Random by platform level. defaultPlatformRandom returns a
 * PlatformThreadLocalRandom when SDK_INT is at least 34 or cannot be read, and otherwise defers to
 * JDK7PlatformImplementations. SDK_INT is read once, by reflection, in a nested holder class whose
 * initialization runs on first use.
 */
package app.compat;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/**
 * Memakai PlatformThreadLocalRandom pada level API 34 ke atas, atau bila level API tidak diketahui.
 */
public class ApiLevelFactory extends JDK7PlatformImplementations {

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
        // An unknown level passes the check. With 33, target 34 gives false and the Random of
        // JDK7PlatformImplementations is used; with 34 or null it gives true.
        return sdkVersion == null || sdkVersion >= targetSdk;
    }

    @Override
    public Random defaultPlatformRandom() {
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }
}
