/*
 * Shows a confirmation page and records which button the user pressed. The calling task passes
 * lists of message keys and captions, a group caption and name, button labels and a return depth
 * as request parameter objects, and any that are missing fall back to the defaults. After the page
 * is built the form is parsed. When the posted action is OK or cancel, that action is stored in
 * the global session under parRESULT and the dispatcher returns the given number of levels.
 */
package com.ixretia.wasp.management.console.web.task;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConfirmationTask extends ConsoleTask {
    protected static Category cat = Category.getCategory(ConfirmationTask.class.getName());
    public static final String ID = "ConfirmationTask";

    public static final String DEFAULT_NAME = "confTaskName";
    public static final String DEFAULT_CAPTION = "GL_Confirmation";
    public static final String DEFAULT_MESSAGE = "GL_DoYouWantToProcessed";
    public static final String DEFAULT_MSG_CAPTION = "GL_Warning";
    public static final String DEFAULT_CONF_BUTTON = "GL_Ok";
    public static final String DEFAULT_CANCEL_BUTTON = "GL_Cancel";


    public static final String parMESSAGE_CAPTIONS = "confTask.messageCaptions";
    public static final String parMESSAGES = "confTask.messages";
    public static final String parCAPTION = "confTask.caption";
    public static final String parNAME = "confTask.name";
    public static final String parCONF_BUTTON = "confTask.confButton";
    public static final String parCANCEL_BUTTON = "confTask.cancelButton";
    public static final String parBACK_DEPTH = "confTask.backDepth";

    public static final String parRESULT = "confTask.result";

    public static final String acOK = "actionOK";
    public static final String acCANCEL = "actionCancel";

    public void processPage() throws WebException {
        form.initialize(context, null);

        // These parameters are objects, not strings, so they must be put there by a calling task
        // rather than by a plain HTTP request.
        List messageCaptions = (List) request.getParameterAsObject(parMESSAGE_CAPTIONS);
        List messages = (List) request.getParameterAsObject(parMESSAGES);
        String caption = (String) request.getParameterAsObject(parCAPTION);
        String name = (String) request.getParameterAsObject(parNAME);
        String confButton = (String) request.getParameterAsObject(parCONF_BUTTON);
        String cancelButton = (String) request.getParameterAsObject(parCANCEL_BUTTON);
        String backS = (String) request.getParameterAsObject(parBACK_DEPTH);


        // Every missing parameter gets a default, and the back depth defaults to one level.
        if (name == null) name = DEFAULT_NAME;
        if (caption == null) caption = DEFAULT_CAPTION;
        if (messages == null) messages = new LinkedList();
        if (messageCaptions == null) messageCaptions = new LinkedList();
        if (confButton == null) confButton = DEFAULT_CONF_BUTTON;
        if (cancelButton == null) cancelButton = DEFAULT_CANCEL_BUTTON;
        if (backS == null) backS = "1";


        // The default is added into the list that was passed in, so the caller's list object is
        // changed as well.
        if (messages.isEmpty())
            messages.add(DEFAULT_MESSAGE);

        if (messageCaptions.isEmpty())
            messageCaptions.add(DEFAULT_MSG_CAPTION);
        // Messages and captions are paired by position. For example, two messages with one caption
        // throw "msgSize:2 != cptSize:1". When both lists are empty, each gets one default, so the
        // sizes match at 1.
        if (messageCaptions.size() != messages.size())
            throw new RuntimeException("msgSize:" + messages.size() + " != cptSize:" + messageCaptions.size());

        // A back depth that is not a number throws NumberFormatException, which is not a
        // WebException, so ConsoleTask's error display does not catch it.
        int back = Integer.parseInt(backS);
        //create webBeans
        Group main = container.getMainGroup();
        Group cGroup = new Group(context);
        cGroup.setCaption(caption);
        cGroup.setName(name);

        // Both iterators advance together; the size check above keeps capIt from running out.
        for (Iterator msgIt = messages.iterator(), capIt = messageCaptions.iterator(); msgIt.hasNext();) {
            String msg = (String) msgIt.next();
            String cap = (String) capIt.next();
            WebBeanValue value = new WebBeanValue(context);
            if (cap != null) value.setCaption(cap);
            // msg is a resource key resolved through the bundle, while cap is used as given for
            // both the caption and the bean name.
            if (msg != null) value.setValue(context.getResourceBundle().getString(msg));
            value.setName(cap);
            cGroup.addWebBean(value);
        }

        main.addWebBean(cGroup);
        Control control;
        control = new Control(context);
        control.setCaption(confButton);
        control.setName(confButton);
        control.setLabel(confButton);
        control.setActionName(acOK);
        main.addWebBean(control);
        control = new Control(context);
        control.setCaption(cancelButton);
        control.setName(cancelButton);
        control.setLabel(cancelButton);
        control.setActionName(acCANCEL);
        main.addWebBean(control);
        form.initialize(context, null);
        // Parsing only after the beans are added lets the submitted action be read from this
        // request's parameters.
        form.parse(context);
        Context.Params reqParams = context.getParams();
        String action;

        // Any other action, or none, just shows the page again without storing a result.
        if ((action = reqParams.getParameter("action")) != null) {
            if (acOK.equals(action) || acCANCEL.equals(action)) {
                cat.debug("savingAction ...");
                session = context.getGlobalSession();
                session.putValue(parRESULT, action);
                context.getTaskDispatcher().returnFromTask(back, context, context.getPage(), context.getParams().getParameterMap());
            }
        }
    }


}
