/*
 * Sets up an HTTP client to speak HTTPS. load merges the given configuration with any
 * "httpsPreferences" defaults, reads the server-certificate check flag and installs an HttpsPool
 * built on a JSSE SSL socket factory, then passes the merged configuration to the superclass.
 * vetoableChange pushes later changes of that flag into the pool, and newConnection wraps each
 * socket in an HttpsConnection whose chunking can be overridden per call.
 */
package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpClient;
import com.garnetor.transport.http.client.HttpConnection;
import com.garnetor.transport.https.impl.JSSEHelper;
import com.garnetor.transport.util.SocketEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.config.HttpsClientConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;

public class HttpsClient extends HttpClient {

	private static final boolean DEFAULT_CHECK_SERVER_CERT = true;

	/**
	 * Configurable class to cast in <code>load</code>.
	 */
	static Class httpsClientConfigClass;

	/**
	 * Constructor.
	 */
	public HttpsClient() {
		// Sets the inherited default port to the standard HTTPS port.
		super.DEFAULT_PORT = 443;
	}

	public void load(Configurable conf) {
		Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");

		Configurable confDefaults = Configurator.getConfigurable("httpsPreferences", "https");

		Configurable configuration;
		if (confDefaults != null) {
			configuration = Configurator.setDefaultsOnConfigurable(conf, confDefaults);
		} else {
			configuration = conf;
		}

		try
		{
			boolean checkCert = DEFAULT_CHECK_SERVER_CERT;
			// The config class is looked up only on first use and cached in the static field;
			// classForName turns a missing class into a NoClassDefFoundError.
			HttpsClientConfig config = ( HttpsClientConfig )configuration
				.narrow( httpsClientConfigClass == null?
						( httpsClientConfigClass
								= classForName( "org.garnetor.transport.config.HttpsClientConfig" ) )
								: httpsClientConfigClass );
			// If reading the flag throws, checkCert keeps its default of true.
			try
			{
				checkCert = config.getCheckServerCertificate();
			} catch ( Exception e ) {}

			// 13 is the pool's initial size.
			super.pool= new HttpsPool( 13, checkCert, JSSEHelper.createSSLSocketFactory() );
		} catch ( ClassNotFoundException e ) {
			throw new RuntimeWrappedException( e );
		} catch ( GeneralSecurityException e ) {
			throw new RuntimeWrappedException( e );
		}

		super.load( configuration );
	}

	/*
	 * (non-Javadoc)
	 * @see com.garnetor.transport.http.client.HttpClient#vetoableChange(
	 * 		java.beans.PropertyChangeEvent)
	 */
	public synchronized void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException
	{
		// The new value is cast to String; "true" in any letter case turns checking on, and any
		// other string or null turns it off.
		if (event.getPropertyName().equals("checkServerCertificate"))
		{
			( (HttpsPool)super.pool ).setCheckServerCertificate(
					Boolean.valueOf( (String) event.getNewValue() ).booleanValue() );
		}
		super.vetoableChange(event);
	}

	/**
	 * Creates a new connection to the server.
	 *
	 * @param socket the socket.
	 * @param endpoint the endpoint.
	 * @param method the method.
	 * @param properties properties
	 * @return the new connection.
	 * @throws IOException if IO error occurs.
	 */
	protected HttpConnection newConnection(SocketEx socket, URI endpoint,
			TransportMethod method, Map properties)
	throws IOException
	{
		// A per-call override leaves the field untouched: for example, properties holding
		// "https.request.chunking" = "false" turn off chunking for this connection only.
		boolean localRequestChunking = requestChunking;
		if ( properties != null )
		{
			String value = ( String )properties.get( "https.request.chunking" );
			if ( value != null )
			{
				localRequestChunking = Boolean.valueOf( value ).booleanValue();
			}
		}
		return new HttpsConnection( socket, endpoint, method, localRequestChunking );
	}

	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		} catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
