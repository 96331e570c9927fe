/*
 * Confirmation page for deleting a file or directory. It rebuilds the question, a Cancel button
 * and an OK button on each request. When OK posts the DELETE action, it returns to the calling
 * task with result code 1. It performs no deletion itself.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.garnetor.debug.Category;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class WsFileConfirmationTask extends Utility {
    protected static Category cat = Category.getCategory(com.ixretia.wasp.management.console.web.task.utils.WsFileConfirmationTask.class.getName());

    public final static String ID = "utils.WsFileConfirmationTask";


    public void processPage() throws WebException {
        super.processPage();

        // The handle comes from the request, or else from the session, and is stored back so a
        // reload keeps it; one of the two must hold it, or the isDirectory call below fails.
        FileHandle filehandle = (FileHandle) request.getParameterAsObject(
                "FILE_MAME");
        if (filehandle == null)
            filehandle = (FileHandle) localSession.getValue("FILE_MAME");
        localSession.putValue("FILE_MAME", filehandle);

        Group main = container.getMainGroup();

        WebBeanValue message = new WebBeanValue(context);
        message.setName("msg");
        // Directories are named by their short name, and files by their full path.
        if (filehandle.isDirectory())
            message.setValue("Do you really want to delete the directory " + filehandle
                    .getName() + " ?");
        else
            message.setValue("Do you really want to delete the file " + filehandle
                    .getPath() + " ?");
        main.addWebBean(message);


        Control backBtn = new Control(context);
        // Cancel moves back one level on the session stack without posting DELETE.
        backBtn.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        backBtn.setLabel("GL_Cancel");
        main.addWebBean(backBtn);

        Control delBtn = new Control(context);
        delBtn.setLabel("GL_Ok");
        delBtn.setActionName("DELETE");
        // OK posts the DELETE action with the handle, so the next request takes the return branch
        // below.
        delBtn.addParameter("FILE_MAME", filehandle);
        main.addWebBean(delBtn);


        String action = request.getParameter("action");

        form.initialize(context, null);

        // The page is built and the form is initialized before this check; the output map is
        // always empty.
        if ("DELETE".equals(action)) {
            Map outputParams = new HashMap();
            context.getTaskDispatcher().returnFromTask(1, context,
                    context.getPage(), outputParams);
        }

    }

}
