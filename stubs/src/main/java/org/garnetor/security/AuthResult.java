// Stand-in for the security core's result of an authentication: resultCode 0 with creds, else an errorReason.
package org.garnetor.security;

public class AuthResult {
    public int resultCode;
    public Credentials creds;
    public Exception errorReason;
}
