/*
 * Adds per-user download and upload limits to the base quota limits.
 */
package org.ixretia.wasp.management.services.filesystem;

public class UserQuota extends Quota {
  public long download;
  public long upload;
  public UserQuota() {
    // The implicit super() has already set the four base limits to -1, so every limit of a default
    // UserQuota is -1.
    this.download=-1;
    this.upload=-1;
  }
  public UserQuota(long maxDiskUsage, long maxFileLength, int maxFiles, int maxDirectories, long download, long upload) {
    super(maxDiskUsage, maxFileLength, maxFiles, maxDirectories);
    this.download=download;
    this.upload=upload;
  }
  /*
   * @see Object.hashCode();
   */
  public int hashCode() {
    // The hash ignores the base limits; equal quotas still hash alike because equals also compares
    // download and upload.
    return (int)(download+upload);
  }
  /*
   * @see Object.toString();
   */
  public String toString() {
    return "UserQuota["+super.toString()+" download="+download+" upload="+upload+"]";
  }
  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (obj==null) return false;
    if (obj instanceof UserQuota) {
      UserQuota q=(UserQuota)obj;
      return  super.equals(obj) && upload==q.upload && download==q.download;
    }
    return false;
  }
}
