// Stand-in for the security core's SPKM mechanism (RFC 2025 names it; no served package implements it): a GSS
// context between two holders of key store keys (RSA) whose certificates the key store trusts (CertUtil).
// Set-up: the initiator sends its nonce and certificate chain; the acceptor answers with its nonce, its chain, a
// fresh AES key encrypted for the initiator's certificate (RSA-OAEP) and its signature over all of it; the
// initiator checks them and sends its own signature, which establishes the acceptor's side. Wrap tokens are the
// message encrypted with the key (AES-GCM; the context id as associated data, a sequence number per direction).
package com.garnetor.security.spkm;

import com.garnetor.security.util.CertUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSSContext whose only per-message protection is wrap and unwrap: getMIC and verifyMIC throw
 * UNAVAILABLE, requests for mutual authentication, replay detection, delegation, anonymity,
 * integrity, lifetime and channel binding are ignored, and mutual authentication and integrity
 * always report true whatever was asked.
 */
public class SpkmContext implements GSSContext {
    private static final SecureRandom random = new SecureRandom();

    private final GSSCredentialImpl credential;
    private final boolean initiator;
    private final int lifetime;
    private final long created = System.currentTimeMillis();
    byte[] id;
    private GSSName peer;
    private X509Certificate[] peerChain;
    private byte[] nonceI, nonceT, encryptedKey;
    private SecretKeySpec key;
    private int step;
    private boolean established, disposed, conf = true, sequenceDet = true;
    private long sent, received;

    SpkmContext(GSSCredentialImpl credential, GSSName peer, int lifetime) {
        this.credential = credential;
        this.initiator = peer != null;
        this.peer = peer;
        this.lifetime = lifetime;
    }

