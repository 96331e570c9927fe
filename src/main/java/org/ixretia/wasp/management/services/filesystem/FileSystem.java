/*
 * Combines the file, storage and management contracts, adding a root File and conversions between
 * virtual and real names.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.File;

public interface FileSystem extends FileService, FileStorageService, FileSystemManagementService {
  public File getRoot();
  public String vname2realname(String name) throws FileSystemException;
  public String realname2vname(String name) throws FileSystemException;
}
