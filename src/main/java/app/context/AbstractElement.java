/*
 * Base for context elements: the key is checked for null once at construction and then returned
 * unchanged by getKey.
 */
package app.context;

import checks.Checks;

public abstract class AbstractElement implements Context2.Element {
    private final Context2.Key key;

    public AbstractElement(Context2.Key key) {
        Checks.notNull(key, "key");
        this.key = key;
    }

    @Override
    public Context2.Key getKey() {
        return this.key;
    }
}
