/*
 * Static helper that reads the colorPureBlack resource through Resources.getColor with the given
 * theme, which resolves colours that depend on the theme.
 */
package androidx.appcompat.widget;

import android.content.res.Resources;

import mit2.mit2canalp.R;

/** Small helper that the compiler drew out of the app's code (outlined), under its outlined name. */
public final class x {

    /** The black status-bar colour. */
    public static int b(Resources resources, Resources.Theme theme) {
        return resources.getColor(R.color.colorPureBlack, theme);
    }
}
