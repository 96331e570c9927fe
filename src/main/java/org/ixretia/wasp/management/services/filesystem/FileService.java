/*
 * Contract for looking up, creating, deleting and listing files and directories through
 * FileHandle, either by full path or by parent handle plus name.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.IOException;

public interface FileService {
  public FileHandle getFile(String path) throws FileSystemException;
  public FileHandle getFile(FileHandle parentDir, String fileName) throws FileSystemException;
  /**
   * This form reports success as a boolean for a prepared handle, while the overload builds the
   * child from a parent and returns its handle.
   */
  public boolean createNewFile(FileHandle file) throws FileSystemException, IOException;
  public FileHandle createNewFile(FileHandle parentDir, String newFileName) throws FileSystemException, IOException;
  public boolean delete(FileHandle file) throws FileSystemException;
  public FileHandle[] list(FileHandle dir) throws FileSystemException;
  public boolean mkdir(FileHandle dir) throws FileSystemException;
  public boolean mkdirs(FileHandle dir) throws FileSystemException;

}
