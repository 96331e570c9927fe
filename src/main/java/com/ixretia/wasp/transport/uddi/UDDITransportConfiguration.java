package com.ixretia.wasp.transport.uddi;

/**
 * This interface handles configuration for Wasp UDDI Transport.
 */

public interface UDDITransportConfiguration
{
    /**
     * Get default UDDI Inquiry Url.
     *
     * @return Default UDDI Inquiry Url as String.
     */
    public String getDefaultUDDIInquiryUrl();


    /**
     * Set default UDDI Inquiry Url.
     *
     * @param defaultUDDIInquiryUrl New value of default UDDI Inquiry Url.
     */
    public void setDefaultUDDIInquiryUrl(String defaultUDDIInquiryUrl);
}
