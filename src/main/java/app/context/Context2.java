/*
 * Context lookup by key; elements are contexts that carry their own key.
 */
package app.context;

public interface Context2 {
    Context2.Element elementOf(Context2.Key key);

    public interface Key {
    }

    public interface Element extends Context2 {
        Context2.Key getKey();
    }
}
