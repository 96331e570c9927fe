/*
 * Client-side transport interceptor that attaches HTTP Digest authorization to outgoing calls. For
 * each connection it finds the caller's HttpDigest name and password and looks up a cached Context
 * keyed by URI and user. When no usable context exists, it sends a pre-flight POST to obtain the
 * server's challenge. It then wraps the connection's messages: the output side computes the
 * Authorization header on its first write, and the input side refreshes or removes the context
 * from the response. The static cache is shared by every interceptor instance and is cleared by
 * resetContexts.
 */
package com.garnetor.wasp.security.http.digest;

import com.garnetor.security.httpdigest.AuthorizationStructureImpl;
import com.garnetor.security.httpdigest.DigestCalculator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.webservice.CallContext;

/**
 * HttpDigest Client interceptor.
 * This generates and parses the digest headers in plain HTTP.
 */
public class ClientInterceptor
    implements TransportInterceptor
    {

    /**
     * Contexts keyed by the URI string, then "@", then the user id. Hashtable synchronizes each
     * single put, get and remove.
     */
    private static Hashtable contexts = new Hashtable( 11, 0.75f);
    
    public void intercept( Connection connection, InterceptorChain chain, int position)
        throws IOException
        {
           
        NamePasswordCredential cred = getClientCredentials();
        
        if (cred == null) {
            throw new RuntimeException("No HttpDigest credentials found.");            
        }
        
        String userId = cred.getName();        
        String password = cred.getPassword();
        
        Context context = null;
        
        try {
   
            String uri = connection.getURI().toExternalForm();
            context = getContext( uri, userId);
            
            // A cached context is dropped when both the supplied and the cached passwords are
            // non-null and differ, so a changed password forces a fresh challenge. A null on
            // either side keeps the cached context.
            if (context != null && password != null
                && context.password != null && !password.equals( context.password)) 
                {
                context = null;
                }
            
            if (context == null) {
                context = createContext( connection, userId, password);
            }
        }
        catch (Exception e) {
            // Any failure, including one from the pre-flight request, is rethrown as a
            // RuntimeException carrying the original class name and message.
            throw new RuntimeException(
                "HttpDigest Authorization error. " +e.getClass().getName()+ 
                " "+ (e.getMessage()==null ? "" : e.getMessage()));
        }
                        
        // Both wrappers share one context object, so a challenge stored by the input side is the
        // one the output side signs with on the next request.
        connection.setInputMessage(
            new ClientInputMessage( connection.getInputMessage(), context));
        
        connection.setOutputMessage(
            new ClientOutputMessage( connection.getOutputMessage(), context));  
        }

    public void load( Configurable config) {}

    public void destroy() {}

    
    public static NamePasswordCredential getClientCredentials() {

        Current current = Current.getInstance();

        // Credentials attached to the stub through the service client context take priority. The
        // thread's Current credentials are used only when the stub has none.
        Map cd = org.ixretia.wasp.webservice.Current.getServiceClientContext().getContextData();
        Credentials[] credList = (Credentials[]) cd.get("Stub.credentials");
        if(credList==null || credList.length==0) credList = current.getCredentials();

        if (credList == null || credList.length == 0) {
            throw new RuntimeException("No NamePasswordAN found.");
        }
        
        // Null entries are skipped. The first HttpDigest entry whose subject holds a
        // NamePasswordCredential is used; "HttpDigest" is also the provider name the two providers
        // give to their authenticator.
        for (int i = 0; i < credList.length; i++) {    
            
            if (credList[i] == null) {
                continue;
            }
            if (credList[i].getProviderName().equals( "HttpDigest")) {
            
                Subject sub = credList[i].getSubject();
                Set credSet = sub.getPrivateCredentials( NamePasswordCredential.class);
                
                if (credSet != null && credSet.size() != 0) {
                    return (NamePasswordCredential) credSet.iterator().next();
                }                
            }                
        }
        throw new RuntimeException("No NamePasswordAN found.");            
    }

    /**
     * Sends a separate POST with content type "x-garnetor-req-realm" and an empty body to get the
     * challenge. Any status other than 401 is an error. The new context is cached before it is
     * returned.
     */
    private Context createContext( Connection connection, String userId, String password)
                                                throws MalformedURLException,
                                                 IOException
        {
        
        
        String uri = connection.getURI().toExternalForm();
        Endpoint endpoint = new Endpoint( uri);        
        
        /*
         * Obtaining request realm
         */
        CallContext cc = org.ixretia.wasp.webservice.Current.getCallContext();
        // The current call's lookup properties are passed on to the new pre-flight connection.
        Properties lookupProps = (Properties)cc.getContextData().get("CallContext.lookupProperties");
        ClientConnection con = endpoint.newConnection( TransportMethod.POST, lookupProps);
        con.getOutputMessage().setContentType( "x-garnetor-req-realm");
        // Closing the output with no body written sends the pre-flight request; a 401 carrying a
        // challenge is the only accepted reply.
        con.getOutputMessage().close();
        InputMessage in = con.getInputMessage();
        
        int status = in.getStatusCode();
        if (status != HttpURLConnection.HTTP_UNAUTHORIZED)
            {
            in.close();
            throw new RuntimeException( "Server returns status code : "+status);            
            }
        
        String challenge = in.getStringHeader( "WWW-Authenticate");        
        String peer = in.getStringHeader( "Server");           
        
        // Only the two headers are used from this response, so the stream is closed before the
        // context is built.
        in.close();

        Context ret = new Context( challenge, userId, password, uri, peer);
        
        putContext( uri, userId, ret);        
        return ret;        
        }

    private void putContext( String uri, String userId, Context c) {
        contexts.put( uri+"@"+userId, c);
    }

    private Context getContext( String uri, String userId) {
        return (Context)contexts.get( uri+"@"+userId);
    }
    
    static void resetContext( String uri, String userId) {
        contexts.remove( uri+"@"+userId);
    }

    static void resetContexts() {
        contexts.clear();
    }

    /**
     * State for one URI and user: the parsed challenge, the credentials, and the counter used for
     * the nc value.
     */
    static class Context
        {
        AuthenticateStructure auth = null;
        
        String userId = null;
        String password = null;
        String uri = null;
        /**
         * Incremented before each authorization is built, so the first request sends a count of 1.
         */
        int nonceCount = 0;
        
        
        public Context( String challenge, String userId, String password,   
            String uri, String peer) 
                {
            
            this.setChallenge( challenge, peer);
            
            this.userId = userId;
            this.password = password;                        
            this.uri = uri;
            }
        
        /**
         * Synchronized together with getAuthorization, so a challenge arriving from a response
         * cannot change while its fields are read and the digest is computed.
         */
        public synchronized void setChallenge( String challenge, String peer) {            
            this.auth = new AuthenticateStructure( challenge, peer);            
        }

        public synchronized AuthorizationStructureImpl getAuthorization() {
            nonceCount++;
            
            AuthorizationStructureImpl authorization = new AuthorizationStructureImpl();
            
            try
                {
                // The digest uri parameter is the location taken from an Endpoint built on the
                // full URI, not the full external form.
                String authURI = new Endpoint( uri).getLocation();
                resetAuthorizationStructure( auth, authorization, userId, authURI, nonceCount);

                // The response hash is computed for method POST whatever the call itself does.
                String response = DigestCalculator.digestCalcResponse( authorization, userId,
                    password, "POST");                
                
                authorization.setResponse( response);
                }
            catch (Exception e) {
                throw new RuntimeException(
                    "Error initiating authorization element. " +e.getClass().getName()+ 
                    " "+ (e.getMessage()==null ? "" : e.getMessage()));
                }
            
            return authorization;
        }
    }
    
    
    /**
     * Copies the challenge parameters into the authorization and adds the username and digest uri.
     * Cnonce, qop and nc are filled only when the challenge offered qop; otherwise they stay
     * unset.
     */
    public static void resetAuthorizationStructure( AuthenticateStructure auth, AuthorizationStructureImpl authorization,
                String username, String uri, int nonceCount)
        {
        authorization.setUsername( username);
        authorization.setRealm( auth.getRealm());
        authorization.setNonce(auth.getNonce());
        authorization.setUri( uri);
        authorization.setAlgorithm(auth.getAlgorithm());
        authorization.setOpaque( auth.getOpaque());

        // qop set if necessary
        if (auth.getQop() != null) {
            // The client nonce is the current time in milliseconds, written as a decimal string.
            authorization.setCnonce( String.valueOf( Calendar.getInstance().getTime().getTime()));    // Create some client nonce
            // Only "auth" is ever sent, so it must be one of the offered qop values.
            if (!auth.getQop().matches( "(.*[\\s,\"])?auth([\\s,\"].*)?"))
                {
                // The pattern accepts auth only as a whole token bounded by whitespace, commas,
                // quotes or the ends of the string: "auth,auth-int" passes, while "auth-int" alone
                // reaches this throw.
                throw new RuntimeException( "qop :"+auth.getQop()+" not supported");      
                }                    
            authorization.setQop( "auth");            
            // AuthorizationStructureImpl formats the nc value from the counter passed in.
            authorization.setNc( AuthorizationStructureImpl.getNc(nonceCount));
        }                                
        
        // Peer carries the Server header captured together with the challenge.
        authorization.setPeer( auth.getPeer());
    }
}
