/*
 * Static helpers: a counts the characters of an EditText's current text, untrimmed, and c reads an
 * int column by name; getColumnIndex returns -1 for a column the cursor lacks.
 */
package androidx.recyclerview.widget;

import android.database.Cursor;
import android.widget.EditText;

/** Small helpers that the compiler drew out of the app's code (outlined), under their outlined names. */
public final class b_2 {

    /** The length of the field's text. */
    public static int a(EditText field) {
        return field.getText().toString().length();
    }

    /** The int in the cursor's column of that name. */
    public static int c(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }
}
