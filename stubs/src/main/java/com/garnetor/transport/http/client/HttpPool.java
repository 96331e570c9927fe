// Stand-in for the server core's HTTP client socket pool; this plain pool opens a new socket for each connection.
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * get attaches an HttpSocketData holding the host, port and properties, and HttpRequest takes its
 * Basic credentials from there.
 */
public class HttpPool {
    public HttpPool(int initialSize) {
    }

    public SocketEx get(String userinfo, String host, int port, int timeout, int updateInterval, Map properties)
            throws UnknownHostException, IOException {
        SocketEx s = new SocketEx();
        HttpSocketData data = new HttpSocketData();
        data.host = host;
        data.port = port;
        data.properties = properties;
        s.ext = data;
        s.socket = newSocket(s, host, port, timeout);
        return s;
    }

    protected Socket newSocket(SocketEx socket, String server, int port, int timeout) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(server, port), timeout);
        if (timeout > 0) s.setSoTimeout(timeout);
        return s;
    }
}
