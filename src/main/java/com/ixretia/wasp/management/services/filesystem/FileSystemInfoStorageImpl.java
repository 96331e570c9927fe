/*
 * Keeps usage counters current by reading an info record from SystemStorage, adjusting one field
 * and writing it back. Transfer sizes go only to the current user's record. Creation and removal
 * counts and size changes go to both the global record and one user's record, and public directory
 * creation only to the global one. The current user comes from FileSystemImpl.getUserId(); the
 * overloads that take a user id charge that user instead.
 */
package com.ixretia.wasp.management.services.filesystem;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.UserInfo;

public class FileSystemInfoStorageImpl implements FileSystemInfoStorage {
  protected FileSystem fs;
  protected SystemStorage systemStorage;

  public FileSystemInfoStorageImpl(FileSystem fs, SystemStorage systemStorage) {
    this.fs = fs;
    this.systemStorage = systemStorage;
  }

  public void upload(long size) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();

    UserInfo info = systemStorage.getInfo(userId);
    info.upload += size;
    systemStorage.setInfo(userId, info);
  }

  public void download(long size) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();

    UserInfo info = systemStorage.getInfo(userId);
    info.download += size;
    systemStorage.setInfo(userId, info);
  }

  public void filesCreated(int count) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();

    // The global record is written before the user's record is read, so a failure in the second
    // step leaves the global count already changed.
    GlobalInfo info = systemStorage.getInfo();
    info.files += count;
    systemStorage.setInfo(info);

    UserInfo uinfo = systemStorage.getInfo(userId);
    uinfo.files += count;
    systemStorage.setInfo(userId, uinfo);
  }

  public void directoriesCreated(int count) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();

    GlobalInfo info = systemStorage.getInfo();
    info.directories += count;
    systemStorage.setInfo(info);

    UserInfo uinfo = systemStorage.getInfo(userId);
    uinfo.directories += count;
    systemStorage.setInfo(userId, uinfo);
  }

  public void filesRemoved(int count, String userId) throws FileSystemException {
    GlobalInfo info = systemStorage.getInfo();
    // Counts are subtracted as given: removing 3 files from a record showing 2 stores -1, and
    // nothing clamps at zero.
    info.files -= count;
    systemStorage.setInfo(info);

    UserInfo uinfo = systemStorage.getInfo(userId);
    uinfo.files -= count;
    systemStorage.setInfo(userId, uinfo);
  }

  public void filesRemoved(int count) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();
    filesRemoved(count, userId);
  }

  public void directoriesRemoved(int count, String userId) throws FileSystemException {
    GlobalInfo info = systemStorage.getInfo();
    info.directories -= count;
    systemStorage.setInfo(info);

    UserInfo uinfo = systemStorage.getInfo(userId);
    uinfo.directories -= count;
    systemStorage.setInfo(userId, uinfo);
  }

  public void directoriesRemoved(int count) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();
    directoriesRemoved(count, userId);
  }

  public void fileSizeChanged(long size, String userId) throws FileSystemException {
    GlobalInfo info = systemStorage.getInfo();
    // size is added as a delta, so +100 raises used by 100 and -40 lowers it by 40.
    info.used += size;
    systemStorage.setInfo(info);

    UserInfo uinfo = systemStorage.getInfo(userId);
    uinfo.used += size;
    systemStorage.setInfo(userId, uinfo);
  }

  public void fileSizeChanged(long size) throws FileSystemException {
    String userId = FileSystemImpl.getUserId();
    fileSizeChanged(size, userId);
  }

  public void publicCreated() throws FileSystemException {
    GlobalInfo info = systemStorage.getInfo();
    // Only the global directory count changes; no user is charged.
    info.directories++;
    systemStorage.setInfo(info);
  }
}
