/*
 * Exposes the server's protected store through its user store and key store. Each store is fetched
 * afresh from PStore on every call after a permission check, with READ for queries and WRITE for
 * changes. User property values cross the service boundary as byte arrays made by the per-key
 * serializer of UserStore, so encoding, filtering and decoding all go through serializerOf. Store
 * password failures are rethrown as the matching store exception. Several key store queries wrap
 * any failure in IllegalStateException because their signatures declare no checked exception.
 */
package com.ixretia.wasp.admin.security;

import java.security.Key;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.RawUserEntry;
import org.ixretia.wasp.admin.security.UserProperty;

/**
 * The protected store of this server (PStore) as a service: property values travel encoded by their
 * serializers. Reading needs PStorePermission("all", 1), changing PStorePermission("all", 2).
 */
public class PStoreServiceImpl implements PStoreService {

    private static final Permission READ = new PStorePermission("all", 1);
    private static final Permission WRITE = new PStorePermission("all", 2);

    /**
     * The permission check runs before the store is opened, so a denied caller never reaches
     * PStore. A BadPasswordException while opening becomes a UserStoreException carrying only the
     * message.
     */
    private static UserStore users(Permission needed) {
        WaspSecurity.checkPermission(needed);
        try {
            return PStore.getInstance(null).getUserStore();
        } catch (BadPasswordException e) {
            throw new UserStoreException(e.getMessage());
        }
    }

