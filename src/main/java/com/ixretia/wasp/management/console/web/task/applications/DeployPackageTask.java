/*
 * Builds the package-deployment form and, when the request's action is DEPLOY, performs the
 * upload. The form offers a list of existing contexts, a typed context name, a checkbox for
 * deploying in disabled state, a required file upload, and cancel and deploy controls. On DEPLOY
 * the multipart form is parsed and the uploaded file is streamed to the DeployService under the
 * typed context name, or the selected one if none was typed, with one retry when the security
 * context has expired. On success the main group is rebuilt as a confirmation message; on any
 * failure it is rebuilt as an error page, and either way the uploaded temporary file is deleted
 * afterwards.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.data.PackageInfoData;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.InputFile;
import com.ixretia.web.webbean.PathNavigator;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;

/**
 * This task allows administrator to upload package. Current web bean model is
 * following: <br>
 * Group deployPackageGroup <br>
 * SelectOne context <br>
 * Input inputContext <br>
 * SelectOne disabledCheckbox <br>
 * InputFile inputFile <br>
 * Control cancelButton <br>
 * Control deployButton <br>
 * Group message <br>
 * WebBeanValue deploymentSuccessfull <br>
 * 
 * Group leftGroup <br>
 * PathNavigator pathNavigator <br>
 */
public class DeployPackageTask extends ApplicationsTask {

    /**
     * Task identifier; DeploymentTask uses it as the target of its Deploy button.
     */
    public static String ID = "applications.DeployPackageTask";
    /**
     * Action name set on the deploy button and compared with the request's "action" parameter
     * below.
     */
    public static final String DEPLOY = "DEPLOY";
    
    // initial state is false, but deployment can be disabled
    private boolean disabled = false;

