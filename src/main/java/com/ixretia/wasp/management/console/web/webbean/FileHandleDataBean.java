/*
 * Turns a FileHandleData row into a "Name" control whose behaviour depends on the kind of entry. A
 * directory carries its handle as PATH_NAME, the same parameter PathBean uses for its breadcrumb
 * controls. A file carries its handle as FILE_MAME together with the DOWNLOAD_FILE action. Other
 * data objects add no control.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.FileHandleData;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.datatype.DataType;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class FileHandleDataBean extends WebBeanImpl {
    public FileHandleDataBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        if (dataObject instanceof FileHandleData) {
            FileHandle fh = ((FileHandleData)dataObject).fileHandle;
            Control path = new Control(context);
            path.setCaption("Name");
            path.setName("Name");
            if (fh.isDirectory()) {
                // Brackets mark directories in the label, so a directory named docs shows as
                // [docs]; no action name is set on this branch.
                path.setLabel("[" + fh.getName() + "]");
                path.addParameter("PATH_NAME", fh);
            } else {
                path.setLabel(fh.getName());
                path.setActionName("DOWNLOAD_FILE");
                path.addParameter("FILE_MAME", fh);
            }
            addWebBean(path);
        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }

    public DataType getDataType() {
        return dataType;
    }
}
