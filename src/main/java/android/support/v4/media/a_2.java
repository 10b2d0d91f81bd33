package android.support.v4.media;

import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

/** Small helpers that the compiler drew out of the app's code (outlined), under their outlined names. */
public final class a_2 {

    /** The field's text. */
    public static String a(EditText field) {
        return field.getText().toString();
    }

    /** Appends text to builder and returns the whole. */
    public static String b(StringBuilder builder, String text) {
        builder.append(text);
        return builder.toString();
    }

    public static StringBuilder c(String text) {
        return new StringBuilder(text);
    }

    /** Checks or unchecks the drawer item of that id. */
    public static void e(NavigationView navigationView, int id, boolean checked) {
        navigationView.getMenu().findItem(id).setChecked(checked);
    }
}
