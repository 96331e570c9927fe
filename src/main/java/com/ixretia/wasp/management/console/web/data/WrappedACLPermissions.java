package com.ixretia.wasp.management.console.web.data;

import com.garnetor.debug.Category;

public class WrappedACLPermissions {
    private static Category cat = Category.getCategory(WrappedACLPermissions.class.getName());
    public String objectID;
    public Object object;
    public String methodID;
    public PermissionRecord[] permissionRecords;


    /**
     * Builds one PermissionRecord per name. captions, actionNames and actionCaptions are read in parallel by
     * index and must be at least as long as names.
     */
    public WrappedACLPermissions(String objectID, Object object, String methodID, String[] names, String[] captions, String[][] actionNames,String[][] actionCaptions)
    {
        this.objectID = objectID;
        this.object = object;
        this.methodID = methodID;
        permissionRecords = new PermissionRecord[names.length];
        for (int i = 0; i < names.length; i++) {
            permissionRecords[i] = new PermissionRecord(names[i], captions[i],actionNames[i],actionCaptions[i]);
        }

    }
}
