/*
 * Serializable, cloneable snapshot of usage: bytes used and free plus directory and file counts,
 * all held in public fields.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

import org.garnetor.util.RuntimeWrappedException;

public class FileSystemInfo implements Serializable, Cloneable {
  /**
   * The no-argument constructor leaves free at 0 as well, because Java zero-initialises fields.
   */
  public long used=0, free;
  public int directories=0, files=0;
  public FileSystemInfo() {}
  public FileSystemInfo(long used, long free, int directories, int files) {
    this.used=used;
    this.free=free;
    this.directories=directories;
    this.files=files;
  }
  public String toString() {
    return " used="+used+" free="+free+" dirs="+directories+" files="+files;
  }
  public Object clone() {
    try {
      // Shallow field copy; Cloneable is implemented here, so the catch only satisfies the checked
      // exception.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeWrappedException("Unable to clone:", e);
    }
  }
  public int hashCode() {
    // Uses only the counts, which equals also compares, so equal objects hash alike.
    return directories+files;
  }
  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (obj==null) return false;
    // Requires an exact class match, so a FileSystemInfo never equals a UserInfo with the same
    // counts.
    if (obj.getClass()==getClass()) {
      FileSystemInfo q=(FileSystemInfo)obj;
      return (q.directories==directories &&
              q.files==files &&
              q.used==used &&
              q.free==free);
    }
    return false;
  }
}
