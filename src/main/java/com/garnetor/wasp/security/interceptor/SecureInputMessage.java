/*
 * Presents a secured message body as plain bytes by unwrapping GSS tokens from the underlying
 * stream one at a time. The first read, skip or available call runs initialize, which learns the
 * context from the first token when none was given and unwraps that token. Later reads serve bytes
 * from plainBuf and call fillBuffer for the next token when it runs out, and an empty plainBuf
 * marks end of stream. Headers pass through to the wrapped message, except that Content-type
 * reports the original type and a 408 status drops the client's cached context.
 */
package com.garnetor.wasp.security.interceptor;

import com.garnetor.security.spkm.SpkmParseTokenResult;
import com.garnetor.security.spkm.SpkmSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

public class SecureInputMessage extends InputMessageWrapper 
{
    /**
     * Stream of wrapped tokens; it must support mark and reset when no context is supplied.
     */
    private InputStream input;
    private GSSContext context;
    private String uri;
    private InterceptorBase interceptor;
    /**
     * Plain bytes of the latest unwrapped token, with bufPos as the next unread index; length 0
     * means the stream has ended.
     */
    private byte [] plainBuf;
    private int bufPos;
    private boolean initialized;
    
    SecureInputMessage(InputMessage message, InputStream input, GSSContext context, InterceptorBase interceptor, String uri)
    {
        super(message);
        this.input = input;
        this.context = context;
        this.uri = uri;
        this. interceptor = interceptor;
    }

    /**
     * Returns the next byte as 0 to 255, unwrapping a new token when the current one is used up,
     * or -1 at end of stream.
     */
    public int read() throws IOException
    {
        if(!initialized)
            initialize();
        if( plainBuf.length == 0 )
            return -1;
        if( bufPos < plainBuf.length )
            return plainBuf[bufPos++] & 0xFF;
        else
        {
            fillBuffer();
            if( plainBuf.length > 0 )
                return plainBuf[bufPos++] & 0xFF;
            return -1;
        }
    }
    
    public int read(byte[] b ) throws IOException
    {
        return read( b, 0, b.length );
    }

    /**
     * Copies from the current token and, when it holds fewer than len bytes, blocks on unwrapping
     * further tokens until len bytes are copied or the stream ends. Example: with 3 bytes left,
     * len 10 and next tokens of 5 and 8 bytes, it copies 3, then all 5, then 2 of the 8, leaving
     * bufPos at 2 and returning 10.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if(!initialized)
            initialize();
        if( plainBuf.length == 0 )
            return -1;
        int readCount = 0;
        int avail = plainBuf.length - bufPos;
        if( avail < len ) // entire buffer can't fit in out buffer = b
        {
            System.arraycopy( plainBuf, bufPos, b, off, avail ); 
            readCount = avail;
            off += avail;
            fillBuffer();
            if( plainBuf.length == 0 )
            { 
                if(readCount > 0 )
                    return readCount; // end of stream, just return read data
                else
                    return -1; // end of stream
            }
            while( (plainBuf.length > 0) && (readCount < len ) )
            {
                if( len <= (readCount + plainBuf.length) ) // out buffer is "full"
                { 
                    System.arraycopy( plainBuf, bufPos, b, off, len - readCount ); 
                    bufPos += len - readCount; 
                    readCount = len;
                    continue;
                }
                System.arraycopy( plainBuf, bufPos, b, off, plainBuf.length ); 
                readCount += plainBuf.length;
                off += plainBuf.length;
                fillBuffer();
                if( plainBuf.length == 0 )
                    return readCount; // end of stream, just return read data
            }
            return readCount;
        }
        else
        {
            System.arraycopy( plainBuf, bufPos, b, off, len ); 
            bufPos += len;
            readCount = len;
            return readCount;
        }
    }
    
    /**
     * Crosses token boundaries like read(b, off, len). Example: with 4 bytes left, n 10 and next
     * tokens of 3 and 8 bytes, it skips 4, then 3, then 3 of the 8, leaving bufPos at 3 and
     * returning 10. It returns 0 for n below 1 or at end of stream.
     */
    public long skip(long n) throws IOException
    {
        if(!initialized)
            initialize();
        if( (plainBuf.length == 0 ) || (n < 1) )
            return 0;
        long skippedCount = 0;
        int avail = plainBuf.length - bufPos;
        if( avail < n ) // entire buffer can't fit in out buffer = b
        {
            while( (plainBuf.length > 0) && (skippedCount < n ) )
            {
                if( avail >= (n - skippedCount) ) // out buffer is "full"
                { 
                    bufPos += ( n - skippedCount );
                    skippedCount = n;
                    continue;
                }
                skippedCount += avail;
                fillBuffer();
                if( plainBuf.length == 0 )
                    return skippedCount; // end of stream, just return skipped data
                avail = plainBuf.length;
            }
            return skippedCount;
        }
        else
        {
            bufPos += n;
            skippedCount = n;
            return skippedCount;
        }    
    }
    
