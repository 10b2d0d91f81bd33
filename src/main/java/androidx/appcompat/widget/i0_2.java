/*
 * Three static helpers: g appends text.substring(start, end) to the builder, h joins three
 * strings, and j opens a CompteDao and reports whether getAll() is empty, leaving the DAO open for
 * its caller.
 */
package androidx.appcompat.widget;

import app.dao.CompteDao;

/** Small helpers that the compiler drew out of the app's code (outlined), under their outlined names. */
public final class i0_2 {

    /** Appends text.substring(start, end) to builder and returns builder. */
    public static StringBuilder g(String text, int start, int end, StringBuilder builder) {
        builder.append(text.substring(start, end));
        return builder;
    }

    public static String h(String a, String b, String c) {
        return a + b + c;
    }

    /** Opens the account table and tells whether no account is stored; the caller closes it. */
    public static boolean j(CompteDao dao) {
        dao.open();
        return dao.getAll().isEmpty();
    }
}
