/*
 * Holds one security domain of the administration console: a name and description, its servers
 * keyed by server name, which of them is current, and the logged-in user's credentials. Each
 * domain is tied to a DomainManager, which vets new server names and keeps a name-to-domain map
 * that setName keeps in step. login stores the credentials and checks them with one policy call on
 * the current server. logout, which also runs at the start of every login, logs out each server
 * and clears the credentials.
 */
package com.ixretia.wasp.management.console.web.util;

import com.garnetor.debug.Category;
import com.ixretia.web.config.ConfigurationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.wasp.admin.PolicyManagement;

/** 
  * Representation of Security domain in administration console.
  * It giving login to server and manipulation with servers.
  */
public class SecurityDomain implements Serializable{
   
   private static transient Category cat = Category.getCategory(DomainManager.class.getName());

   /**
    * Keyed by Server.getServerName(); addServer and removeServer are the only writers.
    */
   private transient Map servers = new HashMap();

   private String currentServer;
   private String username;
   private transient byte[] pass;
   
   private String name;
   private String description;
   private transient DomainManager manager;


   public SecurityDomain(final String name, final String description, final DomainManager manager) throws ConfigurationException {
      this.manager = manager;
      this.description = description;
      this.name = name;
      // Automatic login when the wasp.console.autologin property is set
      if (System.getProperty("wasp.console.autologin") != null) {
         username = "admin";
         pass = "changeit".getBytes();
      }
   }

   /**
    * If the current name is unset or not registered, falls back to the first server in the map's
    * iteration order, which HashMap does not fix, and makes it current; returns null only when no
    * server is registered.
    */
   public Server getCurrentServer() {
      Server s = (Server) servers.get(currentServer);
      if (s == null && servers.values().iterator().hasNext()) {
         s = (Server) servers.values().iterator().next();
         setCurrentServer(s.getServerName());
         return s;
      } else {
         return s;
      }
   }

   /**
    * Names not in the map are ignored, so the current server stays as it was.
    */
   public void setCurrentServer(final String currentServer) {
      if (servers.get(currentServer) != null) {
         this.currentServer = currentServer;
      }
   }

   public Server getServer(final String serverName) {
      return (Server) servers.get(serverName);
   }

   public String[] getServerNames() {
      return (String[]) servers.keySet().toArray(new String[0]);
   }

   public Server[] getServers() {
      return (Server[]) servers.values().toArray(new Server[0]);
   }

   public void addServer(final Server server) throws ConfigurationException {
      // Uniqueness is decided by the manager's checkServerName, not by this map; on false the
      // server is rejected before it is linked to this domain or stored.
      if (!manager.checkServerName(server.getServerName())) {
         throw new ConfigurationException("Server with name " + server.getServerName() + " already exists.");
      }
      server.setDomain(this);
      servers.put(server.getServerName(), server);
   }

   public void removeServer(final String serverName) {
      Server s = getServer(serverName);
      if (s == null) {
         return;
      }
      // Ends the server's session before dropping it; an unknown name is a no-op.
      s.logout();
      servers.remove(serverName);
   }

   /**
    * Cached after the first lookup so the policy interface is resolved by name only once.
    */
   static Class policyManagementClass;
   public void login(String username, byte[] password) throws SecurityException {
       if (username==null){
           throw new SecurityException("Username can not be NULL");
       }
       if (password==null){
           throw new SecurityException("Password can not be NULL");
       }
       // Do logout and login again
       logout();
       this.username = username;
       this.pass = password;
       try{
           // Credentials are verified by a real call: the policy API is fetched with them and
           // asked for this user's permissions. Any exception lands in the catch below, including
           // a NullPointerException when no server is registered.
           PolicyManagement policyManagement = (PolicyManagement) getCurrentServer().getApi(policyManagementClass != null ? policyManagementClass : (policyManagementClass = loadClass("org.ixretia.wasp.admin.PolicyManagement")), true);
           policyManagement.getPrincipalPermissions(null, new WASPPrincipal(username));
       } catch (Exception e) {
           // A failed check leaves the domain logged out, with username and password null.
           logout();
           cat.error("Login failed: ", e);
           throw new SecurityException("Login failed. [" + e.getMessage() + "]");
       }
   }

   public boolean isLogged() {
      return (username != null && pass != null);
   }

   public void logout() {
      Iterator iterator = servers.values().iterator();
      while (iterator.hasNext()) {
         Server s = (Server) iterator.next();
         s.logout();
      }
      username = null;
      pass = null;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      if (name == null) {
         throw new IllegalArgumentException("Domain name can not be null.");
      }

      // Without a manager only the field changes.
      if (manager == null) {
         this.name = name;
         return;
      }
      if (name != this.name) {
         // Re-keys the domain in the manager's map so that lookups by the new name find it.
         manager.domains.remove(this.name);
         this.name = name;
         manager.domains.put(this.name, this);
      }
      // A named domain becomes the manager's current domain when none is set yet.
      if (manager.getCurrentDomain() == null) {
         manager.setCurrentDomain(this.name);
      }
   }

   public byte[] getPass() {
      return pass;
   }

   public String getUsername() {
      return username;
   }

   public DomainManager getManager() {
      return manager;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so login's catch of Exception
     * does not turn it into a SecurityException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
