/*
 * The default createClient returns a new DefaultHandler on every call.
 */
package app.factory;

import handler.DefaultHandler;
import handler.Handler2;

public abstract class ClientFactory {
    public Handler2 createClient() {
        return new DefaultHandler();
    }
}
