/*
 * Adapts two remote admin services, a SecureService user and key store and a PolicyManagement
 * service, so callers can use them through the org.ixretia PStoreService and PolicyManagement
 * interfaces. lookup picks the endpoint by service name, builds a ServiceClient on the server URL
 * plus a fixed path, resolves a proxy through Registry, and wraps proxy and client together with a
 * back-reference to this convertor. The wrappers forward most calls unchanged. They rebuild user
 * entries and user properties between this package's classes and the org.ixretia ones, and they
 * swap any WASPDeployPermission for a freshly made one before it reaches the remote policy
 * service. Credentials and the initiating provider are attached to the wrapper's ServiceClient
 * through WaspSecurity.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.bc.Converted;
import com.ixretia.wasp.bc.Convertor;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Convertor for the service and version pairs listed by getMaintainedServiceItems; it has no
 * instance fields, so one instance can serve many lookups, and every wrapper it returns points
 * back to it.
 */
public class SecurityServiceConvertor implements Convertor {

    /**
     * Path appended to the server URL for the PStore service; it is also reported as the endpoint
     * for both PStore items, the 4.0 to 4.5 one and the 4.0 to 4.6 one.
     */
    private static final String PSTORE_SERVICE_ENDPOINT_40 = "/admin/SecureService";
    /**
     * Path appended to the server URL for policy management, shared by both Policy Management
     * items.
     */
    private static final String POLICY_MANAGEMENT_ENDPOINT = "/admin/PolicyManagement";
    /**
     * Used only to report a permission collection that cannot be re-instantiated during
     * deploy-permission conversion.
     */
    private static final Category log = Category.getCategory("com.ixretia.wasp.admin.security.SecurityServiceConvertor");

