/*
 * Serves Java permission checks and role edits from an ACL read out of an XML configuration. The
 * ACL comes either from the file named by the wasp.policy.xml.file parameter or is handed in
 * directly. Every permission query or edit goes through a lazily built Acl2JavaAcl view, guarded
 * by the shared sync lock. Edits made to that view reach the ACL and the file only when refresh
 * copies roles and grants back, flushes the configurator and drops the view so the next call
 * rebuilds it. Principal-removal notifications feed into the same path.
 */
package com.ixretia.security.policy.xml;

import com.garnetor.config.xml.XMLConfigurator;
import com.ixretia.security.policy.Acl;
import com.ixretia.security.policy.Acl2JavaAcl;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.NotificationEvent;
import org.garnetor.security.pstore.NotificationListener;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;

/**
 * WASP updateable policy. Provide access to security configuration
 * by ACL API. Provide support for role management.
 *
 * @see Acl2JavaAcl
 * @see UpdateablePolicy
 * @see Acl
 *
 * @security:impl
 *
 */
public class XMLUpdateablePolicy extends UpdateablePolicy implements NotificationListener {

	/**
	 * Stands in for a null parameter map, so the lookups below see missing keys instead of
	 * failing.
	 */
	private final static Map NULL_MAP = new HashMap(1);
	private Acl acl;
	private Acl2JavaAcl cachedAcl;

	private IConfigurator configurator;
	/**
	 * Single lock for the view, the ACL and the result cache, and subclasses may share it. Java
	 * monitors are reentrant, so methods holding it may call getCachedAcl, which takes it again.
	 */
	protected  Object sync = new Object();
	/**
	 * Optional per-Subject result cache, created only when wasp.policy.xml.resultcache is "true"
	 * in any case. Its weak keys let an entry go once its Subject is no longer referenced
	 * elsewhere.
	 */
	private WeakHashMap permissionCollectionCache = null;


	public XMLUpdateablePolicy(Map parameters) {
		super(parameters);
		if (parameters == null) {
			parameters = NULL_MAP;
		}
		// The file parameter is required, because init dereferences it and a missing key fails
		// with a NullPointerException.
		String policyFileLocation = (String) parameters.get("wasp.policy.xml.file");
		init(policyFileLocation);
		Object cache = parameters.get("wasp.policy.xml.resultcache");
		if (cache != null && cache.toString().equalsIgnoreCase("true")) {
			permissionCollectionCache = new WeakHashMap();
		}
	}


	private void init(String filename) {

		HashMap initParm = new HashMap(3);

		// Normalizes separators and splits at the last slash, so "conf\\acl.xml" gives base "conf"
		// and file "acl.xml". A path with no slash gives index -1, and substring then throws.
		filename = filename.replace('\\', '/');

		int index = filename.lastIndexOf('/');
		String base = filename.substring(0, index);
		String file = filename.substring(index + 1);

		initParm.put("wasp.location", base);
		initParm.put("wasp.config.location", file);

		configurator = new XMLConfigurator();
		configurator.init(initParm);

		Configurable configurable = null;
		// Picks the acl entry named wasp. If none matches, the loop ends on the last entry, and an
		// empty array leaves configurable null so narrow fails.
		Configurable[] configurables = configurator.getTopEntries("acl");
		for (int i = 0; i < configurables.length; i++) {
			configurable = configurables[i];
			if (configurable.getName().equals("wasp")) {
				break;
			}
		}

		// The Acl class is resolved once and kept in the static aclClass field for later
		// instances.
		acl = (Acl) configurable.narrow(aclClass == null ? aclClass = classForName("com.ixretia.security.policy.Acl") : aclClass);
	}


	/**
	 * Used when the configurator and ACL already exist: no file is read and the result cache stays
	 * off.
	 */
	public XMLUpdateablePolicy(IConfigurator configurator, Acl acl) {
		super(null);
		this.configurator = configurator;
		this.acl = acl;
	}


	public boolean isUpdatable() {
		return true;
	}


	/**
	 * Builds the Java-ACL view on first use after an invalidation. Every call also empties the
	 * result cache, so cached collections survive only until the next method that passes through
	 * here.
	 */
	private Acl2JavaAcl getCachedAcl() {
		synchronized (sync) {
			if (cachedAcl == null) {
				cachedAcl = new Acl2JavaAcl(acl);
			}
			if (permissionCollectionCache != null) {
				permissionCollectionCache.clear();
			}
			return cachedAcl;
		}
	}


	/**
	 * Only drops the view, so edits made in it are lost unless refresh has copied them back first.
	 */
	protected void invalidateCache() {
		synchronized (sync) {
			cachedAcl = null;
		}
	}


