/*
 * Wraps each outgoing client connection in Kerberos message protection, using a GSS security
 * context that is cached per endpoint URI and user, or negotiating a new one. intercept finds the
 * Kerberos credential on the stub or on the thread. It checks the static contexts table only when
 * no service endpoint context is current. On a miss, createContext runs GSSContextCreator as the
 * credential's Subject. The creator exchanges tokens over separate POST connections until the
 * context is established, then stores it with putContext, and createContext reads it back under
 * the same uri@userId key. The wrapped input and output messages share that context, and the
 * handshake's session ID is sent as a header.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ietf.jgss.GSSContext;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

public class KrbClientInterceptor implements TransportInterceptor {
	private static final Category log = Category.getCategory("com.garnetor.wasp.security.kerberos.KrbClientInterceptor");

    public static final String GARNETOR_SESSION_HDR = "x-garnetor-sessionID";
    public static final String GARNETOR_SESSION_INIT = "x-garnetor-sessionInit";

    private static Hashtable contexts = new Hashtable(11, 0.75F); // the keys are "uri@userId"

    public KrbClientInterceptor() {
    }

    /**
     * Throws RuntimeException when no Kerberos credential is found. Any failure while finding or
     * creating the context is rethrown as a RuntimeException whose message carries the exception's
     * class name and message.
     */
    public void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException {
        Context context = null;
        Credentials cred = getClientCredentials();        
        if(cred == null){
			throw new RuntimeException("No credentials found.");
		}
        // The credential is cast to Principal, so a Kerberos Credentials object must also
        // implement Principal; its name becomes the user part of the cache key.
        String userId = ((Principal)cred).getName();
        Subject subject = cred.getSubject();
        KrbConfiguration config = getConfig(); 
        try {
            // When a service endpoint context is current the cache is skipped, so a new context is
            // negotiated for that call.
            if(Current.getServiceEndpointContext()==null) {
                String uri = connection.getURI().toExternalForm();
                context = getContext(uri, userId);
            }
            if(context == null) {
                context = createContext(connection, userId, subject, config);
            }
        } catch(Exception e){
			throw new RuntimeException("Kerberos Authentication error. " 
									+ e.getClass().getName() + " "
									+ (e.getMessage()==null?"":e.getMessage()));
		}

        // Both directions are wrapped with the same context and configuration, so reads unwrap and
        // writes wrap with matching GSS settings.
        connection.setInputMessage(new KrbClientInputMessage(connection.getInputMessage(), context, config));
        OutputMessage outMsg = new KrbClientOutputMessage(connection.getOutputMessage(), context, config);
        // The session header is set on the wrapper before it replaces the connection's output
        // message.
        outMsg.setStringHeader(GARNETOR_SESSION_HDR, context.sessionID);
        connection.setOutputMessage(outMsg);
    }

	/**
	 * Builds a new configuration from the current service client context on each call, so provider
	 * settings are read again for every request.
	 */
	static KrbConfiguration getConfig() {
		return new KrbConfiguration(Current.getServiceClientContext());
	}

    /**
     * Returns the Kerberos credentials attached to the stub or to the thread.
     */
    private Credentials getClientCredentials()
    {
        // Credentials under the "Stub.credentials" context key take priority; the thread's
        // security Current is used only when that entry is absent or empty. The first non-null
        // entry whose provider name is exactly "Kerberos" is returned, otherwise null.
        org.garnetor.security.client.Current current =
            org.garnetor.security.client.Current.getInstance();
        Map map = Current.getServiceClientContext().getContextData();
        Credentials[] creds =
            (Credentials[])map.get("Stub.credentials");
        if(creds==null || creds.length==0)
            creds = current.getCredentials();
        if(creds==null || creds.length==0) return null;
        for(int i=0; i<creds.length; i++)
        {      
            if(creds[i] != null 
			   && creds[i].getProviderName().equals("Kerberos")) return creds[i];
        }
        return null;
    }

    /**
     * Initialization.
     */
    public void load(Configurable config) throws WaspInternalException {
    }

    public void destroy() {
    }

    public static void putContext(String uri, String userId, Context context) {
        contexts.put(uri + "@" + userId, context);
    }

    public static Context getContext(String uri, String userId) {
        return (Context)contexts.get(uri + "@" + userId);
    }

    public static void removeContext(String uri, String userId) {
        contexts.remove(uri + "@" + userId);
    }

    public static void resetContext(String uri, String userId) {
        contexts.remove(uri + "@" + userId);
    }

    static void resetContexts() {
        contexts.clear();
    }    

    private Context createContext(Connection connection, String userId, Subject subject,
		KrbConfiguration config)
        throws java.security.PrivilegedActionException {

        // With no userId, the name of the first Subject principal whose runtime class is exactly
        // javax.security.auth.kerberos.KerberosPrincipal is used; if none matches, userId keeps
        // its null or empty value.
        if(userId==null || userId.length()==0)
        {
            Set princSet = subject.getPrincipals();
            Iterator it = princSet.iterator();
            while(it.hasNext())
            {
                Object obj = it.next();
                if(obj.getClass().getName().equals(
                    "javax.security.auth.kerberos.KerberosPrincipal")) {
                    if(obj instanceof Principal) {
                        userId = ((Principal)obj).getName();
                        break;
                    }
                }
            }
        }

        try {
            // GSSContextCreator returns nothing and stores the new context in the table, which is
            // why the result is read back with getContext below.
            Subject.doAs(
                subject,
                new GSSContextCreator(connection, userId, connection.getInputMessage(),
									  connection.getOutputMessage(), config));
        } catch(java.security.PrivilegedActionException paex) {
            // The checked exception is logged with its cause and rethrown unchanged; intercept
            // then turns it into a RuntimeException.
            log.error("cannot create new context for krb authentication for user " + userId,
                paex.getException());
            throw paex;
        } catch(Throwable ex) {
            // Other throwables are logged and passed on as unchecked exceptions.
            log.error("cannot create new context for krb authentication for user " + userId, ex);
            throw new RuntimeException(ex);
        }

        String uri = connection.getURI().toExternalForm();
        // Uses the userId possibly resolved above, which is the same key GSSContextCreator stored
        // under.
        return getContext(uri, userId);
    }

    /**
     * Pairs a GSS context with the cache key it was stored under, so that dispose can evict it.
     * KrbInputMessage calls dispose when unwrap reports NO_CONTEXT.
     */
    static class Context extends KrbContext {
        String userId = null;
        String uri = null;
        String sessionID;

        public Context(String userId, String uri, GSSContext gssContext, String sessionID) {
            this.userId = userId;
            this.uri = uri;
            this.gssContext = gssContext;
            this.sessionID = sessionID;
        }

        public void dispose() {
            removeContext(uri, userId);
        }
    }

    static class GSSContextCreator implements java.security.PrivilegedExceptionAction {
        private Connection connection;
        private String userId;
        InputStream inputStream;
        OutputStream outputStream;
        KrbConfiguration config;

        /**
         * Builds the server name, user name, credential and GSS context, then exchanges tokens
         * until the context is established. The result is stored in the table rather than
         * returned.
         */
        public Object run()
            throws
                Exception {

            String uri = connection.getURI().toExternalForm();

            // Kerberos V5 mechanism OID
            org.ietf.jgss.Oid krb5Oid =
                new org.ietf.jgss.Oid("1.2.840.113554.1.2.2");

            // define the name type that is required
            org.ietf.jgss.Oid krb5PrincipalNameType =
                new org.ietf.jgss.Oid("1.2.840.113554.1.2.2.1");

			// The service principal comes from the configured identities or from the endpoint
			// location; see KrbConfiguration.getServiceName.
			String nameStr = config.getServiceName(new Endpoint(connection.getURI()));
            org.ietf.jgss.GSSName serverName =
                org.ietf.jgss.GSSManager.getInstance().createName(nameStr, krb5PrincipalNameType);

            // create a name from a user log in
            org.ietf.jgss.GSSName userName =
                org.ietf.jgss.GSSManager.getInstance().createName(
                    userId,
                    org.ietf.jgss.GSSName.NT_USER_NAME);

            // create a user credential
            org.ietf.jgss.GSSCredential userCreds =
                org.ietf.jgss.GSSManager.getInstance().createCredential(
                    userName,
                    0,
                    krb5Oid,
                    org.ietf.jgss.GSSCredential.INITIATE_ONLY);

            // create a security context for a user
            org.ietf.jgss.GSSContext context =
                org.ietf.jgss.GSSManager.getInstance().createContext(
                    serverName,
                    krb5Oid,
                    userCreds,
                    org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);

            // The requested flags come from configuration. By default, mutual authentication and
            // confidentiality are requested and integrity is not.
            context.requestMutualAuth(config.reqMutualAuth);
            context.requestConf(config.reqConf);
            context.requestInteg(config.reqMic);

            InputMessage inMsg = null;
            OutputMessage outMsg = null;
            String sessionID = null;
            // Each round opens a new POST connection to the same URI with the call's lookup
            // properties. It sends the next token as octet-stream with the session-init marker
            // and, after the first reply, the server's session ID.
            while(!context.isEstablished()) {
                Endpoint sManagerURI = new Endpoint(uri);
                CallContext callContext = Current.getCallContext();
                Properties lookupProps = (Properties)callContext.getContextData().get("CallContext.lookupProperties");
                ClientConnection con = sManagerURI.newConnection(TransportMethod.POST, lookupProps);

                outMsg = ((Connection)con).getOutputMessage();
                outMsg.setContentType("application/octet-stream");
                if(sessionID != null) {
                    outMsg.setStringHeader(GARNETOR_SESSION_HDR, sessionID);
                }
                outMsg.setStringHeader(GARNETOR_SESSION_INIT, GARNETOR_SESSION_INIT);

                try {
                    // inMsg is null on the first round and holds the previous round's reply
                    // afterwards, so the server's token is read from it.
                    context.initSecContext(inMsg, outMsg);
                    outMsg.flush();
                    outMsg.close();
                } catch(Exception e) {
                    // The previous reply is closed before the error propagates, so its connection
                    // is not left open.
                    if(inMsg != null) inMsg.close();
                    throw e;
                }
                // A reply is checked only after its token has been consumed; any status other than
                // HTTP 200 aborts the handshake, and the status appears in the message.
                if(inMsg != null) {
                    if(inMsg.getStatusCode() != HttpURLConnection.HTTP_OK) {
                        int status = inMsg.getStatusCode();
                        inMsg.close();
                        throw new RuntimeException("Unable to establish secure channel to: " + uri + ", server returned: " + status);
                    }
                    inMsg.close();
                    inMsg = null;
                }
                // This connection's reply becomes the token source for the next round, or is
                // closed after the loop once the context is established.
                inMsg = ((Connection)con).getInputMessage();
                // Only the first reply's session ID is kept; it is reused for every later round
                // and stored in the cached Context.
                if(sessionID == null) {
                    sessionID = inMsg.getStringHeader(GARNETOR_SESSION_HDR);
                }
            }
            if(inMsg != null) {
                inMsg.close();
                inMsg = null;
            }

            // store the established context in the context map
            putContext(uri, userId, new Context(userId, uri, context, sessionID));
            return null;
        }

        public GSSContextCreator(Connection connection, String userId,
            InputStream inputStream, OutputStream outputStream, KrbConfiguration config) {
            this.connection = connection;
            this.userId = userId;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.config = config;
        }
    }
}
