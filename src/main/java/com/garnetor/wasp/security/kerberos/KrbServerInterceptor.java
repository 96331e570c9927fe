/*
 * Establishes Kerberos GSS security contexts for incoming server requests and protects the rest of
 * the exchange with them. Contexts live in a static table keyed by a session ID, which the server
 * returns in the x-garnetor-sessionID header. A request without that header gets a new context.
 * While a context is not yet established, each request carries a token that is accepted and
 * answered, and processing stops there. Once it is established, the client principal is mapped to
 * a local name and set as received credentials in Current, and both messages are replaced by
 * Kerberos wrappers that share one configuration. A timer task drops contexts idle for a day.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.ixretia.monitoring.EventManager;

/**
 * This Authentication interceptor scans requests for Kerberos tokens and sets security context corresponding
 * to them in stack local Current.
 *
 */
public class KrbServerInterceptor implements TransportInterceptor {
    private static final Category log = Category.getCategory("com.garnetor.wasp.security.kerberos.KrbServerInterceptor");

    /**
     * Shared by every request and by the cleaner thread; the cleaner holds the table's lock for
     * its whole iteration.
     */
    private static Hashtable contexts = new Hashtable(11, 0.75f);
    
    /**
     * Appended to session IDs so that two IDs differ even if their random parts match; it is
     * incremented only under the class lock taken in createContext.
     */
    private static long lastSessionID = 0;

    private static final SecureRandom sessionIDRandom = new SecureRandom();

