package handler;

/** The default client handler. */
public class DefaultHandler extends defaults.DefaultHandler implements Handler2 {
}
