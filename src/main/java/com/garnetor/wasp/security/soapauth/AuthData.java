package com.garnetor.wasp.security.soapauth;

/**
 * Base client session data. authType defaults to DIGEST_AUTH_TYPE, and errorCode stays null
 * until a failure records one.
 */
public class AuthData{

    static public final byte DIGEST_AUTH_TYPE = 0x00;
    static public final byte BASIC_AUTH_TYPE  = 0x01;
    static public final byte NONE_AUTH_TYPE   = 0x02;

    protected AuthErrorCode errorCode = null;
    protected byte authType = DIGEST_AUTH_TYPE;

    public AuthData(){
    }

    public AuthErrorCode getErrorCode(){
        return errorCode;
    }

    public void setErrorCode(AuthErrorCode error){
        errorCode = error ;
    }

    public void setAuthType(byte type){
        authType = type ;
    }

    public byte getAuthType(){
        return authType;
    }
}
