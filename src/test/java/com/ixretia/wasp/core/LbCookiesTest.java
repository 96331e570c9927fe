/*
 * Checks load-balancer sticky cookies with conf/lb.xml copied into the home before start. The echo
 * service returns the Cookie header the request carried, and the mover also sets a new sticky
 * cookie value with an expiry. setCookie sends a raw SOAP call with an optional Cookie header to
 * see what Set-Cookie the server answers; the other tests use client proxies from Registry.lookup
 * to see what the client sends back. A fresh proxy starts with no cookies, so each test's calls
 * depend only on its own proxy.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Load-balancer cookies: the server gives a new session the sticky cookie, the client sends it back. */
class LbCookiesTest {
    static String base;

    public interface Echo {
        /** The Cookie header of the request. */
        String cookie() throws Exception;
    }

    public static class EchoImpl implements Echo {
        public String cookie() throws Exception {
            // The transport connection in the call context gives access to the incoming request's
            // headers.
            Connection c = (Connection) Current.getCallContext().getContextData().get(CallContext.TRANSPORT_CONNECTION);
            return c.getInputMessage().getStringHeader("Cookie");
        }
    }

    public interface Mover extends Echo {
        /** Gives the caller a new value of the sticky cookie, with an expiry date. */
        void move() throws Exception;
    }

    public static class MoverImpl extends EchoImpl implements Mover {
        public void move() throws Exception {
            Connection c = (Connection) Current.getCallContext().getContextData().get(CallContext.TRANSPORT_CONNECTION);
            // The Expires and path attributes are there so the test can check the client sends
            // back only the name and value.
            c.getOutputMessage().setStringHeader("Set-Cookie", "sticky-cookie=moved; Expires=Fri, 01 Jan 2100 00:00:00 GMT; path=/");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Http.home();
        Files.copy(Path.of("wasp/conf/lb.xml"), home.resolve("conf/lb.xml"));
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/echo", new EchoImpl());
        Registry.publish("/move", new MoverImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static String setCookie(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/echo").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // A minimal SOAP 1.1 envelope invoking the cookie operation.
        c.getOutputStream().write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:cookie xmlns:m=\"urn:x\"/></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // null when the response carries no Set-Cookie header.
        return c.getHeaderField("Set-Cookie");
    }

    @Test
    void serverSetsTheStickyCookieOfANewSessionOnly() throws Exception {
        // A request without cookies gets a sticky-cookie with a hex value followed by path and
        // version attributes.
        assertTrue(setCookie(null).matches("sticky-cookie=[0-9a-f]+; path=/; version=1;"), setCookie(null));
        // Other cookies don't count as a session: the sticky cookie is still set.
        assertTrue(setCookie("a=1").startsWith("sticky-cookie="));
        // A request that already carries sticky-cookie gets no Set-Cookie at all.
        assertNull(setCookie("a=1; sticky-cookie=abc"));
    }

    @Test
    void aNewConsoleSessionGetsBothTheStickyAndTheSessionCookie() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/admin/console").openConnection();
        assertEquals(200, c.getResponseCode());
        // Both cookies are expected, possibly as separate headers, so all Set-Cookie values are
        // joined.
        String cookies = String.join(" ", c.getHeaderFields().get("Set-Cookie"));
        assertTrue(cookies.contains("sticky-cookie=") && cookies.contains("WEBSESSIONID="), cookies);
    }

    @Test
    void clientSendsBackTheCookiesItWasGiven() throws Exception {
        Echo echo = (Echo) Registry.lookup(base + "/echo", Echo.class);
        // The first call has nothing to send; its reply sets the sticky cookie that the second
        // call sends.
        assertNull(echo.cookie());
        String sent = echo.cookie();
        assertTrue(sent.matches("sticky-cookie=[0-9a-f]+;\\s*"), sent);
        // The third call sends the same value, so the cookie isn't renewed once held.
        assertEquals(sent, echo.cookie());
        // A new proxy starts without the cookies of the earlier one.
        assertNull(((Echo) Registry.lookup(base + "/echo", Echo.class)).cookie());
    }

    @Test
    void clientSendsTheNewValueOfACookieWithoutItsAttributes() throws Exception {
        Mover mover = (Mover) Registry.lookup(base + "/move", Mover.class);
        // This first call only obtains the sticky cookie.
        mover.cookie();
        assertTrue(mover.cookie().startsWith("sticky-cookie="));
        mover.move();
        String sent = mover.cookie();
        // After move, the client sends the new value "moved" without the Expires and path
        // attributes.
        assertTrue(sent.matches("sticky-cookie=moved;\\s*"), sent);
    }
}
