/*
 * Declares the usage counters kept per user and globally: bytes transferred, created and removed
 * files and directories, size changes and public directories.
 */
package com.ixretia.wasp.management.services.filesystem;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public interface FileSystemInfoStorage {
  public void upload(long size) throws FileSystemException;

  public void download(long size) throws FileSystemException;

  public void filesCreated(int count) throws FileSystemException;

  public void directoriesCreated(int count) throws FileSystemException;

  public void filesRemoved(int count) throws FileSystemException;

  /**
   * The overloads taking a user charge that user; the others use the current one, as
   * FileSystemInfoStorageImpl shows.
   */
  public void filesRemoved(int count, String user) throws FileSystemException;

  public void directoriesRemoved(int count) throws FileSystemException;

  public void directoriesRemoved(int count, String user) throws FileSystemException;

  public void fileSizeChanged(long size) throws FileSystemException;

  public void fileSizeChanged(long size, String user) throws FileSystemException;

  public void publicCreated() throws FileSystemException;
}
