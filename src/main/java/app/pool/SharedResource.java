/*
 * Keeps one eagerly built instance for all callers; the private constructor stores nothing from
 * its arguments.
 */
package app.pool;

import java.io.Closeable;

public final class SharedResource implements Closeable {
    private static final SharedResource instance = new SharedResource(false, null);

    private SharedResource(boolean dynamicChunks, Listener listener) {}

    // Arguments are ignored; always returns the shared instance.
    public static SharedResource getInstance(boolean dynamicChunks, Callback callback) {
        return instance;
    }

    /**
     * Because close does nothing, a caller closing the shared instance leaves it usable for every
     * other caller.
     */
    @Override
    public final void close() {}
}
