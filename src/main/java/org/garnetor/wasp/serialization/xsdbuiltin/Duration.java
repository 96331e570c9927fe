/*
 * Holds an XML Schema duration as separate year, month, day, hour, minute and second fields plus
 * one sign flag, and writes it back in the PnYnMnDTnHnMnS form. Values come either from the field
 * constructor, which stores them through setParams, or from a string handed to
 * DateTimeParser.parseDuration together with this instance. equals and hashCode cover all seven
 * fields, so equal durations hash alike.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;

public class Duration implements Serializable {

    //fields

    static final long serialVersionUID = -5634002100116608555L;

    private int day;
    private int month;
    private int year;
    private int hour;
    private int min;
    private BigDecimal sec;
    /**
     * The sign is kept apart from the fields and applies to the whole lexical form in toString.
     */
    private boolean isNegative = false;

    public Duration(int year, int month, int day, int hour, int min, BigDecimal sec, boolean isNegative) {
        setParams(year, month, day, hour, min, sec, isNegative);
    }

    public Duration(String duration) throws DateTimeException {
        // Parsing is delegated with this instance passed in, so the fields hold whatever the
        // parser sets; this constructor assigns nothing itself.
        DateTimeParser.parseDuration(duration, this);
    }

    /**
     * Overwrites every field at once with no range check, so zero, negative or large values are
     * stored as given.
     */
    public void setParams(int year, int month, int day, int hour, int min, BigDecimal sec, boolean isNegative) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.isNegative = isNegative;
    }

    public java.lang.String toString() {

        java.lang.String ret = "P";
        java.lang.String tmp;

        // Date parts are appended in fixed Y, M, D order and zero parts are left out, so year 1,
        // month 0, day 3 gives "P1Y3D".
        if (year != 0) {
            tmp = java.lang.String.valueOf(year);
            ret += (tmp + "Y");
        }

        if (month != 0) {
            tmp = java.lang.String.valueOf(month);
            ret += (tmp + "M");
        }

        if (day != 0) {
            tmp = java.lang.String.valueOf(day);
            ret += (tmp + "D");
        }

        // The 'T' separator appears only when some time part is nonzero; year 1 and hour 2 give
        // "P1YT2H". sec must be non-null here. If every field is zero the result is "PT0S".
        if (hour != 0 || min != 0 || sec.doubleValue() != 0) {
            ret += "T";
        }

        if (hour != 0) {
            tmp = java.lang.String.valueOf(hour);
            ret += (tmp + "H");
        }

        if (min != 0) {
            tmp = java.lang.String.valueOf(min);
            ret += (tmp + "M");
        }

        // Seconds use BigDecimal.toString, which keeps the scale: a sec of 1.50 prints as "1.50S".
        if (sec.doubleValue() != 0) {
            tmp = sec.toString();
            ret += (tmp + "S");
        }

        if (ret.equals("P")) {
            ret += "T0S";
        }

        // The sign goes in front of the P, so a negative one-day duration prints "-P1D".
        if (isNegative) {
            ret = "-" + ret;
        }

        return ret;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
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

    public boolean isNegative() {
        return isNegative;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Duration)) return false;

        final Duration duration = (Duration) o;

        if (day != duration.day) return false;
        if (hour != duration.hour) return false;
        if (isNegative != duration.isNegative) return false;
        if (min != duration.min) return false;
        if (month != duration.month) return false;
        if (year != duration.year) return false;
        // BigDecimal.equals also compares scale, so sec values 1.0 and 1.00 make two durations
        // unequal even though they denote the same length.
        if (sec != null ? !sec.equals(duration.sec) : duration.sec != null) return false;

        return true;
    }

    /**
     * Folds every field that equals checks into the result with multiplier 29; BigDecimal.hashCode
     * is scale-sensitive too, which keeps it consistent with equals.
     */
    public int hashCode() {
        int result;
        result = day;
        result = 29 * result + month;
        result = 29 * result + year;
        result = 29 * result + hour;
        result = 29 * result + min;
        result = 29 * result + (sec != null ? sec.hashCode() : 0);
        result = 29 * result + (isNegative ? 1 : 0);
        return result;
    }

}
