/*
 * Parses an HTTP Digest WWW-Authenticate challenge into its named parameters and can write them
 * back as a header value. The parsing constructor passes the challenge to HttpDigestHelper and
 * copies each known key out of the returned map. It also keeps the server's Server header value as
 * peer. The getters feed ClientInterceptor when it builds an Authorization structure. Parameters
 * the challenge lacks stay null, and toString leaves them out.
 */
package com.garnetor.wasp.security.http.digest;

import com.garnetor.security.httpdigest.HttpDigestHelper;

import java.util.Map;

public class AuthenticateStructure
    {                     
    String realm=null;
    String domain=null;
    String nonce=null;
    String opaque=null;
    String algorithm=null;
    String qop=null;
    /**
     * Holds the Server header value given to the constructor, not a challenge parameter; toString
     * never writes it.
     */
    String peer=null;
    
    /**
     * Records that the stale key appeared at all, so toString can write stale="FALSE" back even
     * when the value was not TRUE.
     */
    boolean stalePresent=false;
    boolean stale=false;
    
    public AuthenticateStructure()
        {        
        }

    /**
     * Constructor reads parameters of WWW-Authenticate element.<br>
     * <code>WWW-Authenticate :</code>
     * <code>          Digest realm="<i>realm</i>"</code>
     * <code>          [, domain="<i>domain</i>"]</code>
     * <code>          [, stale=TRUE | FALSE]</code>
     * <code>          [, nonce="<i>nonce</i>"]</code>
     * <code>          [, opaque="<i>opaque</i>"]</code>
     * <code>          [, algorithm="md5 | md5-sess"]</code>
     * <code>          [, qop="auth | auth-int | token"]</code>
     * */
    public AuthenticateStructure( String challenge, String peer) {
        
        this.peer = peer;
        
        Map map = HttpDigestHelper.parseAuthentication( challenge);
        // A null map from the helper is taken to mean that the challenge is not a Digest
        // challenge.
        if (map == null) {
            throw new RuntimeException( "Authentication method isn't digest.");   
        }
        
        realm = (String)map.get( "realm");
        domain = (String)map.get( "domain");
        nonce = (String)map.get( "nonce");
        opaque = (String)map.get( "opaque");
        algorithm = (String)map.get( "algorithm");
        qop = (String)map.get( "qop");

        if (map.containsKey( "stale")) {
            stalePresent = true;
            String staleStr = (String)map.get( "stale");
            // Only the exact uppercase string TRUE sets stale. A value such as "true" leaves stale
            // false while stalePresent is still true.
            if ("TRUE".equals( staleStr)) {
                stale = true;
            }
        }
    }    
                

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // The separator starts as a single space so the first parameter follows "Digest "
        // directly, and it becomes a comma after any parameter is written; realm r and nonce n
        // give: Digest realm="r", nonce="n".
        String sep = " ";
        
        buff.append( "Digest");
        
        if (realm != null) {
            buff.append(sep).append( "realm=\"").append( realm).append( "\"");
            sep = ", ";
        }                                           
        if (domain != null) {
            buff.append(sep).append( "domain=\"").append( domain).append( "\"");
            sep = ", ";
        }
        if (nonce != null) {
            buff.append(sep).append( "nonce=\"").append( nonce).append( "\"");
            sep = ", ";
        }
        if (opaque != null) {
            buff.append(sep).append( "opaque=\"").append( opaque).append( "\"");
            sep = ", ";
        }
        if (algorithm != null) {
            buff.append(sep).append( "algorithm=\"").append( algorithm).append( "\"");
            sep = ", ";
        }
        if (qop != null) {
            buff.append(sep).append( "qop=\"").append( qop).append( "\"");
            sep = ", ";
        }
        if (stalePresent) {
            if (stale) {
                buff.append(sep).append( "stale=\"TRUE\"");
            }
            else {
                buff.append(sep).append( "stale=\"FALSE\"");
            }
            sep = ", ";
        }
        
        return buff.toString();
    }
    
    public String getRealm() {
        return realm;
    }

    public String getDomain() {
        return domain;
    }

    public String getNonce() {
        return nonce;
    }

    public String getOpaque() {
        return opaque;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getQop() {
        return qop;
    }

    public String getPeer() {
        return peer;
    }
    
}
