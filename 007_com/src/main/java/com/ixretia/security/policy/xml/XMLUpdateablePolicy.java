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
 * Loads policy from XML, supports updates.
 *
 * <p>The implementation loads XML file in the constructor and
 *  maintains a loaded XML in memory. All updates are executed on
 *  this object. The {@link #refresh} method must be invoked after
 *  changes to store the object back into the XML file.
 *
 * <p>This implementation maintains a policy cache, which is
 *  invalidated on refresh.
 *
 * <p>The operation methods are executed in synchronized manner.
 *
 * <p>The XML file location is taken from property
 *  <CODE>wasp.policy.xml.file</CODE>. Setting property
 *  <CODE>wasp.policy.xml.resultcache</CODE> to <CODE>true</CODE> enables
 *  caching of permission collections per subject.
 *
 * @see com.ixretia.security.policy.Acl2JavaAcl
 * @see com.ixretia.security.policy.Acl
 * @hidden
 */
public class XMLUpdateablePolicy extends UpdateablePolicy
   implements NotificationListener{
   
   /**
    * Shared empty map that stands in for null properties and is only read.
    */
   private static final Map NULL_MAP = new HashMap(1);
   
   private Acl  acl;
   private Acl2JavaAcl cachedAcl;
   private IConfigurator configurator;
   /**
    * To synchronize the object when safety is needed
    */
   protected Object         sync = new Object();
   
   /**
    * Null means result caching is off.
    */
   private WeakHashMap permissionCollectionCache = null; // (subject, collection)
   
   /**
    * Constructor
    * @param prop Configuration properties
    */
   public XMLUpdateablePolicy(Map prop){
      super(prop);
      // Null properties are treated as empty. The file property is still required, because init
      // dereferences it.
      if(prop == null) prop = NULL_MAP;
      String policyFileLocation = (String)prop.get( "wasp.policy.xml.file");
      
      init(policyFileLocation );

      Object useCache = prop.get("wasp.policy.xml.resultcache");
      // Any value whose string form is "true" in any case enables caching, for example
      // Boolean.TRUE or "TRUE".
      if(useCache != null && useCache.toString().equalsIgnoreCase("true"))
         permissionCollectionCache = new WeakHashMap();
   }
   
   //initialize method
   private void init(String fileName){
      HashMap initParm = new HashMap(3);
      // Backslashes are normalized so Windows paths split the same way. For example,
      // "C:\wasp\conf\policy.xml" gives location "C:/wasp/conf" and config "policy.xml". The path
      // must contain a separator, since an index of -1 fails the substring.
      fileName = fileName.replace('\\','/');
      int index = fileName.lastIndexOf('/');
      String wasphome = fileName.substring(0,index);
      String configFile = fileName.substring(index+1);

      initParm.put("wasp.location", wasphome);
      initParm.put("wasp.config.location", configFile);

      configurator = new XMLConfigurator();

      configurator.init(initParm);
      
      Configurable root = null;
      Configurable roots[] = configurator.getTopEntries("acl");
      
      // Stops at the entry named "wasp". If no entry has that name, the last entry is used.
      for (int i=0; i<roots.length; i++){
         root = roots[i]; 
         if( root.getName().equals("wasp")) break;
      }
      
      // The class is resolved once and kept in the static field. A race only repeats the same
      // lookup.
      acl = (Acl)root.narrow(aclClass == null
            ? (aclClass = classForName("com.ixretia.security.policy.Acl"))
            : aclClass);
   }

   /**
    * Create XMLUpdateablePolicy object directly.
    * 
    * @param configurator Querable configurator to be used as backend of policy.
    *
    * @hidden
    */
   public XMLUpdateablePolicy(IConfigurator configurator, Acl acl) {
      // This path never creates the result cache, so getPermissions always computes a fresh
      // collection.
      super(null);
      this.configurator = configurator;
      this.acl = acl;
   }
   
   /**
    * Tells if this policy allow updates or not
    * @return true, cause this policy is surely updateable.
    *
    * @see com.ixretia.security.policy.UpdateablePolicy
    */
   public boolean isUpdatable(){
      return true;
   }
   
   /**
    * Get the current ACL as cached in the memory, creating it when missing.
    *
    * <p>It also clears cached results of getPermissions().
    *
    * @return Non empty cached ACL
    */
   private Acl2JavaAcl getCachedAcl(){
      synchronized(sync){
         if( cachedAcl == null){
            cachedAcl = new Acl2JavaAcl( acl );
         }
         // Every call empties the per-subject result cache, including read-only calls. A
         // collection cached by getPermissions therefore lasts only until the next call that goes
         // through here.
         if(permissionCollectionCache != null) permissionCollectionCache.clear();
         return cachedAcl;
      }
   }
    
   /** Invalidate the policy, must be called each time somebody makes
    *  policy changes.
    */
   protected void invalidateCache(){
      synchronized(sync){
         // Only the in-memory ACL is dropped, and the next access rebuilds it from the XML ACL.
         // Edits made since the last refresh are lost if this runs without refresh first.
         cachedAcl = null;
      }
   }
   
   /**
    * Add permissions to principal. The principal is then allowed to access
    * the permissions.
    */
   public void addPermissions(CodeSource cs, Principal who, 
   PermissionCollection coll) throws AccessControlException{
      synchronized( sync ){
         Acl2JavaAcl cacl = getCachedAcl();
         cacl.addPermissions( who, coll );
      }
   }
   
   /**
    * Add permission to principal. The principal is then allowed to access
    * the permission.
    *
    * @param who Principal to which the permission is added.
    * @param perm Java permission to add
    *
    * @return <code>true</code> if the permission was not previously allowed
    */
   public boolean addPermission(CodeSource cs, Principal who, Permission perm)
   throws AccessControlException{
      synchronized(sync){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.addPermission( who, perm );
      }
   }
   
   /**
    * Remove permission from principal. 
    */
   public boolean removePermission(CodeSource cs, Principal who, Permission perm) 
   throws AccessControlException{
      synchronized(sync){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.removePermission( who, perm );
      }
   }
   
   /**
    * Store the cached roles and grants into the XML ACL and flush it
    */
   public void refresh(){
      synchronized( sync ){
         // Roles and grants must be copied into the XML ACL before flush, or the file keeps the
         // old content. Invalidating afterwards makes the next access rebuild from what was
         // written.
         Acl2JavaAcl cacl = getCachedAcl();
         acl.setRole( cacl.getRoles());
         acl.setGrant( cacl.getGrants());
         configurator.flush();
         invalidateCache();
      }
   }
   
   /**
    * Get entry permissions
    *
    * @param subject Subject which authenticated entry properties contains context
    *  probe definitions.
    * @param cs CodeSource of protection domain.
    *
    * @return Granted permissions, CollectionPermission.
    */
   public PermissionCollection getPermissions(Subject subject, CodeSource cs){
      PermissionCollection ret;
      // The field is set only in the constructor, so checking it outside the lock is stable.
      // Entries are keyed weakly by subject and vanish once the subject is no longer referenced.
      if(permissionCollectionCache != null){
         synchronized(sync){
            ret = (PermissionCollection)permissionCollectionCache.get(subject);
            // On a miss, getCachedAcl clears the cache before the new entry is stored. Only this
            // subject's result survives until the next call.
            if(ret == null){
               ret = new WASPPermissions();
               Acl2JavaAcl cacl = getCachedAcl();
               cacl.fillPermissions( subject, (PermissionCollection)ret );
               ((PermissionCollection)ret).setReadOnly();
               //cache
               if(permissionCollectionCache != null) 
                  permissionCollectionCache.put(subject, ret);
               return ret;
            }
            return ret;
         }
      }
      else {
         // Without a cache, each call builds a new read-only collection. Concurrent edits are
         // guarded only inside getCachedAcl.
         ret = new WASPPermissions();
         Acl2JavaAcl cacl = getCachedAcl();
         cacl.fillPermissions( subject, (PermissionCollection)ret );
         ((PermissionCollection)ret).setReadOnly();
      }
      return ret;
   }
   
   /**
    * Get permissions on principal.
    *
    * @param who Principal which permissions are requested.
    *
    * @return Read only collection of permissions.
    */
   public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal who )
   throws AccessControlException{
      synchronized( sync ){
         WASPPermissions coll = new WASPPermissions();
         Acl2JavaAcl cacl = getCachedAcl();
         cacl.fillPermissions( who, (PermissionCollection)coll );
         coll.setReadOnly();
         return (PermissionCollection)coll;
      }
   }
   public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal who, boolean roleInheritted) 
   throws AccessControlException {
       synchronized( sync ){
           WASPPermissions coll = new WASPPermissions();
           Acl2JavaAcl cacl = getCachedAcl();
           cacl.fillPermissions( who, (PermissionCollection)coll, roleInheritted);
           coll.setReadOnly();
           return (PermissionCollection)coll;
       }
   }
    
   /**
    * Gets the list of all the principal entries.
    */
   public PrincipalEntries getPrincipalEntries() 
   throws AccessControlException{
      synchronized(sync){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.getPrincipalEntries();
      }
   }
   
   /**
    * Gets the list of all the principal entries that for specified permission.
    */
   public PrincipalEntries getPrincipalEntries(Permission perm) 
   throws AccessControlException{
      synchronized(sync){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.getPrincipalEntries(perm);
      }
   }
    
   
   /**
    * Tells if this policy is role manager.
    *
    * <p>It always returns true.
    */
   public boolean isRoleManager(){
      return true;
   }
   
   /**
    * Get role names.
    */
   public Iterator getRoleNames(){
      synchronized( sync ){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.getRoleNames();
      }
   }
   
   /**
    * Add the permission to role.
    *
    * @param role Role name to which assign the permission.
    * @param perm Permission to assign to role.
    */
   public boolean addPermissionToRole( String role, Permission perm ){
      synchronized( sync ){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.addPermissionToRole( role, perm );
      }

   }
   
   /**
    * Remove permission from role.
    * @param perm Permission to remove.
    * @param role Destination role.
    *
    * @return <code>true</code> if permission was removed from the role (was previously assigned there).
    *
    */
   public boolean removePermissionFromRole(String role, Permission perm){
      synchronized( sync ){
         Acl2JavaAcl cacl = getCachedAcl();
         return cacl.removePermissionFromRole( role, perm );
      }
   }
   
   /**
    * Gets role permissions.
    * @return Read only permissions associated to the role.
    */
   public PermissionCollection getRolePermissions(String role){
      synchronized( sync ){
         WASPPermissions perm = new WASPPermissions();
         Acl2JavaAcl cacl = getCachedAcl();
         cacl.fillRolePermissions( role, perm );
         perm.setReadOnly();
         return perm;
      }

   }
   
   /**
    * Notification received. On a notification of type mask bit 1, removes
    *  the principal entry of the named principal and refreshes the policy.
    */
   public void notificationReceived(NotificationEvent evt){
      // Only events with bit 1 of the type mask set are handled; all others are ignored.
      if((evt.getTypeMask() & 1) > 0){
         synchronized(sync){
            Acl2JavaAcl cacl = getCachedAcl();
            cacl.removePrincipalEntry(new WASPPrincipal(evt.getName()));
         }
         // Called outside the lock because refresh takes it itself. It persists this removal
         // together with any other pending in-memory edits.
         refresh();
      }
   }

   static Class aclClass;
   
   /**
    * ClassNotFoundException is turned into an unchecked error, so callers need no catch.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
