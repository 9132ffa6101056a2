/*
 * Exposes one public, non-final static int, iconResId, which any code can read or reassign at
 * runtime.
 */
package app.resources;

public abstract class ResourceIds {
    public static int iconResId = 2131230808;
}
