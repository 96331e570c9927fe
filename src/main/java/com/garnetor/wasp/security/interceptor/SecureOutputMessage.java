package com.garnetor.wasp.security.interceptor;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Encrypts the message body with the GSS context: the written bytes are buffered and each full buffer (and the
 * rest at flush or close) goes out as one wrap token, which SecureInputMessage unwraps. A content type set on
 * the message travels in ORIGIN_HEADER_TYPE_NAME, the message itself being binary.
 */
public class SecureOutputMessage extends OutputMessageWrapper {
    private final static int PLAIN_BUFFER_SIZE = 16384;

    private GSSContext context;
    private String orgContentType = null;
    private byte[] plainBuf = new byte[PLAIN_BUFFER_SIZE];
    private int bufPos;

    public SecureOutputMessage(OutputMessage message, GSSContext context) {
        super(message);
        this.context = context;
    }

    public void write(int b) throws IOException {
        if (bufPos >= plainBuf.length)
            flush();
        plainBuf[bufPos++] = (byte) b;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (bufPos >= plainBuf.length)
                flush();
            int count = Math.min(len, plainBuf.length - bufPos);
            System.arraycopy(b, off, plainBuf, bufPos, count);
            bufPos += count;
            off += count;
            len -= count;
        }
    }

    public void flush() throws IOException {
        if (bufPos != 0) {
            byte[] encrypted;
            try {
                encrypted = context.wrap(plainBuf, 0, bufPos, new MessageProp(0, true));
            } catch (GSSException e) {
                throw new IOException(e.toString());
            }
            bufPos = 0;
            super.write(encrypted);
        }
        super.flush();
    }

    public void close() throws IOException {
        this.flush();
        super.close();
    }

    public void setContentType(String type) {
        this.orgContentType = type;
        super.setContentType(type);
    }

    protected void initStream() throws IOException {
        if (orgContentType != null) {
            setStringHeader(InterceptorBase.ORIGIN_HEADER_TYPE_NAME, orgContentType);
            super.setContentType("application/octet-stream");
        }
    }
}
