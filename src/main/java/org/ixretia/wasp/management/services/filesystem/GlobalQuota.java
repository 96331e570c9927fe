package org.ixretia.wasp.management.services.filesystem;

/**
 * Limits of the whole file system (disk usage, file length, numbers of files and directories).
 */
public class GlobalQuota extends Quota {

  public GlobalQuota() {
  }

  public GlobalQuota(long maxDiskUsage, long maxFileLength, int maxFiles, int maxDirectories) {
    super(maxDiskUsage, maxFileLength, maxFiles, maxDirectories);
  }

  public String toString() {
    return "GlobalQuota["+super.toString()+"]";
  }
}
