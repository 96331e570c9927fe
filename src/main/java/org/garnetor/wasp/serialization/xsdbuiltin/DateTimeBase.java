package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * The parts that the date and time types share: the optional time zone and the sign flag.
 */
public abstract class DateTimeBase implements Serializable {

    protected TimeZone timeZone;
    protected boolean isNegative = false;

    protected DateTimeBase() {
    }

    protected DateTimeBase(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setParams(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** Sets the zone to the current offset of the default zone of this JVM. */
    public void setDefaultTimeZone() {
        timeZone = new TimeZone(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public boolean isNegative() {
        return isNegative;
    }

    /** Months are kept as given (1 to 12). */
    protected int inputMonth(int month) {
        return month;
    }

    protected int outputMonth(int month) {
        return month;
    }

    protected boolean equalsDateTimeBase(DateTimeBase o) {
        if (isNegative != o.isNegative) return false;
        return timeZone != null ? timeZone.equals(o.timeZone) : o.timeZone == null;
    }

    protected int hashCodeDateTimeBase() {
        return 29 * (timeZone != null ? timeZone.hashCode() : 0) + (isNegative ? 1 : 0);
    }
}
