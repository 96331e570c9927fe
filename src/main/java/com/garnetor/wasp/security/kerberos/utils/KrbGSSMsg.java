/*
 * Builds one message by reading a GSSHeader and then an 8-byte MsgHeader from the same stream. The
 * order matters because both read forward from the stream's current position.
 */
package com.garnetor.wasp.security.kerberos.utils;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;

public class KrbGSSMsg {
	
	GSSHeader gssHeader;
	MsgHeader msgHeader;
	
	public KrbGSSMsg(InputStream in) throws IOException, GSSException {
		gssHeader = new GSSHeader(in);
		msgHeader = new MsgHeader(in);
	}
	
	public GSSHeader getGSSHeader() {
		return gssHeader;
	}
	
	public MsgHeader getMsgHeader() {
		return msgHeader;
	}

}
