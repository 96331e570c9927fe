package com.garnetor.wasp.security.siteminder;

public interface SmProviderConfig
{
  /**
   * List of prefixes for accepted cookie names. Value can be "" which means
   * that all cookies will be accepted.
   * 
   * @return List of prefixes for cookie names
   */
  public String[] getCookiePrefixes();

  /**
   * List of prefixes for accepted cookie names. Value can be "" which means
   * that all cookies will be accepted.
   * 
   * @param cookies
   *          List of prefixes for cookie names
   */
  public void setCookiePrefixes(String[] cookies);

  /**
   * List of prefixes for accepted HTTP header names. Value can be "" which means
   * that all HTTP headers will be accepted.
   * 
   * @return List of prefixes for HTTP header names
   */
  public String[] getHttpHeaderPrefixes();

  /**
   * List of prefixes for accepted HTTP header names. Value can be "" which means
   * that all HTTP headers will be accepted.
   * 
   * @param hNames
   *          List of prefixes for HTTP header names
   */
  public void setHttpHeaderPrefixes(String[] hNames);
}
