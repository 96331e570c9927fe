/*
 * Renders a Permissions value, set through setPermissions before initialization, as a "Permission"
 * group of four true/false values: write, read, create and remove. Each value tests one bit of the
 * flag with a bitwise AND. If no permissions are set, the group is left out and the bean has no
 * children of its own.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.management.services.filesystem.Permissions;

public class FilePermissionsBean extends WebBeanImpl {
    Permissions permissions;

    public FilePermissionsBean(Context context) {
        super(context);
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        // Clearing first makes a repeated initialization rebuild the group instead of appending a
        // second copy. It also drops any children added before this call.
        childList.clear();
        if (permissions != null) {
            Group permissionGroup = new Group(context);
            permissionGroup.setName("permissionGroup");
            permissionGroup.setCaption("Permission");
            addWebBean(permissionGroup);

            // flag bits: 1 read, 2 write, 4 create, 8 remove
            WebBeanValue write = new WebBeanValue(context);
            write.setCaption("Write");
            write.setName("write");
            // String.valueOf on the boolean gives the text "true" or "false". With the bits noted
            // above, a flag of 5 (1 + 4) sets read and create to true and write and remove to
            // false.
            write.setValue(String.valueOf((Permissions.WRITE&permissions.getFlag())>0));
            permissionGroup.addWebBean(write);

            WebBeanValue read = new WebBeanValue(context);
            read.setCaption("Read");
            read.setName("read");
            read.setValue(String.valueOf((Permissions.READ&permissions.getFlag())>0));
            permissionGroup.addWebBean(read);

            WebBeanValue create = new WebBeanValue(context);
            create.setCaption("Create");
            create.setName("create");
            create.setValue(String.valueOf((Permissions.CREATE&permissions.getFlag())>0));
            permissionGroup.addWebBean(create);


            WebBeanValue remove = new WebBeanValue(context);
            remove.setCaption("Remove");
            remove.setName("remove");
            remove.setValue(String.valueOf((Permissions.REMOVE&permissions.getFlag())>0));
            permissionGroup.addWebBean(remove);



        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }
}
