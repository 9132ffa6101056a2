package app.pool;

/** Told about a shared resource's events. */
public interface Listener {
}
