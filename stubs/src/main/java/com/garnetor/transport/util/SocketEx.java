// Stand-in for the server core's client socket holder: the socket of one client connection and the transport's
// data about it (ext).
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketEx {
    /** Data the transport keeps with the socket. */
    public Object ext;
    public Socket socket;

    public InputStream getInputStream() throws IOException { return socket.getInputStream(); }

    public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }

    public void setSoTimeout(int millis) throws IOException { socket.setSoTimeout(millis); }

    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    public String toString() {
        return String.valueOf(socket);
    }
}
