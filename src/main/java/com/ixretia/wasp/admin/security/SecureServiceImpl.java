/*
 * Adapts the admin security interface to two delegates: policy calls go to policyDelegate and key,
 * certificate and user calls go to pStoreDelegate. Wrapped code sources, principals and
 * permissions are turned into their plain forms on the way in, and results are wrapped on the way
 * out. The methods outside the interface work on the UpdateablePolicy returned by
 * getUpdateablePolicy. Each first checks the caller through WaspSecurity, then reads or changes
 * grants, and the ones that change grants call refresh after all their updates.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.utils.WsdlHelper;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Key;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.PermissionHelper;

/**
 * Holds no state besides its two delegates, so each instance forwards to the policy and store
 * objects it creates itself.
 */
public final class SecureServiceImpl implements SecureService {

    Category cat = Category.getCategory(this.getClass().getName());
    
    /**
     * Receives all policy calls made through the interface methods below; the non-interface
     * methods bypass it and use the policy from getUpdateablePolicy instead.
     */
    PolicyManagement policyDelegate = new PolicyManagementImpl();
    PStoreService pStoreDelegate = new PStoreServiceImpl();
    
    /**
     * Checked in both getPrincipalsGrantedWithPermission methods, only when checkOwnership finds
     * no owner among the invoking principals.
     */
    private static final ACLPermission PERM_GET_PERM = new ACLPermission("perm", 1);
    /**
     * Used by checkOwnership: if an invoking principal's permissions imply it, that principal
     * counts as an owner.
     */
    private static final WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();
    /**
     * Checked at the start of assignRole, before the policy is touched.
     */
    private static final ACLPermission ROLE_MODIFY_PERM = new ACLPermission("role", 2);

    /**
     * Each wrapped argument is unwrapped independently, and a null stays null, so the delegate
     * decides what a null code source, principal or permission means; its boolean is returned
     * unchanged.
     */
    public boolean addPermission(
            WrappedCodeSource cSource, 
            WrappedPrincipal principal,
            WrappedPermission permission)
                throws AccessControlException {
        
        CodeSource cs = (cSource == null) ? null : cSource.toCodeSource();
        Principal pr = (principal == null) ? null : principal.toPrincipal();
        Permission pe = (permission == null) 
            ? null 
            : permission.toPermission();
        
        return policyDelegate.addPermission(cs, pr, pe);
    }

