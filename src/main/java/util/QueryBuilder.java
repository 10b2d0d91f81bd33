/*
 * Adds both strings to whatever the builder already holds and also changes the builder; for
 * example, a builder holding "a" with "b" and "c" returns "abc".
 */
package util;

/** Small helper the compiler drew out of the app's code (outlined): a request key built from two parts. */
public final class QueryBuilder {

    /** Appends first, then second, to builder and returns the whole. */
    public static String buildKey(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
