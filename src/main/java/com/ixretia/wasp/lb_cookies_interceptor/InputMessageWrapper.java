/*
 * Wraps a client-side input message so that the first read of its status, headers, content type or
 * multipart parts also records the response's Set-Cookie header in the client cookie store kept by
 * Utils. Each overridden accessor calls the superclass first, then setStickyId, which does its
 * work once per wrapper. LbClientInterceptor installs this wrapper on every client connection that
 * has an input message.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.Set;

import org.garnetor.transport.InputMessage;

public class InputMessageWrapper extends org.garnetor.transport.InputMessageWrapper {

    private static Category log = Category.getCategory("com.ixretia.wasp.lb_cookies_interceptor.InputMessageWrapper");

    /**
     * Makes setStickyId run at most once per wrapped message, and breaks the recursion through
     * getStringHeader, which calls setStickyId again.
     */
    private boolean stickyIdSet = false;

    public InputMessageWrapper(InputMessage inputMessage) {
        super(inputMessage);
    }

    public int getStatusCode() throws IOException {
        int retVal = super.getStatusCode();
        setStickyId();
        return retVal;
    }

    public Set getHeaderNames() throws IOException {
        Set retVal = super.getHeaderNames();
        setStickyId();
        return retVal;
    }

    public String getContentType() throws IOException {
        String retVal = super.getContentType();
        setStickyId();
        return retVal;
    }

    public String getStringHeader(String name) throws IOException {
        String retVal = super.getStringHeader(name);
        setStickyId();
        return retVal;
    }

    public int getIntHeader(String name) throws IOException {
        int retVal = super.getIntHeader(name);
        setStickyId();
        return retVal;
    }

    public long getDateHeader(String name) throws IOException {
        long retVal = super.getDateHeader(name);
        setStickyId();
        return retVal;
    }

    public String getMultipartType() throws IOException {
        String retVal = super.getMultipartType();
        setStickyId();
        return retVal;
    }

    public boolean nextPart() throws IOException {
        boolean retVal = super.nextPart();
        setStickyId();
        return retVal;
    }

    /**
     * An IOException while reading the header is logged and swallowed, so the accessor that
     * triggered this still returns its value. A missing header leaves the cookie store unchanged.
     */
    private void setStickyId() {
        if (stickyIdSet) return;
        try {
            // set before reading the header, since getStringHeader calls back here
            stickyIdSet = true;
            String cookieHeader = getStringHeader(Utils.SET_COOKIE_HEADER_NAME);
            if (cookieHeader != null) {
                Utils.addClientCookies(cookieHeader);
            }
        } catch (IOException ex) {
            log.error("", ex);
        }
    }

}
