/*
 * Compares stored usage with stored quotas, first for the given user and then globally, and throws
 * FileSystemException at the first limit exceeded. Only directory and file counts are compared;
 * used size and transfers are not checked here.
 */
package com.ixretia.wasp.management.services.filesystem;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.FileSystemInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.Quota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

public class QuotaCheckerImpl implements QuotaChecker {
  protected FileSystem fs;
  protected SystemStorage systemStorage;

  public QuotaCheckerImpl(FileSystem fs, SystemStorage systemStorage) {
    this.fs = fs;
    this.systemStorage = systemStorage;
  }

  // a limit of zero or less means unlimited
  protected void checkQuotaOnInfo(Quota quota, FileSystemInfo info) throws FileSystemException {
    // The test is strict: with maxDirectories 5, a count of 5 passes and 6 fails; directories are
    // checked before files, so only the first breach is reported.
    if ((quota.maxDirectories < info.directories) && (quota.maxDirectories > 0))
      throw new FileSystemException("Quota exceeded maxDirectories:" + quota.maxDirectories);

    if ((quota.maxFiles < info.files) && (quota.maxFiles > 0)) {
      throw new FileSystemException("Quota exceeded maxFiles:" + quota.maxFiles);
    }
  }

  public void checkQuota(String userId) throws FileSystemException {
    UserInfo uinfo = systemStorage.getInfo(userId);
    UserQuota uquota = systemStorage.getQuota(userId);

    // A user breach is reported before the global records are read.
    checkQuotaOnInfo(uquota, uinfo);

    GlobalInfo ginfo = systemStorage.getInfo();
    GlobalQuota gquota = systemStorage.getQuota();

    checkQuotaOnInfo(gquota, ginfo);
  }
}