    /**
     * This follows the same order as users, but a bad store password becomes the store package's
     * KeyStoreException, which callers declare.
     */
    private static KeyStore keys(Permission needed) throws KeyStoreException {
        WaspSecurity.checkPermission(needed);
        try {
            return PStore.getInstance(null).getKeyStore();
        } catch (BadPasswordException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    private static UserProperty[] encode(Map properties, HashSet supported) {
        List result = new ArrayList();
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            // Null values are dropped, and a non-null supported set keeps only the keys it
            // contains, while a null set keeps every key. For example, {mail=x, age=null} with a
            // null set gives one property, mail.
            if (e.getValue() != null && (supported == null || supported.contains(key))) {
                result.add(new UserProperty(key, UserStore.serializerOf(key).encode(e.getValue())));
            }
        }
        return (UserProperty[]) result.toArray(new UserProperty[0]);
    }

    /** Whether the properties hold every property of the filter with the same value. */
    private static boolean matches(Map properties, UserProperty[] filter) {
        // A null or empty filter matches every user. Each filter property must be present, and its
        // stored value, encoded by that key's serializer, must equal the filter bytes exactly, so
        // the comparison is on encodings, not on decoded objects.
        for (int i = 0; filter != null && i < filter.length; i++) {
            Object value = properties.get(filter[i].getPropertyName());
            if (value == null || !Arrays.equals(UserStore.serializerOf(filter[i].getPropertyName()).encode(value),
                    filter[i].getPropertyValue())) {
                return false;
            }
        }
        return true;
    }

    public HashSet getUsers(HashSet supported) {
        HashSet result = new HashSet();
        for (UserIterator i = users(READ).getUsers(); i.hasNext();) {
            UserEntry user = i.next();
            result.add(new RawUserEntry(user.getUserId(), encode(user.getProperties(), supported)));
        }
        return result;
    }

    public HashSet getUsers(UserProperty[] filter) {
        HashSet result = new HashSet();
        for (UserIterator i = users(READ).getUsers(); i.hasNext();) {
            UserEntry user = i.next();
            // Matching runs on all stored properties, and a matched user is returned with every
            // non-null property, because encode is given a null set.
            if (matches(user.getProperties(), filter)) {
                result.add(new RawUserEntry(user.getUserId(), encode(user.getProperties(), null)));
            }
        }
        return result;
    }

    public String[] getUserIds() {
        List ids = new ArrayList();
        for (UserIterator i = users(READ).getUsers(); i.hasNext();) {
            ids.add(i.next().getUserId());
        }
        return (String[]) ids.toArray(new String[0]);
    }

    public void addUser(String userId) throws UserStoreException {
        UserStore users = users(WRITE);
        // An existing user is rejected here instead of being passed on to setUserProperties with
        // no properties.
        if (users.containsUser(userId)) {
            throw new UserStoreException("User " + userId + " exists already");
        }
        users.setUserProperties(userId, null);
    }

    public void deleteUser(String userId) throws UserStoreException {
        users(WRITE).deleteUser(userId);
    }

    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
        return encode(users(READ).getUserProperties(userId), supported);
    }

    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
        // A key outside a non-null supported set returns null without touching the store, which is
        // the same answer as for an unset property.
        if (supported != null && !supported.contains(key)) {
            return null;
        }
        Object value;
        try {
            value = users(READ).getUserProperty(userId, key);
        } catch (BadPasswordException e) {
            throw new UserStoreException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new UserStoreException(e.getMessage());
        }
        return value == null ? null : UserStore.serializerOf(key).encode(value);
    }

    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
        UserStore users = users(WRITE);
        HashSet unread = new HashSet();
        Map decoded = new java.util.HashMap();
        // Properties whose value the serializer cannot decode are collected by name in the
        // returned set and left out of the map, and the rest are stored in one setUserProperties
        // call. For example, two properties with one undecodable give a map of one entry and a set
        // of one name.
        for (int i = 0; properties != null && i < properties.length; i++) {
            String key = properties[i].getPropertyName();
            try {
                decoded.put(key, UserStore.serializerOf(key).decode(properties[i].getPropertyValue()));
            } catch (UserStoreException e) {
                unread.add(key);
            }
        }
        users.setUserProperties(userId, decoded);
        return unread;
    }

    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
        UserStore users = users(WRITE);
        // The value is decoded before the store is called, so a decoding failure leaves the store
        // untouched. The result is true whenever no exception is thrown.
        users.setUserProperty(userId, key, UserStore.serializerOf(key).decode(value));
        return true;
    }

    public void removeUserProperty(String userId, String key) throws UserStoreException {
        users(WRITE).removeUserProperty(userId, key);
    }

    public HashSet getSupportedAttributes() {
        HashSet result = new HashSet();
        for (Iterator i = users(READ).getSupportedAttributes(); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }

    public boolean hasUser(String userId, UserProperty[] filter) {
        UserStore users = users(READ);
        // containsUser is checked first, so properties are read only for an existing user.
        return users.containsUser(userId) && matches(users.getUserProperties(userId), filter);
    }

    public boolean containsAlias(String alias) {
        // Any exception in this block, whether from the permission check, opening the store or the
        // query itself, surfaces as an IllegalStateException that keeps the cause.
        try {
            return keys(READ).containsAlias(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getAlias(Certificate cert) {
        try {
            return keys(READ).getAlias(cert);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String[] getAliases() {
        // Built from getAliasEntries, so it fails the same way and keeps the entries' order.
        AliasEntry[] entries = getAliasEntries();
        String[] aliases = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            aliases[i] = entries[i].getAlias();
        }
        return aliases;
    }

    public AliasEntry[] getAliasEntries() {
        try {
            return keys(READ).getAliasEntries();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        keys(WRITE).deleteEntry(alias);
    }

    public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
        try {
            // A GeneralSecurityException from the store is rethrown as the store package's
            // KeyStoreException, keeping only its message.
            return keys(READ).getKey(alias, password);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public boolean isKeyEntry(String alias) {
        try {
            return keys(READ).isKeyEntry(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        keys(WRITE).setCertificateEntry(alias, chain);
    }

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
        throws BadPasswordException, KeyStoreException {
        keys(WRITE).setKeyEntry(alias, password, key, chain);
    }

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        try {
            // The JDK KeyStoreException is converted to the store package's KeyStoreException that
            // the signature declares.
            return keys(READ).getCertificateChain(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        return keys(READ).getKeyEntry(alias);
    }

    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
        throws KeyStoreException, BadPasswordException {
        keys(WRITE).setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
    }

    /** Always throws; the key store's source is that of the settings. */
    public void setKeyStoreSoure(KeyStoreSource keyStoreSource) {
        throw new UnsupportedOperationException("Unsupported!");
    }
}
