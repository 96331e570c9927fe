/*
 * Builds a page that moves a deployed package from the current server to a server picked from a
 * domain, and carries out the move when the Migrate action is posted. processPage first runs the
 * superclass processing and then takes the PackageInfo from the request or the local session. It
 * lays out source and target groups with Cancel and Migrate controls, then reads the chosen
 * domain, server, context name and force flag. A secure target with no SecurityDomain yet in the
 * HTTP session causes a redirect to DomainLogin instead of a migration. Otherwise the package is
 * fetched from the source into a MessageAttachment, deployed on the target and undeployed from the
 * source, and failures are shown as an ErrorBean.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.DomainServerSelectBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.PackageInfoBean;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeString;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Task for migrating a package to another server.
 */

public class MigratePackageTask extends ApplicationsTask {

    public static String ID = "applications.MigratePackageTask";

    /**
     * Action name given to the migrate control and compared with the request's "action" parameter
     * to detect a Migrate submission.
     */
    public static final String MIGRATE = "MIGRATE";

    /**
     * Used both as a request parameter name and as the local session key for the PackageInfo, so
     * the package survives across submissions of this page.
     */
    public static final String PACKAGE_INFO_OBJECT = "PACKAGE_INFO_OBJECT";

    public MigratePackageTask() {
    }

