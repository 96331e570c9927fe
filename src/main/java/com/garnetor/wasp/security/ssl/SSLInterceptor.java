package com.garnetor.wasp.security.ssl;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

/**
 * Server side SSL support. The purpose is that server service requires client authentization against
 * user repository using client certificate.
 *
 * <pre>Configuration steps:
 *   - Set https transport to TryClientAuth or ReqClientAuth (ixretia.transport.https.TryClientAuth.enable or
 *      ixretia.transport.https.ReqClientAuth.enable)
 *   - Create SSL security provider by URN urn:com:garnetor:SSL
 *   - (optional) configure SSL provider to Server category
 *   - Set this SSL security provider to some category.
 *   - Register ExampleUser into LDAP service with u-ExamplePrincipal attribute
 *     containing client certificate subject dn.
 *        Don't forget to put this entry into wasp/etc/server/authorization.xml.
 *   - Implement and register WS handled by SSL security provider.
 *   - Create client that uses WS from bullet5 created in LDAP. A new attribute setNoCheckTrustedOnClient() is available
 *     into org.ixretia.wasp.security.client.provider.URNProviderAuthenticator for ssl providers that creates
 *     entries in user repository by client certificate. Use this atribute in required way (it is possible because of
 *     https transport allows self signed certs.)
 * </pre>
 *
 * @audience public
 * @exclude_diagram
 */

public class SSLInterceptor implements TransportInterceptor {


  /**
   * Moves the credentials preset on this thread by SSLServerProvider into the security Current.
   * Every failure becomes an IOException, including a missing provider or missing credentials.
   */
  public void intercept(Connection connection, InterceptorChain chain, final int place) throws IOException {

    try {
      org.garnetor.security.server.Current current = org.garnetor.security.server.Current.getInstance();
      // A null provider or one of another type ends in the catch below, like any other failure.
      SSLServerProvider provider = (SSLServerProvider) current.getProvider("SSL");

      // Reading the preset also clears it, so each preset value is consumed once.
      ReceivedCredentials recCreds = provider.getPresetCurentAccepting();
      if (recCreds == null) {
        throw new RuntimeException("No user is registered with client certificate or no client certificate present.\n"
            + "Note that the SSL server authentication provider works only if the server side https transport needs client authentication.");
      }
      current.setReceivedCredentials(recCreds);

    } catch (Exception e) {

      // The response status is set before the failure propagates. This step is skipped when the
      // connection has no output message.
      OutputMessage outputMessage = connection.getOutputMessage();
      if (outputMessage != null) {
        outputMessage.setStatusCode(0);

      }
      // Only the original exception's class name and message are kept. The exception is not
      // attached as a cause.
      throw new IOException("setReceivedCredetials error " + e.getClass().getName() +
          " " + (e.getMessage() == null ? "" : e.getMessage()));
    }
  }

  /**
   * Nothing is read from the configuration.
   */
  public void load(Configurable config) {
  }

  public void destroy() {
  }
}
