package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpRequest;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

class HttpsRequest extends HttpRequest {

	/**
	 * Constructor.
	 *
	 * @param socket the Socket.
	 * @param endpoint the endpoint.
	 * @param method the method.
	 * @param chunking true if sending chunking is enabled.
	 * @param checkResponse the response check flag passed to the superclass.
	 * @throws IOException if I/O error occurs.
	 */
	public HttpsRequest(
			final SocketEx socket,
			final URI endpoint,
			final TransportMethod method,
			final boolean chunking,
			final boolean checkResponse )
	throws IOException
	{
		super(socket, endpoint, method, chunking, checkResponse);
	}

	protected String getProxyUsernameKey() {
		return "https.proxyUserName";
	}

	protected String getProxyPasswordKey() {
		return "https.proxyPassword";
	}

	protected String getBasicUsernameKey() {
		return "https.basicUserName";
	}

	protected String getBasicPasswordKey() {
		return "https.basicPassword";
	}
}
