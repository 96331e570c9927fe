/*
 * Adds an HTTP Basic Authorization header to outgoing requests, taking the name and password from
 * the first HttpBasic credential found in the call's stub credentials or, when there are none, in
 * the client security Current.
 */
package com.garnetor.wasp.security.http.basic;

import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.transport.Connection;
import org.garnetor.util.Base64;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

/**
 * This class acts as an interceptor used for sending HTTP Basic details
 */
public class ClientInterceptor implements TransportInterceptor {

    /**
     * @see org.garnetor.wasp.interceptor.TransportInterceptor#intercept(org.garnetor.transport.Connection, org.garnetor.wasp.interceptor.InterceptorChain, int)
     */
    public void intercept(Connection connection, InterceptorChain chain, int position) throws IOException {
        //get client credentials
        NamePasswordCredential cred = getClientCredentials();

        //form name,password combination
        String user = cred.getName();
        String password = cred.getPassword();
        // The name and password are joined with a colon and turned into UTF-8 bytes before Base64,
        // e.g. name a and password b give a:b, which encodes to YTpi and the header Basic YTpi.
        byte[] user_pass = (user+":"+password).getBytes(Constants.UTF_8);
        user_pass = Base64.encode(user_pass, false);
        String basicAuth = "Basic "+new String(user_pass, Constants.UTF_8); // "Basic QWxhZGRpbjpPcGVuU2VzYW1l"

        //set HTTP header
        if (connection.getOutputMessage() != null) {
            // With no output message the header is skipped; a missing credential has already
            // thrown before this check.
            connection.getOutputMessage().setStringHeader("Authorization", basicAuth);
        }
    }

    /**
     * @see org.garnetor.wasp.Module#load(org.garnetor.config.Configurable)
     */
    public void load(Configurable config) {
    }

    /**
     * @see org.garnetor.wasp.Module#destroy()
     */
    public void destroy() {
    }

    /**
     * Returns the first name/password credential of the HttpBasic provider.
     */
    public static NamePasswordCredential getClientCredentials() {
        org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();

        Map map = org.ixretia.wasp.webservice.Current.getCallContext().getContextData();
        //credentials set on the stub take precedence
        Credentials[] creds = (Credentials[]) map.get("Stub.credentials");

        // The client Current's credentials are used only when the stub supplied none or an empty
        // array.
        if (creds == null || creds.length == 0)
            creds = current.getCredentials();

        if (creds == null || creds.length == 0) throw new RuntimeException("No Credentials for HttpBasic found.");
         for (int i = 0; i < creds.length; i++) {
             // Null entries and other providers' credentials are skipped; the first HttpBasic
             // credential whose subject holds a NamePasswordCredential wins, and when it holds
             // several, the set's iteration order decides which one is returned.
             if ((creds[i] != null) && (creds[i].getProviderName().equals("HttpBasic"))) {
                Subject sub = creds[i].getSubject();
                Set credSet = sub.getPrivateCredentials(NamePasswordCredential.class);

                if ((credSet != null) && (credSet.size() != 0)) {
                    return (NamePasswordCredential)credSet.iterator().next();
                }
            }
         }
         // Reached both when no HttpBasic credential exists and when those present carry no
         // NamePasswordCredential.
         throw new RuntimeException("No NamePasswordCredential found.");
    }
}
