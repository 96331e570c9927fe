/*
 * Turns the path of the FileHandle set on the bean into a breadcrumb. It starts with a "/" control
 * for the root. Each path segment then adds a "/" separator value and a control whose PATH_NAME
 * parameter is a new directory FileHandle for the path up to that segment. The control for the
 * current location is disabled, so only its ancestors stay active.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.StringTokenizer;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class PathBean extends WebBeanImpl {
    FileHandle fileHandle = null;

    public FileHandle getFileHandle() {
        return fileHandle;
    }

    public void setFileHandle(FileHandle fileHandle) {
        this.fileHandle = fileHandle;
    }

    public PathBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        childList.clear();
        if (fileHandle != null) {
            Group pathGroup = new Group(context);
            pathGroup.setName("path");
            pathGroup.setCaption("Path");
            addWebBean(pathGroup);

            String path = fileHandle.getPath();
            // The tokenizer skips empty segments, so "/a//b" yields the same two segments as
            // "/a/b".
            StringTokenizer st = new StringTokenizer(path, "/");

            String prefixPath = "";
            Control directory = new Control(context);
            directory.setCaption("/");
            directory.setName("Name");
            directory.setLabel("/");
            directory.addParameter("PATH_NAME", new FileHandle("/",true,true));
            pathGroup.addWebBean(directory);
            // The root counts as the current location only when the path is exactly "/"; for
            // "/a/b" it stays enabled.
            directory.setDisabled("/".equals(path));
            while (st.hasMoreTokens()) {
                String currentEntry = st.nextToken();
                // The prefix grows one segment at a time, "/a" and then "/a/b" for "/a/b", always
                // with a leading slash even when the path had none.
                prefixPath += ("/" + currentEntry);

                WebBeanValue sep = new WebBeanValue(context);
                sep.setName("separator");
                sep.setValue("/");
                pathGroup.addWebBean(sep);


                directory = new Control(context);
                directory.setCaption(currentEntry);
                directory.setName("Name");
                directory.setLabel(currentEntry);
                directory.addParameter("PATH_NAME", new FileHandle(prefixPath,true,true));
                pathGroup.addWebBean(directory);
                // Only the last segment is disabled, so for "/a/b" the "a" control stays active
                // and "b" is disabled.
                directory.setDisabled(!st.hasMoreTokens());
            }

        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }
}
