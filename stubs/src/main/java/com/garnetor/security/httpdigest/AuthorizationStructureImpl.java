// Stand-in for the security core's HTTP digest Authorization header (RFC 2617): read from and written to
// the header text.
package com.garnetor.security.httpdigest;

import java.util.Map;

public class AuthorizationStructureImpl {
    private String username, realm, nonce, uri, algorithm, opaque, cnonce, qop, nc, response, peer, method;

    private String created;

    public AuthorizationStructureImpl() {
    }

    /** Reads a "Digest ..." Authorization header; a header of another scheme leaves every field null. */
    public AuthorizationStructureImpl(String header, String peer) {
        this.peer = peer;
        Map m = HttpDigestHelper.parseAuthentication(header);
        if (m == null) return;
        username = (String) m.get("username");
        realm = (String) m.get("realm");
        nonce = (String) m.get("nonce");
        uri = (String) m.get("uri");
        algorithm = (String) m.get("algorithm");
        opaque = (String) m.get("opaque");
        cnonce = (String) m.get("cnonce");
        qop = (String) m.get("qop");
        nc = (String) m.get("nc");
        response = (String) m.get("response");
    }

    /** The nonce count in its header form: eight hex digits. */
    public static String getNc(int count) {
        return String.format("%08x", count);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("Digest");
        String sep = " ";
        String[][] fields = {{"username", username}, {"realm", realm}, {"nonce", nonce}, {"uri", uri},
                {"algorithm", algorithm}, {"response", response}, {"opaque", opaque}, {"cnonce", cnonce}};
        for (String[] f : fields) {
            if (f[1] == null) continue;
            b.append(sep).append(f[0]).append("=\"").append(f[1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            sep = ", ";
        }
        if (qop != null) b.append(sep).append("qop=").append(qop);
        if (nc != null) b.append(", nc=").append(nc);
        return b.toString();
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getRealm() { return realm; }
    public void setRealm(String realm) { this.realm = realm; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
    public String getOpaque() { return opaque; }
    public void setOpaque(String opaque) { this.opaque = opaque; }
    public String getCnonce() { return cnonce; }
    public void setCnonce(String cnonce) { this.cnonce = cnonce; }
    public String getQop() { return qop; }
    public void setQop(String qop) { this.qop = qop; }
    public String getNc() { return nc; }
    public void setNc(String nc) { this.nc = nc; }
    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }
    public String getPeer() { return peer; }
    public void setPeer(String peer) { this.peer = peer; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
}
