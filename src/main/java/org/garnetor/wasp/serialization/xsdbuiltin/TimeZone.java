/*
 * Stores a UTC offset as signed minutes and renders it as "Z" or a signed hh:mm, the same text
 * that toJavaUtilTimeZone puts after "GMT" to look up a java.util.TimeZone. equals and hashCode
 * depend only on the offset.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class TimeZone implements Serializable {

    //member fields

    static final long serialVersionUID = 6331020751252725745L;

    private int offset; //-- the time zone offset in minutes

    public TimeZone(int hourOffset, int minOffset) {
        // Both parts are added, so a negative zone needs both parts negative: -5 and -30 give -330
        // minutes, while -5 and 30 give -270.
        offset = hourOffset * 60 + minOffset;
    }

    public TimeZone(int minOffset) {
        offset = minOffset;
    }

    public java.util.TimeZone toJavaUtilTimeZone() {

        // A non-zero offset yields an ID such as "GMT+05:30"; a zero offset yields "GMTZ", which
        // java.util.TimeZone does not recognise, so getTimeZone falls back to GMT.
        return java.util.TimeZone.getTimeZone("GMT" + this.toString());

    }

    public java.lang.String toString() {

        if (offset == 0)
            return "Z";

        java.lang.String hourStr;
        java.lang.String minStr;
        java.lang.String sign;

        // Formats the magnitude and adds the sign afterwards: -330 gives 5 hours and 30 minutes,
        // so "-05:30".
        int absOffset = offset > 0 ? (offset) : (-offset);

        int hour = absOffset / 60;
        // No range is enforced, so an offset of 100 hours or more prints with three hour digits.
        if (hour > 9)
            hourStr = java.lang.String.valueOf(hour);
        else
            hourStr = "0" + java.lang.String.valueOf(hour);

        int min = absOffset - hour * 60;
        if (min > 9)
            minStr = java.lang.String.valueOf(min);
        else
            minStr = "0" + java.lang.String.valueOf(min);

        sign = offset > 0 ? "+" : "-";

        return sign + hourStr + ":" + minStr;

    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeZone)) return false;

        final TimeZone timeZone = (TimeZone) o;

        if (offset != timeZone.offset) return false;

        return true;
    }

    public int hashCode() {
        return offset;
    }
}
