/*
 * Fixed set of token kinds made once as constants behind a private constructor; tokens compare
 * kinds with equals, which is identity here, and the name shows up in parse error messages such as
 * "Missing number".
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * The kinds of tokens in a date, time or duration string.
 */
class DateTimeTokenType {

    static final DateTimeTokenType NUMBER = new DateTimeTokenType("number");
    static final DateTimeTokenType MINUS = new DateTimeTokenType("-");
    static final DateTimeTokenType PLUS = new DateTimeTokenType("+");
    static final DateTimeTokenType COLON = new DateTimeTokenType(":");
    static final DateTimeTokenType DOT = new DateTimeTokenType(".");
    static final DateTimeTokenType LETTER = new DateTimeTokenType("letter");

    private final String name;

    private DateTimeTokenType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
