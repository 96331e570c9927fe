package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * One token of a date, time or duration string: its type and its text.
 */
class DateTimeToken {

    final DateTimeTokenType type;
    final String value;

    DateTimeToken(DateTimeTokenType type, String value) {
        this.type = type;
        this.value = value;
    }

    int intValue() throws DateTimeException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DateTimeException("Invalid number " + value);
        }
    }
}
