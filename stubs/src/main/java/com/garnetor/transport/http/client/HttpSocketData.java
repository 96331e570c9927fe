// Stand-in for the server core's data kept with an HTTP client socket (SocketEx.ext).
package com.garnetor.transport.http.client;

import java.util.Map;

public class HttpSocketData {
    public String host;
    public int port;
    /** True when the socket goes through a proxy; this plain client connects directly. */
    public boolean useProxy;
    /** The connection properties the caller gave (e.g. "http.basicUserName"). */
    public Map properties;
}
