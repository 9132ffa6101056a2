package preconditions;

/** Precondition checks: a null value throws. */
public final class Require {
    private Require() {}

    public static <T> T notNull(T value) {
        if (value == null) throw new NullPointerException("null reference");
        return value;
    }
}
