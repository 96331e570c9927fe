/*
 * For a FileHandleData row, adds a "set permissions" control that targets the file permission
 * task, with the handle as its FILE_MAME parameter. Other data objects add nothing before the
 * inherited child initialization runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.FileHandleData;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.datatype.DataType;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class SetFilePermissionBean extends WebBeanImpl {
    public SetFilePermissionBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        if (dataObject instanceof FileHandleData) {
            FileHandle fh = ((FileHandleData)dataObject).fileHandle;
            Control setPermissionsControl = new Control(context);
            setPermissionsControl.setCaption("set permissions");
            setPermissionsControl.setName("setPermissions");
            // don't allow setting permissions of dot and dot dot
            if (!".".equals(fh.getName()) && !"..".equals(fh.getName())) {
                setPermissionsControl.setLabel("GL_Set");
                setPermissionsControl.addParameter("FILE_MAME", fh);
                setPermissionsControl.setTargetTaskId("utils.WsFilePermissionTask");
            }

            // This is added even for "." and "..", whose rows still get the control, only without
            // a label, parameter or target task.
            addWebBean(setPermissionsControl);
        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }

    /**
     * Returns the inherited dataType field unchanged.
     */
    public DataType getDataType() {
        return dataType;
    }
}
