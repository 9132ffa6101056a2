package app.pool;

/** Called back by a shared resource. */
public interface Callback {
}
