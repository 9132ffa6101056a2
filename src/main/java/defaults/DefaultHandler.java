package defaults;

import handlers.Handler2;

/** The handler used when nothing more specific applies. */
public class DefaultHandler implements Handler2 {
}
