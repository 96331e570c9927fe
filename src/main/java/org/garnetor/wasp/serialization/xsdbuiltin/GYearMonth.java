/*
 * Represents a year and month with an optional zone and sign, printed as year-month plus the zone,
 * with a leading "-" for negatives. setParams stores the zone through the base class, converts the
 * month with inputMonth and checks the pair with DateTimeUtil.isDateValid; the string constructor
 * delegates to DateTimeParser.parseGYearMonth. getMonth converts back with outputMonth, whereas
 * toString, equals and hashCode use the stored month.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class GYearMonth extends DateTimeBase implements Serializable {

    //member fields

    static final long serialVersionUID = -704426397804719133L;

    private int year;
    private int month;


    public GYearMonth(int year, int month, TimeZone timeZone, boolean isNegative) throws DateTimeException {
        setParams(year, month, timeZone, isNegative);
    }

    /**
     * Unlike the other constructors, this one declares the broad Exception, so callers must handle
     * any checked exception, not only DateTimeException.
     */
    public GYearMonth(String gYearMonth) throws Exception {
        DateTimeParser.parseGYearMonth(gYearMonth, this);
    }

    public void setParams(int year, int month, TimeZone timeZone, boolean isNegative) throws DateTimeException {
        super.setParams(timeZone);
        this.year = year;
        this.month = inputMonth(month);
        this.isNegative = isNegative;
        // Day 1 exists in every month, so the check turns only on whether the year and stored
        // month are valid.
        if (!DateTimeUtil.isDateValid(year, this.month, 1)) throw new DateTimeException();
    }


    public java.lang.String toString() {

        java.lang.String yearStr = DateTimeUtil.toFourDigitStr(year);
        java.lang.String monthStr = DateTimeUtil.toTwoDigitStr(month);

        // The zone follows the month and the sign is put in front last, giving "-", year, "-",
        // month, then the zone.
        java.lang.String ret = yearStr + "-" + monthStr;

        if (timeZone != null) {
            ret = ret + timeZone.toString();
        }

        if (isNegative) {
            ret = "-" + ret;
        }

        return ret;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return outputMonth(month);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GYearMonth)) return false;

        final GYearMonth gYearMonth = (GYearMonth) o;

        // Compares the stored month and year before deferring to equalsDateTimeBase.
        if (month != gYearMonth.month) return false;
        if (year != gYearMonth.year) return false;

        if (!equalsDateTimeBase(gYearMonth)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = month;
        result = 29 * result + year;
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }
}
