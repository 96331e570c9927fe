package com.garnetor.wasp.security.soapauth;

import java.io.IOException;

import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;

/**
 * Implementation for processing basic authentication header on the client side.
 */
public class ClientBasicAuthentication {

  /**
   * ProcessOutput method of the ClientBasicAuthentication will be invoke,
   * if ClientBasicAuthentication was defined in the request flow,
   * to append own SOAP header
   * into SOAP request
   *
   * @param message SOAP request
   */
  public static void processOutput(Message message)
        throws org.garnetor.xmlrpc.MultipleHeadersException, TokenizerException, IOException, HeaderProcessingException, org.garnetor.xmlrpc.MessageProcessingException{

    Object o;

   //extract user's authentication data from a storage - it could be a thread AuthenticationHelper
    o = AuthenticationHelper.getClientAuthData(null);
    // With no session on this thread, the request goes out without an authentication header.
    if (o == null){
      return;
    }
    // A session of another type is treated as an error rather than skipped.
    if( ! (o instanceof BasicAuthData)){
      throw new HeaderProcessingException("no basic authentication data availabe");
    }
    BasicAuthData data = (BasicAuthData)o;

   //construct own SOAP header
    BasicAuthHeaderElement bahe =  new BasicAuthHeaderElement(data.getUserName(),data.getPassword());
   //attach own SOAP header to SOAP request
    message.addHeader( bahe.getTokenizer() );
  }

  /**
   * processInputFault method of the ClientBasicAuthentication will be invoke,
   * if ClientBasicAuthentication was defined in the response flow,
   * if a SOAP message doesn't belong to the any request of user and some special handling
   * is required (for ex. in authentication technologies to calculate session key probably shared
   * between client and server). Processing can reject such message.
   *
   * @param message SOAP response
   */
  public static void processInputFault(Message message)
        throws org.garnetor.xmlrpc.MultipleHeadersException, TokenizerException, java.io.IOException, HeaderProcessingException{

    // Without a challenge header the fault is not handled here.
    BasicChallengeHeaderElement cahe = BasicChallengeHeaderElement.getBasicAuthHeaderElement(message);
    if( cahe == null)
	    return;

    // The realm is recorded on the session before throwing, so the caller can read it through
    // getErrorCode.
    AuthData data = AuthenticationHelper.getClientAuthData(null);
    if( data != null )
	data.setErrorCode(new AuthErrorCode(AuthErrorCode.BASIC_CHALLENGE_ERROR_NUM,cahe.getRealm()));
    // Always throws once a challenge is present, rejecting the message.
    throw new HeaderProcessingException ("Basic challenge is wrong. "+cahe.getRealm());
  }
}
