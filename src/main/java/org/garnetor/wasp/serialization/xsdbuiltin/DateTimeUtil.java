package org.garnetor.wasp.serialization.xsdbuiltin;

import java.math.BigDecimal;

/**
 * Checks and number formats of the date and time types.
 */
class DateTimeUtil {

    private static final int[] DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    static String toTwoDigitStr(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** Seconds: two integer digits, then the fraction as given ("05.5"). */
    static String toTwoDigitStr(BigDecimal value) {
        String str = value.toPlainString();
        return value.compareTo(BigDecimal.TEN) < 0 ? "0" + str : str;
    }

    static String toFourDigitStr(int value) {
        String str = String.valueOf(value);
        while (str.length() < 4) {
            str = "0" + str;
        }
        return str;
    }

    static boolean isMonthValid(int month) {
        return month >= 1 && month <= 12;
    }

    static boolean isDayValid(int day) {
        return day >= 1 && day <= 31;
    }

    /** A valid month and a day within its longest length (February 29 included). */
    static boolean isDateValid(int year, int month, int day) {
        return isMonthValid(month) && day >= 1 && day <= DAYS[month - 1];
    }

    static boolean isTimeValid(int hour, int min, int sec) {
        return hour >= 0 && hour <= 23 && min >= 0 && min <= 59 && sec >= 0 && sec <= 59;
    }
}
