/*
 * Configuration view that LbModule narrows from the module configuration. A null mode becomes
 * cookie-insert there, and a null sticky name becomes sticky-cookie.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

public interface LbConfig {

    /** <b>Default:</b> "sticky-cookie" */
    public String getStickyName();
    /** <b>Default:</b> "sticky-cookie" */
    public void setStickyName(String stickyName);


    public String getCookieValue();

    public void setCookieValue(String cookieValue);


    /** mode: cookie-insert or cookie-passive */
    public String getMode();

    public void setMode(String mode);
}
