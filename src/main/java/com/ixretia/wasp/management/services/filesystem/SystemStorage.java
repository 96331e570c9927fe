/*
 * Declares the persistent store behind the file system: global and per-user usage records, global
 * and per-user quotas, per-file permissions and owners, and a test for the store's own files. The
 * access controller, usage counters and quota checker in this package all go through it. The usage
 * counters change records by fetching them, editing them and setting them back.
 */
package com.ixretia.wasp.management.services.filesystem;

import com.ixretia.wasp.management.services.filesystem.serialization.ObjectStorage;

import java.io.File;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

public interface SystemStorage extends ObjectStorage {
  public final static String FS_INFO_FILE = ".INFO.fs";
  public final static String FS_PERM_FILE = ".PERM.fs";
  public final static String FS_QUOTA_FILE = ".QUOTA.fs";

  /**
   * FSAccessControllerImpl refuses any access to a file for which this returns true.
   */
  public boolean isSystem(File file);

  public GlobalInfo getInfo() throws FileSystemException;

  public void setInfo(GlobalInfo gi) throws FileSystemException;

  public UserInfo getInfo(String key) throws FileSystemException;

  public void setInfo(String key, UserInfo si) throws FileSystemException;

  /**
   * A null user asks for the rights of others; FSAccessControllerImpl ORs that result with the
   * user's own.
   */
  public int getPermissions(File file, String user) throws FileSystemException;

  public void setPermissions(File file, String user, int permisions) throws FileSystemException;

  public void addPermissions(File file, String user,
                             int permissions) throws FileSystemException;

  public void updatePermissionRecord(PermissionRecord rec) throws FileSystemException;

  public PermissionRecord getPermissionRecord(File file) throws FileSystemException;

  public String getOwner(File file) throws FileSystemException;

  public void setOwner(File file, String owner) throws FileSystemException;

  public GlobalQuota getQuota() throws FileSystemException;

  public void setQuota(GlobalQuota gq) throws FileSystemException;

  public UserQuota getQuota(String key) throws FileSystemException;

  public void setQuota(String key, UserQuota gq) throws FileSystemException;
}
