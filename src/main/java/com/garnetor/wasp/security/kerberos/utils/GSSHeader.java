package com.garnetor.wasp.security.kerberos.utils;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The header of a GSS-API token (RFC 2743 3.1): the tag 0x60, the DER length of the rest and the mechanism's OID.
 */
public class GSSHeader {
    private final Oid mechanism;
    private final int length;

    public GSSHeader(InputStream in) throws IOException, GSSException {
        if (in.read() != 0x60) throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, "not a GSS-API token");
        length = readLength(in);
        if (in.read() != 0x06) throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, "no mechanism OID in the token");
        byte[] oid = new byte[readLength(in)];
        KrbGSSMsgParser.readFully(in, oid);
        byte[] der = new byte[oid.length + 2];
        der[0] = 0x06;
        der[1] = (byte) oid.length;
        System.arraycopy(oid, 0, der, 2, oid.length);
        mechanism = new Oid(der);
    }

    private static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) throw new IOException("the token ends in its header");
        if (first < 0x80) return first;
        int value = 0;
        for (int i = 0; i < (first & 0x7f); i++) value = (value << 8) | (in.read() & 0xff);
        return value;
    }

    public Oid getOid() {
        return mechanism;
    }

    /** The length of the token after the tag and length. */
    public int getMechTokenLength() {
        return length;
    }
}
