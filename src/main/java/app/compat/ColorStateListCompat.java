/*
 * Static methods that forward to AndroidX ContextCompat to read colour state lists and drawables
 * and to check a runtime permission. Each returns ContextCompat's result unchanged.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** Reads a colour state list from the resources, on every API level. */
public final class ColorStateListCompat {

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    /** PackageManager.PERMISSION_GRANTED (0) when the app holds the permission. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Reads a drawable from the resources, on every API level. */
    public static final class IconLoader {

        /**
         * A static nested class, so it is called as ColorStateListCompat.IconLoader.getDrawable
         * with no instance of either class.
         */
        public static Drawable getDrawable(Context context, int id) {
            return ContextCompat.getDrawable(context, id);
        }
    }
}