    /**
     * Same unwrapping as addPermission but for a whole collection, and returns nothing, so the
     * delegate's outcome is seen only through an exception.
     */
    public void addPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, 
        WrappedPermissionCollection permissions) throws AccessControlException {
            
        CodeSource cs = (cSource == null) ? null : cSource.toCodeSource();
        Principal pr = (principal == null) ? null : principal.toPrincipal();
        PermissionCollection pc = (permissions == null) 
            ? null 
            : permissions.toPermissionCollection();
            
        policyDelegate.addPermissions(cs, pr, pc);
    }

    /**
     * A null permission is forwarded as null rather than rejected here.
     */
    public boolean addPermissionToRole(String roleName, WrappedPermission permission) {
        if (permission == null) {
            return policyDelegate.addPermissionToRole(roleName, null);
        } else {
            return policyDelegate.addPermissionToRole(roleName, permission.toPermission());
        }
    }

    /**
     * Drains the delegate's PrincipalEntries into a new list, wrapping each principal and keeping
     * the order in which they were returned.
     */
    public LinkedList getPrincipalEntries() throws AccessControlException {
        PrincipalEntries pes = policyDelegate.getPrincipalEntries();
        
        LinkedList result = new LinkedList();
        
        while (pes.hasNext()) {
            result.add(new WrappedPrincipal((Principal) pes.next()));
        }
        
        return result;
    }

    /**
     * Unlike the other policy methods, perm is unwrapped without a null check, so callers must
     * pass a non-null permission.
     */
    public LinkedList getPrincipalEntries(WrappedPermission perm) throws AccessControlException {
        PrincipalEntries pes = policyDelegate.getPrincipalEntries(perm.toPermission());
        
        LinkedList result = new LinkedList();
        
        while (pes.hasNext()) {
            result.add(new WrappedPrincipal((Principal) pes.next()));
        }
        
        return result;
    }

    /**
     * Null code source or principal is forwarded as null; only the returned collection is wrapped.
     */
    public WrappedPermissionCollection getPrincipalPermissions(
            WrappedCodeSource cSource, 
            WrappedPrincipal principal) 
                throws AccessControlException {
        
        CodeSource cs = (cSource == null) ? null : cSource.toCodeSource();
        Principal p =  (principal == null) ? null : principal.toPrincipal();
        
        return new WrappedPermissionCollection(policyDelegate.getPrincipalPermissions(cs, p));
    }

    /**
     * The same as the two-argument form, with roleInheritted passed through to the delegate.
     */
    public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource,
            WrappedPrincipal principal, boolean roleInheritted) throws AccessControlException {
        CodeSource cs = (cSource == null) ? null : cSource.toCodeSource();
        Principal p =  (principal == null) ? null : principal.toPrincipal();
        
        return new WrappedPermissionCollection(
            policyDelegate.getPrincipalPermissions(cs, p, roleInheritted));
    }

    /**
     * Copies the delegate's iterator into a list so the result can be returned whole.
     */
    public LinkedList getRoleNames() {
        LinkedList result = new LinkedList();
        Iterator it = policyDelegate.getRoleNames();
        
        while (it.hasNext()) {
            result.add(it.next());
        }
        
        return result;
    }

    public WrappedPermissionCollection getRolePermissions(String roleName) {
        return new WrappedPermissionCollection(policyDelegate.getRolePermissions(roleName));
    }

    public boolean isRoleManager() {
        return policyDelegate.isRoleManager();
    }

    public boolean isUpdatable() {
        return policyDelegate.isUpdatable();
    }

    /**
     * Mirror of addPermission: same null handling, delegating to removal instead.
     */
    public boolean removePermission(WrappedCodeSource cSource, 
            WrappedPrincipal principal,
            WrappedPermission permission)
                throws AccessControlException {

        CodeSource cs = (cSource == null) ? null : cSource.toCodeSource();
        Principal pr = (principal == null) ? null : principal.toPrincipal();
        Permission pe = (permission == null) 
            ? null 
            : permission.toPermission();

        return policyDelegate.removePermission(cs, pr, pe);
    }

    /**
     * A null permission is forwarded as null, as in addPermissionToRole.
     */
    public boolean removePermissionFromRole(String roleName, WrappedPermission permission) {
        Permission pe = (permission == null) 
            ? null 
            : permission.toPermission();
            
        return policyDelegate.removePermissionFromRole(roleName, pe);
    }

    /************************* PStoreService *********************************/

    public boolean containsAlias(String alias) {
        // This and the other store methods up to hasUser forward straight to pStoreDelegate, with
        // no permission check or conversion of their own.
        return pStoreDelegate.containsAlias(alias);
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        pStoreDelegate.deleteEntry(alias);
    }  

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return pStoreDelegate.getCertificateChain(alias);
    }

    public String getAlias(Certificate cert) {
        return pStoreDelegate.getAlias(cert);
    }

    public String[] getAliases() {
        return pStoreDelegate.getAliases();
    }

    public AliasEntry[] getAliasEntries() {
        return pStoreDelegate.getAliasEntries();
    }

    public Key getKey(String alias, String password)
        throws BadPasswordException, KeyStoreException {
        return pStoreDelegate.getKey(alias, password);
    }  

    public boolean isKeyEntry(String alias) {
        return pStoreDelegate.isKeyEntry(alias);
    }  

    public void setCertificateEntry(String alias, Certificate[] chain)
        throws BadPasswordException, KeyStoreException {
        pStoreDelegate.setCertificateEntry(alias, chain);
    }  

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        return pStoreDelegate.getKeyEntry(alias);
    }   

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
        throws BadPasswordException, KeyStoreException {
        pStoreDelegate.setKeyEntry(alias, password, key, chain);
    }  

    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat,
                            byte[] salt, Certificate[] chain)
        throws BadPasswordException, KeyStoreException {
        pStoreDelegate.setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
    }
    
    public HashSet getUsers(HashSet supported) {
        HashSet rawUsers = pStoreDelegate.getUsers(supported);
        HashSet result = new HashSet(rawUsers.size());
        
        // The delegate returns entries of the org.ixretia RawUserEntry type; each one is wrapped
        // in this package's type of the same simple name, so the fully qualified name tells the
        // two apart.
        org.ixretia.wasp.admin.security.RawUserEntry[] rups =
            (org.ixretia.wasp.admin.security.RawUserEntry[]) rawUsers.toArray(
                new org.ixretia.wasp.admin.security.RawUserEntry[] {});
            
        // Builds one wrapped entry per raw entry, so the result has as many elements as the
        // delegate's set, unless the wrappers collide under equals.
        for (int i = 0; i < rups.length; i++) {
            result.add(new RawUserEntry(rups[i]));
        }
        
        return result;
    }

    public String[] getUserIds() {
        return pStoreDelegate.getUserIds();
    }

    public HashSet getUsers(UserProperty[] filter) {
        HashSet rawUsers = pStoreDelegate.getUsers(filter);
        HashSet result = new HashSet(rawUsers.size());
        
        // Same conversion as getUsers(HashSet): the delegate's entries are copied into an array of
        // the other package's type and each is rewrapped below.
        org.ixretia.wasp.admin.security.RawUserEntry[] rups =
            (org.ixretia.wasp.admin.security.RawUserEntry[]) rawUsers.toArray(
                new org.ixretia.wasp.admin.security.RawUserEntry[] {});
        for (int i = 0; i < rups.length; i++) {
            result.add(new RawUserEntry(rups[i]));
        }
        
        return result;
    }
    
    public void addUser(String userId) throws UserStoreException {
        pStoreDelegate.addUser(userId);
    }

    public void deleteUser(String userId) throws UserStoreException {
        pStoreDelegate.deleteUser(userId);
    }
    
    public UserProperty[] getUserProperties(String userId, HashSet supported) 
            throws UserStoreException {
        org.ixretia.wasp.admin.security.UserProperty[] rawProps = 
            pStoreDelegate.getUserProperties(userId, supported);
            
        // The result array matches the delegate's array in length and order; an empty array from
        // the delegate gives an empty result.
        UserProperty[] props = new UserProperty[rawProps.length]; 
        
        for (int i = 0; i < rawProps.length; i++) {
            props[i] = new UserProperty(rawProps[i]);
        }
        
        return props;
    }

    public byte[] getUserProperty(String userId, String key, HashSet supported)
            throws UserStoreException {
        return pStoreDelegate.getUserProperty(userId, key, supported);
    }

    public HashSet setUserProperties(String userId, UserProperty[] properties)
            throws UserStoreException {
        return pStoreDelegate.setUserProperties(userId, properties); 
    }

    public boolean setUserProperty(String userId, String key, byte[] value) 
            throws UserStoreException {
        return pStoreDelegate.setUserProperty(userId, key, value);
    }
    
    public void removeUserProperty(String userId, String key) throws UserStoreException {
        pStoreDelegate.removeUserProperty(userId, key);
    }
    
    public HashSet getSupportedAttributes() {
        return pStoreDelegate.getSupportedAttributes();
    }

    public boolean hasUser(String userId, UserProperty[] filter) {
        return pStoreDelegate.hasUser(userId, filter);
    }

    /************************** non-interface methods ************************/

    public Set getPrincipalsGrantedWithPermission(Permission perm) 
        throws AccessControlException {
        
        // Takes the policy straight from UpdateablePolicy, not through policyDelegate, and checks
        // the caller's rights itself.
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        
        Iterator itp = WaspSecurity.getInvokerPrincipals();
        
        // Owners skip the permission check; everyone else must pass the check for PERM_GET_PERM
        // before any grants are read.
        if (!checkOwnership(policy, itp)) {
            WaspSecurity.checkPermission(PERM_GET_PERM);
        }
        
        HashSet result = new HashSet();
        PrincipalEntries principalEntries = policy.getPrincipalEntries(perm);
        
        // iterate over all principals granted with this permission
        while (principalEntries.hasNext()) {
            // iterate over all permissions of that principal, compare each permission with
            // the specified one.
            Principal principal = (Principal) principalEntries.next();

            // Reads only the principal's own grants (no role inheritance, null code source), so
            // permissions that reach it through a role are not counted.
            PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false);
            
            Enumeration enumeration = princPerms.elements();
            
            while (enumeration.hasMoreElements()) {
                Permission princPerm = (Permission) enumeration.nextElement();
                
                // Uses equals, not implies: a principal returned by getPrincipalEntries whose
                // grant is broader but not equal to perm is left out. The break stops at the first
                // match, since one is enough to add the principal.
                if (princPerm.equals(perm)) {
                    result.add(principal);
                    break;
                }
            }
        }
        
        return result;
    }    

    /**
     * Always throws an unchecked exception, so callers cannot replace the key store source through
     * this class.
     */
    public void setKeyStoreSoure(KeyStoreSource source) {
        throw new RuntimeException("Unsupported!");
    }

    public Map getPrincipalNames(
        String serviceBindingId, 
        String wsdlUrl,
        String serviceAddress) 
            throws AccessControlException {
            
        // The caller needs the ACL management right for this service binding before the WSDL or
        // the policy is read.
        WaspSecurity.checkPermission(new WSManageACLPermission(serviceBindingId));
        
        // Operation names come from the WSDL at the given location, not from the policy, so
        // operations with no grants still get an entry holding an empty set.
        QName[] list = WsdlHelper.getWsdlOperations(serviceAddress, wsdlUrl);
        
        Map result = new HashMap();
        
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        
        for (int j = 0; j < list.length; j++) {
            // The map key is a method id built from the operation's namespace and local name. If
            // two operations give the same id, the later one's set replaces the earlier one.
            String op = PermissionHelper.getMethodId(
                list[j].getNamespaceURI(),
                list[j].getLocalPart()
            );
            
            PrincipalEntries it = 
                policy.getPrincipalEntries(
                    new WSInvokePermission(
                        serviceBindingId,
                        op
                    ));
            
            HashSet principalNames = new HashSet();
            
            while (it.hasNext()) {
                Principal princ = (Principal) it.next();
                
                // A null principal from the policy is kept as a null name in the set, since
                // HashSet accepts null.
                if (princ != null) {
                    principalNames.add(princ.getName());
                } else {
                    principalNames.add(null);
                }
            }
            
            result.put(
                op, 
                principalNames
            );
        }
        
        return result;
    }

    /**
     * Expects each map value to be a Set of Operation objects for the method named by the key. The
     * returned map lists, per method, an operation whose grant change threw; because put replaces,
     * only the last failing operation per method remains.
     */
    public Map setPrincipalNames(String serviceBindingId, Map map) 
        throws AccessControlException {

        // Same ACL management check as getPrincipalNames, done before any grant changes.
        WaspSecurity.checkPermission(new WSManageACLPermission(serviceBindingId));
        
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        
        Iterator it = map.entrySet().iterator();
        
        Map result = new HashMap();
        
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String method = (String) entry.getKey();
            
            Iterator opIt = ((Set) entry.getValue()).iterator();
            
            while (opIt.hasNext()) {
                org.ixretia.wasp.admin.security.Operation operation =
                    (org.ixretia.wasp.admin.security.Operation) opIt.next();
            
                // Action 1 adds and action 2 removes the invoke permission for this one method.
                // Any other value throws, ending the loop and skipping the refresh below even
                // though earlier changes were already made.
                switch (operation.action) {
                    // add the invoke permission
                    case 1:
                        try {
                            // Grants are made with a null code source and a principal built from
                            // the operation's name, so they apply to that named principal whatever
                            // code it runs.
                            policy.addPermission(
                                null, 
                                new WASPPrincipal(operation.principalName), 
                                new WSInvokePermission(
                                    serviceBindingId,
                                    new String[] {method}
                                )
                            );
                        } catch (Exception e) {
                            result.put(method, operation);
                        }
                        break;
                    // remove the invoke permission
                    case 2:
                        try {
                            policy.removePermission(
                                null, 
                                new WASPPrincipal(operation.principalName), 
                                new WSInvokePermission(
                                    serviceBindingId,
                                    new String[] {method}
                                )
                            );
                        } catch (Exception e) {
                            result.put(method, operation);
                        }
                        break;
                    default:
                        throw new RuntimeException("Unknown operation");
                }
            }
            
        }
        
        // Called once after all changes, not after each, so the policy is refreshed a single time
        // per batch.
        policy.refresh();
        
        return result;
    }

    /**
     * Assigns a role by granting a WASPRole permission named roleName; the code source and
     * principal are unwrapped, and null stays null.
     */
    public boolean assignRole(WrappedCodeSource cSource, WrappedPrincipal principal, String roleName) {
        WaspSecurity.checkPermission(ROLE_MODIFY_PERM);

        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        
        boolean result =  policy.addPermission(
            cSource == null ? null : cSource.toCodeSource(), 
            principal == null ? null : principal.toPrincipal(), 
            new WASPRole(roleName)
        );
        
        // Refresh runs whether or not addPermission reported a change; the returned value is
        // addPermission's result.
        policy.refresh();
        
        return result;
    }

    /**
     * Same logic as the Permission overload, but the permission is unwrapped first, so perm must
     * be non-null, and the returned set holds WrappedPrincipal objects.
     */
    public Set getPrincipalsGrantedWithPermission(WrappedPermission perm)
        throws AccessControlException {
        
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        
        Iterator itp = WaspSecurity.getInvokerPrincipals();
        
        if (!checkOwnership(policy, itp)) {
            WaspSecurity.checkPermission(PERM_GET_PERM);
        }
        
        HashSet result = new HashSet();
        
        // rewrapp to original perm.
        Permission specifiedPerm = perm.toPermission();
        // The unwrapped permission is used both to look up principals and to compare each grant
        // below, so both steps work on the same object.
        PrincipalEntries principalEntries = policy.getPrincipalEntries(specifiedPerm);
        
        // iterate over all principals granted with this permission
        while (principalEntries.hasNext()) {
            // iterate over all permissions of that principal, compare each permission with
            // the specified one.
            Principal principal = (Principal) principalEntries.next();

            PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false);
            
            Enumeration enumeration = princPerms.elements();
            
            while (enumeration.hasMoreElements()) {
                Permission princPerm = (Permission) enumeration.nextElement();
                
                if (princPerm.equals(specifiedPerm)) {
                    result.add(new WrappedPrincipal(principal));
                    break;
                }
            }
        }
        
        return result;
    }    

    /**
     * Consumes the given iterator of invoking principals; a null iterator, or one with no owner,
     * gives false. An owner is a principal whose permissions, including role-inherited ones, imply
     * DEPLOY_PERM or contain any DelegatePermission.
     */
    private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
        
        if (it != null) {
            while (it.hasNext()) {
                Principal principal = (Principal) it.next();

                PermissionCollection principalPermissions =
                    policy.getPrincipalPermissions(null, principal, true);
        
                // The implies test comes first because it can succeed through a broader
                // permission. The scan below then looks only for a DelegatePermission by type,
                // whatever its target.
                if (principalPermissions.implies(DEPLOY_PERM)) {
                    return true;
                }
        
                Enumeration perms = principalPermissions.elements();
                while(perms.hasMoreElements()) {
                    Object perm = perms.nextElement();
                    if (perm instanceof DelegatePermission) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
