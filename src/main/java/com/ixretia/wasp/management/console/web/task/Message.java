/*
 * Shows a message from the local session with an OK button that returns to a target depth and, if
 * given, a target task. The caller sets MESSAGE, and may set RETURN_TARGET_DEPTH as a numeric
 * string and RETURN_TARGET_TASK, in the local session before the page runs.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanValue;

public class Message extends ConsoleTask {
    public static String ID = "Message";

    public static final String MESSAGE = "message";
    public static final String RETURN_TARGET_DEPTH = "returnTargetDepth";
    public static final String RETURN_TARGET_TASK = "returnTargetTask";

    public void processPage() throws WebException {
        String message = (String) localSession.getValue(MESSAGE);
        String targetDepth = (String) localSession.getValue(RETURN_TARGET_DEPTH);
        String targetTask = (String) localSession.getValue(RETURN_TARGET_TASK);
        Group main = container.getMainGroup();
        int tdepth;
        if (targetDepth != null) {
            tdepth = Integer.parseInt(targetDepth);
        } else {
            // With no depth given, OK goes back one level from the current depth.
            tdepth = context.getSessionStack().getCurrentDepth() - 1;
        }

        // InitializationException is thrown, which ConsoleTask shows as an error page when it is a
        // WebException.
        if (message ==null)
            throw new InitializationException("Invalid page call, message is null");

        Group msgGroup = new Group(context);
        msgGroup.setName("message");
        msgGroup.setCaption("GL_Message");
        main.addWebBean(msgGroup);

        if (message != null) {
            WebBeanValue msgText = new WebBeanValue(context);
            msgText.setValue(message);
            msgGroup.addWebBean(msgText);
        }

        Control done = new Control(context);
        done.setLabel("GL_Ok");
        if (targetTask != null)
            done.setTargetTaskId(targetTask);
        // The depth is always set, while the target task only when the caller supplied one.
        done.setTargetDepth(tdepth);
        msgGroup.addWebBean(done);
        form.initialize(context, null);
    }
}
