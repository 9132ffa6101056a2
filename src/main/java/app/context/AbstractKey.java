/*
 * Key that holds a root key, which is the key it wraps, or that key's own root if the wrapped key
 * is also an AbstractKey, so a chain of wrappers always leads to one root. matches accepts either
 * this key or that root, and tryCast passes the element to the given safeCast function.
 */
package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractKey implements CoroutineContext.Key<CoroutineContext.Element> {
    private final Function1<CoroutineContext.Element, ?> safeCast;
    private final CoroutineContext.Key<?> baseKey;

    public AbstractKey(CoroutineContext.Key<?> key,
                       Function1<CoroutineContext.Element, ?> safeCast) {
        Intrinsics.checkNotNullParameter(key, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        this.baseKey = key instanceof AbstractKey ? ((AbstractKey) key).baseKey : key;
    }

    public final boolean matches(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || this.baseKey == key;
    }

    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (CoroutineContext.Element) safeCast.invoke(element);
    }
}
