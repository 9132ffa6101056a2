package platform;

import defaults.DefaultHandler;
import handlers.Handler2;

/** Makes handlers; subclasses choose by platform. */
public class BaseFactory {
    public Handler2 createHandler() {
        return new DefaultHandler();
    }
}
