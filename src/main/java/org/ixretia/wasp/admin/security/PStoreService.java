package org.ixretia.wasp.admin.security;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.HashSet;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The protected store of a server: its users with their properties (values encoded by the properties'
 * serializers) and its key store.
 */
public interface PStoreService {

    /** The users with those of their properties named in supported (all when null). */
    public HashSet getUsers(HashSet supported);

    /** The users having every property of the filter (all when null), with all their properties. */
    public HashSet getUsers(UserProperty[] filter);

    public String[] getUserIds();

    public void addUser(String userId) throws UserStoreException;

    public void deleteUser(String userId) throws UserStoreException;

    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException;

    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException;

    /** Sets the user's properties; returns the names of those whose values could not be read. */
    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException;

    public void removeUserProperty(String userId, String key) throws UserStoreException;

    /** The property names that have their own serializer. */
    public HashSet getSupportedAttributes();

    public boolean hasUser(String userId, UserProperty[] filter);

    public boolean containsAlias(String alias);

    public String getAlias(Certificate cert);

    public String[] getAliases();

    public AliasEntry[] getAliasEntries();

    public void deleteEntry(String alias) throws KeyStoreException;

    public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException;

    public boolean isKeyEntry(String alias);

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
        throws BadPasswordException, KeyStoreException;

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException;

    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
        throws KeyStoreException, BadPasswordException;

    public void setKeyStoreSoure(KeyStoreSource keyStoreSource);
}
