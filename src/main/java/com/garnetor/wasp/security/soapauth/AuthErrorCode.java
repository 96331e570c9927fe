/*
 * Pairs a numeric authentication error code with its message. The constants give the known codes,
 * and the only constructor overwrites both field defaults.
 */
package com.garnetor.wasp.security.soapauth;

public class AuthErrorCode{
  static public final int NO_ERROR_NUM = 0;
  static public final int UNKNOWN_ERROR_NUM = 1;
  static public final int BASIC_CHALLENGE_ERROR_NUM = 2;

  protected int errorNum = NO_ERROR_NUM;
  protected String errorMessage = "";

  public AuthErrorCode(int errorNum, String errorMessage){
                this.errorNum = errorNum;
                this.errorMessage = errorMessage;
  }

  public String getErrorMessage(){
          return errorMessage;
  }

  public int getErrorNum(){
          return errorNum;
  }
}
