// Stand-in for the security core's received credentials: the JAAS login of a caller's identity.
package com.garnetor.security.server;

import com.garnetor.security.CredentialsImpl;

import javax.security.auth.callback.CallbackHandler;

import org.garnetor.security.server.ReceivedCredentials;

public class ReceivedCredentialsImpl extends CredentialsImpl implements ReceivedCredentials {
    public ReceivedCredentialsImpl(String userName, String providerName, String loginContextName, CallbackHandler handler) {
        super(userName, providerName, loginContextName, handler);
    }
}
