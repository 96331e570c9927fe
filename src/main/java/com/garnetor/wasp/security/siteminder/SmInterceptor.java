/*
 * Transport interceptor that turns identity data carried in request headers and cookies into
 * received credentials for the current call. load fills two prefix sets from the provider
 * configuration. intercept then walks every request header, sending the Cookie header to
 * parseCookiesHeader and other headers through prefixMatch, and collects the accepted names and
 * values into one map. The user identity is taken from the SM-USERDN entry of that map, and the
 * map sits in the call context only while the credentials object is built. A successful run fires
 * an authentication success event.
 */
package com.garnetor.wasp.security.siteminder;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.SmLoginModule;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.config.Configurable;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.webservice.Current;

public class SmInterceptor implements TransportInterceptor
{
  private static Category log =
      Category.getCategory("com.garnetor.wasp.security.siteminder.SmInterceptor");

  /**
   * Filled by load; an empty set accepts every non-cookie header.
   */
  private Set httpHeaderPrefixes = new HashSet();

  /**
   * Filled by load; an empty set accepts every cookie name.
   */
  private Set cookiePrefixes = new HashSet();

  private static final String COOKIE_HEADER_NAME = "COOKIE";

  /**
   * Cookie attribute names, compared in lower case, that are never taken as cookie names.
   */
  private static Set EXCLUDED_NAMES = new HashSet();

  static
  {
    EXCLUDED_NAMES.add("path");
    EXCLUDED_NAMES.add("comment");
    EXCLUDED_NAMES.add("domain");
    EXCLUDED_NAMES.add("max-age");
    EXCLUDED_NAMES.add("secure");
    EXCLUDED_NAMES.add("version");
  }

  /**
   * Collects SiteMinder parameters from HTTP headers and cookies and sets
   * the received credentials of the current call.
   * 
   * @param connection
   *          Connection with client
   * @param interceptorChain
   *          Interceptor chain
   * @param index
   *          Position of interceptor in chain
   */
  public void intercept(Connection connection,
                             InterceptorChain interceptorChain, int index)
  throws StopProcessingException, IOException
  {
    InputMessage inputMessage = connection.getInputMessage();  
    // Each early return leaves the call's received credentials unchanged and throws nothing.
    if (inputMessage == null)
    {
      log.error("Cannot get input message");
      return; // fail
    }
    Set hns = inputMessage.getHeaderNames();
    if (hns == null)
    {
      log.error("No header names avaliable");
      return; // fail
    }

    Map parameters = new HashMap();

    // Get all available information from HTTP headers and cookies (if any).
    for (Iterator headerNames = hns.iterator(); 
        headerNames.hasNext(); )
    {
      String headerName = (String) headerNames.next();

      String headerValue = inputMessage.getStringHeader(headerName);

      // A later header overwrites an earlier entry with the same name, and cookie entries are
      // merged into the same map.
      processHeader(headerName, headerValue, parameters);
    }

    // It is expected that parameter identifying the user to be transfered in
    // parameter SM-UserDN.
    String userId = (String) parameters.get("SM-USERDN");
    // The HashMap lookup is case-sensitive, so the header or cookie name must arrive exactly as
    // SM-USERDN.
    if (userId == null)
    {
      log.error("No SiteMinder user identity available");
      return; // fail
    }
    
    // Default userstore
    UserStore userStore = null; 
    try
    {
      userStore = PStore.getInstance("").getUserStore();
    } catch (BadPasswordException bpe)
    {
      // A bad password on the store aborts the call as an unchecked exception.
      throw new RuntimeWrappedException("Unable get userstore", bpe);
    }
    Map contextData = Current.getCallContext().getContextData();
    // The parameter map is placed in the call context before the credentials object is built and
    // removed right after, so it is visible only during that construction; the callback handler
    // holds the same context map.
    contextData.put(SmLoginModule.CALL_CONTEXT_PARAM_KEY, parameters);
    WaspCallbackHandler callbackHandler = new WaspCallbackHandler
        (userId, null, userStore, contextData);

    org.garnetor.security.server.Current current = org.garnetor.security.server.Current.getInstance();

    // Create SiteMinder identity and set it to current ReceivedCredentials
    ReceivedCredentials recCred =new ReceivedCredentialsImpl(userId
        , SmServerProvider.PROVIDER_NAME, SmServerProvider.LOGIN_CONTEXT_NAME
        , callbackHandler);
    contextData.remove(SmLoginModule.CALL_CONTEXT_PARAM_KEY);
    current.setReceivedCredentials(recCred);
    
    // The cast requires a server-side connection; any other Connection type fails with
    // ClassCastException.
    EventManager.fireEvent(new LogEventAuthSuccess(userId, SmServerProvider.PROVIDER_NAME,
          ((ServerConnection) connection).getClientAddress(), connection.getURI().toExternalForm()));

  }

