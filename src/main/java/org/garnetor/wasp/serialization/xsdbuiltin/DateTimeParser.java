/*
 * Turns the lexical forms of the duration, time and partial Gregorian date types into values by
 * reading tokens one at a time from a pushback token manager built over the trimmed string. Each
 * parse method reads its fixed fields with the small helpers for signs, digit counts and years,
 * then calls setParams on the object it was given, so nothing is set when a DateTimeException is
 * thrown. The time and date forms finish in timeZone, which reads an optional zone and then calls
 * end, so leftover text fails the parse; the duration reader calls end itself.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.StringReader;
import java.math.BigDecimal;

import com.garnetor.debug.Category;

/**
 * Reads the lexical forms of the date, time and duration types into the given objects.
 */
class DateTimeParser {

    /**
     * Logs the warning for the older gMonth form in parseGMonth.
     */
    private static final Category dbg = Category.getCategory(DateTimeParser.class);

    private static PushbackTokenManager tokens(String value) throws DateTimeException {
        // A null value fails as a DateTimeException; surrounding blanks are trimmed before
        // tokenizing.
        if (value == null) throw new DateTimeException("No value");
        return new PushbackTokenManager(new StringReader(value.trim()));
    }

    private static int number(PushbackTokenManager tm, int digits) throws DateTimeException {
        DateTimeToken token = tm.getNextToken(DateTimeTokenType.NUMBER);
        // A positive count demands exactly that many digits, so "5" fails where "05" is needed;
        // the value itself is not range-checked here.
        if (digits > 0 && token.value.length() != digits) throw new DateTimeException("Expected " + digits + " digits: " + token.value);
        return token.intValue();
    }

    private static void letter(PushbackTokenManager tm, String letter) throws DateTimeException {
        if (!letter.equals(tm.getNextToken(DateTimeTokenType.LETTER).value)) throw new DateTimeException("Expected " + letter);
    }

    /** The optional zone at the end: "Z", "+hh:mm" or "-hh:mm"; nothing may follow it. */
    private static TimeZone timeZone(PushbackTokenManager tm) throws DateTimeException {
        TimeZone zone = null;
        if (tm.checkNextToken(DateTimeTokenType.LETTER)) {
            // Any letter other than Z fails inside letter.
            letter(tm, "Z");
            zone = new TimeZone(0);
        } else if (tm.checkNextToken(DateTimeTokenType.PLUS) || tm.checkNextToken(DateTimeTokenType.MINUS)) {
            // The sign multiplies both parts, so "-05:30" gives TimeZone(-5, -30); hours above 14
            // or minutes above 59 fail.
            int sign = tm.checkNextToken(DateTimeTokenType.MINUS) ? -1 : 1;
            tm.getNextToken(sign < 0 ? DateTimeTokenType.MINUS : DateTimeTokenType.PLUS);
            int hour = number(tm, 2);
            tm.getNextToken(DateTimeTokenType.COLON);
            int min = number(tm, 2);
            if (hour > 14 || min > 59) throw new DateTimeException("Invalid zone");
            zone = new TimeZone(sign * hour, sign * min);
        }
        // Runs even when no zone is present, so text after the value or zone fails the parse.
        end(tm);
        return zone;
    }

    private static void end(PushbackTokenManager tm) throws DateTimeException {
        // hasNextToken declares a general Exception; a DateTimeException passes through unchanged,
        // anything else is wrapped with its text.
        try {
            if (tm.hasNextToken()) throw new DateTimeException("Unexpected text at the end");
        } catch (DateTimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DateTimeException(e.toString());
        }
    }

    private static boolean sign(PushbackTokenManager tm) throws DateTimeException {
        // Only a leading minus counts as a sign; a plus is left in place and fails in the next
        // reader.
        if (tm.checkNextToken(DateTimeTokenType.MINUS)) {
            tm.getNextToken(DateTimeTokenType.MINUS);
            return true;
        }
        return false;
    }

    private static int year(PushbackTokenManager tm) throws DateTimeException {
        DateTimeToken token = tm.getNextToken(DateTimeTokenType.NUMBER);
        // at least four digits, and no leading zero beyond four
        if (token.value.length() < 4 || (token.value.length() > 4 && token.value.charAt(0) == '0')) {
            throw new DateTimeException("Invalid year " + token.value);
        }
        // Years too large for an int, such as "30000000000", fail in intValue.
        return token.intValue();
    }

