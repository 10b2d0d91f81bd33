/*
 * Wraps Theme.resolveAttribute. Passing true follows references, so an attribute that points at
 * another resource yields that resource's final value.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;

/** Reads attributes of the current theme. */
public final class ThemeUtils {

    /** The value of the attribute in the context's theme, or null when the theme doesn't set it. */
    public static TypedValue resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }
}
