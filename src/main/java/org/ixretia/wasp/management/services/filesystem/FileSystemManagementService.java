/*
 * Administrative contract for the file system: account creation, global and per-user usage info,
 * quotas with default values, and per-user permissions and ownership keyed by FileHandle.
 */
package org.ixretia.wasp.management.services.filesystem;

public interface FileSystemManagementService {
  public void createAccount() throws FileSystemException;
  public GlobalInfo getInfo() throws FileSystemException;
  public UserInfo getInfo(String user) throws FileSystemException;
  public GlobalQuota getGlobalQuota() throws FileSystemException;
  /**
   * Unlike the getters for stored quotas, the default getters declare no FileSystemException.
   */
  public GlobalQuota getDefaultGlobalQuota();
  public void setGlobalQuota(GlobalQuota quota) throws FileSystemException;
  public UserQuota getDefaultUserQuota();
  public UserQuota getUserQuota(String user) throws FileSystemException;
  public void setUserQuota(String user, UserQuota quota) throws FileSystemException;
  public Permissions getUserPermissions(String user, FileHandle handle) throws FileSystemException;
  public void setUserPermissions(String user, FileHandle handle, Permissions permissions) throws FileSystemException;
  public String getOwner(FileHandle handle) throws FileSystemException;
  public void setOwner(FileHandle handle, String owner) throws FileSystemException;
}
