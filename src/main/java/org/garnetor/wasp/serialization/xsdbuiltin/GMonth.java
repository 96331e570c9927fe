/*
 * Represents a recurring month with an optional time zone. The month passes through inputMonth on
 * the way in and outputMonth on the way out, so toString, equals and hashCode work on the stored
 * form while getMonth returns the converted one. A system property read once at class load decides
 * whether toString appends a trailing "--".
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class GMonth extends DateTimeBase implements Serializable {

    //member fields

    final static String XMLSCHEMA2001_GMONTH = "ssj.xmlschema2001.gmonth";
    /**
     * Evaluated once when the class is initialized; only the exact string "true" turns it on, and
     * changing the property later has no effect.
     */
    final static boolean useXmlSchema2001gMonth = "true".equals(System.getProperty(XMLSCHEMA2001_GMONTH));
    final static String XMLSCHEMA2001_GMONTH_WARNING = "gMonth format --MM-- is not valid in the latest XML Schema specification. To disable this warning use \"-Dssj.xmlschema2001.gmonth=true\".";

    static final long serialVersionUID = -3187608441652645314L;

    private int month;
    private static final java.lang.String DOUBLE_HYPHEN = "--";

    public GMonth(int month, TimeZone timeZone) throws DateTimeException {
        setParams(month, timeZone);
    }

    public GMonth(String gMonth) throws DateTimeException {
        DateTimeParser.parseGMonth(gMonth, this);
    }

    public void setParams(int month, TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        // The month is converted before validation, so isMonthValid sees the converted value, not
        // the caller's argument.
        this.month = inputMonth(month);
        if (!DateTimeUtil.isMonthValid(this.month)) throw new DateTimeException();
    }

    public java.lang.String toString() {

        // Capacity 12 fits the longest result: "--", two month digits, "--" and a six-character
        // zone such as "-05:00".
        java.lang.StringBuffer sb = new java.lang.StringBuffer(12);
        sb.append(DOUBLE_HYPHEN)
                .append(DateTimeUtil.toTwoDigitStr(month));
        // With the property set, a stored month 12 and zero offset print "--12--Z"; without it,
        // "--12Z".
        if (useXmlSchema2001gMonth)
            sb.append(DOUBLE_HYPHEN);
        if (timeZone != null) {
            sb.append(timeZone.toString());
        }

        return sb.toString();

    }

    /**
     * Returns the stored month passed through outputMonth, not the raw field.
     */
    public int getMonth() {
        return outputMonth(month);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GMonth)) return false;

        final GMonth gMonth = (GMonth) o;

        // Compares the stored months first, then defers to equalsDateTimeBase for the inherited
        // state.
        if (month != gMonth.month) return false;

        if (!equalsDateTimeBase(gMonth)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = month;
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }
}