    public void processPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException e) {
            // If superclass processing fails, the page shows only this error: ids are reset, the
            // form is initialized and nothing else is built.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // A PackageInfo passed in the request takes precedence over the session copy. Whatever is
        // found, including null, is written back so the later Migrate post still has it.
        PackageInfo packageInfo = (PackageInfo) request.getParameterAsObject(PACKAGE_INFO_OBJECT);
        if (packageInfo == null)
            packageInfo = (PackageInfo) localSession.getValue(PACKAGE_INFO_OBJECT);
        localSession.putValue(PACKAGE_INFO_OBJECT,
            packageInfo);

        Group main = container.getMainGroup();

        Group sourcePackageInfoGroup = new Group(context);
        sourcePackageInfoGroup.setName("sourcePackageInfoGroup");
        sourcePackageInfoGroup.setCaption("Source PackageInfo");
        main.addWebBean(sourcePackageInfoGroup);

        PackageInfoBean packageInfoBean = new PackageInfoBean(context);
        packageInfoBean.setName("packageInfo");
        packageInfoBean.setPackageInfo(packageInfo);


        sourcePackageInfoGroup.addWebBean(packageInfoBean);

        // A single option labelled "Force" with value "true". When it is submitted,
        // Boolean.valueOf turns it into the force flag for undeployPackage.
        String[] labels = new String[] {"Force"};
        String[] values = new String[] {"true"};
        
        SelectOne dependant = new SelectOne(context);
        dependant.setName("dependant");
        dependant.setLabels(labels);
        dependant.setValues(values);
        dependant.setPropertyName("dependant");
        dependant.setDataType(new TypeBoolean());

        sourcePackageInfoGroup.addWebBean(dependant);

        Group targetPackageInfoGroup = new Group(context);
        targetPackageInfoGroup.setName("targetPackageInfoGroup");
        targetPackageInfoGroup.setCaption("Target PackageInfo");
        main.addWebBean(targetPackageInfoGroup);

        DomainServerSelectBean domainServerSelectBean
                = new DomainServerSelectBean(context);
        domainServerSelectBean.setName("domainServerSelect");
        targetPackageInfoGroup.addWebBean(domainServerSelectBean);

        Input contextInput = new Input(context);
        contextInput.setCaption("Context name");
        contextInput.setName("contextInput");
        contextInput.setDataType(new TypeString());
        targetPackageInfoGroup.addWebBean(contextInput);

        Control cancel = new Control(context);
        // Cancel targets one level below the current session stack depth, which is the page that
        // opened this task.
        cancel.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        cancel.setLabel("GL_Cancel");
        main.addWebBean(cancel);

        Control migrate = new Control(context);
        migrate.setActionName(MIGRATE);
        migrate.setLabel("AT_Migrate");
        main.addWebBean(migrate);

        String action = request.getParameter("action");
        // The form is initialized after every bean is added and before the domain and server
        // selection is read below.
        form.initialize(context, null);

        // Migrate button was pressed.
        if (MIGRATE.equals(action)) {
            try {
                String domainName = domainServerSelectBean.getDomainName();
                String serverName = domainServerSelectBean.getServerName();
                // If either the domain or the server is not chosen, the page is simply shown again
                // with no migration and no error.
                if (domainName == null || serverName == null)
                    return;
                
                String contextName = request.getParameter(contextInput.getId());
                String forceString = request.getParameter(dependant.getId());
                // An absent force parameter leaves force false. Only a case-insensitive "true"
                // makes it true.
                boolean force = false;
                if (forceString != null)
                    force = Boolean.valueOf(forceString).booleanValue();


                Server server = dm.getDomain(domainName).getServer(serverName);

                // A login is needed only when all three hold: the target differs from the current
                // server, it is secure, and no SecurityDomain is cached in the HTTP session.
                if (dm.getCurrentServer() != server && server.isSecure()
                		&& httpSession.getValue("SecurityDomain") == null) {
                	try {
	                    SecurityDomain sd = server.getDomain();
	                    sd.setCurrentServer(server.getServerName());
	                    httpSession.putValue("SecurityDomain", sd);
	
	                    // backTaskId is stored only if not already set, so the first recorded task
	                    // survives repeated login redirects.
	                    String backTaskId = (String) localSession.getValue(
	                        "backTaskId");
	                    if (backTaskId == null) {
	                        String taskId = TaskDispatcher.getCurrentTask(
	                            context);
	                        localSession.putValue("backTaskId", taskId);
	                    }
	
	                    context.getTaskDispatcher()
	                        .redirectToTask(DomainLogin.ID, context, context.getPage());
	                    return;
                	} catch (ConfigurationException e) {
                        ErrorBean errorBean = new ErrorBean(context);
                        errorBean.setErrorMessage("Login to secure target server failed: "+e.getLocalizedMessage());
                        context.resetIdGenerator();
                        container.getMainGroup().addWebBean(errorBean);
                        form.initialize(context, null);
                    	return;
                	} catch (WebException e) {
                        ErrorBean errorBean = new ErrorBean(context);
                        errorBean.setErrorMessage("Login to secure target server failed: "+e.getLocalizedMessage());
                        context.resetIdGenerator();
                        container.getMainGroup().addWebBean(errorBean);
                        form.initialize(context, null);
                    	return;
                    }
                }

                // Each server's API is requested with that server's own secure flag.
                DeployService targetDeployService = (DeployService)server.getApi(
                    DeployService.class,
                    server.isSecure());
                DeployService sourceDeployService = (DeployService)dm.getCurrentServer().getApi(
                    DeployService.class, dm.getCurrentServer().isSecure());

                MessageAttachment messageAttachment = new MessageAttachment();

                // Copies the package to the target server, undeploys it from the source and returns to the previous page
                try {
                    // If the context has expired, the fetch and deploy pair runs once more with
                    // the same attachment. A second failure propagates to the outer handlers.
                    sourceDeployService.getPackage(packageInfo.pckg, messageAttachment);
                    targetDeployService.deployPackage(contextName, false, messageAttachment);
                } catch (ContextExpiredException e) {
                    sourceDeployService.getPackage(packageInfo.pckg, messageAttachment);
                    targetDeployService.deployPackage(contextName, false, messageAttachment);
                }
                // Undeploy runs only after deployPackage returned without an exception. With force
                // from the checkbox, a failure here still leaves the copy deployed on the target.
                sourceDeployService.undeployPackage(packageInfo.pckg, force);
                // On success control returns to the page one level below this task.
                context.getTaskDispatcher().returnFromTask(
                    context.getSessionStack().getCurrentDepth() - 1,
                    context, context.getPage(), null);
            } catch (PackageException de) {
                // Every child of the main group is removed except an optional "leftGroup", so the
                // form is replaced by the error and a Back control.
                WebBean leftGroup = main.getChildByName("leftGroup");
                main.getChildList().clear();
                if (leftGroup != null)
                    main.addWebBean(leftGroup);
                ErrorBean errorBean = new ErrorBean(context);
                // The friendlier message applies only when the root exception's class is exactly
                // DeploymentException and its message contains "is already installed in" after
                // position 0. Any other PackageException is shown as is.
                if (de.getRootException().getClass() == DeploymentException.class && de.getRootException().getMessage().indexOf("is already installed in") > 0) {
	                errorBean.setErrorMessage("Package migration in one context tree isn't allowed.  "+de.getRootException().getLocalizedMessage());
	                errorBean.setException(de.getRootException());
                } else
	                errorBean.setException(de);
                // The error bean's own back button is disabled. The added Back control targets the
                // current depth, which shows this task's page again.
                errorBean.setDisableBackButton(true);
                main.addWebBean(errorBean);
                Control back = new Control(context);
                back.setLabel("GL_Back");
                back.setTargetDepth(context.getSessionStack().getCurrentDepth());
                main.addWebBean(back);
                form.initialize(context, null);
            } catch (Exception e) {
            	// Any other exception is added below the already built page after the id generator
            	// is reset.
            	ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
            }
            
        }
    }
}
