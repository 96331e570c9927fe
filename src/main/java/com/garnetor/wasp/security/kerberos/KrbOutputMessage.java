/*
 * Buffers outgoing message bytes and sends them through the wrapped OutputMessage as
 * Kerberos-protected chunks. The write methods fill a fixed plaintext buffer. When it is full, and
 * on flush or close, the buffer is wrapped with the shared GSS context using the MessageProp the
 * subclass chooses, and the resulting token is written downstream. When the configuration requests
 * confidentiality and the private state is on, the real content type is kept so that initStream
 * can send it in a header and label the body as octet-stream.
 */
package com.garnetor.wasp.security.kerberos;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos message protector
 *
 */
abstract public class KrbOutputMessage extends OutputMessageWrapper {
    protected KrbContext context;
    private String orgContentType = null;
    
    /**
     * Largest plaintext chunk wrapped at once, so each flush turns at most this many bytes into
     * one token.
     */
    private final static int PLAIN_BUFFER_SIZE = 16384;
    
    private byte[] plainBuf;
    private int bufPos;
    private boolean initialized = false;
    
    protected KrbConfiguration config;
    
    public KrbOutputMessage( OutputMessage message, KrbContext context, KrbConfiguration config) {
        super( message);
        this.context = context;
        this.plainBuf = new byte[ PLAIN_BUFFER_SIZE];
        
        this.config = config;
    }
    public void write(int b) throws IOException {
        if(!initialized)
            initialize();
        if(bufPos >= plainBuf.length)
            flush();
        
        plainBuf[bufPos++] = (byte) b;
    }
    
    public void write(byte[] b) throws IOException {
        write( b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        if(!initialized)
            initialize();
        if(bufPos >= plainBuf.length)
            flush();
        
        // Spreads the input across buffer fills: with bufPos 16000 and len 1000, 384 bytes fill
        // the buffer, it is flushed, and the other 616 bytes go into the emptied buffer.
        int avail = plainBuf.length - bufPos;
        if(avail < len) {
            int writtenCount = 0;
            while(writtenCount < len) {
                if(avail >= len-writtenCount) {
                    System.arraycopy( b, off, plainBuf, bufPos, len-writtenCount);
                    bufPos += len-writtenCount;
                    writtenCount = len;
                }
                else {
                    System.arraycopy( b, off, plainBuf, bufPos, avail);
                    bufPos = plainBuf.length;
                    flush();
                    writtenCount += avail;
                    off += avail;
                    avail = plainBuf.length;
                }
            }
        }
        else {
            System.arraycopy( b, off, plainBuf, bufPos, len);
            bufPos += len;
        }
    }
    
    public void flush() throws IOException {
        if(!initialized)
            initialize();
        
        if(bufPos != 0) {
            MessageProp msgProp = getMessageProp();
            byte[] encrypted;
            try{
                // Only the filled part of the buffer, from 0 to bufPos, is wrapped, and bufPos is
                // reset only after wrap succeeds.
                encrypted = context.gssContext.wrap( plainBuf, 0, bufPos, msgProp);
            }
            catch(GSSException e) {
                // NO_CONTEXT means the GSS context can no longer be used, so the context is
                // disposed before the failure is reported as an IOException.
                if( e.getMajor() == GSSException.NO_CONTEXT)
                    context.dispose();
                
                throw new IOException( e.toString());
            }
            bufPos = 0;
            super.write( encrypted);
            super.flush();
        }
        
        super.flush();
    }
    /**
     * abstract there is differrent MessageProps for client and server
     *
     * @return    MessageProp according to used KrbMessage
     */
    abstract protected MessageProp getMessageProp();
    
    /**
     * Flushing first means any buffered plaintext is wrapped and sent before the underlying
     * message closes.
     */
    public void close() throws IOException {
        this.flush();
        super.close();
    }
    
    private void initialize() {
        this.initialized = true;
    }
    
    public void setContentType(String type) {
        super.setContentType(type);
        if(config.reqConf && config.privateState)
            this.orgContentType = type;
    }
    
    protected void initStream() throws IOException
    {
        if(config.reqConf && config.privateState){
            setStringHeader("x-garnetor-orig-type", this.orgContentType);
            setContentType("application/octet-stream");
        }
    }
}
