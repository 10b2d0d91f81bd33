/*
 * Reads R.color.colorWhite through the themed Resources.getColor, so theme attribute references
 * inside the colour resource are resolved too.
 */
package util;

import android.content.res.Resources;

import mit2.mit2canalp.R;

/** Small helper the compiler drew out of the app's code (outlined): the white status-bar colour. */
public final class ColorCompat {

    public static int getColor(Resources resources, Resources.Theme theme) {
        return resources.getColor(R.color.colorWhite, theme);
    }
}
