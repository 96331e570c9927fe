/*
 * Protects outgoing client calls with an SPKM GSS-API context per target URI and client name.
 * intercept takes SPKM credentials from the stub's context data or the client-wide Current and
 * pulls a GSSCredential from their JAAS subject. It then reuses a cached context or establishes
 * one by exchanging tokens with the target's session manager, and wraps the connection's output
 * and input messages with that context. load must run before intercept because it supplies the
 * GSSManager. removeClientContext and resetContexts drop entries from the static cache shared by
 * all instances.
 */
package com.garnetor.wasp.security.interceptor;

import com.garnetor.security.util.GSSHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

public class ClientInterceptor extends InterceptorBase
{
	/**
	 * Established GSSContexts keyed by target URI followed by the client's GSS name.
	 */
	private static Hashtable contexts = new Hashtable(11, 0.75f);
	private GSSManager gss;

	public void intercept( Connection connection, InterceptorChain intChain, int pos )
	{
		String uriString = connection.getURI().toExternalForm();

		Map map = Current.getServiceClientContext().getContextData();
		Credentials[] creds = (Credentials[])map.get("Stub.credentials");
		
		// if credentials are not set get from ClientManager 
		if ( creds == null || creds.length == 0 )
			creds = org.garnetor.security.client.Current.getInstance().getCredentials();

		if ( creds == null || creds.length == 0 )
		{
			throw new RuntimeException("No Credentials found.");
		}
		
		int i;
		// Stops at the first credentials whose provider is SPKM; when none match, the loop ends
		// with i equal to the array length.
		for ( i = 0; i < creds.length; i++ )
		{
			if (
				creds[i]
				.getProviderName()
				.equals("SPKM"))
				break;
		}
		if ( i == creds.length )
		{
			throw new RuntimeException("No SPKM credentials found");
		}

		// The GSSCredential class is resolved once and kept in gssCredentialClass; the first
		// element the set's iterator returns is used.
		Set gssCreds = creds[i].getSubject().getPrivateCredentials(
			gssCredentialClass == null ? (gssCredentialClass = classForName("org.ietf.jgss.GSSCredential")) : gssCredentialClass);

		if ( gssCreds == null || gssCreds.isEmpty() )
			throw new RuntimeException("Unable to get GSSCredential instance from JAAS Subject");

		GSSCredential cred = (GSSCredential)gssCreds.iterator().next();

		GSSName ourName;
		try
		{
			ourName = cred.getName();
		} catch ( GSSException e )
		{
			throw new RuntimeWrappedException(e);
		}

         // hash value in hashtable is concatenation of uri to target and
         // name of client
		String hashedValue = uriString + ourName;
            
		GSSContext context = (GSSContext)contexts.get(hashedValue);

		// For the handshake, the peer name is the target URI as a user name, confidentiality and
		// sequence detection are requested, and tokens go to the same endpoint with
		// select=session_manager.
		if(context == null)
		{
			try
			{
			GSSName peerName = gss.createName(uriString, GSSName.NT_USER_NAME);

			Endpoint sManagerURI;
			sManagerURI = new Endpoint(uriString);
			sManagerURI.setParameter("select", "session_manager");

			context = gss.createContext(peerName, null, cred, GSSContext.DEFAULT_LIFETIME);
			context.requestConf(true);
			context.requestSequenceDet(true);

			InputMessage inMsg = null;
			String sessionID = null;
			// Each round opens a new POST and gives initSecContext the previous reply (null on the
			// first round); it writes the next token into the request, and then the reply is read.
			// The session id from each reply is sent back on the next round, and any status other
			// than 200 aborts.
			while(!context.isEstablished())
			{
                CallContext callCtx = Current.getCallContext();
                Properties lookupProps = (Properties)callCtx.getContextData().get("CallContext.lookupProperties");

                ClientConnection con = sManagerURI.newConnection(TransportMethod.POST, lookupProps);
				OutputMessage outMsg = ((Connection)con).getOutputMessage();

				if(sessionID != null)
					outMsg.setStringHeader("x-garnetor-sessionID", sessionID);
				outMsg.setContentType("application/octet-stream");

				context.initSecContext(inMsg , outMsg);
				if(inMsg != null)
					((InputStream)inMsg).close();
				((OutputStream)outMsg).flush();
				((OutputStream)outMsg).close();

				inMsg = ((Connection)con).getInputMessage();
				if(inMsg.getStatusCode() != HttpURLConnection.HTTP_OK)
				{
					int status = inMsg.getStatusCode();
					((InputStream)inMsg).close();
					throw new RuntimeException("Unable to establish secure channel to: " + uriString + ", server returned: " + status);
				}
				sessionID = inMsg.getStringHeader("x-garnetor-sessionID");
			}

			// The last reply is closed only after the loop. The context is cached only once fully
			// established, and any handshake failure, including a non-200 status, is rethrown
			// wrapped with the target URI.
			if(inMsg != null)
					((InputStream)inMsg).close();

				// put new context to the hashtable
			contexts.put(hashedValue, context);
				}
			catch(Exception e)
				{
			//additional RuntimeException to carry a message
			throw new RuntimeWrappedException("Cannot establish secure channel to: " + uriString, e);
				}
			}

		if(context == null)
			throw new RuntimeException("Unable to establish secure connection to: " + uriString);

		OutputMessage outMsg = connection.getOutputMessage();
		outMsg.setStringHeader(SECURE_CONTENT_TYPE_NAME, SECURE_CONTENT_TYPE);
		connection.setOutputMessage(new SecureOutputMessage(outMsg, context));

		// The body is buffered so SecureInputMessage can mark and reset it; passing this and the
		// cache key lets it drop this context when the server answers 408.
		BufferedInputStream bufIn = new BufferedInputStream(connection.getInputMessage());
		connection.setInputMessage(new SecureInputMessage(connection.getInputMessage(), bufIn, context, this, hashedValue));

	}

	/**
	 * Creates the GSSManager that intercept uses for names and contexts, so it must run before any
	 * call.
	 */
	public void load(Configurable config){
		gss = GSSHelper.getManager1(Config.getId());
	}

	public void destroy(){}

	/**
	 * The key is the URI-plus-name cache key, not the bare URI; disposal errors are ignored and
	 * the entry is removed anyway.
	 */
	public void removeClientContext(String uri)
	{
	GSSContext context = (GSSContext)contexts.get(uri);
		if(context != null){
		try
		{
		context.dispose();
		}catch(GSSException e) {/*ignore*/}
		contexts.remove(uri);
		}
	}

	public static void resetContexts()
	{
		Iterator it = contexts.entrySet().iterator();
		while(it.hasNext() == true){
			Map.Entry entry = (Map.Entry)it.next();
			GSSContext context = (GSSContext)entry.getValue();
			try
			{
				context.dispose();
			} catch(GSSException e) {/*ignore*/}
		}
		contexts.clear();
	}
	
    private static Class gssCredentialClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, an Error rather than a checked exception.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
