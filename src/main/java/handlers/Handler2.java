package handlers;

/** A handler made by a factory. */
public interface Handler2 {
}
