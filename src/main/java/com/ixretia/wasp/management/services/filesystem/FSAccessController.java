package com.ixretia.wasp.management.services.filesystem;

import java.io.File;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

/**  Interface for FS Access Controller
  */

public interface FSAccessController {
  /**
   * Both defaults equal the read bit (1) of the masks that checkAccess takes.
   */
  public final static int USER_DEFAULT = 1;
  public final static int OTHERS_DEFAULT = 1;


/**
 *  Checks access rights.
 *
 *  @param file target file.
 *  @param user user id.
 *  @param readWriteCreateMask file required rights.
 *  @exception FileSystemException if it doesn't have necessary rights.
 */
      public void checkAccess(File file, String user, int readWriteCreateMask)
        throws FileSystemException;
}
