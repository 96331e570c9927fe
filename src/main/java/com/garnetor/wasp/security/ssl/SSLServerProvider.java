/*
 * Passes the credentials of an accepted SSL client from presetCurrentAccepting to SSLInterceptor,
 * which reads them with getPresetCurentAccepting. The hand-off uses a static ThreadLocal, so the
 * preset must run on the thread that later runs the interceptor. The getter clears the slot, so
 * each preset value can be read once. The constructor sets the inherited names, server interceptor
 * and authenticator fields.
 */
package com.garnetor.wasp.security.ssl;

import com.garnetor.debug.Category;
import com.garnetor.wasp.security.providerbase.PrincipalAuthenticatorBase;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

import org.garnetor.security.server.ReceivedCredentials;

/**
 * HTTPS provider. The principal name is user certificate subject.
 * Note you have to set appriate attribute of ldap user otherwise it won't work.
 *
 * See comments in SSLInterceptor.
 *
 * @audience public
 * @exclude_diagram
 */
public class SSLServerProvider extends ServerProviderBase {

  /**
   * Static, so every instance shares it, but each thread sees only the value it stored itself.
   */
  private static ThreadLocal recCredLocal = new ThreadLocal();

  Category log = Category.getCategory("com.garnetor.wasp.security.ssl.SSLServerProvider");

  public SSLServerProvider() {

    this.names = ServerProviderBase.SSL_SERVER_NAMES;
    this.serverInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][SSLInterceptor]";
    this.authenticator = new PrincipalAuthenticatorBase(
        "SSL",
        "Credentials",
        true);
    this.serverInterceptorDirection = 3;
    this.clientInterceptorName = "";
    this.clientInterceptorDirection = 0;
  }

  public void setCurrentInitiating(Map parameters) {
  }

  public void unsetCurrentInitiating(Map parameters) {
  }

  public void setCurrent(Map parameters) {
  }

  public void unsetCurrent(Map parameters) {
  }


  public void presetCurrentAccepting(ReceivedCredentials recCred) {
    recCredLocal.set(recCred);
  }

  public ReceivedCredentials getPresetCurentAccepting() {
    // After the slot is cleared, a second call on the same thread returns null until the next
    // preset.
    ReceivedCredentials ret = (ReceivedCredentials) recCredLocal.get();
    recCredLocal.set(null);
    return ret;
  }

  public void resetContexts(Map parameters) {
  }

  public Class getPropertiesIface() {
    return null;
  }

}
