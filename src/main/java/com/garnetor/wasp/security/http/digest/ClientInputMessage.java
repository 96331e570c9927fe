/*
 * Wraps the transport input message of a digest-authenticated call so that the response can update
 * or drop the shared ClientInterceptor.Context. A 401 seen through getStatusCode removes the
 * cached context for the URI and user and raises ContextExpiredException. The first read or skip
 * instead takes the WWW-Authenticate header, if present, and stores it in the context, so the next
 * request signs with the new nonce.
 */
package com.garnetor.wasp.security.http.digest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

public class ClientInputMessage extends InputMessageWrapper {
    ClientInterceptor.Context context;
    /**
     * Set by the first read or skip, so the response headers are examined only once per message.
     */
    boolean initialized = false;

    ClientInputMessage( InputMessage delegate, ClientInterceptor.Context context) {
        
        super( delegate);
        
        this.context = context;
    }

    
    /**
     * @see org.garnetor.transport.InputMessage#available()
     */
    public int available() throws IOException {
        return super.available();
    }

    /**
     * @see org.garnetor.transport.InputMessage#getStatusCode()
     */
    public int getStatusCode() throws IOException {
        
        int status = super.getStatusCode();
        
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {            
            // Removing the cache entry makes the next intercept for this URI and user run the
            // realm pre-flight again instead of reusing the rejected context.
            ClientInterceptor.resetContext( context.uri, context.userId);
            throw new ContextExpiredException("Server returned error code 401.\n"+
                "Reason: bad password, security context expired or not available.");
        }
        
        return status;
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    public void mark(int readlimit) {
        super.mark(readlimit);
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return super.markSupported();
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        init();
        return super.read();
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        init();
        return super.read(b, off, len);
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        init();
        return super.read(b);
    }

    /**
     * @see java.io.InputStream#reset()
     */
    public void reset() throws IOException {
        // reset delegates to the wrapped stream, as mark and markSupported do.
        super.reset();
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        init();
        return super.skip(n);
    }

    private void init() throws IOException {
        
        if (initialized) return;
        // The flag is set before any header work, so an exception thrown below is not raised again
        // on later reads.
        initialized = true;
        
        String challenge = getStringHeader( "WWW-Authenticate");
        String peer = getStringHeader( "Server");
        
        if (HttpURLConnection.HTTP_UNAUTHORIZED == super.getStatusCode()) {            
            throw new RuntimeException( "Wrong authentication");
        }
        
        // A missing or empty challenge leaves the context's current AuthenticateStructure in
        // place.
        if (challenge == null) {
            return;
        }        
        
        if (challenge.length() == 0) {
            return;
        }

        // Replaces the parsed challenge under the context lock; the context object itself stays in
        // the cache.
        context.setChallenge( challenge, peer);
    }
}