    /**
     * Builds the ID from 16 random bytes as 32 lowercase hex digits, then a dash, then the
     * counter. A byte 0x0a gives "0a" because values below 0x10 get the leading zero that
     * toHexString leaves out. The capacity of 53 covers 32 digits, the dash and up to 20 counter
     * characters.
     */
    private static String newSessionID() {
        byte[] bytes = new byte[16];
        sessionIDRandom.nextBytes( bytes);
        StringBuffer sb = new StringBuffer( bytes.length * 2 + 21);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            if (v < 0x10)
                sb.append( '0');
            sb.append( Integer.toHexString( v));
        }
        sb.append( '-').append( Long.toString( lastSessionID++));
        return sb.toString();
    }

    static class Context extends KrbContext {
        String sessionID = null;
        /**
         * Set at creation and by access(); the cleaner compares it with the current time to expire
         * the context.
         */
        long lastAccess;

        public Context( GSSContext gssContext, String sessionID) {
            this.gssContext = gssContext;
            this.sessionID = sessionID;
            this.lastAccess = System.currentTimeMillis();
        }
        
        public void access() {
            this.lastAccess = System.currentTimeMillis();
        }

        /**
         * Removes the session from the table, so a later request with this session ID finds no
         * context.
         */
        public void dispose() {
            contexts.remove( sessionID);
        }
    }

    static class ContextCleaner extends TimerTask {
        public void run() {
            // A context whose last access is at least 24 hours old is disposed and removed; for
            // example, one last used 25 hours ago is dropped on the next hourly run.
            final long TTL = 86400000; // 24hours
            long border = System.currentTimeMillis() - TTL;
            synchronized( contexts) {
                Set entrySet = contexts.entrySet();
                Iterator it = entrySet.iterator();
                while( it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Context context = (Context) entry.getValue();
                    if( context.lastAccess <= border) {
                        try {
                            // Disposal failures are ignored so that the entry is still removed.
                            context.gssContext.dispose();
                        } catch (GSSException e) {}
                        it.remove();
                    }
                }
            }
        }
    }

    static {
        // The shared Timer first runs the cleaner one hour (3,600,000 ms) after class loading and
        // then every hour.
        Timer t = (Timer) org.garnetor.wasp.Context.getInstance("java.util.Timer");
        t.schedule( new ContextCleaner(), 1000*60*60, 1000*60*60);
    }

    /**
     * Establishes the Kerberos context for the request, sets the received credentials
     * in Current and wraps the input and output messages.
     *
     * @param connection  input/output data accessor
     * @param chain       the invocation chain info
     * @param position    the position of this interceptor in the chain
     * @throws IOException                 if the client name cannot be obtained from the context
     * @throws StopProcessingException     while the context is being established
     */
    public void intercept(Connection connection, InterceptorChain chain, int position) 
        throws StopProcessingException, IOException 
    {
        String clientName;
        ServerConnection serverConnection = (ServerConnection) connection;
        InputMessage inMsg = connection.getInputMessage();
        
        // No session ID means the first request of a handshake, so a new context is created and
        // registered under a fresh ID.
        String sessionID = inMsg.getStringHeader("x-garnetor-sessionID");
        Context context = null;
        try {
            if( sessionID != null) {
                synchronized (contexts) {
                    context = (Context) contexts.get( sessionID);
                }
            } else {
                context = createContext();
                synchronized (contexts) {
                    contexts.put( context.sessionID, context);
                }
            }
            
            // initContext answers each handshake request directly by writing the reply token, so
            // normal processing has to stop.
            if(!context.gssContext.isEstablished()) {
                initContext( connection, context);
                throw new StopProcessingException();
            }
        }
        catch(StopProcessingException e) {
            throw e;
        }
        catch(Exception e) {
            EventManager.fireEvent( new LogEventAuthFailed("", "Kerberos",
                                                           serverConnection.getClientAddress(), connection.getURI().toExternalForm(), e));
            throw new RuntimeException("Kerberos context cannot be created");
        }
        
        
        if( !context.gssContext.isEstablished()) 
            throw new StopProcessingException();
        
        // A request marked as session initialization ends here even with an established context,
        // so it never reaches the service.
        if (connection.getInputMessage().getStringHeader("x-garnetor-sessionInit") != null) 
            throw new StopProcessingException();
        
        try {
            clientName = context.gssContext.getSrcName().toString();
        }
        catch(GSSException e) {
            EventManager.fireEvent( new LogEventAuthFailed("", "Kerberos",
                                                           serverConnection.getClientAddress(), connection.getURI().toExternalForm(), e));
            throw new IOException("cannot get clientName from GSSContext");
        }
        
        //name mapping for Kerberos
        clientName = KrbNameMapper.getInstance().getWaspPrincipalName( clientName);

        // Credentials use the mapped name, not the raw Kerberos principal, and are installed in
        // Current as the received credentials for this request.
        WaspCallbackHandler handler = new WaspCallbackHandler( clientName);
		Current current = Current.getInstance();
		current.setReceivedCredentials( 
            new ReceivedCredentialsImpl( clientName, "Kerberos", "NameMapping", handler));
        
        // A new configuration for each request, shared by both wrappers so that the output side
        // sees the privateState set while the input is read.
        KrbConfiguration config = getConfig();

        connection.setInputMessage(  new KrbServerInputMessage( inMsg, context, config));
        connection.setOutputMessage(new KrbServerOutputMessage( connection.getOutputMessage(), context, config));
    }

    public void load(Configurable config) throws WaspInternalException {
    }
    
    public void destroy() {
    }
    
    /**
     * Creates an accepting GSS context as the Subject of the server's Kerberos credentials.
     * Without such credentials the Subject is null and no acceptor name is given, so default
     * acceptor credentials are used.
     */
    public static Context createContext() throws PrivilegedActionException {
        Credentials cred = getServerCredentials();
        String userId = cred == null ? null : ((Principal) cred).getName();
        Subject subject = cred == null ? null : cred.getSubject();
        GSSContext gssContext = (GSSContext) Subject.doAs( subject, new GSSContextCreator( userId));
        
        Context ret = null;
        // Locks the lazily loaded class object so that concurrent calls generate session IDs one
        // at a time and no counter increment is lost.
        synchronized( krbServerInterceptorClass == null ? 
                      (krbServerInterceptorClass = classForName( "com.garnetor.wasp.security.kerberos.KrbServerInterceptor")) :
                      krbServerInterceptorClass) {

            ret = new Context( gssContext, newSessionID());
        }
        return ret;
    }

    /**
     * Continues establishing the security context with the token from the connection,
     * unless the context is already established.
     *
     * @param connection org.garnetor.transport.Connection
     * @param context    the context to establish
     */

    public static void initContext( final Connection connection, final Context context) throws PrivilegedActionException {      
        if(context.gssContext.isEstablished()) 
            return;
        
		Credentials cred = getServerCredentials();
        
        Subject subject = cred == null ? null : cred.getSubject();
        // The token exchange runs inside Subject.doAs so the acceptor can use the server's
        // Kerberos credentials.
        Subject.doAs( subject, new GSSContextInitiator( connection, context));
    }
    
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError so callers need not handle
     * ClassNotFoundException.
     */
    static Class classForName( String className) {
        try {
            return Class.forName( className);
        }
        catch(java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static KrbConfiguration getConfig() {
        return new KrbConfiguration();
    }

    static class GSSContextCreator implements PrivilegedExceptionAction {
        private String userId;
        public Object run() throws Exception {
            Oid krb5Mechanism = new Oid("1.2.840.113554.1.2.2");
            Oid krb5PrincipalNameType =  new Oid("1.2.840.113554.1.2.2.1");

            GSSName userName = userId == null ? null :
                GSSManager.getInstance().createName( userId, krb5PrincipalNameType);
            
            // ACCEPT_ONLY credentials let this context accept client tokens but not initiate a
            // context.
            GSSCredential serverCreds =
                GSSManager.getInstance().createCredential( 
                userName, GSSCredential.DEFAULT_LIFETIME, 
                krb5Mechanism, GSSCredential.ACCEPT_ONLY);
            
            return GSSManager.getInstance().createContext( 
                serverCreds); 
        }
        public GSSContextCreator( String userId) {
            this.userId = userId;
        }
    }

    static Class krbServerInterceptorClass;

    /**
     * Runs one step of the server side of the handshake: the response gets the session ID header,
     * the client token is read from the input message, and any reply token is written to the
     * output message.
     */
    static class GSSContextInitiator implements PrivilegedExceptionAction {
        Connection connection;
        Context context;
        
        public GSSContextInitiator( Connection connection, Context context) {
            this.context = context;
            this.connection = connection;
        }

        public Object run() throws Exception
        {
            ServerConnection serverConnection = (ServerConnection) connection;
            
            OutputMessage outMsg = connection.getOutputMessage();
            outMsg.setStringHeader( "x-garnetor-sessionID", context.sessionID);            
            InputMessage inMsg = connection.getInputMessage();
            if( !context.gssContext.isEstablished()) 
            {
                // The messages are used directly as token streams and are closed below, because
                // this request is fully handled by the handshake.
                context.gssContext.acceptSecContext( inMsg, outMsg);
            }
            // The success event fires only on the step that completes establishment.
            if( context.gssContext.isEstablished()) {
                EventManager.fireEvent( new LogEventAuthSuccess(context.gssContext.getSrcName().toString(), "Kerberos",
                                                                serverConnection.getClientAddress(), connection.getURI().toExternalForm()));
            }
            ((OutputStream) outMsg).flush();
            ((OutputStream) outMsg).close();
            ((InputStream) inMsg).close();
            return null;
        }
    };
    
    /**
     * Get current server credentials if presented
     *
     */
    static Credentials getServerCredentials() {
		// Returns the first non-null credential whose provider name is Kerberos, or null when
		// Current has none, in which case callers run with a null Subject.
		Current current = Current.getInstance();
        
		Credentials[] creds = current.getCredentials();
		if(creds == null || creds.length == 0)
			return null;
        
		for(int i=0; i < creds.length; i++) {
			if( creds[i] != null && creds[i].getProviderName().equals( "Kerberos"))
				return creds[i];
		}
		return null;
	}
}
