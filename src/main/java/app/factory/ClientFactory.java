/*
 * The default createClient returns a new FallbackThreadLocalRandom on every call.
 */
package app.factory;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public abstract class ClientFactory {
    public Random createClient() {
        return new FallbackThreadLocalRandom();
    }
}
