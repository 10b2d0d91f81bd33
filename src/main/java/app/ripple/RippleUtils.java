/*
 * Helpers for ripple drawables: validating a ripple color state list, testing whether a state set
 * is both enabled and interactive, and building a default oval ripple tinted from the theme's
 * colorControlHighlight. RippleFactory resolves the theme attribute, falls back to a transparent
 * tint and masks the ripple with an inset white oval.
 */
package app.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import app.compat.ColorStateListCompat;
import app.theme.ThemeUtils;

import mit2.mit2canalp.R;

public final class RippleUtils {

    public static final String TAG = RippleUtils.class.getSimpleName();

    /**
     * State set used to read the pressed color when validating a ripple color.
     */
    public static final int[] STATES_ENABLED_PRESSED = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_pressed };

    /**
     * Returns {@code rippleColor} unchanged, or a transparent color if it is {@code null}. On API 22
     * to 27 a warning is logged when the default color is fully transparent but the pressed color
     * is not.
     *
     * @param rippleColor the ripple color to validate.
     * @return the validated ripple color.
     */
    public static ColorStateList validateRippleColor(ColorStateList rippleColor) {
        if (rippleColor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                    && Color.alpha(rippleColor.getDefaultColor()) == 0
                    && Color.alpha(rippleColor.getColorForState(STATES_ENABLED_PRESSED, 0)) != 0) {
                Log.w(
                        TAG,
                        "Use a non-transparent color for the default color as it will be used to finish"
                                + " ripple animations.");
            }
            return rippleColor;
        }
        return ColorStateList.valueOf(0);
    }

    /**
     * True only when the set holds state_enabled and at least one of focused, pressed or hovered:
     * {enabled, pressed} gives true, while {pressed} alone, {enabled} alone or an empty set gives
     * false.
     */
    public static boolean isInteractiveState(int[] stateSet) {
        boolean hasInteractiveState = false;
        boolean hasEnabledState = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                hasEnabledState = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                hasInteractiveState = true;
            }
        }
        return hasEnabledState && hasInteractiveState;
    }

    public static final class RippleFactory {

        private static Drawable buildRipple(final Context context, final int size) {
            final GradientDrawable main = new GradientDrawable();
            main.setColor(Color.WHITE);
            main.setShape(GradientDrawable.OVAL);

            // The white oval is inset by size pixels on every side to form the ripple mask, so the
            // ripple is clipped to that smaller oval.
            final InsetDrawable mask = new InsetDrawable(main, size, size, size, size);

            ColorStateList tint = ColorStateList.valueOf(Color.TRANSPARENT);

            final TypedValue highlightColorValue = ThemeUtils
                    .resolveAttribute(context, R.attr.colorControlHighlight);
            // A theme attribute pointing at a resource is loaded as a color state list; one
            // holding a literal color uses its data directly; an unresolved attribute leaves the
            // tint transparent.
            if ((highlightColorValue != null) && (highlightColorValue.resourceId != Resources.ID_NULL)) {
                final ColorStateList highlightColor =
                        ColorStateListCompat.getColorStateList(context, highlightColorValue.resourceId);
                // Keep the transparent tint when the resource gives no color
                if (highlightColor != null) {
                    tint = highlightColor;
                }
            } else if (highlightColorValue != null) {
                tint = ColorStateList.valueOf(highlightColorValue.data);
            }

            // No content drawable is given, so only the masked ripple is drawn.
            return new RippleDrawable(tint, null, mask);
        }

        /**
         * Delegates to buildRipple with the same context and inset size.
         */
        public static Drawable createDefaultRipple(final Context context, final int size) {
            final Drawable ripple = buildRipple(context, size);
            return ripple;
        }

    }

}
