// Stand-in for the security core's certificate checks: a chain is trusted when one of its certificates is a
// trusted certificate of the key store (PStore) or is signed by one.
package com.garnetor.security.util;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;

public class CertUtil {
    public static boolean IsCertTrusted(X509Certificate certificate) {
        return certificate != null && IsCertChainTrusted(new X509Certificate[] {certificate});
    }

    public static boolean IsCertChainTrusted(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) return false;
        try {
            KeyStore store = PStore.getInstance(null).getKeyStore();
            for (AliasEntry e : store.getAliasEntries()) {
                if (e.getEntryType() != AliasEntry.CERTIFICATE_ENTRY) continue;
                Certificate trusted = store.getCertificateChain(e.getAlias())[0];
                for (X509Certificate c : chain) {
                    if (c.equals(trusted)) return true;
                    try {
                        c.verify(trusted.getPublicKey());
                        c.checkValidity();
                        return true;
                    } catch (Exception notSignedByIt) {
                        // try the next one
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
