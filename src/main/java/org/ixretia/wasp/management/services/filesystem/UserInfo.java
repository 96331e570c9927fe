/*
 * Adds per-user upload and download totals to the usage snapshot.
 */
package org.ixretia.wasp.management.services.filesystem;

public class UserInfo extends FileSystemInfo {
  public long upload=0;
  public long download=0;
  public UserInfo() {}
  public UserInfo(long used, long free, int directories, int files, long upload, long download) {
    super(used, free, directories, files);
    this.upload=upload;
    this.download=download;
  }
  /*
   * @see FileSystemInfo.toString()
   */
  public String toString() {
    return "UserInfo["+super.toString()+", upload="+upload+" download="+download+"]";
  }
  public int hashCode() {
    // The hash uses only the transfer totals, and their long sum is cut to int.
    return (int)(download+upload);
  }
  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (obj==null) return false;
    if (obj instanceof UserInfo) {
      UserInfo q=(UserInfo)obj;
      // super.equals also requires the same runtime class, so an instance of a UserInfo subclass
      // fails there even with equal fields.
      return  super.equals(obj) && upload==q.upload && download==q.download;
    }
    return false;
  }
}
