/*
 * Base for SOAP authentication header elements. Subclass constructors set authType to one of the
 * header-kind constants and serialize themselves through getTokenizer; authType stays
 * UNKNOWN_HEADER if a subclass does not set it.
 */
package com.garnetor.wasp.security.soapauth;

public abstract class AuthHeaderElement implements AuthConstants {
  public static final byte UNKNOWN_HEADER = -1;
  public static final byte BASICAUTH_HEADER = 0;
  public static final byte BASICCHALLENGE_HEADER = 1;
  public static final byte DIGESTINITCHALLENGE_HEADER = 20;
  public static final byte DIGESTCLIENTAUTH_HEADER = 21;

  protected byte authType = UNKNOWN_HEADER;

  public AuthHeaderElement(){
  }

  public byte getAuthType(){
          return authType;
  }

public abstract org.garnetor.xml.Tokenizer getTokenizer()
      throws java.io.IOException, org.garnetor.xml.TokenizerException;

  protected static String genNonce(){
          return "AAA";
  }
}
