// Stand-in for the security core's key store: a Java key store file named by <keyStore name="main"> in wasp/conf
// (location relative to the server home, type, password), read through java.security.KeyStore; empty without one.
package org.garnetor.security.pstore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.ixretia.wasp.Wasp;

public class KeyStore {
    public interface Settings {
        String getLocation();

        String getType();

        String getPassword();
    }

    private final java.security.KeyStore store;

    KeyStore(java.security.KeyStore store) {
        this.store = store;
    }

    /** The key store of the settings; an empty one when there are none. */
    static KeyStore load() throws BadPasswordException {
        Configurable c = Configurator.getConfigurable("keyStore", "main");
        if (c == null) {
            try {
                java.security.KeyStore empty = java.security.KeyStore.getInstance("PKCS12");
                empty.load(null, null);
                return new KeyStore(empty);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Settings s = (Settings) c.narrow(Settings.class);
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance(s.getType() == null ? "PKCS12" : s.getType());
            char[] password = s.getPassword() == null ? null : s.getPassword().toCharArray();
            try (InputStream in = new FileInputStream(new java.io.File(URI.create(Wasp.getWaspLocation()).resolve(s.getLocation())))) {
                ks.load(in, password);
            }
            return new KeyStore(ks);
        } catch (java.io.IOException e) {
            if (e.getCause() instanceof java.security.UnrecoverableKeyException) throw new BadPasswordException("key store password: " + e);
            throw new IllegalStateException("cannot read key store " + s.getLocation() + ": " + e, e);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("cannot read key store " + s.getLocation() + ": " + e, e);
        }
    }

    public boolean containsAlias(String alias) throws KeyStoreException {
        try {
            return store.containsAlias(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public AliasEntry[] getAliasEntries() throws KeyStoreException {
        try {
            List<AliasEntry> entries = new ArrayList<>();
            for (String alias : Collections.list(store.aliases()))
                entries.add(new AliasEntry(alias, store.isKeyEntry(alias) ? AliasEntry.KEY_ENTRY : AliasEntry.CERTIFICATE_ENTRY));
            return entries.toArray(new AliasEntry[0]);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /** The chain of a key entry, or the one certificate of a certificate entry; null for an unknown alias. */
    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        try {
            if (store.isKeyEntry(alias)) return store.getCertificateChain(alias);
            Certificate c = store.getCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /** The key of the alias, opened with the password; a wrong password throws BadPasswordException. */
    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
        try {
            return store.getKey(alias, password == null ? null : password.toCharArray());
        } catch (java.security.UnrecoverableKeyException e) {
            throw new BadPasswordException("wrong password of key " + alias);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }
}
