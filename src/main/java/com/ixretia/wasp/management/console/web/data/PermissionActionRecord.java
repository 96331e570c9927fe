/*
 * Holds one action of a permission: the owning permission name, the action name and its caption,
 * in public fields filled by the constructor.
 */
package com.ixretia.wasp.management.console.web.data;

public class PermissionActionRecord {

  public String permissionName;
  public String name;
  public String caption;

  /**
   * Constructor.
   * @param permissionName
   * @param name
   * @param caption
   */
  public PermissionActionRecord(String permissionName, String name, String caption) {
    this.permissionName = permissionName;
    this.name = name;
    this.caption = caption;
  }

}
