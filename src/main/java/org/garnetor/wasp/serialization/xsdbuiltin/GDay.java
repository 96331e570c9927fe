/*
 * Represents a recurring day of the month with an optional time zone, built either from a day
 * number and TimeZone or by DateTimeParser.parseGDay on a string, and printed as "---" plus the
 * day plus the zone.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

public class GDay extends DateTimeBase implements Serializable {

    //member fields

    static final long serialVersionUID = 3689133316997652887L;

    private int day;

    public GDay(int day, TimeZone timeZone) throws DateTimeException {
        setParams(day, timeZone);
    }

    public GDay(String gDay) throws DateTimeException {
        DateTimeParser.parseGDay(gDay, this);
    }

    /**
     * The zone is stored through the base class and the day is assigned before it is checked, so
     * when setParams is called on an existing object and throws, the rejected day stays in the
     * field.
     */
    public void setParams(int day, TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        this.day = day;
        if (!DateTimeUtil.isDayValid(day)) throw new DateTimeException();
    }

    public java.lang.String toString() {

        java.lang.String dayStr = DateTimeUtil.toTwoDigitStr(day);

        // Day 15 with a 120-minute zone gives "---15+02:00"; with no zone only "---15" is
        // returned.
        java.lang.String ret = "---" + dayStr;

        if (timeZone != null) {
            ret = ret + timeZone.toString();
        }

        return ret;

    }

    public int getDay() {
        return day;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GDay)) return false;

        final GDay gDay = (GDay) o;

        if (day != gDay.day) return false;

        if (!equalsDateTimeBase(gDay)) return false;

        return true;
    }

    /**
     * Combines the day with the base-class hash using multiplier 29, matching what equals
     * compares.
     */
    public int hashCode() {
        int result;
        result = day;
        result = 29 * result + hashCodeDateTimeBase();
        return result;
    }
}
