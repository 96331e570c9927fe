/*
 * Wraps the request output so that the digest Authorization header is set just before the first
 * byte, flush or close reaches the underlying message. Each wrapper asks the shared context for
 * exactly one authorization, so every request advances the nonce count by one.
 */
package com.garnetor.wasp.security.http.digest;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;

public class ClientOutputMessage extends OutputMessageWrapper {
    ClientInterceptor.Context context;
    boolean initialized = false;

    public ClientOutputMessage(OutputMessage msg, ClientInterceptor.Context context) {
        super( msg);
        this.context = context;
    }

    public void write(int b) throws IOException {
        if (!initialized) {
            init();
        }
        super.write( b);
    }

    public void write( byte[] b) throws IOException {
        if (!initialized) {
            init();
        }
        super.write( b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!initialized) {
            init();
        }
        super.write( b, off, len);
    }

    public void flush() throws IOException {
        if (!initialized) {
            init();
        }
        super.flush();
    }

    public void close() throws IOException {
        if (!initialized) {
            init();
        }
        super.close();
    }

    /**
     * Runs once per message. Building the authorization here rather than in the constructor means
     * the header uses whatever challenge a previous response stored in the context.
     */
    private void init() {
        if (initialized) {
            return;
        }
        initialized = true;
                
        String auth = context.getAuthorization().toString();
        setStringHeader( "Authorization", auth);
    }

}
