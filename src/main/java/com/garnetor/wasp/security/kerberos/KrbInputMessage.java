/*
 * Presents a received message body as plain bytes by unwrapping GSS tokens from the underlying
 * input, one at a time, into a buffer. The first read, skip or available call runs initialize,
 * which unwraps the first token; later reads refill the buffer once it is used up. A zero-length
 * buffer means end of stream; it is set when unwrap fails and the input is already exhausted.
 * Subclasses supply the MessageProp passed to unwrap, and the content type is taken from the
 * x-garnetor-orig-type header when that header is present.
 */
package com.garnetor.wasp.security.kerberos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

public abstract class KrbInputMessage extends InputMessageWrapper {
    protected KrbContext context;
    private boolean initialized = false;
    private byte[] plainBuf = null;
    private int bufPos = 0;
    InputStream input;
    protected KrbConfiguration config;

    KrbInputMessage(InputMessage inputMessage, KrbContext context, KrbConfiguration config) {
        super(inputMessage);
        this.context = context;
        input = inputMessage;
        this.config = config;
    }


    public int read() throws IOException {
        if(!initialized) {
            initialize();
        }

        // A null buffer here means the first unwrap threw; a zero-length buffer means the input
        // has ended.
        if(plainBuf == null || plainBuf.length == 0) {
            return -1;
        }

        if(bufPos < plainBuf.length) {
            return plainBuf[bufPos++] & 0xff;
        } else {
            // Refills the buffer when it is used up; a token that unwraps to zero bytes is treated
            // as end of stream.
            fillBuffer();
            if(plainBuf.length>0) {
                return plainBuf[bufPos++] & 0xff;
            }  else {
                 return -1;
            }
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if(!initialized) {
            initialize();
        }
        if(plainBuf==null || plainBuf.length == 0) {
            return -1;
        }

        int readCount = 0;

        // Example: 10 bytes buffered, bufPos 4 and len 20. The 6 remaining bytes are copied, then
        // new tokens are unwrapped and copied until 20 bytes are read or the input ends, in which
        // case the partial count is returned.
        int avail = plainBuf.length - bufPos;
        if(avail < len) {
            System.arraycopy(plainBuf, bufPos, b, off, avail);
            readCount = avail;
            off += avail;
            fillBuffer();
            if(plainBuf.length == 0) {
                if(readCount > 0) {
                    return readCount;
                } else {
                    return -1;
                }
            }

            while(plainBuf.length > 0 && readCount < len) {
                if(len <= readCount + plainBuf.length) {
                    System.arraycopy(plainBuf, bufPos, b, off, len - readCount);
                    bufPos += len - readCount;
                    readCount = len;
                } else {
                    System.arraycopy(plainBuf, bufPos, b, off, plainBuf.length);
                    readCount += plainBuf.length;
                    off += plainBuf.length;
                    fillBuffer();
                    if(plainBuf.length == 0) {
                        return readCount;
                    }
                }
            }
        } else {
            // Enough bytes are already buffered, so they are copied without touching the input.
            System.arraycopy(plainBuf, bufPos, b, off, len);
            bufPos += len;
            readCount = len;
        }

        return readCount;
    }

    public long skip(long n) throws IOException {
        if(!initialized) {
            initialize();
        }

        // A request to skip fewer than 1 byte skips nothing.
        if(plainBuf.length == 0 || n < 1) {
            return 0;
        }

        long skippedCount = 0;

        int avail = plainBuf.length - bufPos;
        if(avail < n) {
            // Example: avail 3 and n 10. Three bytes are counted and the buffer is refilled; the
            // remaining 7 are then taken from new buffers until n bytes are skipped or the input
            // ends.
            while(plainBuf.length > 0 && skippedCount < n) {
                if(avail >= n - skippedCount) {
                    bufPos += n - skippedCount;
                    skippedCount = n;
                } else {
                    skippedCount += avail;
                    fillBuffer();
                    if(plainBuf.length == 0) {
                        return skippedCount;
                    }
                    avail = plainBuf.length;
                }
            }
        } else {
            bufPos += n;
            skippedCount = n;
        }

        return skippedCount;
    }


    public int available() throws IOException {
        if(!initialized) {
            initialize();
        }

        // Counts only what is left in the current unwrapped buffer, not the input still waiting to
        // be unwrapped.
        return plainBuf.length-bufPos;
    }

    public void mark(int readlimit) {
    }

    public void reset() throws IOException {
        throw new IOException("Marks are not supported");
    }

    public boolean markSupported() {
        return false;
    }

    private void initialize() throws IOException {
        // The flag is set before filling, so a failing first unwrap is not retried; later reads
        // then see a null buffer and return -1.
        initialized = true;
        fillBuffer();
    }
    
    private void fillBuffer() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        MessageProp msgProp = getMessageProp();
        try {
            context.gssContext.unwrap(input, bOut, msgProp);
        } catch(GSSException ex) {
            // On an unwrap error, one byte is read to test for end of input. At the end, an empty
            // buffer signals end of stream. Otherwise that byte is consumed and the error is
            // raised as an IOException.
            if(input.read() == -1) {
                plainBuf = new byte[0];
                bufPos = 0;
                return;
            } else {
                if(ex.getMajor() == GSSException.NO_CONTEXT) {
                    // For the client Context this removes the cache entry, so the next intercept
                    // negotiates a new context.
                    context.dispose();
                }
                throw new IOException(ex.toString());
            }
        }
        plainBuf = bOut.toByteArray();
        bufPos = 0;
    }

    protected abstract MessageProp getMessageProp();

    public int getStatusCode() throws IOException {
        return super.getStatusCode();
    }

    public String getContentType() throws IOException {
        // The wrapped body's real type is carried in x-garnetor-orig-type; when that header is
        // absent or empty, the transport's own Content-type is returned.
        String origContentType = getStringHeader("x-garnetor-orig-type");
        if(origContentType == null || origContentType.length() == 0) {
            return super.getContentType();
        }
        return origContentType;
    }

    /**
     * Gives subclasses the transport-level content type without the header override.
     */
    protected String getUnmodContentType() throws IOException {
        return super.getContentType(); 
    }

    public String getStringHeader(String name) throws IOException {
        // The comparison ignores case, so any spelling of Content-type goes through the override.
        if("Content-type".equalsIgnoreCase(name)) {
            return getContentType();
        } else {
            return super.getStringHeader(name);
        }
    }
}
