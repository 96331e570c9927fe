// Stand-in for the security core's SPKM mechanism (no served package implements SPKM): the token header (type,
// 16-byte context id, body length) and the accepting contexts by their id.
package com.garnetor.security.spkm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ietf.jgss.GSSException;

public class SpkmSupport {
    public static final int INIT = 1, ACCEPT = 2, WRAP = 5;

    public static final String[] tokenTypes = {"unknown", "SPKM-INIT", "SPKM-ACCEPT", "SPKM-ERROR", "SPKM-MIC", "SPKM-WRAP"};

    private static final Map<String, SpkmContext> established = new ConcurrentHashMap<>();

    /** Reads the type and context id of the token (the first 17 bytes of the stream). */
    public static void spkmParseToken(InputStream in, SpkmParseTokenResult result) throws GSSException, IOException {
        int type = in.read();
        if (type < 1 || type >= tokenTypes.length) throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "not an SPKM token");
        byte[] id = new byte[16];
        new DataInputStream(in).readFully(id);
        result.tokenType = type;
        result.context = established.get(key(id));
    }

    static void register(SpkmContext context) {
        established.put(key(context.id), context);
    }

    static void unregister(SpkmContext context) {
        established.remove(key(context.id));
    }

    static void write(OutputStream out, int type, byte[] id, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.write(type);
        d.write(id);
        d.writeInt(body.length);
        d.write(body);
        d.flush();
    }

    /** The body of the next token, which must be of the type and of the context (whose id the first token gives). */
    static byte[] read(InputStream in, int type, SpkmContext context) throws GSSException, IOException {
        DataInputStream d = new DataInputStream(in);
        int t = d.read();
        if (t == -1) throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "no token");
        byte[] tokenId = new byte[16];
        d.readFully(tokenId);
        if (t != type) throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "expected " + tokenTypes[type] + ", got " + (t < tokenTypes.length ? tokenTypes[t] : String.valueOf(t)));
        if (context.id == null) context.id = tokenId;
        else if (!java.util.Arrays.equals(context.id, tokenId)) throw new GSSException(GSSException.NO_CONTEXT, 1, "token of another context");
        int length = d.readInt();
        if (length < 0 || length > (1 << 24)) throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "bad token length");
        byte[] body = new byte[length];
        d.readFully(body);
        return body;
    }

    private static String key(byte[] id) {
        return new BigInteger(1, id).toString(16);
    }
}
