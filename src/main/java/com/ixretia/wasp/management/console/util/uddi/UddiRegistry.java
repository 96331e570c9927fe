/*
 * Serializable value object describing one UDDI registry: its version, a length-limited name, and
 * its inquiry, publishing, web interface and security URLs. The constructors check that the
 * version is 1 to 3 and route name and security URL through their setters, so the name limit
 * applies there too. Two instances are equal when their inquiry and publishing URLs match, and
 * hashCode is derived from the same pair.
 */
package com.ixretia.wasp.management.console.util.uddi;

import java.io.Serializable;

public class UddiRegistry implements Serializable {
    /**
     * Upper bound checked by setName; a 64-character name passes, and a 65-character one throws.
     */
    private static int MAX_NAME_LENGTH = 64;

    /**
     * Kept when the no-argument constructor is used, since that constructor assigns nothing.
     */
    public int version = Constants.VERSION_1;
    private String name = "";
    public String inquiryUrl;
    public String publishingUrl;
    public String webInterfaceUrl;
    public String securityUrl;

    public UddiRegistry() {}

    /**
     * A version outside 1 to 3 throws through the message-only UddiException constructor, so errno
     * is E_FATAL_ERROR. Example: version 4 gives "Unknown registry version (4)!".
     */
    public UddiRegistry(int version, String webInterfaceUrl, String inquiryUrl, String publishingUrl) {
        if (version != Constants.VERSION_1 &&
            version != Constants.VERSION_2 &&
            version != Constants.VERSION_3) {
            throw new UddiException("Unknown registry version (" + version + ")!"); //$NON-NLS-1$,$NON-NLS-2$
        }
        this.version = version;
        this.webInterfaceUrl = webInterfaceUrl;
        this.inquiryUrl = inquiryUrl;
        this.publishingUrl = publishingUrl;
    }

    public UddiRegistry(int version, String webInterfaceUrl, String inquiryUrl, String publishingUrl,
        String securityUrl) {
        this(version, webInterfaceUrl, inquiryUrl, publishingUrl);
        this.setSecurityUrl(securityUrl);
    }

    /**
     * The name is set after the URLs, so an over-long name throws E_NAME_TOO_LONG from setName
     * even though the version check has already passed.
     */
    public UddiRegistry(String name, int version, String webInterfaceUrl, String inquiryUrl, String publishingUrl) {
        this(version, webInterfaceUrl, inquiryUrl, publishingUrl);
        this.setName(name);
    }

    public UddiRegistry(String name, int version, String webInterfaceUrl, String inquiryUrl, String publishingUrl,
        String securityUrl) {
        this(version, webInterfaceUrl, inquiryUrl, publishingUrl);
        this.setName(name);
        this.setSecurityUrl(securityUrl);
    }

    public int getVersion() {
        return version;
    }
    /**
     * Accepts any value; only the constructors restrict the version to 1 to 3.
     */
    public void setVersion(int version) {
        this.version = version;
    }
    public String getName() {
        return name;
    }
    /**
     * A null name is accepted and stored as is; only non-null names longer than MAX_NAME_LENGTH
     * throw.
     */
    public void setName(String name) throws UddiException{
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            throw new UddiException("Name is too long - maximum is " + MAX_NAME_LENGTH + " characters.", //$NON-NLS-1$,$NON-NLS-2$
                UddiErrorCodes.E_NAME_TOO_LONG);
        }
        this.name = name;
    }
    public String getInquiryUrl() {
        return inquiryUrl;
    }
    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }
    public String getPublishingUrl() {
        return publishingUrl;
    }
    public void setPublishingUrl(String publishingUrl) {
        this.publishingUrl = publishingUrl;
    }
    public String getWebInterfaceUrl() {
        return webInterfaceUrl;
    }
    public void setWebInterfaceUrl(String webInterfaceUrl) {
        this.webInterfaceUrl = webInterfaceUrl;
    }
    public String getSecurityUrl() {
        return securityUrl;
    }
    public void setSecurityUrl(String securityUrl) {
        this.securityUrl = securityUrl;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Returns 0 when either URL is null or empty, and such objects compare equal only when
        // both URLs match. Otherwise the result is the hash of "inquiry@publishing". For example,
        // inquiryUrl "x" and publishingUrl "y" hash the string "x@y". Name, version, web and
        // security URLs do not contribute, which matches equals.
        if (inquiryUrl == null || publishingUrl == null || inquiryUrl.length() == 0 || publishingUrl.length() == 0) {
            return 0;
        }
        return new StringBuffer()
            .append(inquiryUrl == null ? "noUrl" : inquiryUrl) //$NON-NLS-1$
            .append("@") //$NON-NLS-1$
            .append(publishingUrl == null ? "noUrl" : publishingUrl) //$NON-NLS-1$
            .toString() //$NON-NLS-1$
            .hashCode();
    }
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object anObject) {
        // Identity is the pair of inquiry and publishing URLs, compared null-safely. Two
        // registries with different names or versions but the same two URLs are equal.
        if (anObject != null &&
            anObject instanceof UddiRegistry &&
            (inquiryUrl == null ? ((UddiRegistry) anObject).inquiryUrl == null
                : inquiryUrl.equals(((UddiRegistry) anObject).inquiryUrl)) &&
            (publishingUrl == null ? ((UddiRegistry) anObject).publishingUrl == null
                : publishingUrl.equals(((UddiRegistry) anObject).publishingUrl))) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The text starts with a line break and lists name, version, web, inquiry and publishing
        // URLs; the security URL is not included.
        StringBuffer str = new StringBuffer();
        str.append("\n"); //$NON-NLS-1$
        str.append(
            "UddiRegistry:\n" + //$NON-NLS-1$
            " Name          : " + name + "\n" + //$NON-NLS-1$
            " Version       : " + version + "\n" + //$NON-NLS-1$
            " Web URL       : " + webInterfaceUrl + "\n" + //$NON-NLS-1$
            " Inquiry URL   : " + inquiryUrl + "\n" + //$NON-NLS-1$
            " Publishing URL: " + publishingUrl); //$NON-NLS-1$
        return str.toString();
    }
}
