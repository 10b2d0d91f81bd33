/*
 * NullPointerException subtype, created with or without a detail message.
 */
package app.util;

public final class NullValueException extends NullPointerException {

    public NullValueException() {}

    public NullValueException(String s) {
        super(s);
    }

}
