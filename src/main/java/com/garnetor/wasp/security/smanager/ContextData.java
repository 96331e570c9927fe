/*
 * Holds the state SessionManager keeps for one GSS context: the accepting credentials, a lifecycle
 * state, the session ID, and an expiry in epoch seconds. SessionManager writes the package-private
 * fields directly.
 */
package com.garnetor.wasp.security.smanager;

import org.garnetor.security.Credentials;
import org.ietf.jgss.GSSContext;

public class ContextData {
   
    GSSContext context;
    
    public static final int STATE_INTIALIZING = 1;
    public static final int STATE_ESTABLISHED = 2;
    
    Credentials acceptingCredentials;
    
    int state;
    
    String sessionID;
    
    long expireTime;

    long ttl;

    public ContextData(Credentials creds, GSSContext context, long ttl) {
        this.acceptingCredentials = creds;
        this.ttl = ttl;        
        this.context = context;
        // The expiry is in seconds, not milliseconds: a ttl of 600 at a clock of 1000 s gives
        // 1600.
        this.expireTime = System.currentTimeMillis()/1000L + ttl;
        this.state = STATE_INTIALIZING;
    }
    
    public Credentials getAcceptingCredentials() {
        return acceptingCredentials;
    }
    
    public GSSContext getGSSContext() {
        return context;
    }
    
    public int getState() {
        return state;
    }
}