    /**
     * Chooses the service by exact, case-sensitive name. sourceVersion and requestedVersion are
     * not read, so both target versions get the same wrappers. Any other name, null included,
     * yields null rather than an exception. The path is concatenated as is, so a serverURL that
     * ends in a slash gives a doubled slash.
     */
    public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion) throws IllegalArgumentException, LookupException {
        if ("PStore".equals(serviceName)) {
            ServiceClient serviceClient= ServiceClient.create(serverURL + PSTORE_SERVICE_ENDPOINT_40, SecureService.class);
            // The cast relies on the proxy implementing the interface that was passed to
            // ServiceClient.create on the line above.
            SecureService pStoreServiceIface = (SecureService) Registry.lookup(serviceClient);
            // The client is kept alongside the proxy so that credentials and the provider can
            // later be set on it through the wrapper.
            return new PStoreService40Wrapper(this, pStoreServiceIface, serviceClient);
        } else if ("Policy Management".equals(serviceName)) {
            ServiceClient serviceClient= ServiceClient.create(serverURL + POLICY_MANAGEMENT_ENDPOINT, PolicyManagement.class);
            PolicyManagement policyManagement = (PolicyManagement) Registry.lookup(serviceClient);
            return new PolicyManagement40Wrapper(this, policyManagement, serviceClient);
        }

        return null;
    }


    /**
     * Same dispatch as the four-argument lookup; the only difference is that lookupParams is
     * handed to ServiceClient.create for both services.
     */
    public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion, Map lookupParams) throws IllegalArgumentException, LookupException {
        if ("PStore".equals(serviceName)) {
            ServiceClient serviceClient= ServiceClient.create(serverURL + PSTORE_SERVICE_ENDPOINT_40,
                                                              SecureService.class, lookupParams);
            SecureService pStoreServiceIface = (SecureService) Registry.lookup(serviceClient);
            return new PStoreService40Wrapper(this, pStoreServiceIface, serviceClient);

        } else if ("Policy Management".equals(serviceName)) {
            ServiceClient serviceClient=   
                ServiceClient.create(serverURL + POLICY_MANAGEMENT_ENDPOINT, 
                                     PolicyManagement.class, 
                                     lookupParams); 
            PolicyManagement policyManagement = (PolicyManagement) Registry.lookup(serviceClient);
            return new PolicyManagement40Wrapper(this, policyManagement, serviceClient);
        }

        // Unknown names give null here as well, matching the other overload.
        return null;
    }

    /**
     * Builds a new array on each call holding four anonymous items: each service converted from
     * 4.0 to 4.5 and from 4.0 to 4.6. Both targets point at the same endpoint path, which is why
     * lookup can ignore the versions.
     */
    public Convertor.SysServiceItem[] getMaintainedServiceItems() {
        return new Convertor.SysServiceItem[] {
             new Convertor.SysServiceItem() {
                 public String getServiceName() {           return "PStore"; }
                 public String getSourceVersion() {           return "4.0"; }
                 public String getTargetVersion() {           return "4.5"; }
                 public String getServiceEndpoint() {             return PSTORE_SERVICE_ENDPOINT_40; }
             },
             new Convertor.SysServiceItem() {
                 public String getServiceName() {           return "Policy Management"; }
                 public String getSourceVersion() {           return "4.0"; }
                 public String getTargetVersion() {           return "4.5"; }
                 public String getServiceEndpoint() {             return POLICY_MANAGEMENT_ENDPOINT; }
             },

             new Convertor.SysServiceItem() {
                 // The second pair repeats the first, with target 4.6 instead of 4.5.
                 public String getServiceName() {           return "PStore"; }
                 public String getSourceVersion() {           return "4.0"; }
                 public String getTargetVersion() {           return "4.6"; }
                 public String getServiceEndpoint() {             return PSTORE_SERVICE_ENDPOINT_40; }
             },
             new Convertor.SysServiceItem() {
                 public String getServiceName() {           return "Policy Management"; }
                 public String getSourceVersion() {           return "4.0"; }
                 public String getTargetVersion() {           return "4.6"; }
                 public String getServiceEndpoint() {             return POLICY_MANAGEMENT_ENDPOINT; }
             }

        };
    }

    /**
     * Conversion wrapper for PStoreService service
     */
    private static class PStoreService40Wrapper implements Converted, PStoreService {

        /**
         * Back-reference returned by getConvertor for the Converted interface.
         */
        private Convertor convertor;
        /**
         * Remote proxy to which every user, alias and key call is forwarded.
         */
        private SecureService pStoreServiceIface;
        /**
         * Client the proxy was resolved from; security settings are applied to this client, not to
         * the proxy.
         */
        private ServiceClient serviceClient;

        public PStoreService40Wrapper(Convertor convertor, SecureService pStoreServiceIface, ServiceClient serviceClient) {
            this.convertor = convertor;
            this.pStoreServiceIface = pStoreServiceIface;
            this.serviceClient = serviceClient;
        }

        /*    Converted iface    */

        public Convertor getConvertor() {
            return convertor;
        }

        public ServiceClient getServiceClient() {
            return serviceClient;
        }

        /**
         * Credentials are attached to the ServiceClient through WaspSecurity, so the wrapper keeps
         * no copy of them.
         */
        public void setCredentials(Credentials[] credentials) {
            WaspSecurity.setCredentials(serviceClient, credentials);
        }

        public void setInitiatingProvider(String providerName) throws NoSuchProviderException {
            WaspSecurity.setInitiatingProvider(serviceClient, providerName);
        }

        public HashSet getUsers(HashSet supported) {
            // The remote result is rebuilt into org.ixretia RawUserEntry objects, while the
            // supported set is passed through untouched.
            return convertRawUserEntryesFromCom2Org(pStoreServiceIface.getUsers(supported));
        }

        /**
         * Converts the 4.0 entries into org.ixretia RawUserEntry objects carrying the same user
         * id and properties. A null set stays null and an empty set gives an empty set. Every
         * element must be a RawUserEntry of this package or the cast throws ClassCastException.
         */
        private HashSet convertRawUserEntryesFromCom2Org(HashSet users) {
            if (users == null) return null;

            Iterator it = users.iterator();
            // A new set is filled, so the set returned by the remote call is only read, never
            // changed.
            HashSet retVal = new HashSet();
            while (it.hasNext()) {
                RawUserEntry rawUserEntry = (RawUserEntry) it.next();
                // Only the user id and the properties are carried over, and the properties object
                // is passed as is, without conversion.
                retVal.add(new org.ixretia.wasp.admin.security.RawUserEntry(rawUserEntry.getUserId(), rawUserEntry.getProperties()));
            }

            return retVal;
        }

        /**
         * Converts in both directions: the filter becomes this package's UserProperty before the
         * call, and the returned entries come back as org.ixretia RawUserEntry.
         */
        public HashSet getUsers(org.ixretia.wasp.admin.security.UserProperty[] filter) {
            UserProperty[] userProperties = convert45UserPropertiesTo40(filter);
            return convertRawUserEntryesFromCom2Org(pStoreServiceIface.getUsers(userProperties));
        }

        public String[] getUserIds() {
            return pStoreServiceIface.getUserIds();
        }

        public void deleteUser(String userId) {
            pStoreServiceIface.deleteUser(userId);
        }

        public void addUser(String userId) throws UserStoreException {
            pStoreServiceIface.addUser(userId);
        }

        public org.ixretia.wasp.admin.security.UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
            return pStoreServiceIface.getUserProperties(userId, supported);
        }

        public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
            // A null key returns null before any remote call is made.
            if (key == null) return null;
            org.ixretia.wasp.admin.security.UserProperty userProperty;
            // Fetches every property of the user, so looking up a single key costs one full remote
            // read.
            org.ixretia.wasp.admin.security.UserProperty[] userProperties = pStoreServiceIface.getUserProperties(userId, supported);
            for(int i = 0; i < userProperties.length; i++) {
                userProperty = userProperties[i];                
                // Null entries are skipped and the first name match wins, so a later entry with
                // the same name is never returned.
                if ((userProperty != null) && key.equals(userProperty.getPropertyName())) {
                        return userProperty.getPropertyValue();
                }
            }
            // No match returns null, the same result as a matching property whose value is null.
            return null;
        }

        public HashSet setUserProperties(String userId, org.ixretia.wasp.admin.security.UserProperty[] properties) throws UserStoreException {
            // The properties are converted to this package's UserProperty before sending; the
            // returned set is passed back unconverted.
            return pStoreServiceIface.setUserProperties(userId, convert45UserPropertiesTo40(properties));
        }

        public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
            return pStoreServiceIface.setUserProperty(userId, key, value);
        }

        public void removeUserProperty(String userId, String key) throws UserStoreException {
            pStoreServiceIface.removeUserProperty(userId, key);
        }

        public HashSet getSupportedAttributes() {
            return pStoreServiceIface.getSupportedAttributes();
        }

        public boolean hasUser(String userId, org.ixretia.wasp.admin.security.UserProperty[] filter) {
            // The filter is converted as in getUsers, and a null filter stays null.
            return pStoreServiceIface.hasUser(userId, convert45UserPropertiesTo40(filter));
        }

        /**
         * From here on, the alias and key store methods forward their arguments, results and
         * exceptions unchanged.
         */
        public boolean containsAlias(String alias) {
            return pStoreServiceIface.containsAlias(alias);
        }

        public String getAlias(Certificate cert) {
            return pStoreServiceIface.getAlias(cert);
        }

        public String[] getAliases() {
            return pStoreServiceIface.getAliases();
        }

        public AliasEntry[] getAliasEntries() {
            return pStoreServiceIface.getAliasEntries();
        }

        public void deleteEntry(String alias) throws KeyStoreException {
            pStoreServiceIface.deleteEntry(alias);
        }

        public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
            return pStoreServiceIface.getKey(alias, password);
        }

        public boolean isKeyEntry(String alias) {
            return pStoreServiceIface.isKeyEntry(alias);
        }

        public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
            pStoreServiceIface.setCertificateEntry(alias, chain);
        }

        public void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException {
            pStoreServiceIface.setKeyEntry(alias, password, key, chain);
        }

        public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
            return pStoreServiceIface.getCertificateChain(alias);
        }

        public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
            return pStoreServiceIface.getKeyEntry(alias);
        }

        public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain) throws KeyStoreException, BadPasswordException {
            pStoreServiceIface.setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
        }

        public void setKeyStoreSoure(KeyStoreSource keyStoreSource) {
            pStoreServiceIface.setKeyStoreSoure(keyStoreSource);
        }

        /**
         * Copies each element into this package's UserProperty by name and value, keeping the
         * length and index order. A null array stays null and an empty array gives an empty array.
         * Example: two org.ixretia properties in give a two-element array whose entries carry the
         * same names and the same value arrays.
         */
        private UserProperty[] convert45UserPropertiesTo40(org.ixretia.wasp.admin.security.UserProperty[] filter) {
            UserProperty[] userProperties = null;
            if (filter != null) {
                userProperties = new UserProperty[filter.length];
                for (int i = 0; i < filter.length; i++) {
                    org.ixretia.wasp.admin.security.UserProperty userProperty = filter[i];
                    userProperties[i] = new UserProperty(userProperty.getPropertyName(), userProperty.getPropertyValue());
                }
            }
            return userProperties;
        }
    }

    /**
     * Conversion wrapper for PolicyManagement
     */
    private static class PolicyManagement40Wrapper implements Converted, PolicyManagement {

        private Convertor convertor;
        /**
         * Remote policy proxy; every permission argument sent to it first passes through
         * convertDeployPermissionTo40 or the collection variant.
         */
        private PolicyManagement policyManagement;
        /**
         * Target of the WaspSecurity settings, as in the PStore wrapper.
         */
        private ServiceClient serviceClient;

        public PolicyManagement40Wrapper(Convertor convertor, PolicyManagement policyManagement, ServiceClient serviceClient) {
            this.convertor = convertor;
            this.policyManagement = policyManagement;
            this.serviceClient = serviceClient;
        }

        /*    Converted iface    */

        public Convertor getConvertor() {
            return convertor;
        }

        public ServiceClient getServiceClient() {
            return serviceClient;
        }

        public void setCredentials(Credentials[] credentials) {
            // As in the PStore wrapper, the security settings go onto this wrapper's
            // ServiceClient.
            WaspSecurity.setCredentials(serviceClient, credentials);
        }

        public void setInitiatingProvider(String providerName) throws NoSuchProviderException {
            WaspSecurity.setInitiatingProvider(serviceClient, providerName);
        }

        /*    PolicyManagement iface    */

        public boolean isUpdatable() {
            return policyManagement.isUpdatable();
        }

        public void addPermissions(CodeSource cs, Principal principal,
                                        PermissionCollection permissions) throws AccessControlException {

            // The whole collection is normalized first, so deploy permissions inside it are
            // replaced before the remote call.
            policyManagement.addPermissions(cs, principal, convertDeployPermissionCollectionTo40(permissions));
        }

        public boolean addPermission(CodeSource cs, Principal princ,
                                     Permission permission) throws AccessControlException {

            // A single permission is swapped for a fresh WASPDeployPermission when it is one and
            // sent unchanged otherwise; removePermission and the role methods do the same.
            return policyManagement.addPermission(cs, princ, convertDeployPermissionTo40(permission));
        }

        public boolean removePermission(CodeSource cs, Principal princ,
                                        Permission permission) throws AccessControlException {

            return policyManagement.removePermission(cs, princ, convertDeployPermissionTo40(permission));
        }

        public PermissionCollection getPrincipalPermissions(CodeSource cs,
             Principal princ) throws AccessControlException {

            // Returned collections are not converted; only arguments are.
            return policyManagement.getPrincipalPermissions(cs, princ);
        }

        public PermissionCollection getPrincipalPermissions(CodeSource cs,
             Principal princ, boolean addRoles) throws AccessControlException {

            return policyManagement.getPrincipalPermissions(cs, princ, addRoles);
        }

        public PrincipalEntries getPrincipalEntries(Permission perm)
                throws AccessControlException {

            // The conversion is applied to the permission used as the lookup key.
            return policyManagement.getPrincipalEntries(convertDeployPermissionTo40(perm));
        }

        /*
         * Returns the principals whose own (non-inherited) permissions
         * contain the given permission.
         */
        public PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException {
            // A set, so a principal reported more than once by the remote entries is kept once.
            HashSet result = new HashSet();
            // Converted once and reused for both the lookup and the equality test, so both steps
            // use the same form.
            Permission perm40 = convertDeployPermissionTo40(perm);
            // Gives the candidate principals; each one is then checked against its own
            // permissions.
            PrincipalEntries principalEntries = policyManagement.getPrincipalEntries(perm40);
            while (principalEntries.hasNext()) {
                Principal principal = (Principal) principalEntries.next();
                // One remote call per candidate, with a null code source and addRoles set to
                // false; n candidates cost n plus one remote calls in all.
                PermissionCollection princPerms = policyManagement.getPrincipalPermissions(null, principal, false);
                for (Enumeration enumeration = princPerms.elements(); enumeration.hasMoreElements();) {
                    Permission princPerm = (Permission) enumeration.nextElement();
                    // Matching uses equals against the converted form of the caller's permission,
                    // not implies, so a broader permission that merely implies perm does
                    // not count.
                    if (princPerm.equals(perm40)) {
                        result.add(principal);
                        // One match is enough, so the rest of this principal's permissions are
                        // skipped.
                        break;
                    }
                }
            }
            // Iteration order follows the HashSet, not the order of the remote entries.
            return new PrincipalEntriesImpl(result.iterator());
        }

        /**
         * Is returned from getPrincipalsOwningPermission
         */
        private static class PrincipalEntriesImpl implements PrincipalEntries {

            /**
             * Iterator over the result set of getPrincipalsOwningPermission; every accessor below
             * advances it or changes it.
             */
            Iterator iter;

            PrincipalEntriesImpl(Iterator iter) {
                this.iter = iter;
            }

            public boolean hasNext() {
                return iter.hasNext();
            }

            public Object next() {
                return iter.next();
            }

            public void remove() {
                // Removes from the HashSet built in getPrincipalsOwningPermission, which only this
                // iterator reaches.
                iter.remove();
            }

            public Principal getPrincipal() {
                // Consumes one entry just as next does, so each entry is returned by only one of
                // the two; on an exhausted iterator it throws NoSuchElementException.
                return (Principal) iter.next();
            }
        }

        public PrincipalEntries[] getPrincipalsEntries(Permission[] perms) {
            Permission[] perms40 = null;
            if (perms != null) {
                perms40 = new Permission[perms.length];
                for (int i = 0; i < perms.length; i++)
                    perms40[i] = convertDeployPermissionTo40(perms[i]);
            }
            // A null or empty array gives an empty array, never null.
            if ((perms == null) || (perms.length == 0)) return new PrincipalEntries[0];
            PrincipalEntries[] retVal = new PrincipalEntries[perms.length];
            // One result per permission in input order. Each comes from getPrincipalEntries, which
            // converts the permission itself, so n permissions mean n remote calls.
            for (int i = 0; i < perms.length; i++) {
                retVal[i] = getPrincipalEntries(perms[i]);
            }
            return retVal;
        }

        public PrincipalEntries getPrincipalEntries() throws AccessControlException {
            // The no-argument form forwards directly because there is no permission to convert.
            return policyManagement.getPrincipalEntries();
        }

        public boolean isRoleManager() {
            return policyManagement.isRoleManager();
        }

        public Iterator getRoleNames() {
            return policyManagement.getRoleNames();
        }

        public boolean addPermissionToRole(String roleName, Permission permission) {
            return policyManagement.addPermissionToRole(roleName, convertDeployPermissionTo40(permission));
        }

        public boolean removePermissionFromRole(String roleName,
                                                Permission permission) {
            return policyManagement.removePermissionFromRole(roleName, convertDeployPermissionTo40(permission));
        }

        public PermissionCollection getRolePermissions(String roleName) {
            // As with getPrincipalPermissions, the returned collection is not converted.
            return policyManagement.getRolePermissions(roleName);
        }

        
        
        /**
         * Any WASPDeployPermission, subclasses included, is replaced by a new no-argument
         * instance. Every other permission, and null, is returned as the same object. Example: a
         * subclass instance goes out as a plain WASPDeployPermission.
         */
        private static Permission convertDeployPermissionTo40(Permission permission) {
            
            if (permission instanceof WASPDeployPermission) 
                return new WASPDeployPermission();
            
            return permission;
        }

        /**
         * Shared probe passed to implies; it is never added to any collection.
         */
        private static WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();
        
        /**
         * Returns the input itself when it is null or does not imply a deploy permission.
         * Otherwise it returns a new collection holding the copied permissions, of the same class
         * as the input, or a WASPPermissions when that class cannot be built.
         */
        private static PermissionCollection convertDeployPermissionCollectionTo40(PermissionCollection permissionCollection) {
            if (permissionCollection == null) return permissionCollection;

            // implies is the test, so a collection that grants a deploy permission through a
            // broader permission is copied too; that broader permission is then carried over
            // unchanged.
            boolean hasOnePerm = permissionCollection.implies(DEPLOY_PERM);
            if (!hasOnePerm) return permissionCollection; //no org.ixretia.security.perm.WASPDeployPermission need conversion

            PermissionCollection newPermissionCollection = null;
            try {
                // Class.newInstance needs an accessible no-argument constructor; without one, the
                // catches below leave the result null.
                newPermissionCollection = (PermissionCollection) permissionCollection.getClass().newInstance();
                copyPermissions(permissionCollection, newPermissionCollection);
            } catch (InstantiationException e) {
                // Only logged; the null result then triggers the fallback below.
                log.error("Unable to recreate "+permissionCollection.getClass().getName()+" PermissionCollection, org.ixretia.security.perm.WASPPermissions class is used.");
            } catch (IllegalAccessException e) {
                log.error("Unable to recreate "+permissionCollection.getClass().getName()+" PermissionCollection, org.ixretia.security.perm.WASPPermissions class is used.");
            }
            if (newPermissionCollection == null) {
                //fallback when the original collection class can't be instantiated
                newPermissionCollection = new WASPPermissions();
                copyPermissions(permissionCollection, newPermissionCollection);
            }
            // Read-only is set only after copying, because adding to a read-only
            // PermissionCollection throws SecurityException; the new collection keeps the source's
            // read-only state.
            if (permissionCollection.isReadOnly()) newPermissionCollection.setReadOnly();
            return newPermissionCollection;
        }

        /**
         * Copies in enumeration order, keeping the first WASPDeployPermission as a fresh instance
         * and dropping any later ones; other permissions are added as the same objects. Example: a
         * source of deploy A, a FilePermission and deploy B gives a new deploy permission and the
         * FilePermission.
         */
        private static void copyPermissions(PermissionCollection source, PermissionCollection dest) {
            Permission p;
            Enumeration sourceEnum = source.elements();
            // Records whether a deploy permission has already been added to dest.
            boolean wasDeployPermission = false;
            while (sourceEnum.hasMoreElements()) {
                p = (Permission) sourceEnum.nextElement();
                if (p instanceof WASPDeployPermission) {
                    //copy only one WASPDeployPermission
                    if (wasDeployPermission) continue;
                    p = new WASPDeployPermission();
                    wasDeployPermission = true;
                }
                dest.add(p);
            }
        }
    }

}
