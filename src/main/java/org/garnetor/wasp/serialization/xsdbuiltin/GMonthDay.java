/*
 * Represents a recurring month and day with an optional time zone, printed as "--MM-DD" plus the
 * zone. setParams stores the zone through the base class, converts the month with inputMonth and
 * validates the pair; the string constructor instead hands the text and this object to
 * DateTimeParser.parseGMonthDay. getMonth reverses the conversion with outputMonth, while
 * toString, equals and hashCode use the stored month.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class GMonthDay extends DateTimeBase implements Serializable {

    //member fields

    static final long serialVersionUID = 2421853665661296866L;

    private int month;
    private int day;


    public GMonthDay(int month, int day, TimeZone timeZone) throws DateTimeException {
        setParams(month, day, timeZone);
    }

    public GMonthDay(String gMonthDay) throws DateTimeException {
        DateTimeParser.parseGMonthDay(gMonthDay, this);

    }

    /**
     * All fields are assigned before the check, so a DateTimeException leaves the rejected month
     * and day in the object.
     */
    public void setParams(int month, int day, TimeZone timeZone) throws DateTimeException {

        super.setParams(timeZone);
        this.month = inputMonth(month);
        this.day = day;
        // gMonthDay has no year, so the pair is checked as a date with the year fixed at the leap
        // year 4, so that February 29 is accepted, using the stored inputMonth form of the month.
        if (!DateTimeUtil.isDateValid(4, this.month, day)) throw new DateTimeException();
    }

    public int getMonth() {
        return outputMonth(month);
    }

    public int getDay() {
        return day;
    }

    public java.lang.String toString() {

        java.lang.String monthStr = DateTimeUtil.toTwoDigitStr(month);
        java.lang.String dayStr = DateTimeUtil.toTwoDigitStr(day);

        // Month and day are joined by one hyphen after the leading double hyphen; a stored month
        // 12 and day 25 with zero offset give "--12-25Z".
        java.lang.String ret = "--" + monthStr + "-" + dayStr;

        if (timeZone != null) {
            ret = ret + timeZone.toString();
        }

        return ret;

    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GMonthDay)) return false;

        final GMonthDay gMonthDay = (GMonthDay) o;

        if (day != gMonthDay.day) return false;
        if (month != gMonthDay.month) return false;

        if (!equalsDateTimeBase(gMonthDay)) return false;

        return true;
    }

    /**
     * Starts from the month, folds in the day and then the base-class hash, multiplying by 29 at
     * each step.
     */
    public int hashCode() {
        int result;
        result = month;
        result = 29 * result + day;
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }

}