	public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection)
			throws AccessControlException {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			acl.addPermissions(principal, collection);
		}
	}


	public boolean addPermission(CodeSource cs, Principal principal, Permission permission)
			throws AccessControlException {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.addPermission(principal, permission);
		}
	}


	public boolean removePermission(CodeSource cs, Principal principal, Permission permission)
			throws AccessControlException {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.removePermission(principal, permission);
		}
	}


	/**
	 * Order matters: the view is fetched or built, its roles and grants are written into the ACL,
	 * and the configurator persists them. Only then is the view dropped, so the next call rebuilds
	 * it from the saved ACL.
	 */
	public void refresh() {
		synchronized (sync) {
			Acl2JavaAcl cacl = getCachedAcl();
			this.acl.setRole(cacl.getRoles());
			this.acl.setGrant(cacl.getGrants());
			configurator.flush();
			invalidateCache();
		}
	}


    /**
     * Maps subject to PermissionCollection. Gets PermissionCollection
     * representing all permissions granted to the subject.
     *
     * @param subject
     * @param cs
     *
     * @return Permission collection representing all permissions granted to the subject.
     */
	public PermissionCollection getPermissions(Subject subject, CodeSource cs) {
        PermissionCollection perms;

        // With caching on, a hit returns the stored read-only collection for that Subject, and a
        // miss builds one under the lock and stores it.
        if (permissionCollectionCache != null) {
            synchronized (sync) {

                 perms = (PermissionCollection)permissionCollectionCache.get(subject);

                if (perms != null) {
                    return perms;
                }


                perms = new WASPPermissions();
                Acl2JavaAcl acl = getCachedAcl();
                acl.fillPermissions(subject, perms);
                // Made read-only because the same instance may be handed to several callers from
                // the cache.
                perms.setReadOnly();
                if (permissionCollectionCache != null) {
                    //noinspection unchecked
                    permissionCollectionCache.put(subject, perms);
                }
            }
        } else {

            // Without caching, a fresh collection is built on every call.
            perms = new WASPPermissions();


            Acl2JavaAcl acl = getCachedAcl();
            acl.fillPermissions(subject, perms);
            perms.setReadOnly();
        }

        return perms;
	}


    /**
     * getPrincipalPermissions
     *
     * @param cs codeSource
     * @param principal WASPPrincipal
     * @return PermissionCollection
     * @throws AccessControlException
     *
     * @security:impl
     */
	public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal)
			throws AccessControlException {
		synchronized (sync) {
			WASPPermissions perms = new WASPPermissions();
			Acl2JavaAcl acl = getCachedAcl();
			acl.fillPermissions(principal, perms);
			perms.setReadOnly();
			return perms;
		}
	}


    /**
     * getPrincipalPermissions
     *
     * @param cs codeSource
     * @param principal WASPPrincipal
     * @param roleInheritted boolean
     * @return PermissionCollection
     * @throws AccessControlException
     *
     * @security:impl
     */
	public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
			throws AccessControlException {
		synchronized (sync) {
			WASPPermissions perms = new WASPPermissions();
			Acl2JavaAcl acl = getCachedAcl();
			acl.fillPermissions(principal, perms, roleInheritted);
			perms.setReadOnly();
			return perms;
		}
	}


	/**
	 * Returns map containing as keys principals and as values
	 * permission collections.
	 *
	 * @return map mantanied by accessor. Key is principal, values are permission
	 * collections for this principal.
	 * @throws AccessControlException thrown on error
	 */
	public PrincipalEntries getPrincipalEntries() throws AccessControlException {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.getPrincipalEntries();
		}
	}


	/**
	 * Returns map containing as keys principals and as values
	 * permission collections, filtered by the given permission.
	 *
	 * @param perm permission for filtering
	 * @return map mantained by accessor. Key is principal, values are permission
	 * collections for this principal.
	 * @throws AccessControlException thrown on error
	 */
	public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.getPrincipalEntries(perm);
		}
	}

    public boolean isRoleManager() {
        return true;
    }


	public java.util.Iterator getRoleNames() {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.getRoleNames();
		}
	}


	public boolean addPermissionToRole(String roleName, Permission permission) {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.addPermissionToRole(roleName, permission);
		}
	}


	public boolean removePermissionFromRole(String roleName, Permission permission) {
		synchronized (sync) {
			Acl2JavaAcl acl = getCachedAcl();
			return acl.removePermissionFromRole(roleName, permission);
		}
	}


	public PermissionCollection getRolePermissions(String roleName) {
		synchronized (sync) {
			WASPPermissions perms = new WASPPermissions();
			Acl2JavaAcl acl = getCachedAcl();
			acl.fillRolePermissions(roleName, perms);
			perms.setReadOnly();
			return perms;
		}
	}


    public void notificationReceived(NotificationEvent evt) {
        // bit 1 of the type mask marks a principal removal
        if ((evt.getTypeMask() & 1) > 0) {
            // The removal is applied to the view first, and refresh then writes it into the ACL
            // and flushes. Refresh takes the lock itself, so it is called after the block.
            synchronized (sync) {
                Acl2JavaAcl acl = getCachedAcl();
                acl.removePrincipalEntry(new WASPPrincipal(evt.getName()));
            }
            refresh();
        }
    }

    /**
     * Holds the resolved Acl class once classForName has been called.
     */
    static Class aclClass; 
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
