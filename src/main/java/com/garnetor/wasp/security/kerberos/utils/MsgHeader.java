/*
 * Reads exactly 8 bytes and splits them into four big-endian 16-bit fields: token id, signing
 * algorithm, sealing algorithm and a reserved value. Only tokenId is exposed. The starting values
 * are always overwritten once the read succeeds.
 */
package com.garnetor.wasp.security.kerberos.utils;

import java.io.IOException;
import java.io.InputStream;

public class MsgHeader {
	
	private int tokenId;
	private int signAlg;
	private int sealAlg;
	private byte[] bytes;
	
	public MsgHeader(InputStream in) throws IOException {
		tokenId = 0;
		signAlg = 0x200;
		sealAlg = 0;
		bytes = new byte[8];
		
		KrbGSSMsgParser.readFully(in, bytes);
		tokenId = KrbGSSMsgParser.readInt(bytes, 0);
		signAlg = KrbGSSMsgParser.readInt(bytes, 2);
		sealAlg = KrbGSSMsgParser.readInt(bytes, 4);
		int reserved = KrbGSSMsgParser.readInt(bytes, 6);
	}
	
	public int getTokenId(){
		return tokenId;
	}
}