    /**
     * Counts only what is left of the current token and unwraps nothing after initialization.
     */
    public int available() throws IOException
    {
        if(!initialized)
            initialize();
        return plainBuf.length - bufPos;
    }
    
    /**
     * mark does nothing and reset always fails, consistent with markSupported returning false.
     */
    public void mark(int readlimit)
    {
    }
    
    public void reset() throws IOException 
    {     
        throw new IOException("Marks are not supported");
    }
    
    public boolean markSupported()
    {
        return false;
    }
    
    /**
     * With no context, it marks the stream, parses the first token's header to learn its context,
     * and resets so that fillBuffer unwraps that token from its start; any token type other than
     * WRAP is rejected.
     */
    private void initialize() throws IOException
    {
        if(context == null)
        {
            try 
            {
                input.mark(200);
                SpkmParseTokenResult result = new SpkmParseTokenResult();
                SpkmSupport.spkmParseToken(input, result);
                input.reset();
                if(result.tokenType != SpkmSupport.WRAP)
                    throw new IOException("Unexpected token type: " + SpkmSupport.tokenTypes[result.tokenType]);
                context = result.context;
            }
            catch (GSSException e)
            {
                throw new IOException(e.toString());
            }
        }
        fillBuffer();
        initialized = true;
    }
    
    /**
     * Unwraps exactly one token into plainBuf. An unwrap failure counts as end of stream only if
     * the input has no more bytes; otherwise it becomes an IOException.
     */
    private void fillBuffer() throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        MessageProp msgProp = new MessageProp(false);
        try 
        {
            context.unwrap(input, bOut, msgProp);
        }
        catch (GSSException e)
        {
            if( input.read() == -1 ) // end of stream
            {
                plainBuf = new byte[0];
                bufPos = 0;
                return;
            }
            else
                throw new IOException(e.toString());
        }
        plainBuf = bOut.toByteArray();
        bufPos = 0;
    }
    
    /**
     * A 408 is treated as an expired context: the interceptor drops its cached context under the
     * key held in uri, and ContextExpiredException is thrown instead of returning the code.
     */
    public int getStatusCode() throws IOException 
    {
        int retval = super.getStatusCode();
        if(retval == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        {
            boolean notNull = (interceptor != null) & (uri != null);
            if(notNull)
                interceptor.removeClientContext(uri);
            throw new ContextExpiredException("Server returned error code: 408");
        }
        return retval; 
    }       
    
    /**
     * Falls back to the wrapped message's content type when the original-type header is missing or
     * empty.
     */
    public String getContentType() throws IOException 
    {
        String origContentType = getStringHeader(InterceptorBase.ORIGIN_HEADER_TYPE_NAME);
        if (origContentType == null || origContentType.length() == 0)
        {
            origContentType = super.getContentType();
        }
        return origContentType;
	}
    
    public String getStringHeader(String name) throws IOException
    {
   		// Content-type lookups in any letter case go through getContentType, so generic header
   		// readers see the original type; the origin header has a different name, so this cannot
   		// recurse.
   		if ("Content-type".equalsIgnoreCase(name))
   			return getContentType();
   		return super.getStringHeader(name);
    }
}
