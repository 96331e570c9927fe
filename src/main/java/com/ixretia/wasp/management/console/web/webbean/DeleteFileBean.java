/*
 * For one file-list entry wrapped in FileHandleData, adds a "delete" control that points to the
 * confirmation task. Any other data object adds nothing before the inherited child initialization
 * runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.FileHandleData;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.datatype.DataType;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class DeleteFileBean extends WebBeanImpl {
    public DeleteFileBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        if (dataObject instanceof FileHandleData) {
            // The handle is passed on as the control's FILE_MAME parameter, so the confirmation
            // task receives the entry itself rather than just its name.
            FileHandle fh = ((FileHandleData)dataObject).fileHandle;
            Control deleteControl = new Control(context);
            deleteControl.setCaption("Delete");
            deleteControl.setName("delete");
            // don't allow deleting of dot and dot dot
            if (!".".equals(fh.getName()) && !"..".equals(fh.getName())) {
                deleteControl.setLabel("GL_Delete");
                deleteControl.addParameter("FILE_MAME", fh);
                deleteControl.setTargetTaskId("utils.WsFileConfirmationTask");
            }

            // This is added outside the name check, so "." and ".." entries still get the control,
            // only without a label, parameter or target task.
            addWebBean(deleteControl);
        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }

    public DataType getDataType() {
        return dataType;
    }
}
