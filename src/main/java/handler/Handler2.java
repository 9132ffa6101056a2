package handler;

/** A client handler made by ClientFactory. */
public interface Handler2 extends handlers.Handler2 {
}
