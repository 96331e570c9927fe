/*
 * Serializable, cloneable set of limits on disk usage, file length, file count and directory
 * count, held in public fields.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

import org.garnetor.util.RuntimeWrappedException;

public class Quota implements Serializable, Cloneable {
  public long maxDiskUsage;
  public long maxFileLength;
  public int maxFiles;
  public int maxDirectories;

  public Quota() {
    maxDiskUsage=-1;
    maxFileLength=-1;
    maxFiles=-1;
    maxDirectories=-1;
  }

  public Quota(long maxDiskUsage, long maxFileLength, int maxFiles, int maxDirectories) {
    this.maxDiskUsage=maxDiskUsage;
    this.maxFileLength=maxFileLength;
    this.maxFiles=maxFiles;
    this.maxDirectories=maxDirectories;
  }

  public int hashCode() {
    // The long sum is cut to its low 32 bits: maxDirectories 5 plus maxDiskUsage 4294967301 gives
    // 4294967306, which becomes 10.
    return (int)(maxDirectories+maxDiskUsage);
  }

  public String toString() {
    return "maxDiskusage="+maxDiskUsage+
           " maxFileLength="+maxFileLength+
           " maxDirectories="+maxDirectories+
           " maxFiles="+maxFiles;
  }

  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (obj==null) return false;
    // Requires an exact class match, so a Quota and a UserQuota with the same limits are unequal.
    if (obj.getClass()==getClass()) {
      Quota q=(Quota)obj;
      return (q.maxDirectories==maxDirectories &&
              q.maxFiles==maxFiles &&
              q.maxDiskUsage==maxDiskUsage &&
              q.maxFileLength==maxFileLength);
    }
    return false;
  }

  public Object clone() {
    try {
      // Shallow copy; subclasses inherit Cloneable, so the catch only satisfies the checked
      // exception.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeWrappedException("Unable to clone:", e);
    }
  }
}
