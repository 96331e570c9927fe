package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpConnection;
import com.garnetor.transport.http.client.HttpRequest;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

public class HttpsConnection extends HttpConnection {

	/**
	 * Constructor.
	 *
	 * @param socket the Socket.
	 * @param endpoint the endpoint.
	 * @param method the method.
	 * @param requestChunking true if sending chunking is enabled.
	 */
	public HttpsConnection(
			final SocketEx socket,
			final URI endpoint,
			final TransportMethod method,
			final boolean requestChunking )
	throws IOException
	{
		super( socket, endpoint, method, requestChunking );
	}

	protected HttpRequest newHttpRequest( final SocketEx socket,
			final URI endpoint, final TransportMethod method,
			final boolean chunking, final boolean checkResponse )
	throws IOException
	{
		return new HttpsRequest( socket, endpoint, method, chunking, checkResponse );
	}
}
