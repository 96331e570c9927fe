/*
 * Provides static helpers for reading message headers. parseMsg builds a KrbGSSMsg from a stream,
 * and MsgHeader uses readFully and the byte-array readInt to read its fields. Integers are 16-bit
 * unsigned values with the high byte first.
 */
package com.garnetor.wasp.security.kerberos.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;

public class KrbGSSMsgParser {
	
	public static KrbGSSMsg parseMsg(InputStream in) throws GSSException, IOException {
		return new KrbGSSMsg(in);
	}
	
	
	static final void readFully(InputStream in, byte[] buf) throws IOException {
		readFully(in, buf, 0, buf.length);
	}

	static final void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // A single read may return fewer bytes than asked for, so the loop keeps reading until len
        // reaches zero. An EOFException reports how many bytes were still missing.
        while (len > 0) {
            int bytesRead = in.read(buf, off, len);
	    if (bytesRead == -1)
		throw new EOFException("Cannot read all " + len +
				       " bytes needed to form this token!");
            off += bytesRead;
            len -= bytesRead;
        }
    }

	static final int readInt(InputStream in) throws IOException {
		int b1 = in.read() & 0xFF;
		int b2 = in.read() & 0xFF;
		
		// For example, bytes 0x01 and 0x02 give (1 << 8) | 2 = 258.
		return (b1 << 8) | b2;
	}
	
	/* Helper routine that reads a 2-byte unsigned integer,
	 * most significant byte first, from a byte[] at a given offset.
	 */
	
	static final int readInt(byte[] buffer, int offset) {
		// Masking with 0xFF stops sign extension, so the byte 0xFF gives 255 rather than -1.
		int b1 = buffer[offset] & 0xFF;
		int b2 = buffer[offset+1] & 0xFF;
		
		return (b1 << 8) | b2;
	}
}
