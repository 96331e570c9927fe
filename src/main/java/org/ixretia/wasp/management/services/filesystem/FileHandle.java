/*
 * Serializable handle for a slash-separated path, split into name and parent when built and
 * carrying exists and directory flags. Handles built from a parent and a name are marked invalid,
 * so the flag getters and setters throw on them. Equality and hashing use only the path.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

public class FileHandle implements Serializable {

  public static final char separatorChar = '/';
  public static final String separator="/";

  /**
   * False only for handles from the parent-and-name constructor.
   */
  private boolean valid;

  protected String path;
  protected String name;
  protected String parent;
  protected boolean exists;
  protected boolean directory;

  public FileHandle() {
    this.valid=true;
  }

  public FileHandle(String path, boolean exists, boolean directory) {
    this.path=path;
    // Splits at the last slash: "/a/b" gives name "b" and parent "/a". A path with no slash
    // throws.
    int ind=path.lastIndexOf('/');
    if (ind<0) throw new RuntimeException("Cannot create handle for:"+path);
    this.name=path.substring(ind+1);
    // A slash at index 0 means the root is the parent, so the cut keeps it: "/a" gives parent "/".
    if (ind==0) ind=1;
    this.parent=path.substring(0, ind);
    this.exists=exists;
    this.directory=directory;
    this.valid=true;
  }

  public FileHandle(FileHandle parent, String name) {
    // Avoids a doubled slash under the root: "/" plus "x" gives "/x", while "/a" plus "x" gives
    // "/a/x".
    this.path=separator.equals(parent.getPath())?separator+name:parent.getPath()+'/'+name;
    int ind=path.lastIndexOf('/');
    if (ind<0) throw new RuntimeException("Cannot create handle for:"+path);
    this.name=path.substring(ind+1);
    if (ind==0) ind=1;
    this.parent=path.substring(0, ind);
    this.valid=false;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name=name;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent=parent;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path=path;
  }

  public boolean exists() {
    if (!valid) throw new RuntimeException("Client side handle!");
    return exists;
  }

  public boolean getExistsFlag() {
    if (!valid) throw new RuntimeException("Client side handle!");
    return exists;
  }

  public void setExistsFlag(boolean exists) {
    if (!valid) throw new RuntimeException("Client side handle!");
    this.exists=exists;
  }

  public boolean isDirectory() {
    if (!valid) throw new RuntimeException("Client side handle!");
    return directory;
  }

  public void setDirectory(boolean directory) {
    if (!valid) throw new RuntimeException("Client side handle!");
    this.directory=directory;
  }

  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (obj==null) return false;
    // Passes only for FileHandle itself or a supertype of it; an instance of a FileHandle subclass
    // fails this test.
    if (!obj.getClass().isAssignableFrom(FileHandle.class)) return false;
    String p=((FileHandle)obj).path;
    if (p==this.path) return true;
    if ((p!=null) && p.equals(this.path)) return true;
    return false;
  }

  public int hashCode() {
    return (path==null)?0:path.hashCode();
  }

  public String toString() {
    return "fh:"+path;
  }
}
