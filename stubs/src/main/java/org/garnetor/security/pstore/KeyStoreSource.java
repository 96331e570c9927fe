// Stand-in for the security core's persistent source of a key store: load() fills the store (opened with the
// password), and the store hands each later change on to it.
package org.garnetor.security.pstore;

public interface KeyStoreSource {
    void load(KeyStore keyStore, String password) throws BadPasswordException;

    void addKey(String alias, KeyEntry keyEntry) throws BadPasswordException, KeyStoreException;

    void editKey(String alias, KeyEntry keyEntry) throws BadPasswordException, KeyStoreException;

    void deleteKey(String alias) throws KeyStoreException;
}
