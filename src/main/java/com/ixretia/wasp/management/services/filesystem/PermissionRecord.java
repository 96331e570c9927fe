/*
 * Holds access rights and owners for paths in three maps keyed by path: per-user rights (path to a
 * map of user to Integer), rights for everyone else (path to Integer) and owner names. The
 * attached File is transient, so serialization keeps only the maps. Reads fall back to fixed
 * defaults when no entry exists, and addRights builds on that by reading, ORing and writing back.
 */
package com.ixretia.wasp.management.services.filesystem;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionRecord implements Serializable {
  protected transient File file;
  protected Map fileRights;
  protected Map otherRights;
  protected Map fileOwners;

  public PermissionRecord() {
    fileRights = new HashMap();
    otherRights = new HashMap();
    fileOwners = new HashMap();
  }

  /**
   * The given maps are stored as they are, not copied, so later changes to them show in this
   * record.
   */
  public PermissionRecord(Map fileRights, Map otherRights, Map fileOwners) {
    this.fileRights = fileRights;
    this.otherRights = otherRights;
    this.fileOwners = fileOwners;
  }

  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Returns the rights of the user (or of others when user is null),
   * defaulting to read.
   */
  public int getRights(String user, String path) {
    Map map;
    Integer elm = null;
    // A user with no entry gets USER_DEFAULT even when others have broader rights; the user and
    // others lookups never fall back to each other.
    int result = FSAccessController.OTHERS_DEFAULT;

    if (user == null) {
      elm = (Integer)otherRights.get(path);

      if (elm != null)
        result = elm.intValue();

      return result;
    } else {
      map = (Map)fileRights.get(path);

      if (map != null) {
        elm = (Integer)map.get(user);
      }

      if (elm == null) {
        return FSAccessController.USER_DEFAULT;
      }

      return elm.intValue();
    }
  }

  public void setRights(String user, String path, int rights) {
    if (user == null) {
      otherRights.put(path, new Integer(rights));
    } else {
      Map map = (Map)fileRights.get(path);

      // The per-user map for a path is created on first use.
      if (map == null) {
        map = new HashMap();
        fileRights.put(path, map);
      }

      map.put(user, new Integer(rights));
    }
  }

  /**
   * Adds to existing rights.
   * @param user
   * @param path
   * @param rights
   */
  public void addRights(String user, String path, int rights) {
    // With no stored entry the default 1 is the base, so adding 2 stores 3.
    int newRights = getRights(user, path);
    newRights |= rights;
    setRights(user, path, newRights);
  }

  public void setOwner(String path, String owner) {
    fileOwners.put(path, owner);
  }

  /**
   * Clears users' rights, others' rights and the owner for the path together.
   */
  public void revomeFileRights(String path) {
    otherRights.remove(path);
    fileRights.remove(path);
    fileOwners.remove(path);
  }

  public Map getUsersFileRights(String path) {
    return (Map)fileRights.get(path);
  }

  public void setUsersFileRights(String path, Map usersRights) {
    // Passing null deletes the path's entry instead of storing null, so getRights then returns the
    // default.
    if (usersRights == null) {
      fileRights.remove(path);
    } else {
      fileRights.put(path, usersRights);
    }
  }

  public Integer getOthersFileRights(String path) {
    return (Integer)otherRights.get(path);
  }

  public void setOthersFileRights(String path, Integer rights) {
    if (rights == null) {
      otherRights.remove(path);
    } else {
      otherRights.put(path, rights);
    }
  }

  public String getOwner(String path) {
    return (String)fileOwners.get(path);
  }

  /**
   * These return the live maps; changes made through them alter this record.
   */
  public Map getFileRightsMap() {
    return fileRights;
  }

  public Map getOtherRightsMap() {
    return otherRights;
  }

  public Map getFileOwnersMap() {
    return fileOwners;
  }

  public String toString() {
    StringBuffer result;
    String fileName;
    String user;
    Map.Entry entry;
    Map usersRights;
    Integer rights;
    Iterator i;
    Iterator j;

    result = new StringBuffer("Rights{");
    i = fileRights.entrySet().iterator();

    while (i.hasNext()) {
      entry = (Map.Entry)i.next();

      fileName = (String)entry.getKey();

      // Paths without a stored owner print as null.
      result.append("File: " + fileName + " (" + fileOwners.get(fileName) + ") { ");

      usersRights = (Map)entry.getValue();

      if (usersRights == null) {
        result.append(" usersRights=NULL!  ");
      } else {
        j = usersRights.entrySet().iterator();

        while (j.hasNext()) {
          entry = (Map.Entry)j.next();
          user = (String)entry.getKey();
          rights = (Integer)entry.getValue();

          if (rights == null) {
            result.append(user + " : " + "NULL!" + ", ");
            continue;
          }

          result.append(user + " : " + FSAccessControllerImpl.permToString(rights.intValue()) + " , ");
        }
      }

      rights = (Integer)otherRights.get(fileName);

      if (rights == null) {
        result.append("ANONYM : NULL!");
      } else {
        result.append("ANONYM : " + FSAccessControllerImpl.permToString(rights.intValue()));
      }

      result.append(" } ");
    }

    // The second pass lists every others' entry, so a path present in both maps appears twice.
    result.append("  ,  ");
    i = otherRights.entrySet().iterator();

    while (i.hasNext()) {
      entry = (Map.Entry)i.next();

      fileName = (String)entry.getKey();

      result.append("File: " + fileName + " (" + fileOwners.get(fileName) + ") { ");
      rights = (Integer)entry.getValue();

      if (rights == null) {
        result.append("ANONYM : NULL!");
      } else {
        result.append("ANONYM : " + FSAccessControllerImpl.permToString(rights.intValue()));
      }

      result.append(" } ");
    }

    result.append(" }");

    return result.toString();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (obj instanceof PermissionRecord) {
      PermissionRecord rec = (PermissionRecord)obj;
      // Two records are equal when all three maps are equal; the attached file is ignored.
      return compare(fileOwners, rec.fileOwners) &&
             compare(fileRights, rec.fileRights) &&
             compare(otherRights, rec.otherRights);
    }

    return false;
  }

  /**
   * @see java.lang.Object#hashCode()
   */

  public int hashCode() {
    // otherRights is left out, which still gives equal records equal hash codes since equal
    // records have equal fileRights and fileOwners.
    return (fileRights == null ? 1 : fileRights.hashCode()) +
           (fileOwners == null ? 1 : fileOwners.hashCode());
  }

  private final static boolean compare(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }

    // Here o2 is not null, since equal references returned above; its equals decides the
    // comparison against null.
    if (o1 == null) {
      return o2.equals(o1);
    }

    return o1.equals(o2);
  }
}
