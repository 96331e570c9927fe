package org.ixretia.wasp.management.services.filesystem;

/**
 * Usage of the whole file system: bytes used and free, numbers of directories and files.
 */
public class GlobalInfo extends FileSystemInfo {

  public GlobalInfo() {
  }

  public GlobalInfo(long used, long free, int directories, int files) {
    super(used, free, directories, files);
  }

  public String toString() {
    return "GlobalInfo["+super.toString()+"]";
  }
}
