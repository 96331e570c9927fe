/*
 * Enforces HTTP Digest authentication on incoming requests by issuing challenges and tracking each
 * nonce it hands out. intercept reads the Authorization header. If the header is absent, names an
 * unknown nonce, or fails the opaque, nonce-count or URI checks in authenticate, initAuthenticate
 * stores a fresh Context under a new nonce, writes a WWW-Authenticate challenge and stops the
 * chain by throwing. When every check passes, received credentials built from the username and the
 * user store are set on the security Current, and the context's challenge goes back in the
 * response header. The nonce-to-Context table is static and guarded by CONTEXT_SYNC, and a timer
 * task sweeps out contexts whose time to live has passed.
 */
package com.garnetor.wasp.security.http.digest;

import com.garnetor.debug.Category;
import com.garnetor.security.httpdigest.AuthorizationStructureImpl;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.login.LoginException;

import org.garnetor.config.Configurable;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.util.RuntimeWrappedException;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.Base64;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.garnetor.wasp.security.http.digest.HttpDigestConfig;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class ServerInterceptor implements TransportInterceptor
{
	private static final Category log = Category.getCategory("com.garnetor.wasp.security.http.digest.ServerInterceptor");

	/**
	 * Maps each nonce sent in a challenge to its Context; shared by all instances, accessed only
	 * inside CONTEXT_SYNC, and pruned by CleanerThread.
	 */
	private static Hashtable contexts = new Hashtable(11, 0.75f);
	private static Object CONTEXT_SYNC = new Object();
	/**
	 * Set once by initCleanerThread; stays null while the configured sweep interval is zero or
	 * negative, and then no sweeping is scheduled.
	 */
	private static CleanerThread cleanerThread = null; 
	/**
	 * Shared settings that refresh() overwrites before the cleaner is scheduled and again before
	 * each challenge is built.
	 */
	private static ProviderConfiguration conf = new ProviderConfiguration();
	private static final SecureRandom random = new SecureRandom();

	public ServerInterceptor()
	{
	}

	public void load(Configurable config)
	{
	}

	/**
	 * Schedules the sweep on the first request, converting the interval from seconds to the
	 * milliseconds Timer expects: with the default 180 seconds the task first runs after 180000 ms
	 * and then every 180000 ms. While the interval is not positive, the configuration is re-read
	 * on every call.
	 */
	private final void initCleanerThread()
	{
		if(cleanerThread == null)
		{
			conf.refresh();
			if(conf.sweepInterval > 0)
			{
				cleanerThread = new CleanerThread();
				Timer timer = (Timer)org.garnetor.wasp.Context.getInstance("java.util.Timer");
				timer.schedule(cleanerThread, conf.sweepInterval*1000, conf.sweepInterval*1000);
			}
		}
	}

	public void destroy()
	{
	}
	
	/**
	 * A failed check leaves through initAuthenticate's StopProcessingException after the challenge
	 * has been written. The order matters: the context must be found and access() must bump its
	 * nonce count before authenticate compares that count with the client's nc value.
	 */
	public void intercept(Connection connection, InterceptorChain chain, int position) throws IOException, StopProcessingException
	{
		initCleanerThread();
		ServerConnection serverConnection = (ServerConnection)connection;

		//if there is no authentication, authenticate
    	String credentials = connection.getInputMessage().getStringHeader("Authorization");
		String peer = connection.getInputMessage().getStringHeader("User-Agent");
    		// initAuthenticate always throws, so the parsing below never sees a missing header.
    		if(null == credentials)
    	{
    		initAuthenticate(connection, false, HttpURLConnection.HTTP_UNAUTHORIZED);
    	}

		//create authorization from raw data
		AuthorizationStructureImpl authorization = new AuthorizationStructureImpl(credentials, peer);
		authorization.setMethod(connection.getMethod().toString());

    	//lookup context
   	Context context = null;
    	// A header without a nonce leaves context null and is treated like a nonce that was never
    	// issued or has already been swept.
    	if(null != authorization.getNonce())
    	{
			synchronized(CONTEXT_SYNC)
			{
        		context = (Context)contexts.get(authorization.getNonce());
			}
   	}
    	//if there is no such context, authenticate
    	if(context == null)
    	{
    		// Unknown or swept nonces are answered with stale=true in the new challenge.
    		initAuthenticate(connection, true, HttpURLConnection.HTTP_UNAUTHORIZED);
    	}
    	//refresh context, check other security structures
    	context.access();
    	authenticate(connection, context, authorization);

		try
		{
	    	//load user's password
	    	WaspCallbackHandler handler = new WaspCallbackHandler(authorization, PStore.getInstance("").getUserStore());

    	//create received credentials and set them as current
		   	ReceivedCredentials recCred = new ReceivedCredentialsImpl(authorization.getUsername(), "HttpDigest", "NameDigestAN", handler);

		   	Current current = Current.getInstance();
		   	current.setReceivedCredentials(recCred);

			EventManager.fireEvent(new LogEventAuthSuccess(authorization.getUsername(), "HttpDigest", serverConnection.getClientAddress(), connection.getURI().toExternalForm()));
   	}
	    	catch(BadPasswordException e)
	    	{
	    		throw new RuntimeException("cannot authenticate user: " + authorization.getUsername() + ", bad password exception");
	    	}
		catch(RuntimeWrappedException e)
		{
			// Only a wrapped LoginException is logged as a failure and answered with a new
			// challenge. Since initAuthenticate throws, the rethrow below is reached only for
			// other causes.
			if(e.getException() instanceof LoginException)
			{
				EventManager.fireEvent(new LogEventAuthFailed(authorization.getUsername(), "HttpDigest", serverConnection.getClientAddress(), connection.getURI().toExternalForm(), e));
				initAuthenticate(connection, false, HttpURLConnection.HTTP_UNAUTHORIZED);
			}
			throw e;
		}

    	//format next challenge
    	String auth = context.authen.toString();

    	//set header
    	connection.getOutputMessage().setStringHeader("WWW-Authenticate", auth);
    }

    /**
     * Builds a fresh challenge, records a Context for its nonce so the next request can be
     * matched, writes the challenge with the given status, flags the request as having produced a
     * fault, and throws; callers rely on it never returning.
     */
    private void initAuthenticate(Connection connection, boolean isStale, int statusCode) throws StopProcessingException
    {
    	AuthenticateStructure authen = new AuthenticateStructure();
    	resetAuthenticate(authen, connection, isStale);
		synchronized(CONTEXT_SYNC)
		{
    		// The entry must exist before the challenge leaves so that the reply can find it; the
    		// Context constructor starts it at nonce count 0.
    		contexts.put(authen.nonce, new Context(authen));
		}
    	sendChallenge(connection, authen, statusCode);
    	ServiceManagerImpl.faultGenerated.set(Boolean.TRUE);
    	throw new StopProcessingException();
    }

    private void resetAuthenticate(AuthenticateStructure authen, Connection connection, boolean isStale)
    {
       	authen.domain = connection.getURI().toExternalForm();
    	authen.realm = "HttpDigestAuthentication " + connection.getURI().toExternalForm();
    	try
    	{
    		// Each challenge gets 16 new random bytes as Base64 text, which also serve as the key
    		// into contexts.
    		byte[] nonceBytes = new byte[16];
    		random.nextBytes(nonceBytes);
    		authen.nonce = new String(Base64.encode(nonceBytes, false), Constants.UTF_8);
    	}
    	catch(UnsupportedEncodingException e) {/*ignore*/}
    	// opaque is a random 64-bit value in hex that the client echoes back and authenticate
    	// compares.
    	authen.opaque = Long.toHexString(random.nextLong());
    	if(isStale)
    	{
    		authen.stalePresent = true;
    		authen.stale = true;
    	}
    	// Algorithm and qop stay null when the configuration never supplied them.
    	conf.refresh();
    	authen.algorithm = conf.secAlgorithm;
    	authen.qop = conf.secQop;
    }

    /**
     * Sends the challenge as the response by setting the status and WWW-Authenticate header, then
     * flushing and closing the output message as an OutputStream. A failed write is only logged,
     * so initAuthenticate still stops the chain.
     */
    private void sendChallenge(Connection connection, AuthenticateStructure authen, int statusCode)
    {
    	//send AuthenticateStructure as challenge in header
    	OutputMessage omsg = connection.getOutputMessage();
    	omsg.setStatusCode(statusCode);
    	omsg.setStringHeader("WWW-Authenticate", authen.toString());
    	try
    	{
    		((OutputStream)omsg).flush();
    		((OutputStream)omsg).close();
    	}
    	catch(IOException e)
    	{
    		log.error("IOException when sending challenge, connection: " + connection.getURI().toExternalForm());
    	}

    }

    /**
     * A mismatched opaque gives 401, a mismatched nc when qop is present gives 401, and a digest
     * uri that differs from the endpoint location gives 400, each through a new challenge.
     * Example: the first request on a nonce finds count 1 after access(), so nc 00000001 parses as
     * hex 1 and passes; replaying 00000001 on the next request meets count 2 and fails.
     */
    private void authenticate(Connection connection, Context context, AuthorizationStructureImpl authorization) throws StopProcessingException
    {
    	//compare server + client values
		//"opaque" has to be equal
		//if qop is present, "nc" has to be equal to the nonce count of the context
		//header uri has to be equal with URI, which requested the resource
    	//if not, initAuthenticate
    	if(!context.authen.opaque.equals(authorization.getOpaque()))
    		initAuthenticate(connection, false, HttpURLConnection.HTTP_UNAUTHORIZED);
   	if(null != authorization.getQop())
    	{
		// The value stays -1 when nc is missing or not hex, and -1 cannot match because the count
		// is at least 1 by this point.
		int nonceCount = -1;
		try
		{
    			nonceCount = Integer.parseInt(authorization.getNc(), 16);
		}
		catch(Exception e) {/*ignore*/}
    		if(context.nonceCount !=  nonceCount)
    			initAuthenticate(connection, false, HttpURLConnection.HTTP_UNAUTHORIZED);
    	}

		String serverLocation = null;
		try
		{
			// If the location cannot be derived, serverLocation stays null, the comparison below
			// fails and the client gets 400.
			serverLocation = new Endpoint(connection.getURI().toExternalForm()).getLocation();
		}
		catch(Exception e) {/*ignore*/}
		if(!authorization.getUri().equals(serverLocation))
			initAuthenticate(connection, false, HttpURLConnection.HTTP_BAD_REQUEST);
    }

    /**
     * Server state for one issued nonce: the challenge that was sent, how many requests have used
     * it, and its expiry in epoch seconds.
     */
    static class Context
    {
    	AuthenticateStructure authen = null;
    	int nonceCount = -1;
    	long expiredTime = 0;
    	public Context(AuthenticateStructure authen)
    	{
    		this.authen = authen;
    		access();
    	}
    	/**
    	 * Each use bumps the count and moves expiry TTL seconds ahead; with the default TTL of
    	 * 600, a context touched at second 1000 expires at 1600. Synchronizing on the context
    	 * gives concurrent uses of one nonce distinct counts.
    	 */
    	public synchronized void access()
    	{
    		nonceCount++;
    		// expiration time in seconds
    		expiredTime = System.currentTimeMillis()/1000 + conf.TTL;
    	}
    }

    /**
     * Under CONTEXT_SYNC, removes every context whose expiry second is at or before the current
     * second, removing through the iterator while it walks the table.
     */
    static class CleanerThread extends TimerTask
    {
	    public void run()
	    {
		    synchronized(CONTEXT_SYNC)
		    {
			    Set entrySet = contexts.entrySet();
			    Iterator it = entrySet.iterator();
			    long currentTime = System.currentTimeMillis()/1000;
			    while(it.hasNext())
			    {
				    Map.Entry entry = (Map.Entry)it.next();
				    Context data = (Context)entry.getValue();
				    if(data.expiredTime <= currentTime)
				    	it.remove();
			    }
		    }
	    }
    }

    /**
     * Digest settings with defaults of a 600-second context TTL and a 180-second sweep interval;
     * algorithm and qop start null.
     */
    static class ProviderConfiguration
    {
    	long TTL = 10*60;
    	long sweepInterval = 3*60;
        String secAlgorithm = null;
        String secQop = null;

    	/**
    	 * Reads the HttpDigest provider properties of the current call's service endpoint. Each
    	 * getter is tried separately, so one that throws leaves only its own field unchanged, and
    	 * with no properties or no HttpDigestConfig view every field keeps its earlier value.
    	 */
    	public void refresh()
        	{
           		Configurable configurable = null;
           		HttpDigestConfig config = null;

		ServiceEndpointContext seCtx = org.ixretia.wasp.webservice.Current.getServiceEndpointContext();
		configurable = WaspSecurity.getProviderProperties(seCtx, "HttpDigest");

        		if(configurable != null)
        		{
        			config = (HttpDigestConfig)(configurable.narrow(HttpDigestConfig.class));
				if(config != null)
        			{
					try { secAlgorithm = config.getAlgorithm(); } catch(Exception e) {/*ignore*/}
					try { secQop = config.getQop(); } catch(Exception e) {/*ignore*/}
					try { TTL = config.getContextTTL(); } catch(Exception e) {/*ignore*/}
					try { sweepInterval = config.getSweepInterval(); } catch(Exception e) {/*ignore*/}
				}
        		}
        	}
    }
}
