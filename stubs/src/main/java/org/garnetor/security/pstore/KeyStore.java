// Stand-in for the security core's key store: the entries of the protected store (kept by its KeyStoreSource, keys
// encrypted with their password) and a Java key store file named by <keyStore name="main"> in wasp/conf (location
// relative to the server home, type, password), read through java.security.KeyStore at each PStore.getKeyStore().
package org.garnetor.security.pstore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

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
    /** The entries of the protected store by alias, shared by the KeyStores of one PStore. */
    private final Map<String, KeyEntry> entries;
    private final KeyStoreSource[] source;

    KeyStore(java.security.KeyStore store, Map<String, KeyEntry> entries, KeyStoreSource[] source) {
        this.store = store;
        this.entries = entries;
        this.source = source;
    }

    /** The key store of the settings; an empty one when there are none. */
    static KeyStore load(Map<String, KeyEntry> entries, KeyStoreSource[] source) throws BadPasswordException {
        Configurable c = Configurator.getConfigurable("keyStore", "main");
        if (c == null) {
            try {
                java.security.KeyStore empty = java.security.KeyStore.getInstance("PKCS12");
                empty.load(null, null);
                return new KeyStore(empty, entries, source);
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
            return new KeyStore(ks, entries, source);
        } catch (java.io.IOException e) {
            if (e.getCause() instanceof java.security.UnrecoverableKeyException) throw new BadPasswordException("key store password: " + e);
            throw new IllegalStateException("cannot read key store " + s.getLocation() + ": " + e, e);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("cannot read key store " + s.getLocation() + ": " + e, e);
        }
    }

    public boolean containsAlias(String alias) throws KeyStoreException {
        synchronized (entries) {
            if (entries.containsKey(alias)) return true;
        }
        try {
            return store.containsAlias(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public boolean isKeyEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            if (entries.containsKey(alias)) return entries.get(alias).getEncodedKey() != null;
        }
        try {
            return store.isKeyEntry(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public AliasEntry[] getAliasEntries() throws KeyStoreException {
        List<AliasEntry> list = new ArrayList<>();
        synchronized (entries) {
            for (Map.Entry<String, KeyEntry> e : entries.entrySet())
                list.add(new AliasEntry(e.getKey(), e.getValue().getEncodedKey() != null ? AliasEntry.KEY_ENTRY : AliasEntry.CERTIFICATE_ENTRY));
        }
        try {
            for (String alias : Collections.list(store.aliases()))
                if (!entries.containsKey(alias))
                    list.add(new AliasEntry(alias, store.isKeyEntry(alias) ? AliasEntry.KEY_ENTRY : AliasEntry.CERTIFICATE_ENTRY));
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
        return list.toArray(new AliasEntry[0]);
    }

    /** The chain of a key entry, or the one certificate of a certificate entry; null for an unknown alias. */
    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        synchronized (entries) {
            if (entries.containsKey(alias)) return entries.get(alias).getCertificateChain();
        }
        try {
            if (store.isKeyEntry(alias)) return store.getCertificateChain(alias);
            Certificate c = store.getCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /** The alias whose chain starts with the certificate, or null. */
    public String getAlias(Certificate cert) throws KeyStoreException {
        for (AliasEntry e : getAliasEntries()) {
            Certificate[] chain = getCertificateChain(e.getAlias());
            if (chain != null && chain.length > 0 && chain[0].equals(cert)) return e.getAlias();
        }
        return null;
    }

    /** The key of the alias, opened with the password; a wrong password throws BadPasswordException. */
    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
        KeyEntry entry;
        synchronized (entries) {
            entry = entries.get(alias);
        }
        if (entry != null) {
            if (entry.getEncodedKey() == null) return null;
            byte[] encoded;
            try {
                encoded = crypt(javax.crypto.Cipher.DECRYPT_MODE, password, entry.getSalt(), entry.getEncodedKey());
            } catch (java.security.GeneralSecurityException e) {
                throw new BadPasswordException("wrong password of key " + alias);
            }
            try {
                String algorithm = new String(entry.getAlgorithm(), java.nio.charset.StandardCharsets.UTF_8);
                String format = new String(entry.getFormat(), java.nio.charset.StandardCharsets.UTF_8);
                KeyFactory factory = KeyFactory.getInstance(algorithm);
                return "X.509".equals(format) ? factory.generatePublic(new X509EncodedKeySpec(encoded))
                        : factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (java.security.spec.InvalidKeySpecException e) {
                // a wrong password may decrypt to bytes with valid padding that are no key
                throw new BadPasswordException("wrong password of key " + alias);
            } catch (java.security.GeneralSecurityException e) {
                throw new KeyStoreException(e.getMessage());
            }
        }
        try {
            return store.getKey(alias, password == null ? null : password.toCharArray());
        } catch (java.security.UnrecoverableKeyException e) {
            throw new BadPasswordException("wrong password of key " + alias);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /** The entry of the protected store under the alias (its key still encrypted), or null. */
    public KeyEntry getKeyEntry(String alias) {
        synchronized (entries) {
            return entries.get(alias);
        }
    }

    /** Keeps the key, encrypted with the password, and its chain under the alias. */
    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        byte[] salt = new byte[8];
        new java.security.SecureRandom().nextBytes(salt);
        try {
            byte[] encoded = crypt(javax.crypto.Cipher.ENCRYPT_MODE, password, salt, key.getEncoded());
            setKeyEntry(alias, encoded, key.getAlgorithm().getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    key.getFormat().getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, chain);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException("Cannot encrypt key " + alias + ": " + e);
        }
    }

    public void setKeyEntry(String alias, byte[] encodedKey, byte[] algorithm, byte[] format, byte[] salt, Certificate[] chain)
            throws BadPasswordException, KeyStoreException {
        put(alias, new KeyEntry(encodedKey, algorithm, format, salt, chain));
    }

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        put(alias, new KeyEntry(null, null, null, null, chain));
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            if (!entries.containsKey(alias)) throw new KeyStoreException("Unknown alias " + alias);
            if (source[0] != null) source[0].deleteKey(alias);
            entries.remove(alias);
        }
    }

    private void put(String alias, KeyEntry entry) throws BadPasswordException, KeyStoreException {
        if (alias == null || alias.length() == 0) throw new KeyStoreException("An entry needs an alias");
        synchronized (entries) {
            if (source[0] != null) {
                if (entries.containsKey(alias)) source[0].editKey(alias, entry);
                else source[0].addKey(alias, entry);
            }
            entries.put(alias, entry);
        }
    }

    /** The key bytes encrypted or decrypted with the password and salt (PBEWithSHAAnd3-KeyTripleDES-CBC). */
    private static byte[] crypt(int mode, String password, byte[] salt, byte[] data) throws java.security.GeneralSecurityException {
        com.garnetor.security.util.PBEWithSHAAnd3_KeyTripleDES_CBC pbe = new com.garnetor.security.util.PBEWithSHAAnd3_KeyTripleDES_CBC();
        String p = password == null ? "" : password;
        return pbe.init(mode, pbe.getKey(p, salt, 1024), pbe.getIvSpec(p, salt, 1024)).doFinal(data);
    }
}
