package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpRequest;
import com.garnetor.transport.http.client.HttpResponse;
import com.garnetor.transport.util.SocketEx;

public class HttpsResponse extends HttpResponse {
	/**
	 * Constructs new response.
	 *
	 * @param socket the Socket.
	 * @param request the HttpRequest.
	 * @param finishRequest true if finishing the request is enabled.
	 */
	public HttpsResponse( final SocketEx socket,
		final HttpRequest request, final boolean finishRequest )
	{
		super( socket, request, finishRequest );
	}
}