    /**
     * If the superclass processing fails, only an error bean is shown and the deploy form is not
     * built at all.
     */
    public void processPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            // we have to reset ID generator in this point
            context.resetIdGenerator();            
            container.getMainGroup().addWebBean(errorBean);            
            form.initialize(context, null);
            return;
        }

        // Clears the server's cached data for this context before the package and context lists
        // are read from the service.
        dm.getCurrentServer().clearCache(context);
        
        // GET IT FROM SERVICE
        DeployService deployService = (DeployService) dm.getCurrentServer()
                .getApi(DeployService.class);
        // Only the context list of this data is used on this page; the package list is passed
        // along but not read here.
        PackageInfoData packageInfoData = new PackageInfoData(deployService
                .getAllPackages(), deployService.getContexts()); 
        
        Group main = container.getMainGroup();

        String[] values = packageInfoData.getContexts();
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++) {
            // An empty string is the default context: its value stays "" while its label becomes
            // "(default)", e.g. contexts {"", "apps"} give labels {"(default)", "apps"}.
            if (values[i].length() == 0) {
                labels[i] = "(default)";
            } else {
                labels[i] = values[i];
            }
        }

        Group deployPackageGroup = new Group(context);
        deployPackageGroup.setName("deployPackageGroup");
        deployPackageGroup.setCaption("Deploy package");
        main.addWebBean(deployPackageGroup);

        String contextName = request.getParameter("contextName");

        SelectOne contexts = new SelectOne(context);
        contexts.setName("context");
        contexts.setCaption("Existing contexts");
        contexts.setLabels(labels);
        contexts.setValues(values);
        // Preselects the context passed in the contextName parameter, as DeploymentTask's Deploy
        // button does when a context filter is active; otherwise the default context "" is
        // preselected.
        if (contextName != null) {
            contexts.setDefaultValue(contextName);
        } else {
            contexts.setDefaultValue("");
        }
        deployPackageGroup.addWebBean(contexts);

        Input inputContext = new Input(context);
        inputContext.setCaption("Context name");
        inputContext.setName("inputContext");
        inputContext.setDataType(new TypeString());
        deployPackageGroup.addWebBean(inputContext);

        // checkbox for deploying the package in disabled state
        SelectOne disabledCheckbox = new SelectOne(context);
        disabledCheckbox.setName("disabledCheckbox");
        disabledCheckbox.setHint("disabledCheckbox_H");
        disabledCheckbox.setCaption("disabledCheckbox_C");
        disabledCheckbox.setDescription("disabledCheckbox_D");
        // A single option with an empty label and the value "true" makes this a checkbox; when it
        // is unchecked, its parameter is absent from the request.
        disabledCheckbox.setLabels(new String[] { "" });
        disabledCheckbox.setValues(new String[] { "true" });
        disabledCheckbox.setDataType(new TypeBoolean());
        deployPackageGroup.addWebBean(disabledCheckbox);

        InputFile inputFile = new InputFile(context);
        inputFile.setCaption("Select package to deploy");
        inputFile.setName("inputFile");
        inputFile.setRequired(true);
        deployPackageGroup.addWebBean(inputFile);

        Control cancel = new Control(context);
        // Cancel targets one level below the current session stack depth, which returns to the
        // page that opened this task.
        cancel.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        cancel.setLabel("cancelButton_L");
        cancel.setName("cancelButton");
        cancel.setHint("cancelButton_H");
        main.addWebBean(cancel);

        Control deploy = new Control(context);
        deploy.setActionName(DeployPackageTask.DEPLOY);
        deploy.setLabel("deployButton_L");
        deploy.setName("deployButton");
        deploy.setHint("deployButton_H");
        main.addWebBean(deploy);
        
        // A multipart encoding is required for the browser to send the file content of inputFile.
        form.setEnctype("multipart/form-data");

        
        // The form is initialised before the action is handled; the bean ids read below through
        // getId serve as the request parameter names.
        form.initialize(context, null);
        
        String action = request.getParameter("action");

        if (DEPLOY.equals(action)) {            
            try {                         
                
                // Parsing fills the beans from the request, which makes the uploaded file
                // available through inputFile.getFile().
                form.parse(context);
                
                File file = inputFile.getFile();

                if (file != null) {
                    // A typed context name takes precedence; if it is absent or empty, the
                    // selected existing context is used, e.g. typed "" and selected "apps" deploys
                    // to "apps".
                    contextName = request.getParameter(inputContext.getId());
                    if ( (contextName == null) || (contextName.length() == 0) ) {
                        contextName = request.getParameter(contexts.getId());  
                    }

                    MessageAttachment message = new MessageAttachment();
                    message.setData(new FileInputStream(file));

                    //we have to check disabledCheckbox value here
                    if (request.getParameter(disabledCheckbox.getId()) != null) {
                        disabled = true;
                    }
                    
                    // On ContextExpiredException the first stream is closed, a fresh stream is
                    // opened on the same file and the deploy is tried exactly once more; a second
                    // failure propagates to the outer catch. The finally block closes whichever
                    // stream the message holds last.
                    try {
                        deployService.deployPackage(contextName, disabled,
                                message);
                    } catch (ContextExpiredException e) {
                        try {
                            message.getData().close();
                        } catch (IOException ignored) {
                        }
                        message.setData(new FileInputStream(file));
                        deployService.deployPackage(contextName, disabled,
                                message);
                    } finally {
                        if (message.getData() != null) {
                            try {
                                message.getData().close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    // clear cached package info data
                    context.putValue("PACKAGE_INFO_DATA", null);

                    // The left group and path navigator are saved before main is cleared and added
                    // back afterwards, so that navigation survives while the form is replaced by
                    // the confirmation.
                    WebBean leftGroup = main.getChildByName("leftGroup");

                    
                    // we must get ref on Path navigator 
                    WebBean pathNavigator = main.getChildByName("pathNavigator");
                    main.getChildList().clear();
                    if (leftGroup != null) {
                        main.addWebBean(leftGroup);
                    }
                    if (pathNavigator != null) {
                        main.addWebBean(pathNavigator);
                    }
                    
                    PathNavigator pn = new PathNavigator(main.getContext());
                    main.addWebBean(pn);
                    
                    Group msgGroup = new Group(context);
                    msgGroup.setName("message");
                    msgGroup.setCaption("GL_Message");
                    main.addWebBean(msgGroup);

                    WebBeanValue text = new WebBeanValue(context);
                    text.setName("deploymentSuccessfull");
                    // language specific
                    text.setValue(context.getResourceBundle().getString(
                            "Package was successfully deployed."));
                    msgGroup.addWebBean(text);

                    // The back control returns one level below the current depth, like the cancel
                    // button of the form.
                    Control back = new Control(context);
                    back.setLabel("GL_Back");
                    back.setTargetDepth(context.getSessionStack()
                            .getCurrentDepth() - 1);
                    main.addWebBean(back);
                    
                    // Re-initialising renders the rebuilt bean tree in place of the deploy form.
                    form.initialize(context, null);                    

                } else {
                    // A missing upload is turned into an exception so that it is reported through
                    // the same error page as a failed deploy.
                    throw new WebException("Uploaded file is NULL!");
                } 
            } catch (Exception e) {
                // Only the left group is kept; the error bean's own back button is disabled and
                // replaced by a control targeting the current depth, which stays in this task.
                WebBean leftGroup = main.getChildByName("leftGroup");

                // create error page
                main.getChildList().clear();
                if (leftGroup != null) {
                    main.addWebBean(leftGroup);
                }

                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);

                main.addWebBean(errorBean);

                Control back = new Control(context);
                back.setLabel("GL_Back");
                back.setTargetDepth(context.getSessionStack()
                        .getCurrentDepth());
                main.addWebBean(back);
                
                form.initialize(context, null);                
                return;
                
            } finally {
                // Runs after success, after failure and after the return in the catch block, so
                // the temporary upload file is removed in each case.
                if (inputFile != null) {
                    inputFile.deleteFile();
                }
            }
        } 
    }
}