  static Class smProviderConfigClass;
  /**
   * Adds the configured prefixes without clearing the sets, so repeated loads accumulate; both
   * arrays must be non-null, and duplicates collapse in the sets.
   */
  public void load(Configurable configurable) throws WaspInternalException
  {
    SmProviderConfig config = (SmProviderConfig)configurable.narrow(smProviderConfigClass==null?(smProviderConfigClass=loadClass("com.garnetor.wasp.security.siteminder.SmProviderConfig")):smProviderConfigClass);

    String[] cookiePrefs = config.getCookiePrefixes();
    String[] httpHeaderPrefs = config.getHttpHeaderPrefixes();

    for (int i = 0; i < httpHeaderPrefs.length; i++)
    {
      String httpHeaderPref = httpHeaderPrefs[i];
      httpHeaderPrefixes.add(httpHeaderPref);
    }

    for (int i = 0; i < cookiePrefs.length; i++)
    {
      String cookiesPref = cookiePrefs[i];
      cookiePrefixes.add(cookiesPref);
    }
  }

  public void destroy()
  {
  // nothing to do here
  }

  private void processHeader(String headerName, String headerValue,
      Map parameters)
  {
    // The Cookie header is matched case-insensitively; any other header is kept under its original
    // name only if it passes the header prefix check.
    if (headerName.compareToIgnoreCase(COOKIE_HEADER_NAME) == 0)
    {
      parameters.putAll(parseCookiesHeader(headerValue));
    }
    else
    {
      if (prefixMatch(headerName, httpHeaderPrefixes))
        parameters.put(headerName, headerValue);
    }
    return;
  }

  /**
   * Cookies are separated by ";" and it is not allowed to have ";" inside
   * cookie name or value.
   */
  private Map parseCookiesHeader(String cookieHeader)
  {
    // A null header yields an empty map.
    if (cookieHeader == null)
    {
      return new HashMap(0);
    }

    Map retVal = new HashMap();
    // Delimiters are returned as tokens so names, "=" and ";" can be told apart; with prefix SM,
    // "SMSESSION=abc; path=/; SMUSER=x=y" yields SMSESSION to abc and SMUSER to x=y, because path
    // is excluded and a value runs to the next ";".
    StringTokenizer stringTokenizer = new StringTokenizer(cookieHeader, ";=",
        true);

    while (stringTokenizer.hasMoreTokens()) // until there is more cookies
    {

      String cookieName = stringTokenizer.nextToken().trim();
      // Delimiter tokens and excluded attribute names are skipped as candidate names.
      if (cookieName.indexOf(';') != -1 || cookieName.indexOf('=') != -1
          || EXCLUDED_NAMES.contains(cookieName.toLowerCase()))
        continue;

      // Short-circuit order matters: a name that fails the prefix check consumes nothing, so its
      // "=" and value are examined as names on later passes; a matched name consumes the next
      // token and is dropped if that token is not "=" or nothing follows it.
      if (prefixMatch(cookieName, cookiePrefixes)
          && stringTokenizer.hasMoreTokens()
          && stringTokenizer.nextElement().equals("=")
          && stringTokenizer.hasMoreElements())
      {
        StringBuffer cookieValue = new StringBuffer();
        // Collects tokens up to the next ";"; for "A=;B=1" the value of A is the empty string.
        while (stringTokenizer.hasMoreTokens())
        {
          String token = stringTokenizer.nextToken();
          if (token.equals(";"))
            break;
          cookieValue.append(token);
        }
        retVal.put(cookieName, cookieValue.toString().trim());
      }

    }

    return retVal;
  }

  private boolean prefixMatch(String paramName, Set prefixes)
  {
    // With no configured prefixes every name is accepted; a prefix of "" also matches every name
    // through startsWith.
    if (prefixes == null || prefixes.isEmpty())
      return true;

    for (Iterator it = prefixes.iterator(); it.hasNext();)
    {
      String prefix = (String) it.next();
      // Matching is case-sensitive.
      if (paramName.startsWith(prefix))
        return true;
    }

    log.debug("No prefix match the parameter " + paramName);
    return false;
  }

  /**
   * Same lookup as in the listener: a missing class becomes NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException notFound)
    {
      throw new NoClassDefFoundError(notFound.getMessage());
    }

  }

}
