package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSManagePermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Admin facade over the UpdateablePolicy. Each operation first checks whether the caller's own
 * delegate or ownership permissions are enough. Only when they are not does it demand an
 * ACLPermission through WaspSecurity.checkPermission, which throws AccessControlException on
 * denial.
 */
public class PolicyManagementImpl implements PolicyManagement {

  /**
   * An ACLPermission instance granting get principal permissions
   */
  private final static ACLPermission PERM_GET_PERM = new ACLPermission("perm", 1);

  /**
   * An ACLPermission instance granting modify principal permissions
   */
  private final static ACLPermission PERM_MODIFY_PERM = new ACLPermission("perm", 2);

  /**
   * An ACLPermission instance granting get role permissions
   */
  private final static ACLPermission ROLE_GET_PERM = new ACLPermission("role", 1);

  /**
   * An ACLPermission instance granting modify role permissions
   */
  private final static ACLPermission ROLE_MODIFY_PERM = new ACLPermission("role", 2);

  /**
   * A WASPDeployPermission granting deploy permission
   */
  private final static WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();

  /**
   * The lazily obtained <code>UpdateablePolicy</code> instance.
   */
  private UpdateablePolicy policy;

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#isUpdatable()
   */
  public boolean isUpdatable() {
    return getUpdateablePolicy().isUpdatable();
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#addPermissions(java.security.CodeSource, java.security.Principal, java.security.PermissionCollection)
   */
  public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) throws AccessControlException {

    UpdateablePolicy policy = getUpdateablePolicy();

    // One permission the caller cannot delegate is enough to require PERM_MODIFY_PERM for the
    // whole collection, so the loop stops at the first such one. An empty collection needs no
    // check at all.
    boolean canDelegatePerms = true;
    Enumeration enumeration = collection.elements();
    while (enumeration.hasMoreElements()) {
      Permission perm = (Permission) enumeration.nextElement();

      // canDelegatePermission advances the iterator it receives, so a new caller iterator is
      // requested for each permission.
      if (!canDelegatePermission(policy, cs, getCaller(), perm)) {
        canDelegatePerms = false;
        break;
      }
    }

    if (!canDelegatePerms) {
      // if caller cannot delegate some permissions require the PERM_MODIFY_PERM permission
      checkAccess(PERM_MODIFY_PERM);
    }

    // if principal has delegate permissions for the permission to add, he can delegate
    policy.addPermissions(cs, principal, collection);

    // The policy is refreshed only after a modification; an AccessControlException from
    // checkAccess or the update leaves before this line.
    releaseUpdateablePolicy(policy);
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#addPermission(java.security.CodeSource, java.security.Principal, java.security.Permission)
   */
  public boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {

    UpdateablePolicy policy = getUpdateablePolicy();

    // Holding the matching delegate permission lets the caller grant without PERM_MODIFY_PERM.
    boolean canDelegate = canDelegatePermission(policy, cs, getCaller(), permission);

    if (!canDelegate) {
      // if caller cannot delagate the permission require the PERM_MODIFY_PERM permission
      checkAccess(PERM_MODIFY_PERM);
    }

    // if the caller has delegate permissions for the permission to add, he can delegate
    boolean result = policy.addPermission(cs, principal, permission);

    releaseUpdateablePolicy(policy);

    return result;
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#removePermission(java.security.CodeSource, java.security.Principal, java.security.Permission)
   */
  public boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
    UpdateablePolicy policy = getUpdateablePolicy();

    // caller needs a delegate permission of the permission to remove or need PERM_MODIFY_PERM.
    // if the caller can delegate the permission or he is calling it from his name, no authorization is enforced
    if (!canDelegatePermission(policy, cs, getCaller(), permission) && !calledBy(principal)) {
      checkAccess(PERM_MODIFY_PERM);
    }

    boolean result = policy.removePermission(cs, principal, permission);

    releaseUpdateablePolicy(policy);

    return result;
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getPrincipalPermissions(java.security.CodeSource, Principal)
   */
  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal)
          throws AccessControlException {
    UpdateablePolicy policy = getUpdateablePolicy();

    if (!calledBy(principal)) {
      // if the caller is not calling his own permissions, PERM_GET_PERM is required
      // if the caller is calling his own permissions, no authorization is enforced
      checkAccess(PERM_GET_PERM);
    }

    // Read operations do not refresh the policy; only the mutating ones call
    // releaseUpdateablePolicy.
    return policy.getPrincipalPermissions(cs, principal);
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getPrincipalPermissions(java.security.CodeSource, Principal, boolean)
   */
  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
          throws AccessControlException {
    UpdateablePolicy policy = getUpdateablePolicy();

    if (!calledBy(principal)) {
      // if the caller is not calling his own permissions, PERM_GET_PERM is required
      // if the caller is calling his own permissions, no authorization is enforced
      checkAccess(PERM_GET_PERM);
    }

    return policy.getPrincipalPermissions(cs, principal, roleInheritted);
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getPrincipalEntries(java.security.Permission)
   */
  public PrincipalEntries getPrincipalEntries(Permission perm)
          throws AccessControlException {

    UpdateablePolicy policy = getUpdateablePolicy();

    // Ownership is judged from the caller's permissions alone, independent of perm.
    if (!checkOwnership(policy, getCaller())) {
      // if the caller does not have ownership of the permission, PERM_GET_PERM is required
      // if the caller has ownership of the permission, no authorization is enforced
      checkAccess(PERM_GET_PERM);
    }

    return policy.getPrincipalEntries(perm);
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getPrincipalsOwningPermission(java.security.Permission)
   */
  public PrincipalEntries getPrincipalsOwningPermission(Permission perm)
          throws AccessControlException {

    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();

    Iterator itp = getCaller();

    if (!checkOwnership(policy, itp)) {
      // if caller is not an owner of the permission, PERM_GET_PERM is required.
      // if the caller is an owner of the permission, no authorization is enforced
      WaspSecurity.checkPermission(PERM_GET_PERM);
    }

    // A set, so a principal that the policy lists more than once appears only once in the result.
    HashSet result = new HashSet();

    // iterate all principals in the policy
    for (Iterator it = policy.getPrincipalEntries(perm); it.hasNext();) {
      Principal principal = (Principal) it.next();

      // get the permissions of the principal
      PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false);

      // Passing false for roleInheritted means permissions a principal reaches only through a role
      // are not counted here.
      Enumeration enumeration = princPerms.elements();
      while (enumeration.hasMoreElements()) {

        // Matching uses equals, not implies, so a broader permission that merely implies perm does
        // not count.
        Permission princPerm = (Permission) enumeration.nextElement();

        // check the permission is the searched one
        if (princPerm.equals(perm)) {
          // the princpal has the permission, add it to result
          result.add(principal);
          // One match is enough; the rest of this principal's permissions need not be scanned.
          break;
        }
      }
    }
    // The iterator comes from a HashSet, so the order of the returned principals is unspecified.
    return new PrincipalEntriesImpl(result.iterator());
  }

  /**
   * Implements PrincipalEntries returing the specified principals
   */
  private static class PrincipalEntriesImpl implements PrincipalEntries {
    /**
     * next and getPrincipal advance the same iterator, so each returns a different entry; mixing
     * them skips nothing but consumes two.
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
      iter.remove();
    }

    public Principal getPrincipal() {
      return (Principal) iter.next();
    }
  }

  /**
   * Lists all principal entries under the same ownership rule as getPrincipalEntries(Permission).
   */
  public PrincipalEntries getPrincipalEntries() throws AccessControlException {

    UpdateablePolicy policy = getUpdateablePolicy();

    if (!checkOwnership(policy, getCaller())) {
      // if the caller does not has in ownership the permission, PERM_GET_PERM is required
      checkAccess(PERM_GET_PERM);
    }

    return policy.getPrincipalEntries();
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#isRoleManager()
   */
  public boolean isRoleManager() {
    // Role queries run without any ACL check; only role modification and getRolePermissions check
    // access.
    UpdateablePolicy policy = getUpdateablePolicy();
    return policy.isRoleManager();
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getRoleNames()
   */
  public Iterator getRoleNames() {
    UpdateablePolicy policy = getUpdateablePolicy();
    return policy.getRoleNames();
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#addPermissionToRole(String, Permission)
   */
  public boolean addPermissionToRole(String roleName, Permission permission) {
    // needs ROLE_MODIFY_PERM
    checkAccess(ROLE_MODIFY_PERM);

    // get the updateable policy
    UpdateablePolicy policy = getUpdateablePolicy();

    // add permission to role
    boolean result = policy.addPermissionToRole(roleName, permission);

    // Refresh after a role change, as after principal changes.
    releaseUpdateablePolicy(policy);

    return result;
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#removePermissionFromRole(String, Permission)
   */
  public boolean removePermissionFromRole(String roleName, Permission permission) {
    // needs ROLE_MODIFY_PERM
    checkAccess(ROLE_MODIFY_PERM);

    // get the updateable policy
    UpdateablePolicy policy = getUpdateablePolicy();

    // remove permission from role
    boolean result = policy.removePermissionFromRole(roleName, permission);

    releaseUpdateablePolicy(policy);

    return result;
  }

  /**
   * @see org.ixretia.wasp.admin.PolicyManagement#getRolePermissions(String)
   */
  public PermissionCollection getRolePermissions(String roleName) {
    // needs ROLE_GET_PERM
    checkAccess(ROLE_GET_PERM);

    UpdateablePolicy policy = getUpdateablePolicy();

    return policy.getRolePermissions(roleName);
  }

  /**
   * Gets the <code>UpdateablePolicy</code> instance.
   *
   * @return UpdateablePolicy The UpdateablePolicy instance.
   */
  private UpdateablePolicy getUpdateablePolicy() {
    // Fetched once per instance and kept; every later call returns the same policy.
    if (policy == null) {
      policy = UpdateablePolicy.getUpdateablePolicy();
    }
    return policy;
  }

  /**
   * Release the <code>UpdateablePolicy</code> instance.
   *
   * @param policy A policy, which is to be released.
   */
  private void releaseUpdateablePolicy(UpdateablePolicy policy) {
    // Releasing keeps the cached reference; it only refreshes the policy, which stays in use.
    policy.refresh();
  }

  /**
   * Returs whether one of the given principals holds the delegate permission
   * corresponding to the specified permission.
   *
   * @param perm A permission.
   * @return boolean
   */
  private boolean canDelegatePermission(UpdateablePolicy policy, CodeSource cSource, Iterator princs, Permission perm) {
    // Maps each permission type to the delegate permission that guards it, keeping the same name.
    // For example, a WSStatePermission named X is guarded by DelegateServiceInstancePermission(X).
    // Any type not listed leaves delegatePerm null, so the method returns false and the caller
    // falls back to the ACL check.
    Permission delegatePerm = null;
    if (perm instanceof WASPGetPermission ||
            perm instanceof WASPUndeployPermission ||
            perm instanceof DelegatePackagePermission) {

      delegatePerm = new DelegatePackagePermission(perm.getName());
    } else if (perm instanceof WSManagePermission ||
            perm instanceof WSStatePermission ||
            perm instanceof WSConfigPermission ||
            perm instanceof DelegateServiceInstancePermission) {

      delegatePerm = new DelegateServiceInstancePermission(perm.getName());
    } else if (perm instanceof WSBManagePermission ||
            perm instanceof WSMonitoringPermission ||
            perm instanceof WSSecurityMechsPermission ||
            perm instanceof DelegateServiceEndpointPermission) {

      delegatePerm = new DelegateServiceEndpointPermission(perm.getName());
    } else if (perm instanceof WSInvokePermission || perm instanceof WSManageACLPermission) {

      // invoke and ACL management permissions are both delegated through WSManageACLPermission
      delegatePerm = new WSManageACLPermission(perm.getName());
    }

    // Principals are tried in order against cSource and the first match wins. The iterator is left
    // advanced, so callers pass a fresh one.
    if (delegatePerm != null && princs != null) {
      while (princs.hasNext()) {
        Principal princ = (Principal) princs.next();
        PermissionCollection perms = policy.getPrincipalPermissions(cSource, princ);
        if (perms.implies(delegatePerm)) return true;
      }
    }

    return false;
  }
  
  /**
   * Shared across calls; it has no elements, so consuming it changes nothing.
   */
  private final static Iterator EMPTY_ITERATOR = new ArrayList(0).iterator();

  /**
   * Returns the iterator over the caller's principals.
   *
   * @return Iterator
   * @see <code>WaspSecurity#getInvokerPrincipals()</code>
   */
  private Iterator getCaller() {
    // A null principal iterator becomes an empty one. Delegate and ownership checks then return
    // false and the ACL check decides.
    Iterator iter = WaspSecurity.getInvokerPrincipals();
    if (iter == null)
    	return EMPTY_ITERATOR;
    return iter;
  }

  /**
   * Check access to the specified permission.
   *
   * @param perm A permission.
   */
  private void checkAccess(Permission perm) {
    WaspSecurity.checkPermission(perm);
  }

  /**
   * Returns whether the name of the specified principal matches the current caller principal.
   *
   * @param principal A principal to compare with the caller.
   * @return boolean
   */
  private boolean calledBy(Principal principal) {

    // compare the name of the specified principal with the invoker's first principal
    if (principal != null) {
      // A null principal is compared as a null name.
      return calledBy(principal.getName());
    } else {
      return calledBy((String) null);
    }
  }

  /**
   * Returns whether the specified name matches the current caller principal.
   *
   * @param userId The name to compare with the caller.
   * @return boolean
   */
  private boolean calledBy(String userId) {
    // Only the invoker's first principal is compared, by name. With no invoker principal, only a
    // null userId matches.
    Principal princ = WaspSecurity.getInvokerFirstPrincipal();

    if (princ != null) {
      return princ.getName().equals(userId);
    } else {
      return (userId == null);
    }
  }

  /**
   * Returns whether iterator contains an owner of the permission.
   *
   * @param policy The policy to look up principal permissions in.
   * @param it Iterator over principals.
   * @return boolean True when the iterator contains an owner of the permission, false otherwise.
   */
  private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
    // The iterator is consumed. Role-inherited permissions count here (true), unlike the scan in
    // getPrincipalsOwningPermission.
    while (it.hasNext()) {

      Principal principal = (Principal) it.next();

      // if the caller has the DEPLOY_PERM then it automatically has ownership of the permmission.
      PermissionCollection principalPermissions = policy.getPrincipalPermissions(null, principal, true);
      if (principalPermissions.implies(DEPLOY_PERM)) return true;

      for (Enumeration perms = principalPermissions.elements(); perms.hasMoreElements();) {
        Object perm = perms.nextElement();

        // Any DelegatePermission, whatever its name, counts as ownership.
        if (perm instanceof DelegatePermission) {
          return true;
        }
      }
    }
    return false;
  }

  public PrincipalEntries[] getPrincipalsEntries(Permission[] perms) {

   // Null or empty input yields an empty array, never null.
   if(perms == null || perms.length == 0) return new PrincipalEntries[0];
   
   PrincipalEntries[] retVal = new PrincipalEntries[perms.length];
   
   // Each element passes through getPrincipalEntries(Permission), so the access check runs once
   // per permission and may throw partway through.
   for (int i = 0; i < perms.length; i++) {
       retVal[i] = getPrincipalEntries(perms[i]);
   }
   
   return retVal;
  }
}
