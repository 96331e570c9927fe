/*
 * Converts between web form strings and durations for display: incoming strings pass through
 * unchanged, while a Long holding milliseconds is rendered by format as hours, minutes, seconds
 * and milliseconds. The null placeholders on both sides can be replaced through setters.
 */
package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

import java.text.DecimalFormat;

public class TypeTime implements DataType {

    private String nullWebValue = "";
    private Object nullObjectValue = null;

    /**
     * Millisecond size of each unit; format subtracts them from largest to smallest, so each later
     * division works only on the remainder.
     */
    private static int hourMillis = 1000 * 60 * 60;
    private static int minuteMillis = 1000 * 60;
    private static int secondMillis = 1000;


    public Object webToObject(String sValue) {
        if (sValue == null) {
            return nullObjectValue;
        }
        // The string is not parsed; it becomes the object value unchanged.
        return sValue;
    }


    public String objectToWeb(Object obj) {
        if (obj == null) {
            return nullWebValue;
        }
        if (obj instanceof Long) {
            return format( ((Long) obj).longValue()  );
        }
        // Any non-Long object, such as an Integer, renders as an empty string rather than as
        // nullWebValue.
        return "";

    }


    /**
     * Formats a duration in milliseconds as hh:mm:ss.mmm.
     */
    public String format(long time) {
        // The patterns pad to at least two and three digits; larger values such as 100 hours print
        // in full.
        DecimalFormat decimalFormat = new DecimalFormat("##00");
        DecimalFormat decimalFormatMiliseconds = new DecimalFormat("###000");
        long hours = time / hourMillis;
        time -= hours * hourMillis;
        
        // After the whole hours are removed, the remainder is below one hour, so the int cast
        // cannot lose digits; e.g. 3723004 ms gives 1 hour and remainder 123004, then 2 minutes
        // and remainder 3004.
        int minutes = (int)time / minuteMillis;
        time -= minutes * minuteMillis;

        // Continuing the example, 3004 gives 3 seconds and 4 milliseconds, printed as
        // 01:02:03.004.
        int seconds = (int)time / secondMillis;
        int miliseconds = (int)time - (seconds * secondMillis);
        

        StringBuffer output = new StringBuffer();

        output
           .append(decimalFormat.format(hours)).append(':')
           .append(decimalFormat.format(minutes)).append(':')
           .append(decimalFormat.format(seconds)).append('.')
           .append(decimalFormatMiliseconds.format(miliseconds));
        return output.toString();
    }


    public int getMaxLength() {
        return 0;
    }


    public String getCheckerName() {
        return null;
    }


    public String getNullWebValue() {
        return nullWebValue;
    }


    public void setNullWebValue(String nullWebValue) {
        this.nullWebValue = nullWebValue;
    }


    public Object getNullObjectValue() {
        return nullObjectValue;
    }


    public void setNullObjectValue(Object nullObjectValue) {
        this.nullObjectValue = nullObjectValue;
    }
}
