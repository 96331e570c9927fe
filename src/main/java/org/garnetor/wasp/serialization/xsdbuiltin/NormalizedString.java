/*
 * Holds a string that must not contain carriage return, line feed or tab. set assigns the value
 * and then calls check, which looks for each character of prohibitedChars in turn and throws
 * InvalidFormatException on the first one found. Subclasses can use the protected no-argument
 * constructor and replace prohibitedChars or override check to apply their own rules.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class NormalizedString implements Serializable {

    //member fields

    static final long serialVersionUID = -4428450826558984580L;

    protected java.lang.String value;
    /**
     * Carriage return, line feed and tab; check rejects a value that contains any of them.
     */
    protected char[] prohibitedChars = new char[]{0x0d, 0x0a, 0x09};

    public NormalizedString(java.lang.String value) throws InvalidFormatException {
        set(value);
    }

    /**
     * Leaves value null; toString then returns null, and equals and hashCode handle null
     * explicitly.
     */
    protected NormalizedString() {
    }

    /**
     * Sets the value of this normalizedString.
     *
     * @param value the string
     * @throws org.garnetor.wasp.serialization.xsdbuiltin.InvalidFormatException unvalid normalizedString format
     */
    public void set(java.lang.String value) throws InvalidFormatException {
        // The value is assigned before check runs, so when check throws, the object keeps the
        // rejected string.
        this.value = value;
        check();
    }

    /**
     * Returns the normalizedString string.
     *
     * @return the string value of the normalizedString.
     */
    public java.lang.String toString() {
        return value;
    }


    protected void check() throws InvalidFormatException {
        int i;
        for (i = 0; i < prohibitedChars.length; i++) {
            // indexOf returns -1 only when the character is absent, so any other result is a
            // match.
            if (value.indexOf(prohibitedChars[i]) != -1) {
                throw new InvalidFormatException("Invalid normalizedString.");
            }
        }
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NormalizedString)) return false;

        final NormalizedString normalizedString = (NormalizedString) o;

        if (value != null ? !value.equals(normalizedString.value) : normalizedString.value != null) return false;

        return true;
    }

    public int hashCode() {
        return (value != null ? value.hashCode() : 0);
    }

}
