/*
 * Key that holds a root key, which is the key it wraps, or that key's own root if the wrapped key
 * is also an AbstractKey, so a chain of wrappers always leads to one root. matches accepts either
 * this key or that root, and tryCast passes the element to the given caster.
 */
package app.context;

import function.Caster;

import checks.Checks;

public abstract class AbstractKey implements Context2.Key {
    private final Caster safeCast;
    private final Context2.Key baseKey;

    public AbstractKey(Context2.Key key, Caster safeCast) {
        Checks.notNull(key, "baseKey");
        Checks.notNull(safeCast, "safeCast");
        this.safeCast = safeCast;
        this.baseKey = key instanceof AbstractKey ? ((AbstractKey) key).baseKey : key;
    }

    public final boolean matches(Context2.Key key) {
        Checks.notNull(key, "key");
        return key == this || this.baseKey == key;
    }

    public final Context2.Element tryCast(Context2.Element element) {
        Checks.notNull(element, "element");
        return (Context2.Element) safeCast.cast(element);
    }
}
