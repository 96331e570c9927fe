/*
 * These tests read, check and write back lexical forms of the date, time and duration values, plus
 * hex binary and normalized strings. Each value is built from a string and compared with its
 * toString() or with a value built from fields. Bad input must fail with DateTimeException, or
 * with InvalidFormatException for the two non-date types.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The lexical forms of the date, time and duration types: read, checked and written again. */
class DateTimeParserTest {

    @Test
    void lexicalFormsRoundTrip() throws Exception {
        assertEquals("-P1Y2M3DT4H5M6.25S", new Duration("-P1Y2M3DT4H5M6.25S").toString());
        // Ninety months and ninety minutes are both printed as given, not carried into years or
        // hours; the T alone tells them apart.
        assertEquals("P90M", new Duration("P90M").toString());
        assertEquals("PT90M", new Duration("PT90M").toString());
        // A duration whose fields are all zero prints as PT0S.
        assertEquals("PT0S", new Duration(0, 0, 0, 0, 0, new BigDecimal(0), false).toString());
        assertEquals("23:05:07.5+01:30", new Time("23:05:07.5+01:30").toString());
        assertEquals("-0044Z", new GYear("-0044Z").toString());
        // The zone -05:00 follows the month directly, so its minus sign must not be read as a date
        // separator.
        assertEquals("2004-02-05:00", new GYearMonth("2004-02-05:00").toString());
        // February 29 is accepted because a month-day has no year to rule out a leap day.
        assertEquals("--02-29", new GMonthDay("--02-29").toString());
        assertEquals("---31Z", new GDay("---31Z").toString());
    }

    @Test
    void gMonthTellsTheOlderFormFromANegativeZone() throws Exception {
        assertEquals(new GMonth(5, new TimeZone(-5, 0)), new GMonth("--05-05:00"));
        // The older form ends in "--" and carries no zone.
        assertEquals(new GMonth(5, null), new GMonth("--05--"));
        assertEquals(new GMonth(5, new TimeZone(-5, 0)), new GMonth("--05---05:00"));
    }

    @Test
    void invalidValuesAreRefused() {
        // Refused: no field at all, H before T, fields out of order, a fraction outside the
        // seconds, no leading P, and a T with nothing after it.
        String[] durations = {"P", "PT", "P1H", "P1S2M", "P1.5Y", "1Y", "P1YT"};
        for (String d : durations) {
            // The message argument names the input that did not throw.
            assertThrows(DateTimeException.class, () -> new Duration(d), d);
        }
        assertThrows(DateTimeException.class, () -> new GYearMonth("2003-02x"));
        assertThrows(DateTimeException.class, () -> new GMonthDay("--02-30"));
        // Year zero is refused.
        assertThrows(DateTimeException.class, () -> new GYear("0000"));
        // A fifth digit may not be a leading zero.
        assertThrows(DateTimeException.class, () -> new GYear("02004"));
        assertThrows(DateTimeException.class, () -> new Time("24:00:00"));
        // The offset +15:00 is refused.
        assertThrows(DateTimeException.class, () -> new Time("12:00:00+15:00"));
        // A gDay needs three dashes.
        assertThrows(DateTimeException.class, () -> new GDay("--31"));
        assertThrows(DateTimeException.class, () -> new Time("12:00:00/"));
    }

    @Test
    void hexBinaryAndNormalizedString() throws Exception {
        // An odd count of digits gets a leading zero, and either case is read: "aBc" becomes 0a
        // bc.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, new HexBinary("aBc").toByteArray());
        assertEquals("0ABC", new HexBinary(new byte[] {0x0a, (byte) 0xbc}).toString());
        assertThrows(InvalidFormatException.class, () -> new HexBinary("0g"));
        // Forty thousand bytes give eighty thousand hex digits, two per byte, and the long string
        // parses back.
        assertEquals(80000, new HexBinary(new HexBinary(new byte[40000]).toString()).toString().length());
        assertThrows(InvalidFormatException.class, () -> new NormalizedString("a\tb"));
        // Date(12345) is 12345 ms after the epoch, so the seconds field is 12.345.
        assertEquals(new BigDecimal("12.345"), new Time(new java.util.Date(12345)).getSec());
    }
}
