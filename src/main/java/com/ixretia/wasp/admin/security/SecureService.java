/*
 * Declares the administration operations on security in two halves. One half grants and revokes
 * policy permissions for code source and principal pairs and for named roles. The other covers the
 * protected store's key entries, certificates, users and user properties. The store half has the
 * same method signatures as PStoreServiceImpl, with user property values passed as byte arrays.
 * The interface defines no state and no required order of calls.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.LinkedList;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The admin security service (/admin/SecureService): the policy (permissions of principals and roles) and the
 * protected store (users, their properties, keys and certificates).
 */
public interface SecureService {

    /**
     * Policy changes on a code source and principal pair declare AccessControlException, while the
     * role-based methods below declare no checked exception.
     */
    public boolean addPermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission)
        throws AccessControlException;

    public void addPermissions(WrappedCodeSource cSource, WrappedPrincipal principal,
        WrappedPermissionCollection permissions) throws AccessControlException;

    public boolean addPermissionToRole(String roleName, WrappedPermission permission);

    public LinkedList getPrincipalEntries() throws AccessControlException;

    public LinkedList getPrincipalEntries(WrappedPermission perm) throws AccessControlException;

    public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal)
        throws AccessControlException;

    /**
     * Same as the overload above, with a roleInheritted flag added.
     */
    public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal,
        boolean roleInheritted) throws AccessControlException;

    public LinkedList getRoleNames();

    public WrappedPermissionCollection getRolePermissions(String roleName);

    public boolean isRoleManager();

    public boolean isUpdatable();

    public boolean removePermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission)
        throws AccessControlException;

    public boolean removePermissionFromRole(String roleName, WrappedPermission permission);

    /**
     * Key store operations: getKey, setCertificateEntry and both setKeyEntry forms declare
     * BadPasswordException, and the other methods here do not.
     */
    public boolean containsAlias(String alias);

    public void deleteEntry(String alias) throws KeyStoreException;

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    public String getAlias(Certificate cert);

    public String[] getAliases();

    public AliasEntry[] getAliasEntries();

    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException;

    public boolean isKeyEntry(String alias);

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException;

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
        throws BadPasswordException, KeyStoreException;

    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
        throws BadPasswordException, KeyStoreException;

    /**
     * User store operations. Property values are byte arrays, which PStoreServiceImpl produces and
     * reads through each key's serializer, and whose returned HashSets there hold RawUserEntry
     * objects.
     */
    public HashSet getUsers(HashSet supported);

    public String[] getUserIds();

    public HashSet getUsers(UserProperty[] filter);

    public void addUser(String userId) throws UserStoreException;

    public void deleteUser(String userId) throws UserStoreException;

    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException;

    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException;

    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException;

    public void removeUserProperty(String userId, String key) throws UserStoreException;

    public HashSet getSupportedAttributes();

    public boolean hasUser(String userId, UserProperty[] filter);

    /**
     * Same signature as in PStoreServiceImpl, which rejects every call with
     * UnsupportedOperationException.
     */
    public void setKeyStoreSoure(KeyStoreSource source);
}
