/*
 * Decides whether a user may read, write, create or remove a file, throwing FileSystemException
 * when the user may not. checkAccess lets callers holding the admin role through and sends
 * everyone else to checkAccessRecursive. That method turns each requested right into checks on the
 * file and its ancestors up to the file-system root. The chain ends in checkAccessNonRecursive,
 * which compares stored permission bits from SystemStorage with the required ones. Files that
 * SystemStorage marks as system files are rejected by name before any permission lookup.
 */
package com.ixretia.wasp.management.services.filesystem;

import java.io.File;
import java.security.AccessControlException;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.Permissions;

/**
 *  Implementation class for Access Controller
 */

public class FSAccessControllerImpl implements FSAccessController {
  protected FileSystem fs;
  protected SystemStorage systemStorage;

  public FSAccessControllerImpl(FileSystem fs, SystemStorage systemStorage) {
    this.fs = fs;
    this.systemStorage = systemStorage;
  }

  /**
   *  Checks file name
   *
   *  @param file  file
   *  @exception FileSystemException if the file is a system file.
   */
  protected void checkFileName(File file) throws FileSystemException {
    if (systemStorage.isSystem(file)) {
      throw new FileSystemException("Malformed name:" + fs.realname2vname(file.getName()));
    }
  }

  // mask bits: 1 = read, 2 = write, 4 = create, 8 = remove
  protected void checkAccessNonRecursive(File file, String user, int readWriteCreateRemoveMask)
    throws FileSystemException {

    int perm;

    if (file == null) {
      return;
    }

    // Only READ and WRITE may reach this method; checkAccessRecursive reduces CREATE and REMOVE to
    // those before calling it.
    if ((readWriteCreateRemoveMask & Permissions.CREATE) > 0) {
      throw new RuntimeException("Illegal state");
    }

    if ((readWriteCreateRemoveMask & Permissions.REMOVE) > 0) {
      throw new RuntimeException("Illegal state");
    }

    // With a user, the others' rights (null user) are ORed with the user's own, so a bit from
    // either suffices; every requested bit must be present, so mask 3 against combined rights 1
    // fails.
    if ((readWriteCreateRemoveMask & (Permissions.READ|Permissions.WRITE)) > 0) {
      if (user != null) {
        perm = systemStorage.getPermissions(file, null);
      } else {
        perm = 0;
      }

      perm = perm | systemStorage.getPermissions(file, user);

      if ((perm & readWriteCreateRemoveMask) != readWriteCreateRemoveMask) {
        throw new FileSystemException("Access Denied: permisions required: "
                                      + permToString(readWriteCreateRemoveMask)
                                      + " for: " + fs.realname2vname(file.getPath()));
      }
    }
  }

  protected void checkAccessRecursive(File file, String user, int readWriteCreateRemoveMask)
    throws FileSystemException {

    if (file == null) {
      return;
    }

    // Only a path longer than the root's lies below it; the root has no parent to check.
    boolean isRecursive = file.getPath().length() > fs.getRoot().getPath().length();

    if ((readWriteCreateRemoveMask & Permissions.CREATE) > 0) {
      checkFileName(file);

      if (!isRecursive) {
        throw new RuntimeException("Illegal state");
      }

      // Create is judged on the parent alone; asking it for READ|WRITE falls into the WRITE branch
      // below.
      checkAccessRecursive(file.getParentFile(), user, Permissions.READ|Permissions.WRITE);
    }

    if ((readWriteCreateRemoveMask & Permissions.REMOVE) > 0) {
      checkFileName(file);

      // Remove needs WRITE on the parent (when below the root) and both READ and WRITE on the file
      // itself.
      if (isRecursive) {
        checkAccessRecursive(file.getParentFile(), user, Permissions.READ|Permissions.WRITE);
      }

      checkAccessNonRecursive(file, user, Permissions.READ|Permissions.WRITE);
    }

    // WRITE wins over READ: the file itself is checked only for WRITE and its ancestors for READ,
    // so with root /r, creating /r/a/b needs WRITE on /r/a and READ on /r.
    if ((readWriteCreateRemoveMask & Permissions.WRITE) > 0) {
      checkFileName(file);

      if (isRecursive) {
        checkAccessRecursive(file.getParentFile(), user, Permissions.READ);
      }

      checkAccessNonRecursive(file, user, Permissions.WRITE);
    } else if ((readWriteCreateRemoveMask & Permissions.READ) > 0) {
      checkFileName(file);

      if (isRecursive) {
        checkAccessRecursive(file.getParentFile(), user, Permissions.READ);
      }

      checkAccessNonRecursive(file, user, Permissions.READ);
    }
  }

  /**
   *  @see FSAccessController#checkAccess
   */
  public void checkAccess(File file, String user, int rights) throws FileSystemException {

    // If the admin check passes, no file checks run; only its AccessControlException leads to
    // them.
    try {
      WaspSecurity.checkPermission(FileSystemImpl.ADMIN_ROLE);
    } catch (AccessControlException e) {
      checkAccessRecursive(file, user, rights);
    }
  }

  /**
   *  Converts permissions to string.
   *  @param  rights permissions.
   *  @return string of permissions separated with space.
   */
  public static String permToString(int rights) {
    // Each name gets a leading space, so 3 yields " WRITE READ" and 0 an empty string.
    StringBuffer result = new StringBuffer();

    if ((rights & Permissions.CREATE) > 0)
      result.append(" CREATE");

    if ((rights & Permissions.REMOVE) > 0)
      result.append(" REMOVE");

    if ((rights & Permissions.WRITE) > 0)
      result.append(" WRITE");

    if ((rights & Permissions.READ) > 0)
      result.append(" READ");

    return result.toString();
  }

}
