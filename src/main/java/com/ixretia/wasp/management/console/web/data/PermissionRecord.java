/*
 * Describes one permission with its caption and its actions, building a PermissionActionRecord for
 * each action name and a comma-joined string of all action names.
 */
package com.ixretia.wasp.management.console.web.data;

public class PermissionRecord {
  public String permissionName;
  public String permissionCaption;
  public PermissionActionRecord[] actions;
  public String allActions;

  public PermissionRecord(String permissionName, String permissionCaption,
      String[] permissionActionNames, String[] permissionActionCaptions) {
    super();
    this.permissionName = permissionName;
    this.permissionCaption = permissionCaption;
    // Captions are read by the same index as names, so the caption array must be at least as long;
    // for names {"read", "write"}, allActions becomes "read,write".
    actions = new PermissionActionRecord[permissionActionNames.length];
    // With no action names, the actions array is empty and allActions stays null.
    if (permissionActionNames.length > 0) {
      StringBuffer all = new StringBuffer(permissionActionNames[0]);
      actions[0] = new PermissionActionRecord(permissionName, permissionActionNames[0],
          permissionActionCaptions[0]);
      for (int i=1; i < permissionActionNames.length; i++) {
        actions[i] = new PermissionActionRecord(permissionName, permissionActionNames[i],
            permissionActionCaptions[i]);
        all.append(",");
        all.append(permissionActionNames[i]);
      }
      allActions = all.toString();
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(" Name:" + permissionName);
    sb.append(" Cap:" + permissionCaption);
       for(int i = 0; i<actions.length;i++) {
         sb.append(" aC:" + actions[i].caption);
         sb.append(" aN:" + actions[i].name );
       }
    return sb.toString();
  }
}
