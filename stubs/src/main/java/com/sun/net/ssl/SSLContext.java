// Stand-in for the old JSSE API (com.sun.net.ssl): an SSL context handing on to javax.net.ssl.SSLContext, with
// the old key and trust managers adapted to the javax.net.ssl ones.
package com.sun.net.ssl;

import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Only the one-argument getInstance, init and the two socket factories are here, while the public
 * com.sun.net.ssl.SSLContext also has getProtocol, getProvider and getInstance overloads that name
 * a provider.
 */
public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.KeyManager[] km = null;
        if (keyManagers != null) {
            km = new javax.net.ssl.KeyManager[keyManagers.length];
            for (int i = 0; i < km.length; i++) km[i] = keys((X509KeyManager) keyManagers[i]);
        }
        javax.net.ssl.TrustManager[] tm = null;
        if (trustManagers != null) {
            tm = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < tm.length; i++) tm[i] = trust((X509TrustManager) trustManagers[i]);
        }
        context.init(km, tm, random);
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return context.getServerSocketFactory();
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    private static javax.net.ssl.X509KeyManager keys(X509KeyManager m) {
        return new javax.net.ssl.X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) { return m.getClientAliases(keyType, issuers); }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                for (String t : keyTypes) {
                    String a = m.chooseClientAlias(t, issuers);
                    if (a != null) return a;
                }
                return null;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) { return m.getServerAliases(keyType, issuers); }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return m.chooseServerAlias(keyType, issuers); }

            public X509Certificate[] getCertificateChain(String alias) { return m.getCertificateChain(alias); }

            public PrivateKey getPrivateKey(String alias) { return m.getPrivateKey(alias); }
        };
    }

    private static javax.net.ssl.X509TrustManager trust(X509TrustManager m) {
        return new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!m.isClientTrusted(chain)) throw new CertificateException("client certificate not trusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!m.isServerTrusted(chain)) throw new CertificateException("server certificate not trusted");
            }

            public X509Certificate[] getAcceptedIssuers() { return m.getAcceptedIssuers(); }
        };
    }
}
