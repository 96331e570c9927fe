/*
 * Represents an XML Schema time of day with fractional seconds and an optional time zone. It can
 * be built from fields, from a string through DateTimeParser.parseTime, or from a java.util.Date,
 * and toJavaUtilDate converts back through a GregorianCalendar. The Date constructor first sets
 * the base-class default zone and reads hour, minute and seconds in that zone, while
 * toJavaUtilDate falls back to GMT when no zone is set.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Time extends DateTimeBase implements Serializable {

    //member fields

    static final long serialVersionUID = 737388638875494052L;

    private int hour;
    private int min;
    private BigDecimal sec;


    /**
     * Assigns the fields directly without the range check that setParams performs, so out-of-range
     * values are kept.
     */
    public Time(int hour, int min, BigDecimal sec, TimeZone timeZone) throws DateTimeException {
        super(timeZone);
        this.hour = hour;
        this.min = min;
        this.sec = sec;
    }

    public Time(String time) throws DateTimeException {
        DateTimeParser.parseTime(time, this);
    }

    public Time(java.util.Date date) {
        setParams(date);
    }

    public void setParams(int hour, int min, BigDecimal sec, TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        // Only sec.shortValue(), the whole seconds with the fraction cut off, is validated, and
        // sec must be non-null.
        if (!DateTimeUtil.isTimeValid(hour, min, sec.shortValue())) throw new DateTimeException();
    }

    public void setParams(java.util.Date date) {

        // The default zone has to be set first because the Calendar below is created in it, so the
        // extracted fields are local times in that zone.
        super.setDefaultTimeZone();

        //get the time from the Date object
        Calendar calendar = Calendar.getInstance(super.getTimeZone().toJavaUtilTimeZone());
        calendar.setTime(date);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        int secMillis = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);

        // Whole seconds and milliseconds are combined and then shifted three places: 7 s and 250
        // ms give 7250, then 7.250.
        sec = new BigDecimal(secMillis).movePointLeft(3);

    }

    public java.util.Date toJavaUtilDate() {

        java.util.TimeZone juTimeZone;

        if (timeZone != null) {
            juTimeZone = timeZone.toJavaUtilTimeZone();
        } else {
            juTimeZone = java.util.TimeZone.getTimeZone("GMT+00:00");
        }

        GregorianCalendar calendar = new GregorianCalendar(juTimeZone);
        // Only the time of day matters here; the date fields are set to 0, and intValue drops the
        // fraction of the seconds, which the next lines restore as milliseconds.
        calendar.set(0, 0, 0, hour, min, sec.intValue());
        // The fraction becomes milliseconds: sec 7.250 moves to 7250 and % 1000 leaves 250, with
        // any digits past the third dropped by intValue.
        int ms = sec.movePointRight(3).intValue();
        ms %= 1000;
        calendar.set(Calendar.MILLISECOND, ms);

        // Chooses GregorianCalendar.BC (0) or AD (1) from the inherited sign flag.
        if (isNegative) {
            calendar.set(Calendar.ERA, 0);
        } else {
            calendar.set(Calendar.ERA, 1);
        }

        return calendar.getTime();
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return getMinute();
    }

    public int getMinute() {
        return min;
    }

    public BigDecimal getSec() {
        return getSecond();
    }

    public BigDecimal getSecond() {
        return sec;
    }

    /**
     * These setters assign without validation and leave the zone unchanged.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        min = minute;
    }

    public void setSecond(BigDecimal second) {
        sec = second;
    }

    public java.lang.String toString() {

        java.lang.String hourStr = DateTimeUtil.toTwoDigitStr(hour);
        java.lang.String minStr = DateTimeUtil.toTwoDigitStr(min);
        java.lang.String secStr = DateTimeUtil.toTwoDigitStr(sec);

        // Gives hours, minutes and seconds separated by colons, followed by "Z" for a zero offset
        // or the signed offset otherwise.
        java.lang.String ret = hourStr + ":" + minStr + ":" + secStr;

        if (timeZone != null) {
            ret = ret + timeZone.toString();
        }

        return ret;

    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Time)) return false;

        final Time time = (Time) o;

        if (hour != time.hour) return false;
        if (min != time.min) return false;
        // BigDecimal.equals is scale-sensitive, so 5.0 and 5.00 seconds compare unequal; hashCode
        // below uses the matching BigDecimal.hashCode.
        if (sec != null ? !sec.equals(time.sec) : time.sec != null) return false;

        if (!equalsDateTimeBase(time)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = hour;
        result = 29 * result + min;
        result = 29 * result + (sec != null ? sec.hashCode() : 0);
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }
}
