package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * A date, time or duration value that is not valid or does not match its lexical form.
 */
public class DateTimeException extends Exception {

    public DateTimeException() {
        super("Invalid date/time value.");
    }

    public DateTimeException(String message) {
        super(message);
    }
}
