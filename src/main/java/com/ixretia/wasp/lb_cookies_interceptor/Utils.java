/*
 * Shared constants and cookie helpers for both interceptors. On the server side, getCookie finds
 * the sticky value in a Cookie header and genId creates new ones. On the client side, one merged
 * cookie string is kept per service client context under a private key. addClientCookies merges a
 * Set-Cookie header into that string, dropping attribute names, and getClientCookies returns it
 * for the next Cookie header. getServiceClientContextData picks the async client's context when
 * the call context has one, and otherwise the current one.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.logging.Category;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClientContext;

public class Utils {

    private static Category log = Category.getCategory("com.ixretia.wasp.lb_cookies_interceptor.Utils");

    public static final String MESSAGE_STARTED="Press any key to stop LocalDirector emulation.";

    public static final String COOKIE_HEADER_NAME = "Cookie";
    public static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";

    public static final String STICKY_SESSION_COOKIE_INSERT="cookie-insert";
    public static final String STICKY_SESSION_COOKIE_PASSIVE="cookie-passive";

    public static final String DEFAULT_STICKY_NAME="sticky-cookie";
    public static final String CLIENT_INTERCEPTOR_NAME="lbClientInterceptor";
    public static final String SERVER_INTERCEPTOR_NAME="lbServerInterceptor";

    private static final String CLIENT_CONTEXT_COOKIES_KEY = "clientContextCookiesKey";

    /**
     * Cookie attribute names that parseCookiesHeader drops. They are compared against the
     * lowercased token, so 'Path' is dropped too.
     */
    private static Set EXCLUDED_NAMES = new HashSet();
    static {
        EXCLUDED_NAMES.add("path");
        EXCLUDED_NAMES.add("comment");
        EXCLUDED_NAMES.add("domain");
        EXCLUDED_NAMES.add("max-age");
        EXCLUDED_NAMES.add("secure");
        EXCLUDED_NAMES.add("version");
        EXCLUDED_NAMES.add("expires");
    }

    /**
     * Tokenizes on ';' and '=' with the delimiters kept, and returns the token after the first
     * name that matches exactly and is followed by '='. For 'a=1; sticky-cookie=7f' the tokens are
     * a, =, 1, ;, ' sticky-cookie', =, 7f, so the result is 7f. The value is not trimmed. If the
     * name appears only as a value, it is followed by ';', so the check fails and scanning
     * continues. A null header or no match gives null.
     */
    public static String getCookie(String cookieHeader, String wantedCookie) {
        if (cookieHeader == null) return null;
        StringTokenizer tok = new StringTokenizer(cookieHeader, ";=", true);
        String token;
        String retVal = null;
        while (retVal == null && tok.hasMoreTokens()) {
            token = tok.nextToken();
            if (wantedCookie.trim().equals(token.trim())) {
                if (tok.hasMoreTokens() && tok.nextElement().equals("=") && tok.hasMoreElements()) {
                    retVal = tok.nextToken();
                }
            }
        }
        return retVal;
    }

    private static Random random = new Random();
    /**
     * Synchronized because a single Random is shared by every caller.
     */
    public static synchronized String genId() {

        return Long.toHexString(random.nextLong());
    }


    /**
     * Merges the new cookies over the stored ones by name. For example, a stored 'a=1; b=2; ' plus
     * a header 'b=3; path=/' gives a=1 and b=3, with path dropped. The result is written back in
     * the map's iteration order.
     */
    public static void addClientCookies(String cookieStr) {

        Map contextData = getServiceClientContextData();

        String clientCookies = (String) contextData.get(CLIENT_CONTEXT_COOKIES_KEY);
        Map clientCookiesMap = parseCookiesHeader(clientCookies);
        clientCookiesMap.putAll(parseCookiesHeader(cookieStr));
        cookieStr = cookieMapToString(clientCookiesMap);
        contextData.put(CLIENT_CONTEXT_COOKIES_KEY, cookieStr);
    }

    /**
     * An empty map yields null, which the client interceptor treats as having no Cookie header to
     * send. Every pair, the last one included, is followed by '; '.
     */
    private static String cookieMapToString(Map map) {
        if (map.size() == 0) return null;
        StringBuffer buffer = new StringBuffer();
        Map.Entry entry;
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            entry = (Map.Entry)iterator.next();
            buffer.append(entry.getKey()).append("=").append(entry.getValue());
            buffer.append("; ");
        }
        return buffer.toString();
    }

    /**
     * Names are trimmed and checked against EXCLUDED_NAMES. For 'path=/', path is dropped, and the
     * following '/' is skipped because the next token is ';', not '='. Bare flags such as secure
     * are skipped for the same reason. A later duplicate name overwrites an earlier one. Null
     * input gives an empty map.
     */
    private static Map parseCookiesHeader(String str) {

        if (str == null) return new HashMap(0);

        Map retVal = new HashMap();
        StringTokenizer tok = new StringTokenizer(str, ";=", true);
        String token;
        while (tok.hasMoreTokens()) {
            token = tok.nextToken().trim();
            // skip delimiters and cookie attributes such as path or domain
            if (   token.indexOf(';') == -1
                && token.indexOf('=') == -1
                && !EXCLUDED_NAMES.contains(token.toLowerCase())) {
                if (tok.hasMoreTokens() && tok.nextElement().equals("=") && tok.hasMoreElements()) {
                    retVal.put(token, tok.nextToken().trim());
                }
            }
        }
        return retVal;
    }

    public static String getClientCookies() {
        Map contextData = getServiceClientContextData();

        return (String) contextData.get(CLIENT_CONTEXT_COOKIES_KEY);
    }

    /**
     * An extra method just because of async client invocations let ServiceClient to have a ServiceClientContext in
     * Current different than the one in the ServiceClient's context.
     * @return context data of the ServiceClientContext, either from the ServiceClient or from Current.
     */
    private static Map getServiceClientContextData() {
        // During an async invocation the call context holds the client under async.client, and its
        // own context is used instead of the one in Current.
        ServiceClientImpl client = (ServiceClientImpl) Current.getCallContext().getContextData().get("async.client");
        ServiceClientContext context;
        if (client != null) {
            context = client.getContext();
        } else {
            context = Current.getServiceClientContext();
        }
        // No client context means there is nowhere to keep cookies, so both the read and the merge
        // fail with an unchecked exception.
        if (context == null) throw new RuntimeWrappedException("Unable to get service client context");

        return context.getContextData();
    }
}
