/*
 * Drives the client side of digest SOAP authentication as a state machine held in the next-action
 * value of the thread's DigestAuthData. The session must have been started on the same thread,
 * because the data comes from a ThreadLocal, and it must be a DigestAuthData, since each method
 * casts it. Output sends the init challenge and then waits; a fault received while waiting moves
 * the session to client authentication.
 */
package com.garnetor.wasp.security.soapauth;

import org.garnetor.xmlrpc.Message;

public class ClientDigestAuthentication{

  public static void processOutput(Message message)
        throws org.garnetor.xmlrpc.header.HeaderProcessingException,
               org.garnetor.xml.TokenizerException,
               org.garnetor.xmlrpc.MessageProcessingException, java.io.IOException {

  // obtain clients digest authorization session
  DigestAuthData dad = (DigestAuthData)AuthenticationHelper.getClientAuthData(null);

  // Any other action sends nothing and leaves the state unchanged.
  if( dad.getNextAction() == DigestAuthData.SEND_INITCHANLLENGE_ACTION ){
    sendInitChallenge(message, dad);
  } else if( dad.getNextAction() == DigestAuthData.SEND_CLIENTAUTH_ACTION ){
    sendClientAuth(message, dad);
  }
  
  }

  public static void processInputFault(Message message)
        throws org.garnetor.xmlrpc.header.HeaderProcessingException {

  // obtain clients digest authorization session
  DigestAuthData dad = (DigestAuthData)AuthenticationHelper.getClientAuthData(null);

  // Faults are ignored unless the session is waiting for the next challenge.
  if( dad.getNextAction() == DigestAuthData.REC_NEXTCHANLLENGE_ACTION ){
    recNextChallenge(message,dad);
  }

  }

  /**
   * Normal responses do not change the session state.
   */
  public static void processInput(Message message) throws org.garnetor.xmlrpc.header.HeaderProcessingException{
  }


  /**
   * Builds the header from the session's user ID, realm, digest algorithm and generated client
   * nonce, passing null as the fourth argument, and then waits for the server's challenge.
   */
  private static void sendInitChallenge(Message message, DigestAuthData dad)throws java.io.IOException,
               org.garnetor.xml.TokenizerException,
               org.garnetor.xmlrpc.MessageProcessingException{

  // build the digest Init_Challenge header and add it to the message
    DigestInitChallengeHeader dich = new DigestInitChallengeHeader(dad.getUserId(),
                                                                  dad.getClientRealm(),
                                                                  dad.getDigestAlgorithm(),
                                                                  null,
                                                                  dad.getGenerateClientNonce());
    message.addHeader(dich.getTokenizer());
    dad.setNextAction(DigestAuthData.REC_NEXTCHANLLENGE_ACTION);
  }

  /**
   * Only advances the state, so the next output runs sendClientAuth.
   */
  private static void recNextChallenge(Message message, DigestAuthData dad){
    dad.setNextAction(DigestAuthData.SEND_CLIENTAUTH_ACTION);
  }

  /**
   * Only returns the state to waiting for the next challenge.
   */
  private static void sendClientAuth(Message message, DigestAuthData dad){
    dad.setNextAction(DigestAuthData.REC_NEXTCHANLLENGE_ACTION);
  }
}
