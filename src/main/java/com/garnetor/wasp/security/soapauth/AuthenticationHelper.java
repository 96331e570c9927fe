package com.garnetor.wasp.security.soapauth;

import org.garnetor.xmlrpc.Message;

public class AuthenticationHelper{
        /**
         * Holds one AuthData per thread. The service argument below never selects it, so a thread
         * holds only one session at a time.
         */
        private static ThreadLocal clientAuthData = new ThreadLocal();

        public static final String AUTH_DATA = "SOAP_AUTH_DATA";


  public AuthenticationHelper(){
  }

  /**
   * Starts new client authentication session for given client service endpoint with given
   * authentication data.
   *
   * @param service given client service endpoint.
   * @param userName user name
   * @param password password
   * @param errorCode holder receiving the error code on failure
   * @param authType authentication type
   * @return true in case of successfull authentication session or false in other case.
   */
  public static boolean startClientAuthSession(
    Object service,
    String userName,
    String password,
    AuthErrorCode[] errorCode,
    byte authType){

    // Dispatches on the AuthData type constants. NONE succeeds without storing any data, and an
    // unknown type returns false.
    if( authType == AuthData.DIGEST_AUTH_TYPE){
      return startClientDigestAuthSession(service,userName,password,errorCode);
    } else if( authType == AuthData.BASIC_AUTH_TYPE) {
      return startClientBasicAuthSession(service,userName,password,errorCode);
    } else if( authType == AuthData.NONE_AUTH_TYPE) {
      return true;
    } else{
	return false;
    }
  }

  /**
   * Closes current authentication session for given client service endpoint.
   *
   * @param service client service endpoint.
   */
  public static void endClientAuthSession(Object service){
    // Clears the current thread's data, whatever service is passed.
    setClientAuthData(service, null);
  }

  /**
   * Returns current client authentication session for given client service endpoint.
   *
   * @param service client service endpoint.
   * @return client authentication data or null in case of no current session for given client service endpoint.
   */
  static AuthData getClientAuthData(Object service){
    return (AuthData)clientAuthData.get();
  }

  /**
   * Does nothing.
   */
  public static void setServerAuthType(byte authType){
  }

  /**
   * Returns new basic server authentication data.
   *
   * @return server authentication data.
   */
  static AuthData getServerAuthData(){
	  // Each call returns a fresh BasicAuthData, so nothing is shared between calls.
	  return new BasicAuthData();
  }

  private static void setClientAuthData(Object service, AuthData authData){
    clientAuthData.set(authData);
  }

  /**
   * Always returns true and leaves errorCode untouched. The stored data is what
   * ClientBasicAuthentication.processOutput later sends.
   */
  private static boolean startClientBasicAuthSession(Object service,String userName,String password,AuthErrorCode[] errorCode){
	BasicAuthData authData = new BasicAuthData();
	authData.setAuthType(AuthData.BASIC_AUTH_TYPE);
	authData.setUserName(userName);
	authData.setPassword(password);
	setClientAuthData(service,authData);
	return true;
  }

  private static boolean startClientDigestAuthSession(Object service,String userName,String password,AuthErrorCode[] errorCode){
	DigestAuthData authData = new DigestAuthData();
	try{
		// Action 1 makes ClientDigestAuthentication send the init challenge on the next outgoing
		// message.
		authData.setNextAction(DigestAuthData.SEND_INITCHANLLENGE_ACTION);
		authData.setAuthType(AuthData.DIGEST_AUTH_TYPE);
		setClientAuthData(service,authData);
		Message m = null;
		m.send();
	} catch(Exception e){
		// On failure, the code recorded in authData is copied out when the holder has a slot, and
		// the thread's session is dropped.
		if( errorCode != null && errorCode.length > 0 )
			errorCode[0] = authData.getErrorCode();
		setClientAuthData(service,null);
		return false;
	}
	return true;
  }
}
