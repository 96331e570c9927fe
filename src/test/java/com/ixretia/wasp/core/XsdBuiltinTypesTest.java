/*
 * Publishes a service that takes two xsd:gYear values and returns an xsd:duration, and calls it
 * both through a Registry client proxy and with raw SOAP posts. The tests check that the values
 * travel in their lexical forms, that the WSDL declares gYear, and that an invalid year comes back
 * as a 500 with the parse error.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.garnetor.wasp.serialization.xsdbuiltin.Duration;
import org.garnetor.wasp.serialization.xsdbuiltin.GYear;
import org.garnetor.wasp.serialization.xsdbuiltin.TimeZone;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A service taking and returning XML Schema built-in types (xsd:gYear, xsd:duration) over SOAP. */
class XsdBuiltinTypesTest {
    static String base;

    public interface Years {
        Duration between(GYear from, GYear to) throws Exception;
    }

    public static class YearsImpl implements Years {
        public Duration between(GYear from, GYear to) {
            // Only the years are subtracted and time zones are ignored. As the expected P3YT2H1.5S
            // shows, the 2 becomes the hours and the BigDecimal the seconds.
            return new Duration(to.getYear() - from.getYear(), 0, 0, 2, 0, new BigDecimal("1.5"), false);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/years", new YearsImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void builtinTypesTravelInTheirLexicalForm() throws Exception {
        // Client proxy for the published service, built from the interface.
        Years years = (Years) Registry.lookup(base + "/years", Years.class);
        // 2004 - 2001 = 3 years, even though the two years carry different time zones.
        assertEquals(new Duration("P3YT2H1.5S"), years.between(new GYear(2001, new TimeZone(0), false), new GYear("2004-05:30")));

        String ns = "urn:" + Years.class.getName();
        // A zone suffix Z is accepted; 2000 - 1999 = 1, giving P1YT2H1.5S.
        String[] reply = soap("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                + "<m:between xmlns:m='" + ns + "'><m:from>1999</m:from><m:to>2000Z</m:to></m:between></s:Body></s:Envelope>");
        assertTrue(reply[1].contains(">P1YT2H1.5S</"), reply[1]);
        assertTrue(Http.call(base + "/years/wsdl", null)[1].contains("xsd:gYear"));

        // A two-digit year is rejected during deserialization, so the service never runs and the
        // server answers 500 with "Bad request" and the DateTimeException.
        reply = soap("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                + "<m:between xmlns:m='" + ns + "'><m:from>99</m:from><m:to>2000</m:to></m:between></s:Body></s:Envelope>");
        assertEquals("500", reply[0]);
        assertTrue(reply[1].contains("Bad request: org.garnetor.wasp.serialization.xsdbuiltin.DateTimeException: Invalid year 99"), reply[1]);
    }

    /**
     * Posts the envelope to /years and returns the status and body; from 400 on the error stream
     * is read.
     */
    private static String[] soap(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/years").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }
}
