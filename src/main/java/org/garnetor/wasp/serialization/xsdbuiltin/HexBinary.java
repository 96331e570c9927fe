package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * xsd:hexBinary held as raw bytes. set(byte[]) stores the caller's array and toByteArray returns
 * the same array, so changes made through either reference alter this value, its equals result and
 * its hash.
 */
public class HexBinary implements Serializable {

    //member fields

    static final long serialVersionUID = -8153104230051663294L;

    private byte[] bin = null;

    /**
     * Initializes a hexBinary object with it's lexical string.
     *
     * @param value value
     * @throws org.garnetor.wasp.serialization.xsdbuiltin.InvalidFormatException unvalid hexBinary format
     */
    public HexBinary(String value) throws InvalidFormatException {
        set(value);
    }

    /**
     * Initializes a hexBinary with a byte[].
     *
     * @param value the value
     * @throws org.garnetor.wasp.serialization.xsdbuiltin.InvalidFormatException unvalid hexBinary format
     */
    public HexBinary(byte[] value) throws InvalidFormatException {
        set(value);
    }

    /**
     * Sets the value of this hexBinary with a new lexical string.
     *
     * @param value the value
     * @throws org.garnetor.wasp.serialization.xsdbuiltin.InvalidFormatException unvalid hexBinary format
     */
    public void set(String value) throws InvalidFormatException {

        // Odd-length input gets a leading '0', so "ABC" decodes as 0x0A, 0xBC. An empty string
        // yields an empty array. A null value throws NullPointerException.
        if (value.length() % 2 == 1) value = "0" + value;

        // The new array replaces bin before any digit is checked. A bad digit therefore leaves
        // this object holding a partly filled array, and the earlier value is lost.
        bin = new byte[value.length() / 2];

        int i;
        for (i = 0; i < bin.length; i++) {

            byte b;

            char j = value.charAt(2 * i);

            if (j >= '0' && j <= '9') {
                j = (char) (j - '0');
            } else if (j >= 'A' && j <= 'F') {
                j = (char) (j - 'A' + 10);
            } else if (j >= 'a' && j <= 'f') {
                j = (char) (j - 'a' + 10);
            } else {
                throw new InvalidFormatException("hexbinary value not valid. Character " + j + " not allowed.");
            }

            // The high nibble goes into the upper four bits. 'B' becomes 11, then 0xB0.
            b = (byte) (j << 4);

            j = value.charAt(2 * i + 1);

            if (j >= '0' && j <= '9') {
                j = (char) (j - '0');
            } else if (j >= 'A' && j <= 'F') {
                j = (char) (j - 'A' + 10);
            } else if (j >= 'a' && j <= 'f') {
                j = (char) (j - 'a' + 10);
            } else {
                throw new InvalidFormatException("hexbinary value not valid. Character " + j + " not allowed.");
            }

            // OR in the low nibble: 'B','3' gives 0xB0 | 0x03 = 0xB3, stored as the signed byte
            // -77.
            b = (byte) (b | (byte) j);

            bin[i] = b;

        }
    }

    /**
     * Sets the value of this hexBinary.
     *
     * @param value the byte[] value
     */
    public void set(byte[] value) throws InvalidFormatException {
        bin = value;
    }

    /**
     * Returns the hexBinary lexical string.
     *
     * @return the lexical hexBinary string
     */
    public java.lang.String toString() {

        // A null array prints as null, not as an empty string.
        if (bin == null) return null;
        if (bin.length == 0) return "";

        char[] hex = new char[2 * bin.length];

        int i;

        char j;

        for (i = 0; i < bin.length; i++) {

            // The mask is needed because bytes are sign-extended. (byte)0xB3 >> 4 is -5, and &
            // 0x0F turns it into 11, which prints as 'B'. Output is always upper case.
            j = (char) ((bin[i] >> 4) & 0x0F);

            if (j <= 9)
                hex[i * 2] = (char) ('0' + j);
            else
                hex[i * 2] = (char) ('A' + j - 10);

            j = (char) (bin[i] & 0x0F);

            if (j <= 9)
                hex[i * 2 + 1] = (char) ('0' + j);
            else
                hex[i * 2 + 1] = (char) ('A' + j - 10);

        }

        return new java.lang.String(hex);

    }

    /**
     * Returns the value of this hexBinary.
     *
     * @return the byte array value
     */
    public byte[] toByteArray() {
        return bin;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HexBinary)) return false;

        final HexBinary hexBinary = (HexBinary) o;

        if (bin == null) return hexBinary.bin == null;
        if (hexBinary.bin == null) return false;
        if (bin.length != hexBinary.bin.length) return false;

        int len = bin.length;
        int pos;
        for (pos = 0; pos < len; pos++) {
            if (bin[pos] != hexBinary.bin[pos])
                return false;
        }

        return true;
    }

    public int hashCode() {
        int result = 17;
        if (bin != null) {
            int len = bin.length;
            int pos;
            for (pos = 0; pos < len; pos++) {
                // The hash uses signed byte values in order, consistent with equals. A null array
                // and an empty array both hash to 17.
                result = result * 23 + bin[pos];
            }
        }
        return result;
    }
}
