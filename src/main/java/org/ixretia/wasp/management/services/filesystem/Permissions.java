/*
 * Mutable set of file rights, with one bit per constant, combined with OR and cleared with AND
 * NOT.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

public final class Permissions implements Serializable {
  public static final int READ=0x0001;
  public static final int WRITE=0x0002;
  public static final int CREATE=0x0004;
  public static final int REMOVE=0x0008;

  private int flag;

  public Permissions(int flag) {
    this.flag=flag;
  }

  public Permissions() {
  }

  public int getFlag() {
    return flag;
  }

  public void setFlag(int flag) {
    this.flag=flag;
  }

  public boolean implies(int perm) {
    // True only when every requested bit is set: with flag READ|WRITE (3), implies(READ|CREATE)
    // masks 5 down to 1, which is not 5, so the result is false.
    return (perm & flag)==perm;
  }

  public void addPermission(int permission) {
    flag|=permission;
  }

  public void removePermission(int permission) {
    flag&=~permission;
  }

}
