/*
 * Accepts SPKM GSS security-context handshakes on a raw service endpoint, one token per request,
 * and tracks each context under a random session ID that is returned in the "x-garnetor-sessionID"
 * header. A first request, which has no ID, picks a GSSCredential from the service's credentials
 * or from the configured default identity, creates a context and registers it in two static
 * tables. Later requests find the context by ID and pass it the next token. init must run before
 * process because it sets the GSS manager, the TTL and the default credentials, and it schedules
 * CleanerThread to drop expired contexts. Every read and write of the two tables happens while
 * holding CONTEXT_SYNC.
 */
package com.garnetor.wasp.security.smanager;

import com.garnetor.debug.Category;
import com.garnetor.security.spkm.SpkmParseTokenResult;
import com.garnetor.security.spkm.SpkmSupport;
import com.garnetor.security.util.GSSHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.server.config.SessionManagerConfig;
import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.AuthResult;
import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.server.Current;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class SessionManager implements RawService, Initializable {
    
    /**
     * The tables are static, so every SessionManager instance shares them: contexts maps a
     * GSSContext to its ContextData, and id2Context maps a session ID to its GSSContext.
     */
    private static Hashtable contexts = new Hashtable(11, 0.75f);
    private static Hashtable id2Context = new Hashtable(11, 0.75f);
    /**
     * Lock under which a context and its ID mapping are added or removed together, so the two
     * tables stay in step.
     */
    private static Object CONTEXT_SYNC = new Object();
    
    private static final Category dbg = Category.getCategory("com.garnetor.wasp.security.smanager.SessionManager");

    /**
     * Context lifetime in seconds, 600 unless configuration supplies another value.
     */
    private long defaultTTL;
    private GSSManager gss;
 
    /**
     * Stays null unless the configured default identity authenticates with result code 0.
     */
    private Credentials  defaultCreds;

    private CleanerThread cleaner;

    /**
     * Handles one handshake step: it resolves or creates the session's context, echoes the session
     * ID, feeds the request token to acceptSecContext and writes any reply token into the output
     * message.
     */
    public void process(Connection conn) {
        ServerConnection serverConnection = (ServerConnection)conn;

        CallContext ctx = CallContext.getInstance();
        ServiceEndpointContext sc = (ServiceEndpointContext) ctx.get(CallContext.PARAMETER_HANDLER_WS_CONTEXT);
        
        if (sc == null) {
            throw new RuntimeException("Service not found");
        }
        
        try {
            // Forces creation of the implementation object. A failure is rethrown wrapped, with
            // the endpoint path in the message.
            sc.getServiceEndpoint().getServiceInstance().getImplementationObject();
        }
        catch (Exception e) {
            dbg.debug("Cannot initialize serviceInstance for ", e);    
            throw new RuntimeWrappedException("Cannot initialize serviceInstance for " + sc.getServiceEndpoint().getPath(), e);
        }
    
        Map serviceData = sc.getContextData();
        InputMessage inMsg = conn.getInputMessage();
        OutputMessage outMsg = conn.getOutputMessage();
        // Buffered so the token header can be read ahead and then rewound.
        BufferedInputStream bufIn = new BufferedInputStream(conn.getInputMessage());
        
        SpkmParseTokenResult spkmTk = new SpkmParseTokenResult();
        
        try {
            // Read the token header within the mark limit, then rewind so acceptSecContext sees
            // the whole token from its first byte.
            bufIn.mark(200);  
            SpkmSupport.spkmParseToken(bufIn, spkmTk);        
            bufIn.reset();
            // This check runs on every request, including requests that continue an existing
            // session.
            if (spkmTk.tokenType != SpkmSupport.INIT) {
                throw new RuntimeException("Invalid token type");
            }

            String sessionID = inMsg.getStringHeader("x-garnetor-sessionID");
            GSSContext currentContext = null;

            // A missing session header starts a new session.
            if (sessionID == null) {                
                Credentials[] serviceCreds = (Credentials[])serviceData.get("security.credentials");

                // Falls back to the default identity and stores it in serviceData, so later new
                // sessions for this service reuse it without this branch.
                if (serviceCreds == null || serviceCreds.length == 0) {
                    if (defaultCreds == null) {
                        throw new RuntimeException("Service is not authenticated and default identity is not configured");
                    }
                    serviceCreds =  new Credentials[1];
                    serviceCreds[0] = defaultCreds;
                    serviceData.put("security.credentials", serviceCreds);
                }

                if (serviceCreds == null) {
                    throw new RuntimeException("Service is not authenticated.");
                }
                
                Credentials creds = null;
                GSSCredential gssCredential = null;
                
                // The first credential whose JAAS Subject holds a GSSCredential wins; creds is
                // left pointing at that credential when the loop breaks.
                for (int i = 0; i < serviceCreds.length; i++) {
                    creds = serviceCreds[i];
                    // The Class object is looked up once and cached in a static field.
                    Set s = creds.getSubject().getPrivateCredentials((gssCredentialClass == null ? (gssCredentialClass = classForName("org.ietf.jgss.GSSCredential")) : gssCredentialClass));
                    if (!s.isEmpty()) {
                        gssCredential = (GSSCredential)s.iterator().next();
                        break;
                    }
                }
                
                if (gssCredential == null) {
                    throw new RuntimeException("Cannot obtain GSSCredential instance from the JAAS Subject\n" + 
                                               ".Service is not authenticated or the given identity is not created for SPKM mechanism.");
                }

                currentContext = gss.createContext(gssCredential);

                // The context is registered before the handshake completes, with expiry set to now
                // plus defaultTTL, so a handshake the client abandons is swept after that TTL.
                ContextData ctxData = new ContextData(creds, currentContext, defaultTTL);
                synchronized(CONTEXT_SYNC) {
                    // Draws new IDs until one is unused, while holding the lock, so two threads
                    // cannot claim the same ID.
                    do {
                        sessionID = newSessionID();
                    } while (id2Context.containsKey(sessionID));
                    ctxData.sessionID = sessionID;
                    contexts.put(currentContext, ctxData);
                    id2Context.put(sessionID, currentContext);
                }
            } else {
                // For a known ID only the table lookup needs the lock; an unknown ID, or one
                // already swept, ends in a RuntimeException.
                synchronized (CONTEXT_SYNC) {
                    currentContext = (GSSContext)id2Context.get(sessionID);
                }
                if (currentContext == null) {
                    throw new RuntimeException("Context for session ID " + sessionID + " was not found.");
                }
            }

            // The ID is set on every response, including the first, so the client can send it with
            // its next token.
            outMsg.setStringHeader("x-garnetor-sessionID", sessionID);
            outMsg.setContentType("application/binary");

            // An already established context returns here with only the headers set; the request
            // token is not consumed.
            if (currentContext.isEstablished()) {
                return;
            }
            
            // Reads the client token from the rewound stream and writes any reply token straight
            // into the output message.
            currentContext.acceptSecContext(bufIn, outMsg);
            // On completion the state becomes ESTABLISHED, the expiry restarts from now, and a
            // success event names the peer's source name.
            if (currentContext.isEstablished()) {
                ContextData ctxData;
                synchronized (CONTEXT_SYNC) {
                    ctxData = (ContextData)contexts.get(currentContext);
                }
                if (ctxData == null) {
                    throw new RuntimeException("Context for session ID " + sessionID + " was not found.");
                }
                ctxData.state = ContextData.STATE_ESTABLISHED;
                ctxData.expireTime = System.currentTimeMillis()/1000L + ctxData.ttl;
                LogEventAuthSuccess event = new 
                LogEventAuthSuccess(currentContext.getSrcName().toString(), 
                                    "SPKM", 
                                    serverConnection.getClientAddress(), 
                                    conn.getURI().toExternalForm());
                EventManager.fireEvent(event);
            }
            ((OutputStream)outMsg).flush();
            ((OutputStream)outMsg).close();
        } catch (GSSException e) {
            // GSS and I/O failures both fire an auth-failed event with an empty principal and are
            // then rethrown wrapped. Other RuntimeExceptions, such as a bad token type or an
            // unknown session, propagate without an event.
            EventManager.fireEvent(new 
                                   LogEventAuthFailed("",
                                                      "SPKM",
                                                      serverConnection.getClientAddress(), 
                                                      conn.getURI().toExternalForm(),
                                                      e));
            throw new RuntimeWrappedException(e);
        } catch (IOException e) {
            EventManager.fireEvent(new 
                                   LogEventAuthFailed("",
                                                      "SPKM",
                                                      serverConnection.getClientAddress(), 
                                                      conn.getURI().toExternalForm(),
                                                      e));

            throw new RuntimeWrappedException(e);
        }
    }
    
    /**
     * Loads settings: the TTL and the sweep period default to 600 s and 60 s when there is no
     * SessionManagerConfig or when the getter for that setting throws.
     */
    public void init(WebServiceContext container) {
        gss = GSSHelper.getManager1(Config.getId());
        
        Configurator config = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
        Configurable configurable = Configurator.getConfigurable("SessionManagerConfig", "main");
        long period;
        if (configurable == null) {
            defaultTTL = 600;
            period = 60;
        } else {
            SessionManagerConfig smConfig = 
            (SessionManagerConfig)configurable.narrow((sessionManagerConfigClass == null ?
                                                       (sessionManagerConfigClass = classForName("com.garnetor.wasp.server.config.SessionManagerConfig")) :
                                                       sessionManagerConfigClass));

            try {
                defaultTTL = smConfig.getContextTTL();
            }
            catch (Exception e) {
                defaultTTL = 600;
            }

            try {
                period = smConfig.getSweepInterval();
            }
            catch (Exception e) {
                period = 60;
            }

            String identityName = smConfig.getDefaultIdentityName();
            String identityPass = smConfig.getDefaultIdentityPassword();
            
            // The default identity is authenticated only when both name and password are
            // configured; any result code other than 0 leaves defaultCreds as it was.
            if (identityName != null && identityPass != null) {
                Current current = Current.getInstance();
                PrincipalAuthenticator auth = current.getAuthenticator();        
                try {
                    // The password is passed as UTF-8 bytes.
                    AuthResult result = auth.authenticate(identityName, identityPass.getBytes(Constants.UTF_8));
                    if (result.resultCode == 0){
                        defaultCreds = result.creds;
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeWrappedException(e);
                }                
            }
        }

        // Any previous cleaner is cancelled so that repeated init calls keep a single sweeper. The
        // period is in seconds, so 60 schedules the first sweep after 60000 ms and then one every
        // 60000 ms.
        Timer timer = (Timer)Context.getInstance("java.util.Timer");
        if (cleaner != null) {
            cleaner.cancel();
        }
        cleaner = new CleanerThread(this);
        timer.schedule(cleaner, period * 1000, period * 1000);
    }

    private static long lastID = 0;

    private static final SecureRandom sessionIDRandom = new SecureRandom();

    /**
     * Turns 16 random bytes into 32 lowercase hex characters. Padding keeps every byte two
     * characters wide: byte 10 gives "0a", since toHexString alone gives "a".
     */
    private static String newSessionID() {
        byte[] bytes = new byte[16];
        sessionIDRandom.nextBytes(bytes);
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * Stops the sweeper and disposes every registered context while holding the lock, ignoring
     * dispose failures.
     */
    public void destroy() {
        if (cleaner != null) {
            cleaner.cancel();
            cleaner = null;
        }
        synchronized (CONTEXT_SYNC) {
            for (Iterator i = contexts.keySet().iterator(); i.hasNext();) {
                GSSContext context = (GSSContext)i.next();
                try {
                    context.dispose();
                } catch (GSSException e) {
                }
            }
        }
    }
    
    /**
     * Returns null for an unknown or swept context. On a hit it slides the expiry to now plus ttl,
     * so a context in active use is not swept; the expiry is written outside the lock.
     */
    public static ContextData getContextData(GSSContext context) {
        ContextData res;
        synchronized (CONTEXT_SYNC) {
            res = (ContextData)contexts.get(context);
        }
        if (res == null) {
            return null;
        }
        
        res.expireTime = System.currentTimeMillis()/1000L + res.ttl;
        return res;
    }

    static Class gssCredentialClass;
    static Class sessionManagerClass;
    static Class sessionManagerConfigClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy caches need
     * no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Periodically disposes of and removes expired contexts.
     */
    static class CleanerThread extends TimerTask {
        private final SessionManager sessionManager;
        CleanerThread(SessionManager sessionManager) {
            this.sessionManager = sessionManager;
        }
        
        /**
         * Entries with expireTime <= now are removed, so an expiry of 1600 checked at 1600 is
         * dropped. Removing through the iterator keeps the iteration valid, and the ID mapping
         * goes in the same step while the lock is held.
         */
        public void run() {
            synchronized (CONTEXT_SYNC) {
                Iterator iterator = contexts.entrySet().iterator();
                long now = System.currentTimeMillis()/1000L;
                while (iterator.hasNext()) {
                    Map.Entry e = (Map.Entry)iterator.next();
                    ContextData data =  (ContextData)e.getValue();
                    if (data.expireTime <= now) {
                        try {
                            data.context.dispose();
                        } catch (GSSException ignore) {
                        }
                        
                        iterator.remove();
                        id2Context.remove(data.sessionID);
                    }
                }
            }
        }
    }

}
