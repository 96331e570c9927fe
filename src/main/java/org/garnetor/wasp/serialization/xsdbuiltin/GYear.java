/*
 * Represents a Gregorian year with an optional time zone and a separate sign flag, set either
 * through setParams or by DateTimeParser.parseGYear on a string. toString renders the year with
 * DateTimeUtil.toFourDigitStr, appends the zone and puts "-" in front when the flag is set.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class GYear extends DateTimeBase implements Serializable {

    //member fields

    static final long serialVersionUID = -7989918032075084105L;

    private int year;

    public GYear(int year, TimeZone timeZone, boolean isNegative) throws DateTimeException {
        setParams(year, timeZone, isNegative);
    }

    public GYear(String gYear) throws DateTimeException {
        DateTimeParser.parseGYear(gYear, this);
    }

    public void setParams(int year, TimeZone timeZone, boolean isNegative) throws DateTimeException {
        super.setParams(timeZone);
        this.year = year;
        // The sign lives in the inherited isNegative field rather than in year.
        this.isNegative = isNegative;
        // Only year 0 is rejected; any other int, including negative or five-digit values, is
        // accepted, and the fields are already assigned when the exception is thrown.
        if (year == 0) throw new DateTimeException();
    }

    public java.lang.String toString() {

        java.lang.String yearStr = DateTimeUtil.toFourDigitStr(year);

        java.lang.String ret = yearStr;

        if (timeZone != null) {
            ret = ret + timeZone.toString();
        }

        // The sign is added last, so it precedes both the year and the zone: a negative year with
        // zero offset gives "-", the four-digit year, then "Z".
        if (isNegative) {
            ret = "-" + ret;
        }

        return ret;
    }

    public int getYear() {
        return year;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GYear)) return false;

        final GYear gYear = (GYear) o;

        if (year != gYear.year) return false;

        if (!equalsDateTimeBase(gYear)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = year;
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }
}