    /**
     * Returns the size of the token body alone, leaving out the 21-byte header (1 type byte,
     * 16-byte id, 4-byte length), whereas GSSContext documents the count of bytes written to the
     * stream.
     */
    public int initSecContext(InputStream in, OutputStream out) throws GSSException {
        if (!initiator || established) throw new GSSException(GSSException.FAILURE, 1, "not an initiating context to set up");
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            if (step == 0) {
                id = bytes(16);
                nonceI = bytes(16);
                d.write(nonceI);
                writeChain(d, credential.getCertificates());
            } else {
                DataInputStream r = new DataInputStream(new ByteArrayInputStream(SpkmSupport.read(in, SpkmSupport.ACCEPT, this)));
                nonceT = new byte[16];
                r.readFully(nonceT);
                peerChain = readChain(r);
                encryptedKey = readBytes(r);
                if (!verify(peerChain[0], transcript(false), readBytes(r)))
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "the acceptor's signature does not verify");
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, credential.getKey());
                key = new SecretKeySpec(rsa.doFinal(encryptedKey), "AES");
                peer = SpkmName.of(peerChain[0]);
                writeBytes(d, sign(transcript(true)));
                established = true;
            }
            step++;
            d.flush();
            SpkmSupport.write(out, SpkmSupport.INIT, id, body.toByteArray());
            return body.size();
        } catch (IOException | GeneralSecurityException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, String.valueOf(e));
        }
    }

    public void acceptSecContext(InputStream in, OutputStream out) throws GSSException {
        if (initiator || established) throw new GSSException(GSSException.FAILURE, 1, "not an accepting context to set up");
        try {
            DataInputStream r = new DataInputStream(new ByteArrayInputStream(SpkmSupport.read(in, SpkmSupport.INIT, this)));
            if (step == 0) {
                nonceI = new byte[16];
                r.readFully(nonceI);
                peerChain = readChain(r);
                nonceT = bytes(16);
                key = new SecretKeySpec(bytes(32), "AES");
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, peerChain[0].getPublicKey());
                encryptedKey = rsa.doFinal(key.getEncoded());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(body);
                d.write(nonceT);
                writeChain(d, credential.getCertificates());
                writeBytes(d, encryptedKey);
                writeBytes(d, sign(transcript(false)));
                d.flush();
                SpkmSupport.write(out, SpkmSupport.ACCEPT, id, body.toByteArray());
                step++;
            } else {
                if (!verify(peerChain[0], transcript(true), readBytes(r)))
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, "the initiator's signature does not verify");
                peer = SpkmName.of(peerChain[0]);
                established = true;
                SpkmSupport.register(this);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, String.valueOf(e));
        }
    }

    /**
     * The MessageProp is neither read nor set, so its QOP and privacy request are ignored and the
     * message is always encrypted, even after requestConf(false); GSSContext sets the privacy
     * state that was applied on return.
     */
    public byte[] wrap(byte[] in, int offset, int length, MessageProp prop) throws GSSException {
        check();
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, initiator, sent).doFinal(in, offset, length);
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            SpkmSupport.write(token, SpkmSupport.WRAP, id, ByteBuffer.allocate(8 + encrypted.length).putLong(sent).put(encrypted).array());
            sent++;
            return token.toByteArray();
        } catch (IOException | GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 1, String.valueOf(e));
        }
    }

    /** Reads one wrap token and writes its message; a token out of sequence or changed is refused. */
    public void unwrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException {
        check();
        try {
            ByteBuffer body = ByteBuffer.wrap(SpkmSupport.read(in, SpkmSupport.WRAP, this));
            long sequence = body.getLong();
            // A duplicate or gap is thrown as a GSSException, and only the privacy state is set
            // below, whereas GSSContext reports the QOP and the duplicate, old, out-of-sequence
            // and gap states in the MessageProp.
            if (sequenceDet && sequence != received)
                throw new GSSException(sequence < received ? GSSException.DUPLICATE_TOKEN : GSSException.GAP_TOKEN);
            out.write(cipher(Cipher.DECRYPT_MODE, !initiator, sequence).doFinal(body.array(), 8, body.remaining()));
            received = sequence + 1;
            if (prop != null) prop.setPrivacy(true);
        } catch (AEADBadTagException e) {
            throw new GSSException(GSSException.BAD_MIC);
        } catch (IOException | GeneralSecurityException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 1, String.valueOf(e));
        }
    }

    public void wrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException {
        try {
            byte[] message = in.readAllBytes();
            out.write(wrap(message, 0, message.length, prop));
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 1, String.valueOf(e));
        }
    }

    public byte[] unwrap(byte[] in, int offset, int length, MessageProp prop) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        unwrap(new ByteArrayInputStream(in, offset, length), out, prop);
        return out.toByteArray();
    }

    public boolean isEstablished() { return established && !disposed; }

    public void dispose() {
        disposed = true;
        key = null;
        SpkmSupport.unregister(this);
    }

    /** Seconds left of the lifetime asked for (0 once it has passed); INDEFINITE_LIFETIME where none was asked. */
    public int getLifetime() {
        if (lifetime == DEFAULT_LIFETIME || lifetime == INDEFINITE_LIFETIME) return INDEFINITE_LIFETIME;
        return (int) Math.max(0, lifetime - (System.currentTimeMillis() - created) / 1000);
    }

    public GSSName getSrcName() { return initiator ? credential.getName() : peer; }

    public GSSName getTargName() { return initiator ? peer : credential.getName(); }

    public Oid getMech() { return SpkmManager.SPKM; }

    public boolean isInitiator() { return initiator; }

    public void requestConf(boolean state) { conf = state; }

    public void requestSequenceDet(boolean state) { sequenceDet = state; }

    public boolean getConfState() { return conf; }

    public boolean getSequenceDetState() { return sequenceDet; }

    public boolean getMutualAuthState() { return true; }

    public boolean getReplayDetState() { return sequenceDet; }

    public boolean getIntegState() { return true; }

    public boolean isProtReady() { return isEstablished(); }

    public void requestMutualAuth(boolean state) {}

    public void requestReplayDet(boolean state) {}

    public void requestCredDeleg(boolean state) {}

    public void requestAnonymity(boolean state) {}

    public void requestInteg(boolean state) {}

    public void requestLifetime(int lifetime) {}

    public void setChannelBinding(ChannelBinding cb) {}

    public boolean getCredDelegState() { return false; }

    public boolean getAnonymityState() { return false; }

    public boolean isTransferable() { return false; }

    /**
     * GSSContext documents null when no credential was delegated; this stub throws NO_CRED
     * instead.
     */
    public GSSCredential getDelegCred() throws GSSException { throw new GSSException(GSSException.NO_CRED); }

    public byte[] initSecContext(byte[] in, int offset, int length) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        initSecContext(in == null ? null : new ByteArrayInputStream(in, offset, length), out);
        return out.toByteArray();
    }

    /**
     * On the final accepting step nothing is written, so this returns a zero-length array, where
     * GSSContext documents null for no token to send.
     */
    public byte[] acceptSecContext(byte[] in, int offset, int length) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        acceptSecContext(new ByteArrayInputStream(in, offset, length), out);
        return out.toByteArray();
    }

    /**
     * qop and confReq are ignored; the fixed overhead is 45 bytes: the 21-byte header, the 8-byte
     * sequence number and the 16-byte GCM tag, so a 1000-byte token limit allows 955 bytes of
     * message.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) { return Math.max(0, maxTokenSize - 45); }

    public byte[] getMIC(byte[] in, int offset, int length, MessageProp prop) throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    public void getMIC(InputStream in, OutputStream out, MessageProp prop) throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    public void verifyMIC(byte[] token, int tokenOffset, int tokenLength, byte[] message, int messageOffset, int messageLength, MessageProp prop) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    public void verifyMIC(InputStream token, InputStream message, MessageProp prop) throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    public byte[] export() throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    private void check() throws GSSException {
        if (!isEstablished()) throw new GSSException(GSSException.NO_CONTEXT);
        if (getLifetime() == 0) throw new GSSException(GSSException.CONTEXT_EXPIRED);
    }

    /** AES-GCM of the direction (by the initiator or not) and sequence number, over the context id. */
    private Cipher cipher(int mode, boolean byInitiator, long sequence) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).put((byte) (byInitiator ? 0 : 1)).putShort((short) 0).put((byte) 0).putLong(sequence).array()));
        c.updateAAD(id);
        return c;
    }

    /** What the acceptor signs (the id, both nonces, the encrypted key) and, with a mark, what the initiator signs. */
    private byte[] transcript(boolean ofInitiator) {
        return ByteBuffer.allocate(49 + encryptedKey.length).put(id).put(nonceI).put(nonceT).put(encryptedKey).put((byte) (ofInitiator ? 1 : 2)).array();
    }

    private byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(credential.getKey());
        s.update(data);
        return s.sign();
    }

    /** Whether the certificate's key made the signature over the data. */
    private static boolean verify(X509Certificate certificate, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(certificate.getPublicKey());
        s.update(data);
        return s.verify(signature);
    }

    private static X509Certificate[] readChain(DataInputStream in) throws IOException, GeneralSecurityException {
        X509Certificate[] chain = new X509Certificate[in.readUnsignedByte()];
        if (chain.length == 0) throw new GeneralSecurityException("no certificate");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < chain.length; i++)
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(readBytes(in)));
        chain[0].checkValidity();
        if (!CertUtil.IsCertChainTrusted(chain)) throw new GeneralSecurityException("the certificate of " + chain[0].getSubjectX500Principal() + " is not trusted");
        return chain;
    }

    private static void writeChain(DataOutputStream out, X509Certificate[] chain) throws IOException, GeneralSecurityException {
        out.writeByte(chain.length);
        for (X509Certificate c : chain) writeBytes(out, c.getEncoded());
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
