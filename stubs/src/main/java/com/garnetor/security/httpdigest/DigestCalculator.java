// Stand-in for the security core's HTTP digest calculation (RFC 2617, algorithms MD5 and MD5-sess, qop auth or none).
package com.garnetor.security.httpdigest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestCalculator {
    /** The request-digest of the authorization's fields for the user, password and request method. */
    public static String digestCalcResponse(AuthorizationStructureImpl a, String user, String password, String method)
            throws NoSuchAlgorithmException {
        String ha1 = md5(user + ":" + a.getRealm() + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(a.getAlgorithm())) ha1 = md5(ha1 + ":" + a.getNonce() + ":" + a.getCnonce());
        String ha2 = md5(method + ":" + a.getUri());
        if (a.getQop() == null) return md5(ha1 + ":" + a.getNonce() + ":" + ha2);
        return md5(ha1 + ":" + a.getNonce() + ":" + a.getNc() + ":" + a.getCnonce() + ":" + a.getQop() + ":" + ha2);
    }

    /** The WS-Security password digest: SHA-1 of the nonce, the created time and the password (UTF-8). */
    public static byte[] getWsSha1PasswordDigest(byte[] nonce, String created, String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            if (nonce != null) sha1.update(nonce);
            if (created != null) sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) throws NoSuchAlgorithmException {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