    /** "[-]PnYnMnDTnHnMnS", each part optional, at least one present, seconds with a fraction. */
    static void parseDuration(String value, Duration duration) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        boolean negative = sign(tm);
        letter(tm, "P");
        // Slots 0 to 4 hold years, months, days, hours and minutes; seconds are kept apart as a
        // BigDecimal so their fraction survives.
        int[] fields = new int[5];
        BigDecimal sec = new BigDecimal(0);
        // pos is the first index of order still allowed, so designators must come in this order
        // and none twice: after "P1M" pos is 2, and a following "1Y" finds no Y and fails.
        String order = "YMDHMS";
        int pos = 0;
        boolean time = false;
        boolean any = false;
        while (tm.checkNextToken(DateTimeTokenType.NUMBER) || tm.checkNextToken(DateTimeTokenType.LETTER)) {
            if (tm.checkNextToken(DateTimeTokenType.LETTER)) {
                // A letter where a number is expected must be T; it moves pos to 3 so a later M
                // means minutes, not months.
                letter(tm, "T");
                if (time) throw new DateTimeException("Second T in " + value);
                time = true;
                pos = 3;
                continue;
            }
            String number = tm.getNextToken(DateTimeTokenType.NUMBER).value;
            if (tm.checkNextToken(DateTimeTokenType.DOT)) {
                tm.getNextToken(DateTimeTokenType.DOT);
                number += "." + tm.getNextToken(DateTimeTokenType.NUMBER).value;
            }
            String designator = tm.getNextToken(DateTimeTokenType.LETTER).value;
            // Trace of "P1YT2M": Y gives index 0 and pos 1, T sets pos 3, and M is then found at
            // index 4 (minutes), while before the T it would be index 1.
            int index = order.indexOf(designator, pos);
            // The index must lie on the side of T already reached: a date part after T or a time
            // part before it fails.
            if (index < 0 || (index >= 3) != time) throw new DateTimeException("Unexpected " + designator + " in " + value);
            if (number.indexOf('.') >= 0 && index != 5) throw new DateTimeException("A fraction only in seconds: " + value);
            if (index == 5) {
                sec = new BigDecimal(number);
            } else {
                // Goes through DateTimeToken so an overflowing whole number also fails as a
                // DateTimeException.
                fields[index] = new DateTimeToken(DateTimeTokenType.NUMBER, number).intValue();
            }
            pos = index + 1;
            any = true;
        }
        end(tm);
        // Rejects "P" with no parts, and a T with no time part after it, as in "P1YT".
        if (!any || (time && pos == 3)) throw new DateTimeException("Invalid duration " + value);
        duration.setParams(fields[0], fields[1], fields[2], fields[3], fields[4], sec, negative);
    }

    /** "hh:mm:ss[.s+][zone]" */
    static void parseTime(String value, Time time) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        // Hours and minutes need exactly two digits; their ranges are not checked here.
        int hour = number(tm, 2);
        tm.getNextToken(DateTimeTokenType.COLON);
        int min = number(tm, 2);
        tm.getNextToken(DateTimeTokenType.COLON);
        // The seconds are read as text so a fraction can be appended and kept exactly in the
        // BigDecimal, as in "07.250".
        String sec = tm.getNextToken(DateTimeTokenType.NUMBER).value;
        if (sec.length() != 2) throw new DateTimeException("Invalid seconds " + sec);
        if (tm.checkNextToken(DateTimeTokenType.DOT)) {
            tm.getNextToken(DateTimeTokenType.DOT);
            sec += "." + tm.getNextToken(DateTimeTokenType.NUMBER).value;
        }
        // timeZone runs before setParams, so trailing text fails before the object changes.
        time.setParams(hour, min, new BigDecimal(sec), timeZone(tm));
    }

    /** "[-]yyyy[zone]" */
    static void parseGYear(String value, GYear gYear) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        boolean negative = sign(tm);
        int year = year(tm);
        gYear.setParams(year, timeZone(tm), negative);
    }

    /** "[-]yyyy-mm[zone]" */
    static void parseGYearMonth(String value, GYearMonth gYearMonth) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        boolean negative = sign(tm);
        int year = year(tm);
        // The minus between year and month; a negative year's sign was already taken by sign.
        tm.getNextToken(DateTimeTokenType.MINUS);
        int month = number(tm, 2);
        gYearMonth.setParams(year, month, timeZone(tm), negative);
    }

    /** "--mm[zone]", or the older "--mm--[zone]" */
    static void parseGMonth(String value, GMonth gMonth) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        tm.getNextToken(DateTimeTokenType.MINUS);
        tm.getNextToken(DateTimeTokenType.MINUS);
        int month = number(tm, 2);
        // After the month a minus may open the older "--mm--" ending or a negative zone; one more
        // token of lookahead tells them apart.
        if (tm.checkNextToken(DateTimeTokenType.MINUS)) {
            DateTimeToken minus = tm.getNextToken(DateTimeTokenType.MINUS);
            if (tm.checkNextToken(DateTimeTokenType.MINUS)) {
                tm.getNextToken(DateTimeTokenType.MINUS);
                // The older form is still accepted; the warning is logged only when
                // GMonth.useXmlSchema2001gMonth is false.
                if (!GMonth.useXmlSchema2001gMonth) dbg.warn(GMonth.XMLSCHEMA2001_GMONTH_WARNING);
            } else {
                // the minus starts a negative zone
                tm.pushBack(minus);
            }
        }
        gMonth.setParams(month, timeZone(tm));
    }

    /** "--mm-dd[zone]" */
    static void parseGMonthDay(String value, GMonthDay gMonthDay) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        tm.getNextToken(DateTimeTokenType.MINUS);
        tm.getNextToken(DateTimeTokenType.MINUS);
        int month = number(tm, 2);
        tm.getNextToken(DateTimeTokenType.MINUS);
        int day = number(tm, 2);
        gMonthDay.setParams(month, day, timeZone(tm));
    }

    /** "---dd[zone]" */
    static void parseGDay(String value, GDay gDay) throws DateTimeException {
        PushbackTokenManager tm = tokens(value);
        tm.getNextToken(DateTimeTokenType.MINUS);
        tm.getNextToken(DateTimeTokenType.MINUS);
        tm.getNextToken(DateTimeTokenType.MINUS);
        // Arguments are evaluated left to right, so the day is read before timeZone looks for the
        // zone.
        gDay.setParams(number(tm, 2), timeZone(tm));
    }
}
